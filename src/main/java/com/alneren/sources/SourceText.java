/*
 * Builds a table from a template string. The template can hold plain text, %=formula% markers,
 * %variable% markers and LOOP...ENDLOOP blocks that repeat their body once per row of another
 * table. accept parses the template against the target table into a list of parts. read then
 * streams those parts in order, as UTF-8, into the inherited convert. Evaluated values go through
 * an escaper chosen by type, but literal text is not escaped. read relies on accept having run
 * first, because read uses the parser that accept builds.
 */
package com.alneren.sources;

import com.alneren.PasswordUtils;
import com.alneren.TableCache;
import com.alneren.TableColumn;
import com.alneren.TableDependencyManager;
import com.alneren.TableManager;
import com.alneren.compiler.ValueCoercion;
import com.alneren.compiler.ValueException;
import com.alneren.compiler.ValueExpression;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.util.ListBoxModel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;

public class SourceText extends Source.WithRawData {
    public static final String id = "text";

    /**
     * Raw template text. When it is null the parser produces no parts, so the stream is empty.
     */
    public final String content;
    /**
     * Chooses the escaper and the format passed to convert. A null or blank value is read as
     * "txt".
     */
    public final String type;

    /**
     * Transient, so it is not serialized with the source. It stays null until accept rebuilds it.
     */
    private transient ContentParser contentParser;

    @DataBoundConstructor
    public SourceText(String content,
                      String type,
                      String sheet,
                      Boolean hasHeader,
                      Boolean typeDetect,
                      String separator,
                      String passwordId) {
        super(sheet, hasHeader, typeDetect, separator, passwordId);

        this.content = content;
        this.type = type;
    }

    /** Simplified constructor with default settings. */
    public SourceText(String content, String type) {
        // Passes null for each optional setting and leaves their handling to the superclass.
        this(content, type, null, null, null, null, null);
    }

    @Override
    public void accept(TableManager table) {
        // Parsing needs the target table's variables and dependencies. It runs at top level, so
        // unknown names outside a loop stay literal text.
        this.contentParser = new ContentParser(content, table, false);
    }

    @Override
    public void read(TableManager table) throws Exception {
        // The descriptor's "Plain text" option has the value "", so it lands here as "txt".
        String type = StringUtils.defaultIfBlank(this.type, "txt");

        Function<String, String> escaper =
                getEscaper(type);

        // Closing this stream closes every part stream opened so far, including any loop's table
        // reader.
        try (InputStream stream = contentParser.asStream(escaper)) {
            // The charset must stay UTF-8 to match the encoding each part uses for its bytes.
            convert(stream, 0L, table, type, null, StandardCharsets.UTF_8);
        }
    }

    /**
     * Only "xml" and "json" get real escaping; any other type passes values through unchanged.
     */
    private static Function<String, String> getEscaper(String type) {
        if ("xml".equals(type)) {
            return SourceText::xmlEscaper;
        } else if ("json".equals(type)) {
            return SourceText::jsonEscaper;
        } else {
            return SourceText::nullEscaper;
        }
    }

    /**
     * "&" is replaced first so the entities added afterwards are not escaped again. For example,
     * "<" becomes "&lt;" and not "&amp;lt;".
     */
    private static String xmlEscaper(String s) {
        s = s.replace("&", "&amp;");
        s = s.replace("<", "&lt;");
        s = s.replace("\"", "&quot;");
        s = s.replace("\r", "&#13;");
        s = s.replace("\n", "&#10;");
        return s;
    }

    /**
     * Backslashes are doubled first so the backslashes added for quotes and newlines stay single.
     * For example, a"b becomes a\"b.
     */
    private static String jsonEscaper(String s) {
        s = s.replace("\\", "\\\\");
        s = s.replace("\"", "\\\"");
        s = s.replace("\r", "\\r");
        s = s.replace("\n", "\\n");
        return s;
    }

    private static String nullEscaper(String s) {
        return s;
    }

    /**
     * Parses the input content string into one or more Parts.
     * A part may be a chunk of text, a formula, a variable expansion, or a LOOP construct (which may contain nested
     * Parts).
     */
    private static class ContentParser {
        /**
         * Parts in template order. For a loop body, this holds only the parts before its ENDLOOP
         * marker.
         */
        private final List<Part> parts = new ArrayList<>();
        /**
         * Index just past the last consumed character. A loop body parser sets it past its ENDLOOP
         * marker, and LoopPart.length reads it.
         */
        private int lastUsed = 0;

