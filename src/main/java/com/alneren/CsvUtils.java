package com.alneren;

import com.alneren.compiler.ValueCoercion;
import com.alneren.compiler.ValueException;
import com.alneren.compiler.ValueParser;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;

/**
 * Reads and writes CSV as RFC 4180 describes it, in UTF-8 (a leading BOM is skipped on reading).
 * Fields are separated by a separator character and rows by CRLF (LF or CR alone are read too);
 * a field holding the separator, a double quote or a line break is enclosed in double quotes,
 * with each inner double quote doubled. Blank lines are skipped on reading.
 * <p>
 * With type detection, an unquoted field becomes a boolean, a number, a date/time or an error
 * value ({@code #DIV/0!}, ...) when it reads as one, and null when it is empty; a quoted field
 * always stays text. Without type detection, every field is text. Hence a table written with
 * {@link WriteOption#QUOTE_STRINGS} reads back with the same types.
 */
public class CsvUtils {

    /** Separators that are detected, the first one winning a tie or when none occurs. */
    private static final char[] SEPARATORS = {',', ';', '\t'};

    /** Number of characters of the first row that are looked at to detect the separator. */
    private static final int DETECTION_LENGTH = 65536;

    public enum WriteOption {
        /** Quotes every text value, so that it reads back as text whatever it holds. */
        QUOTE_STRINGS,
        /** Leaves out the first (header) row, e.g. when appending to an existing file. */
        DROP_HEADER
    }

    /** Returns a consumer that writes rows to the stream, and closes the stream when closed. */
    public static TableConsumer writeToCsv(OutputStream stream, WriteOption... options) {
        return writeToCsv(stream, null, options);
    }

