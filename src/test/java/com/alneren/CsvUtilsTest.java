/*
 * Checks CsvUtils through round trips over byte streams. write() feeds rows to the TableConsumer
 * from writeToCsv and reads the bytes only after the try block has closed it. read() collects
 * every row parsed by readFromCsv, and detect() passes '\0' as the separator so the reader picks
 * one and reports it through the callback. Type detection on read and QUOTE_STRINGS on write let
 * text, numbers, booleans, errors and blanks keep their types across a round trip.
 */
package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alneren.compiler.ValueException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class CsvUtilsTest {

    @Test
    void quotedStringsReadBackWithTheirTypes() throws IOException {
        ExcelDateTime date = ExcelDateTime.fromDate(2024, 3, 15);
        List<Object> row = Arrays.asList("a,b", "say \"hi\"", "two\nlines", "123", 1.5, true, null, "", date);
        // QUOTE_STRINGS quotes every string, so "123" stays text when read back.
        String csv = write(List.of(List.of("H"), row), CsvUtils.WriteOption.QUOTE_STRINGS);

        // Inner quotes are doubled, true becomes TRUE, null an empty field, "" a quoted empty
        // field, and the date its unquoted string form.
        assertEquals("\"H\"\r\n\"a,b\",\"say \"\"hi\"\"\",\"two\nlines\",\"123\",1.5,TRUE,,\"\"," + date + "\r\n", csv);
        // Type detection reads 1.5 back as a Double and tells null from "" by the quotes.
        assertEquals(List.of(List.of("H"), row), read(csv, ',', true));
    }

    @Test
    void writesQuotesOnlyWhereNeededAndAppliesOptions() throws IOException {
        // Without options, only the fields holding a comma or a quote are quoted; 7.0 is written
        // as 7.
        assertEquals("x,\"a,b\",\"\"\"\",7\r\n", write(List.of(Arrays.asList("x", "a,b", "\"", 7.0))));
        // DROP_HEADER leaves out the first row; 2.0 is written as 2.
        assertEquals("2\r\n", write(List.of(List.of("H"), List.of(2.0)), CsvUtils.WriteOption.DROP_HEADER));
        // a one-column row without text is quoted, so that it is not read back as a blank line
        String blankCell = write(List.of(List.of("H"), Arrays.asList((Object) null)));
        assertEquals("H\r\n\"\"\r\n", blankCell);
        assertEquals(List.of(List.of("H"), List.of("")), read(blankCell, ',', true));

        // Formatters apply to the rows after the header; text-ness is that of the unformatted value.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Formatter for column 0; its Double cast would throw on the "Price" header, so it must
        // only see the rows after it.
        List<Function<Object, Object>> formatters = List.of(v -> String.format(Locale.ROOT, "%.2f", (Double) v));
        try (TableConsumer writer = CsvUtils.writeToCsv(out, formatters, CsvUtils.WriteOption.QUOTE_STRINGS)) {
            writer.accept(List.of("Price"));
            writer.accept(List.of(2.5));
        }
        assertEquals("\"Price\"\r\n2.50\r\n", out.toString(StandardCharsets.UTF_8));
    }

    @Test
    void detectsTypesOfUnquotedFieldsOnly() throws IOException {
        String csv = "1,TRUE,x,,#DIV/0!,\"2\"\n";
        // Unquoted 1 and TRUE become 1.0 and true, an empty field becomes null and #DIV/0! an
        // error value; the quoted "2" stays a string.
        assertEquals(List.of(Arrays.asList(1.0, true, "x", null, new ValueException.DivByZeroException(), "2")),
                read(csv, ',', true));
        // Without type detection, every field is a string and the empty one is "".
        assertEquals(List.of(List.of("1", "TRUE", "x", "", "#DIV/0!", "2")), read(csv, ',', false));
    }

    @Test
    void detectsAndReportsTheSeparator() throws IOException {
        // The comma only occurs inside quotes, so ';' wins.
        assertEquals(';', detect("a;b;\"c,d,e\"\n1;2;3\n"));
        // Two tabs against one comma: the tab wins.
        assertEquals('\t', detect("a\tb,c\tc\n"));
        assertEquals(',', detect("a,b\n"));
        // A line with no separator falls back to ','.
        assertEquals(',', detect("single\n"));

        // With '\0', the separator is detected even without type detection, and a missing final
        // line ending still ends the row.
        assertEquals(List.of(List.of("a", "b", "c,d,e")), read("a;b;\"c,d,e\"", '\0', false));
    }

    @Test
    void handlesLineEndingsBlankLinesAndBom() throws IOException {
        // A leading BOM is dropped; CRLF, LF and a lone CR each end a row, blank lines give no
        // row, and a CRLF inside quotes stays in the value.
        String csv = "\uFEFFa,b\r\n\r\nc,d\n\ne,\"f\r\ng\"\rh";
        assertEquals(List.of(List.of("a", "b"), List.of("c", "d"), List.of("e", "f\r\ng"), List.of("h")),
                read(csv, ',', false));
    }

    @Test
    void copiesTheRawTextOfEachRowAndPassesConsumerExceptionsThrough() throws IOException {
        String csv = "a,b\r\n\"x\ny\",2\nlast,3\n";
        StringWriter copy = new StringWriter();
        List<Integer> lengths = new ArrayList<>();
        try (BufferedStreamReader reader = new BufferedStreamReader(
                new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)) {
            // After each row, copyFromMark writes the raw text since the last mark, line ending
            // included, and mark() starts the next copy; before any mark, the copy starts at the
            // start of the stream.
            assertThrows(TableMaximumSizeException.class, () -> CsvUtils.readFromCsv(reader, row -> {
                if (row.get(0).equals("last")) {
                    // Thrown on the third row, it leaves readFromCsv unchanged, so that row is
                    // never copied.
                    throw new TableMaximumSizeException();
                }
                lengths.add(reader.copyFromMark(copy));
                reader.mark();
            }, null, ',', true));
        }
        assertEquals("a,b\r\n\"x\ny\",2\n", copy.toString());
        // "a,b\r\n" is 5 chars and "\"x\ny\",2\n" is 8, counting the quotes and the line break
        // inside them.
        assertEquals(List.of(5, 8), lengths);
    }

    private static String write(List<List<Object>> rows, CsvUtils.WriteOption... options) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (TableConsumer writer = CsvUtils.writeToCsv(out, options)) {
            for (List<Object> row : rows) {
                writer.accept(row);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static List<List<Object>> read(String csv, char separator, boolean typeDetect) throws IOException {
        List<List<Object>> rows = new ArrayList<>();
        CsvUtils.readFromCsv(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), rows::add, null, separator, typeDetect);
        return rows;
    }

    private static char detect(String csv) throws IOException {
        // Stays '?' if the callback is never called.
        char[] reported = {'?'};
        CsvUtils.readFromCsv(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), row -> {}, c -> reported[0] = c, '\0', true);
        return reported[0];
    }
}