        /**
         * @param content The source content to parse.
         * @param table The table whose variables and dependencies are used.
         * @param insideLoop True if content is (transitively) inside a LOOP expression.
         */
        public ContentParser(String content, TableManager table, boolean insideLoop) {
            if (content == null) {
                return;
            }

            int i = content.indexOf('%');
            // Process each % marker in turn.
            while (i >= 0) {
                // Handle plain text that appeared before the % marker.
                if (i > lastUsed) {
                    // Emits the literal text between the previous marker and this %.
                    parts.add(TextPart.from(content, lastUsed, i));
                }
                // start keeps the marker's position, and i moves onto the next character.
                int start = i++;

                char inQuotes = 0;
                // Only formulas track quotes, so a % inside a quoted literal does not close the
                // marker. For example, %="50%"% yields the expression ="50%".
                boolean formula = i < content.length() && content.charAt(i) == '=';
                while (i < content.length()) {
                    char c = content.charAt(i);
                    if (inQuotes == 0) {
                        if (c == '%') {
                            break;
                        }
                        if (formula && (c == '"' || c == '\'')) {
                            inQuotes = c;
                        }
                    } else if (inQuotes == c) {
                        inQuotes = 0;
                    }
                    i++;
                }

                // No closing % was found, so the rest of the content, including the %, stays
                // literal.
                if (i == content.length()) {
                    // Unmatched %
                    parts.add(TextPart.from(content, start, i));
                } else if (i == start + 1) {
                    // "%%"
                    parts.add(TextPart.from(content, start, i++));
                } else {
                    // An edge case: "%' & '%"
                    String expression = content.substring(start + 1, i++);
                    // The nested parser reads the rest of the content and stops at its matching
                    // ENDLOOP, which lets nested loops recurse. Adding its length skips the loop
                    // body here.
                    if (LoopPart.START_PATTERN.matcher(expression).matches()) {
                        String loopContent = content.substring(i, content.length());
                        LoopPart loopPart = new LoopPart(expression, loopContent, table);
                        i += loopPart.length();
                        parts.add(loopPart);
                    } else if (LoopPart.END_PATTERN.matcher(expression).matches()) {
                        // This LoopPart was constructed starting from the parent ContentParser;
                        // this is the end of the innermost LoopPart.
                        this.lastUsed = i;
                        return;
                    } else if (expression.startsWith("=")){
                        parts.add(new FormulaPart(expression, table));
                    } else if (VariablePart.isValidName(expression, table, insideLoop)) {
                        parts.add(new VariablePart(expression, table));
                    } else {
                        // Invalid variable name. Re-interpret as plain text.
                        parts.add(new TextPart("%"));
                        // Reset i to scan again from the char AFTER the bogus %.
                        i = start + 1;
                    }
                }

                // Everything before i is now consumed.
                lastUsed = i;
                i = content.indexOf('%', i);
            }

            // Literal text after the final marker. An unclosed LOOP reaches here too, because its
            // body consumes the rest.
            if (lastUsed < content.length()) {
                parts.add(TextPart.from(content, lastUsed, content.length()));
            }
            lastUsed = content.length();
        }

        /** Returns this parser's contents as a single, contiguous stream. */
        public InputStream asStream(Function<String, String> escaper) {
            // Parts are pulled lazily, so formulas are evaluated only when reading reaches them.
            // Each call builds a fresh enumeration, which lets a loop body be streamed once per
            // row.
            return new SequenceInputStream(new Enumeration<InputStream>() {
                private int index = 0;

                @Override
                public boolean hasMoreElements() {
                    return index < parts.size();
                }

                @Override
                public InputStream nextElement() {
                    return parts.get(index++).asStream(escaper);
                }
            });
        }


        private interface Part {
            /**
             * A no-op by default: text parts and loop parts have no column references to bind.
             */
            default void resolveDependencies(Map<Object, TableColumn> externalReferences) {}

            InputStream asStream(Function<String, String> escaper);

            static InputStream stringToStream(String string) {
                byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
                return new ByteArrayInputStream(bytes);
            }

            // ---- Utility methods: ----

            static InputStream evaluationToStream(Object value, String name, Function<String, String> escaper) {
                // A null result streams as an empty string. The escaper is applied only here, to
                // evaluated values.
                String string = Source.evaluationToString(value, name);
                if (string == null) string = "";
                string = escaper.apply(string);
                return stringToStream(string);
            }
        }


