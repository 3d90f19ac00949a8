/*
 * A list of rows that wraps another list and hands out nested lists as the same type, with a
 * brace-delimited text form. toString writes rows separated by "; " and cells by ", ", quoting
 * strings. fromString reads that form back through a recursive reader, storing a one-cell row as
 * its bare value. writeToTable sends a header row of column names, then each row.
 */
package com.alneren.compiler;

import com.alneren.TableConsumer;

import java.io.IOException;
import java.io.StringReader;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

public class ObjectArray extends AbstractList<Object> {

    /** Rows of this array; nested lists are returned as ObjectArrays by get. */
    private final List<?> values;

    /**
     * May be null, as fromList and the parser leave it; writeToTable then writes empty header
     * cells.
     */
    private final List<String> columnNames;

    /**
     * An existing ObjectArray is returned as is, so wrapping never stacks; any other list is held
     * by reference without column names.
     */
    public static ObjectArray fromList(List<?> list) {
        if (list instanceof ObjectArray)
            return (ObjectArray) list;
        return new ObjectArray(list, null);
    }

    public ObjectArray(List<?> values, List<String> columnNames) {
        this.values = values;
        this.columnNames = columnNames;
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public Object get(int index) {
        Object value = values.get(index);
        // Nested lists are wrapped on each access, so callers always see rows as ObjectArray while
        // the stored list keeps its original type.
        if (value instanceof List) {
            value = ObjectArray.fromList((List<?>) value);
        }
        return value;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append('{');
        for (int row = 0; row < values.size(); row++) {
            if (row > 0)
                sb.append("; ");
            // A non-list row is written as one cell. For example, rows [["a","b\"c"],"d"] give
            // {"a", "b""c"; "d"}.
            consumeListValues(values.get(row), (column, value) -> {
                if (column > 0)
                    sb.append(", ");
                if (value instanceof String) {
                    sb.append('"');
                    sb.append(value.toString().replace("\"", "\"\""));
                    sb.append('"');
                }
                else {
                    sb.append(ValueCoercion.asOutputString(value));
                }
            });
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Loop over list values. If value is a list, it's elements are given to
     * consumer. If value is not a list, it itself is given to consumer.
     * 
     * @param value List of values
     * @param consumer Consumer for the values
     */
    private static void consumeListValues(Object value, BiConsumer<Integer, Object> consumer) {
        if (value instanceof List) {
            List<?> listValue = (List<?>) value;
            for (int i = 0; i < listValue.size(); i++) {
                consumer.accept(i, listValue.get(i));
            }
        }
        else {
            consumer.accept(0, value);
        }
    }
    
    public static ObjectArray fromString(String s) {
        try (StringReader r = new StringReader(s)) {
            // The opening brace is consumed here, so the recursive reader starts just inside it
            // and consumes the matching closing brace itself.
            if (r.read() != '{')
                throw new IllegalArgumentException("{ expected");
            ObjectArray array = fromStringReader(r);
            if (r.read() != -1) // EOF
                throw new IllegalArgumentException("End of string expected");
            return array;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static ObjectArray fromStringReader(StringReader r) throws IOException {
        // defined collects finished rows, while values collects the cells of the row being read.
        List<Object> defined = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        int c = r.read();
        while (c != -1) {
            if (c == '{') {
                // The recursive call has already consumed its closing brace, so the next character
                // is read here.
                values.add(fromStringReader(r));
                c = r.read();
            }
            else if (c == '\"') {
                StringBuilder str = new StringBuilder();
                while ((c = r.read()) != -1) {
                    // A doubled quote stands for one quote, so "a""b" reads as a"b. Any other
                    // character after a quote ends the string and stays in c as the separator.
                    if (c == '\"') {
                        c = r.read();
                        if (c != '\"') {
                            break;
                        }
                    }
                    str.append((char) c);
                }
                values.add(str.toString());
            }
            else {
                // Unquoted text runs up to a separator or end of input, keeping inner spaces. A
                // leading '#' marks an error value instead of a general value.
                StringBuilder str = new StringBuilder();
                while (true) {
                    if (c == ',' || c == ';' || c == '}' || c == -1)
                        break;
                    str.append((char) c);
                    c = r.read();
                }
                String s = str.toString();
                if (s.startsWith("#")) {
                    values.add(ValueException.fromString(s));
                }
                else {
                    values.add(ValueParser.parseGeneral(str.toString()));
                }
            }
            while (c == ' ') {
                c = r.read();
            }
            // A comma continues the row, and anything else closes it. A one-cell row is stored
            // bare, so {1;2} gives two scalar rows while {1,2} gives one row of two cells.
            if (c != ',') {
                defined.add(values.size() == 1 ? values.get(0) : values);
                if (c != ';')
                    break;
                values = new ArrayList<>();
            }
            c = r.read();
            while (c == ' ') {
                c = r.read();
            }
        }
        // A break on an unexpected character, or reaching end of input with c at -1, fails here.
        if (c != '}')
            throw new IllegalArgumentException("} expected");
        return new ObjectArray(defined, null);
    }

    public void writeToTable(TableConsumer consumer) throws IOException {
        List<String> columnNames = getColumnNames();
        Object row1 = isEmpty() ? null : get(0);
        // The width comes from the first row only, widened to the number of names. An empty array
        // without names gets one empty header cell.
        int columns = row1 instanceof ObjectArray ? ((ObjectArray) row1).size() : 1;
        if (columnNames != null)
            columns = Math.max(columns, columnNames.size());
        List<Object> row = new ArrayList<>();
        for (int i = 0; i < columns; i++) {
            if (columnNames != null && i < columnNames.size())
                row.add(columnNames.get(i));
            else
                row.add("");
        }
        consumer.accept(row);
        for (int r = 0; r < size(); r++) {
            Object row2 = get(r);
            // A scalar row is sent as a one-element list so every row reaches the consumer as a
            // list.
            if (row2 instanceof ObjectArray)
                consumer.accept((ObjectArray) row2);
            else
                consumer.accept(Arrays.asList(row2));
        }
    }

}