    /**
     * Returns a consumer that writes rows to the stream, and closes the stream when closed.
     * The values of the rows after the first (header) row go through the column formatters, if any;
     * whether a value is text, for {@link WriteOption#QUOTE_STRINGS}, is decided before formatting.
     */
    public static TableConsumer writeToCsv(OutputStream stream, List<Function<Object, Object>> formatters, WriteOption... options) {
        // Options may be given in any order or repeated; only their presence counts.
        boolean quoteStrings = Arrays.asList(options).contains(WriteOption.QUOTE_STRINGS);
        boolean dropHeader = Arrays.asList(options).contains(WriteOption.DROP_HEADER);
        Writer writer = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));

        return new TableConsumer() {
            private int rowNumber = 0;

            @Override
            public void accept(List<Object> row) throws IOException {
                // The first row accepted is the header even when DROP_HEADER leaves it out, so
                // formatters never see it.
                boolean header = rowNumber++ == 0;
                if (header && dropHeader) {
                    return;
                }
                for (int i = 0; i < row.size(); i++) {
                    if (i > 0) {
                        // Written rows always use a comma, whatever separator reading may detect.
                        writer.write(',');
                    }
                    Object value = row.get(i);
                    // Formatters are looked up by column index, so the list needs an entry for
                    // every column of every data row.
                    Object output = (header || formatters == null) ? value : formatters.get(i).apply(value);
                    String text = (output instanceof ExcelDateTime) ? output.toString() : ValueCoercion.asString(output);
                    // A row of one empty field is quoted, since an unquoted empty line reads back
                    // as a blank line and is skipped. QUOTE_STRINGS tests the value before
                    // formatting, not the formatted output.
                    if ((quoteStrings && value instanceof String) || (row.size() == 1 && StringUtils.isEmpty(text))
                            || StringUtils.containsAny(text, ",\"\r\n")) {
                        writer.write('"');
                        // Inner quotes are doubled, e.g. a"b is written as "a""b".
                        writer.write(text.replace("\"", "\"\""));
                        writer.write('"');
                    } else {
                        writer.write(text);
                    }
                }
                // Every row ends with CRLF, the last one included.
                writer.write("\r\n");
            }

            @Override
            public void close() throws IOException {
                writer.close();
            }
        };
    }

    /** Reads comma-separated rows with type detection. */
    public static void readFromCsv(InputStream stream, TableConsumer consumer) throws IOException {
        readFromCsv(stream, consumer, null, ',', true);
    }

    /**
     * Reads rows, passing each one to the consumer; exceptions thrown by the consumer stop the reading
     * and pass through unchanged. The stream is not closed.
     *
     * @param separatorReport Receives the separator used, if not null.
     * @param separator       The field separator, or '\0' to detect it from the first row.
     * @param typeDetect      Whether unquoted fields are converted to typed values.
     */
    public static void readFromCsv(InputStream stream, TableConsumer consumer, Consumer<Character> separatorReport,
                                   char separator, boolean typeDetect) throws IOException {
        readFromCsv(new BufferedStreamReader(stream, StandardCharsets.UTF_8), consumer, separatorReport, separator, typeDetect);
    }

    /**
     * Reads rows as {@link #readFromCsv(InputStream, TableConsumer, Consumer, char, boolean)} does.
     * The reader is marked at the start of each row, so while the consumer accepts a row,
     * {@link BufferedStreamReader#copyFromMark(Writer)} copies the row's text with its line break.
     */
    public static void readFromCsv(BufferedStreamReader reader, TableConsumer consumer, Consumer<Character> separatorReport,
                                   char separator, boolean typeDetect) throws IOException {
        // Only a BOM at the very start is dropped; one found later stays in the field text.
        if (reader.peek(0) == '\uFEFF') {
            reader.read();
        }
        if (separator == '\0') {
            // Detection only peeks, so the first row is still read as data below.
            separator = detectSeparator(reader);
        }
        if (separatorReport != null) {
            separatorReport.accept(separator);
        }
        while (reader.peek(0) >= 0) {
            // Marking here lets the consumer copy exactly this row's text from the mark.
            reader.mark();
            List<Object> row = readRow(reader, separator, typeDetect);
            if (row != null) {
                consumer.accept(row);
            }
        }
    }

    // Reads the fields up to the end of the line; returns null for a blank line.
    private static List<Object> readRow(BufferedStreamReader reader, char separator, boolean typeDetect) throws IOException {
        List<Object> row = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        boolean quoted;
        int c;
        do {
            text.setLength(0);
            // A field is quoted only when its first character is a quote; a quote later in the
            // field is kept as text.
            quoted = reader.peek(0) == '"';
            if (quoted) {
                reader.read();
                for (c = reader.read(); c >= 0; c = reader.read()) {
                    if (c == '"') {
                        // A doubled quote gives one quote character and a single quote closes the
                        // field. End of input inside quotes also ends the field.
                        if (reader.peek(0) != '"') {
                            break;
                        }
                        reader.read();
                    }
                    text.append((char) c);
                }
            }
            // Unquoted text, or any stray text after the closing quote.
            for (c = reader.read(); c >= 0 && c != separator && c != '\r' && c != '\n'; c = reader.read()) {
                text.append((char) c);
            }
            // Quoted fields are never type-detected, so "1" stays the text 1.
            row.add((quoted || !typeDetect) ? text.toString() : detectType(text.toString()));
        } while (c == separator);

        // CRLF counts as one line break. A lone CR or LF also ends the row.
        if (c == '\r' && reader.peek(0) == '\n') {
            reader.read();
        }
        // Only a lone unquoted empty field makes a blank line. A line holding just "" gives a row
        // with one empty string.
        return (row.size() == 1 && !quoted && text.length() == 0) ? null : row;
    }

    private static Object detectType(String text) {
        // Only text starting with '#' is tried as an error value. When it is not one, it is parsed
        // like any other text.
        ValueException error = text.startsWith("#") ? ValueException.fromString(text) : null;
        return (error != null) ? error : ValueParser.parseGeneral(text);
    }

    // Picks the separator occurring most often outside quotes in the first row.
    private static char detectSeparator(BufferedStreamReader reader) throws IOException {
        int[] counts = new int[SEPARATORS.length];
        boolean quoted = false;
        // Scans at most DETECTION_LENGTH characters and stops at end of input or at the first line
        // break outside quotes. Peeking consumes nothing.
        for (int i = 0, c; i < DETECTION_LENGTH && (c = reader.peek(i)) >= 0 && (quoted || (c != '\r' && c != '\n')); i++) {
            if (c == '"') {
                // A doubled quote toggles twice, so it leaves the quoted state unchanged.
                quoted = !quoted;
            }
            for (int j = 0; j < SEPARATORS.length; j++) {
                if (!quoted && c == SEPARATORS[j]) {
                    counts[j]++;
                }
            }
        }
        int best = 0;
        for (int j = 1; j < SEPARATORS.length; j++) {
            // Strictly greater, so the earlier separator wins a tie; with no separator found, the
            // comma is used.
            if (counts[j] > counts[best]) {
                best = j;
            }
        }
        return SEPARATORS[best];
    }
}