        /** A chunk of text which does not need to be evaluated in any way. */
        private static class TextPart implements Part {
            private String text;

            public TextPart(String text) {
                this.text = text;
            }

            public static TextPart from(String text, int start, int end) {
                return new TextPart(text.substring(start, end));
            }

            @Override
            public InputStream asStream(Function<String, String> escaper) {
                // Literal template text is never escaped.
                return Part.stringToStream(text);
            }
        }


        /** A formula expression, using named columns from the source table. */
        private static class FormulaPart implements Part {
            private final ValueExpression formulaExpression;
            private final String formulaName;

            public FormulaPart(String formula, TableManager table) {
                this.formulaExpression = new ValueExpression(
                        formula,
                        table.getVariables(),
                        table.getDependencies(),
                        table);
                // The label is the formula without its leading "=", trimmed. For example, "= A+1"
                // gives "A+1".
                this.formulaName = formula.substring(1, formula.length()).trim();
            }

            @Override
            public void resolveDependencies(Map<Object, TableColumn> externalReferences) {
                // Binds names to a loop's source columns when this part sits inside a loop body.
                formulaExpression.resolveDependencies(externalReferences);
            }

            @Override
            public InputStream asStream(Function<String, String> escaper) {
                // Evaluated afresh on each streaming, so inside a loop it sees the current row's
                // column values.
                Object value = formulaExpression.evaluate();
                return Part.evaluationToStream(value, formulaName, escaper);
            }
        }


        /** A variable expansion. */
        private static class VariablePart implements Part {
            /**
             * Matches text that starts with a letter or underscore, has no newline, and, if longer
             * than one character, ends in a non-space. So "Total sum" matches, but "1x" and "x "
             * do not.
             */
            private static final Pattern PLAUSIBLE_NAME = Pattern.compile("[\\p{L}_]([^\n]*[^ ])?");

            private final ValueExpression variableExpression;
            private final String variableName;

            /**
             * Known variables are accepted anywhere. Other plausible names count only inside a
             * loop, where they may name source columns that are bound later.
             */
            public static boolean isValidName(String name, TableManager table, boolean insideLoop) {
                if (table.getVariables().containsKey(name)) {
                    return true;
                }
                if (!insideLoop) {
                    return false;
                } else {
                    return PLAUSIBLE_NAME.matcher(name).matches();
                }
            }

            public VariablePart(String name, TableManager table) {
                this.variableExpression = new ValueExpression(
                        variableToFormula(name),
                        table.getVariables(),
                        table.getDependencies(),
                        table);
                this.variableName = name;
            }

            @Override
            public void resolveDependencies(Map<Object, TableColumn> externalReferences) {
                variableExpression.resolveDependencies(externalReferences);
            }

            @Override
            public InputStream asStream(Function<String, String> escaper) {
                Object value = variableExpression.evaluate();
                // A name still unknown at evaluation time is written back as its original marker,
                // without escaping.
                if (value instanceof ValueException.UnknownNameException) {
                    // If the name isn't found in the current global or target table scope, do not modify it.
                    return Part.stringToStream("%" + variableName + "%");
                } else {
                    return Part.evaluationToStream(value, variableName, escaper);
                }
            }

            private static String variableToFormula(String name) {
                // A variable becomes a formula by quoting its name, so names with spaces still
                // evaluate.
                return "=" + TableColumn.quoteName(name);
            }
        }


        /** A LOOP construct which may have nested parts. */
        private static class LoopPart implements Part {
            /**
             * Captures the source reference before the final "!". For example, "=LOOP('My
             * Table'!)" captures "'My Table'".
             */
            private static final Pattern START_PATTERN = Pattern.compile("=\\s*LOOP\\s*\\(\\s*(.*)!\\s*\\)\\s*");
            private static final Pattern END_PATTERN = Pattern.compile("=\\s*ENDLOOP\\s*\\(\\s*\\)\\s*");

            private final TableDependencyManager dependencies;
            private final String sourceRef;
            private final int sourceIndex;
            private final ContentParser contentParser;

            public LoopPart(String expression, String content, TableManager table) {
                this.dependencies = table.getDependencies();
                this.sourceRef = getLoopSource(expression);
                // Registers the loop source with the table's dependencies when parsing. The
                // returned index is used to resolve that source at stream time.
                this.sourceIndex = dependencies.add(sourceRef);
                // insideLoop is true, so plausible unknown names become VariableParts that can
                // bind to source columns.
                this.contentParser = new ContentParser(content, table, true);
            }

