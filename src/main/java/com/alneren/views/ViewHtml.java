/*
 * Renders a table as a standalone HTML page with an embedded stylesheet, writing each row as it
 * arrives. The first row is treated as the header: it opens the page and the thead. Every later
 * row goes into the tbody with formatters applied, and close writes the closing tags and then the
 * metadata. Text cells are left-aligned through the txt class, while other cells keep the right
 * alignment of td.
 */
package com.alneren.views;

import com.alneren.TableConsumer;
import com.alneren.TableManager;
import com.alneren.compiler.ValueCoercion;

import hudson.Extension;
import hudson.model.Descriptor;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;

import org.kohsuke.stapler.DataBoundConstructor;

public class ViewHtml extends View {

    public static final String id = "html";

    @DataBoundConstructor
    public ViewHtml() {
    }

    @Override
    public String getFileExt() {
        return "html";
    }

    @Override
    public String getMimeType() {
        return "text/html";
    }

    @Override
    public TableConsumer render(TableManager table, OutputSupplier outputSupplier) throws IOException {
        return new Consumer(table, outputSupplier);
    }

    // Inner classes

    private class Consumer implements TableConsumer {

        /**
         * Inline CSS written into the head; the td.txt rule overrides the default right alignment
         * of td for text cells.
         */
        private final String[] styles = new String[] {
            "table { font-family:Calibri,\"Segoe UI\",Arial; font-size:15px; background:white; color:black; border-collapse:collapse; }",
            "th { font-weight:normal; background:#E6E6E6; border:1px solid #999; }",
            "td { border:1px dotted silver; border-bottom-style:solid; text-align:right; }",
            "td.txt { text-align:left; }",
            "th, td { min-width:80px; max-width:400px; height:25px; padding:1px 2px; box-sizing:border-box; white-space:nowrap; overflow:hidden; text-overflow:ellipsis; }",
        };
        private final TableManager table;
        private final OutputSupplier outputSupplier;
        private final List<Function<Object, Object>> formatters;
        private final BufferedWriter writer;
        /**
         * Count of rows written so far; 0 means the next row is the header and the page head has
         * not been written yet.
         */
        private int rowNumber;

        public Consumer(TableManager table, OutputSupplier outputSupplier) throws IOException {
            this.table = table;
            this.outputSupplier = outputSupplier;
            this.formatters = table.formatters();
            this.writer = createWriter(table, outputSupplier);
        }

        @Override
        public void accept(List<Object> row) throws IOException {
            if (rowNumber == 0) {
                // The page head is written only together with the first row, so a table with no
                // rows leaves the output empty.
                writeHeader();
            }
            // Header cells are always th, whatever the type of their value.
            String textCell = rowNumber == 0 ? "<th>" : "<td class=\"txt\">";
            String numberCell = rowNumber == 0 ? "<th>" : "<td>";
            String endCell = rowNumber == 0 ? "</th>" : "</td>";

            int cellNumber = 0;
            writer.write("<tr>");
            for (Object cell : row) {
                // Alignment is decided from the raw value before formatting, so a number formatted
                // into text stays right-aligned.
                final boolean isText = cell instanceof String;
                writer.write(isText ? textCell : numberCell);
                // Formatters skip the header row and are picked by column position.
                if (formatters != null && rowNumber > 0) {
                    cell = formatters.get(cellNumber).apply(cell);
                }
                // A null cell produces an empty cell element.
                if (cell != null) {
                    String value = ValueCoercion.asOutputString(cell);
                    for (int i = 0; i < value.length(); ++i) {
                        char c = value.charAt(i);
                        // Only & and < are replaced by entities; all other characters are written
                        // as they are.
                        if (c == '&') {
                            writer.write("&amp;");
                        } else if (c == '<') {
                            writer.write("&lt;");
                        } else {
                            writer.write(c);
                        }
                    }
                }
                writer.write(endCell);
                cellNumber++;
            }
            writer.write("</tr>\n");
            // The header row closes the thead and opens the tbody.
            if (rowNumber == 0) {
                writeBodySeparator();
            }
            rowNumber++;
        }

        @Override
        public void close() throws IOException {
            try {
                // The footer is written only if the head was, which keeps the tags balanced.
                if (rowNumber > 0) {
                    writeFooter();
                }
            } finally {
                // The writer, and through it the output stream, is closed even if writing the
                // footer fails, and before the metadata is rendered.
                writer.close();
            }
            renderMetadata(table, outputSupplier, null);
        }

        private void writeHeader() throws IOException {
            writer.write("<!DOCTYPE html>\n");
            writer.write("<html>\n");
            writer.write("<head>\n");
            writer.write("<style>\n");
            for (String style : styles) {
                writer.write(style + "\n");
            }
            writer.write("</style>\n");
            writer.write("</head>\n");
            writer.write("<body>\n");
            writer.write("<table>\n");
            writer.write("<thead>\n");
        }

        private void writeBodySeparator() throws IOException {
            writer.write("</thead>\n");
            writer.write("<tbody>\n");
        }

        private void writeFooter() throws IOException {
            writer.write("</tbody>\n");
            writer.write("</table>\n");
            writer.write("</body>\n");
            writer.write("</html>\n");
        }

        private BufferedWriter createWriter(TableManager table, OutputSupplier outputSupplier) throws IOException {
            OutputStream stream = outputSupplier.get(getFileExt(), getMimeType(), getCharset());
            // Text is encoded as UTF-8 on top of the supplied stream.
            return new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
        }

    }

    // Descriptor

    @Extension
    public static class ViewDescriptor extends Descriptor<View> {
        @Override
        public String getDisplayName() {
            return "HTML";
        }
    }
}