            public int length() {
                // The count of characters consumed after the LOOP marker, up to and including its
                // ENDLOOP marker.
                return contentParser.lastUsed;
            }

            @Override
            public InputStream asStream(Function<String, String> escaper) {
                try {
                    TableManager sourceTable = dependencies.getResolved(sourceIndex, sourceRef, false);
                    TableCache.Reader sourceReader = sourceTable.getTableCache();
                    // Reading the header consumes the first row and binds the body's parts to the
                    // columns before any data row is read.
                    List<TableColumn> sourceColumns = readSourceHeader(sourceReader);

                    Enumeration<InputStream> enumeration = new Enumeration<InputStream>() {
                        // One-row lookahead. hasMoreElements reads a row only when none is
                        // buffered, so repeated calls do not skip rows, and nextElement clears the
                        // buffer.
                        private List<Object> sourceRow;

                        @Override
                        public boolean hasMoreElements() {
                            try {
                                if (sourceRow == null) {
                                    sourceRow = sourceReader.readRow();
                                }
                                return sourceRow != null;
                            } catch (IOException e) {
                                // A read error ends the loop as if no rows remained.
                                return false;
                            }
                        }

                        @Override
                        public InputStream nextElement() {
                            // Loads the row into each column so the body's bound formulas and
                            // variables see its values, then streams the body again.
                            sourceColumns.forEach(column -> column.evaluate(sourceRow));
                            sourceRow = null;
                            return contentParser.asStream(escaper);
                        }
                    };

                    // Closing the combined stream also closes the table reader, even if closing
                    // the part streams throws.
                    return new SequenceInputStream(enumeration) {
                        @Override
                        public void close() throws IOException {
                            try {
                                super.close();
                            } finally {
                                sourceReader.close();
                            }
                        }
                    };
                } catch (IOException e) {
                    // asStream declares no checked exceptions, so reader failures are wrapped.
                    throw new RuntimeException(e);
                }
            }

            private List<TableColumn> readSourceHeader(TableCache.Reader sourceReader) {
                try {
                    List<TableColumn> sourceColumns = new ArrayList<>();
                    List<Object> row = sourceReader.readRow();
                    for (int i = 0; i < row.size(); i++) {
                        Object item = row.get(i);
                        // Header cells are coerced to strings and become column names, paired with
                        // their positions.
                        String key = ValueCoercion.asOutputString(item);
                        sourceColumns.add(new TableColumn(i, key));
                    }

                    Map<Object, TableColumn> columns = new HashMap<>();
                    // Columns are keyed by TableManager.normalize of their names for lookup by
                    // resolveDependencies.
                    sourceColumns.forEach(col -> columns.put(TableManager.normalize(col.name), col));

                    // Only this body's direct parts are bound. LoopPart keeps the default no-op,
                    // so parts inside a nested loop bind only to that loop's own columns.
                    contentParser.parts.forEach(part -> part.resolveDependencies(columns));

                    return sourceColumns;
                } catch (Exception e) {
                    // Any failure, including a null header row, yields no columns, and the body
                    // then streams without column bindings.
                    return Collections.emptyList();
                }
            }

            private static String getLoopSource(String expression) {
                Matcher match = START_PATTERN.matcher(expression);
                if (!match.matches()) {
                    throw new RuntimeException("Invalid LOOP expression: " + expression);
                }
                String sourceRef = match.group(1);
                // A single-quoted reference is unwrapped and doubled quotes collapse, so "'It''s'"
                // becomes "It's".
                if (sourceRef.startsWith("'") && sourceRef.endsWith("'")) {
                    sourceRef = sourceRef.substring(1, sourceRef.length() - 1);
                    sourceRef = sourceRef.replace("''", "'");
                }
                return sourceRef;
            }
        }
    }

    @Extension
    public static class SourceDescriptor extends Descriptor<Source> {
        @Override
        public String getDisplayName() {
            return "Static Text";
        }

        public ListBoxModel doFillTypeItems() {
            ListBoxModel items = new ListBoxModel();
            // The empty value makes read fall back to "txt".
            items.add(new ListBoxModel.Option("Plain text", ""));
            items.add(new ListBoxModel.Option("XML", "xml"));
            items.add(new ListBoxModel.Option("JSON", "json"));
            return items;
        }

        public ListBoxModel doFillPasswordIdItems() {
            return PasswordUtils.fillPasswordIdItems();
        }
    }
}
