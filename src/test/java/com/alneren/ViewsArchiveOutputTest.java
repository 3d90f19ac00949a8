/*
 * Tests views and outputs in two ways. Builds run the standin Main "build" command against a home
 * made by createHome and must exit with 0, after which the archived artifacts and output files are
 * read. Previews start a web front, preview each sheet array in turn, and stop it again. The xlsx
 * helper turns each workbook into text with cell values, number formats and fill colours, and most
 * tests use the three-row sales.csv file sheet.
 */
package com.alneren;

import static com.alneren.DataBuilderJobTest.artifact;
import static com.alneren.DataBuilderJobTest.createHome;
import static com.alneren.DataBuilderJobTest.fileSheet;
import static com.alneren.DataBuilderJobTest.sheets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alneren.sources.SourceRange;
import com.alneren.views.ViewTable;

import hudson.model.Items;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;

/** Views (table, HTML, chart, form), the XLSX archive, the file output and hidden sheets. */
class ViewsArchiveOutputTest {

    /**
     * Reads the file with its first line as the header and with type detection on, so Quantity and
     * Price become numbers.
     */
    static final String SALES = "{'id':'file','location':'data','path':'in/sales.csv','hasHeader':true,'typeDetect':true}";

    @TempDir
    Path dir;

    /**
     * The ops and view arguments are raw JSON text inserted as they are.
     */
    static JSONObject sheet(String name, String source, String ops, String view) {
        return JSONObject.fromObject("{'name':'" + name + "','source':" + source + ",'ops':" + ops + ",'view':" + view + "}");
    }

    static String build(Path home) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The command writes its log to the stream. On a nonzero status the log becomes the
        // failure message.
        int status = Main.run(new String[] {"build", home.toString(), "job"}, new PrintStream(out, true, StandardCharsets.UTF_8));
        String log = out.toString(StandardCharsets.UTF_8);
        assertEquals(0, status, log);
        return log;
    }

    /** The previews of the last sheet of each JSON array, from a web front started for them. */
    static List<Map<String, String>> previews(JSONArray... sheetArrays) throws Exception {
        // The front starts with an empty sheet list, and each array is previewed on its own.
        WebTestSupport.start(sheets());
        try {
            List<Map<String, String>> parts = new ArrayList<>();
            for (JSONArray sheets : sheetArrays) {
                parts.add(WebTestSupport.preview(sheets.toString()));
            }
            return parts;
        } finally {
            // Stopped in finally, so a failed preview does not leave the front running.
            WebTestSupport.stop();
        }
    }

    /** Each sheet of an XLSX file as lines of "value[format,fill]" cells. */
    static String xlsx(Path file, String password) throws Exception {
        StringBuilder text = new StringBuilder();
        // The workbook opens read-only with the given password: null for a plain file. An
        // encrypted file opened without its password throws EncryptedDocumentException, which one
        // test expects.
        try (Workbook workbook = WorkbookFactory.create(file.toFile(), password, true)) {
            DataFormatter formatter = new DataFormatter();
            for (Sheet sheet : workbook) {
                text.append("# ").append(sheet.getSheetName()).append('\n');
                for (Row row : sheet) {
                    for (Cell cell : row) {
                        // A fill is written only when it is an XSSFColor. For example, a red cell
                        // of 200 with the default format prints "200[General,FFFF0000] ".
                        Object fill = cell.getCellStyle().getFillForegroundColorColor();
                        text.append(formatter.formatCellValue(cell)).append('[').append(cell.getCellStyle().getDataFormatString())
                                .append(fill instanceof XSSFColor ? "," + ((XSSFColor) fill).getARGBHex() : "").append("] ");
                    }
                    text.append('\n');
                }
            }
        }
        return text.toString();
    }

    @Test
    void tableViewWritesCsvAndMetadataWithFormatsAlignmentFrozenColumnAggregatesLinkPanelAndStyles() throws Exception {
        // Price gets 0.00, Region is centred, and Quantity cells above 50 get a red background
        // with white text.
        String ops = "[{'id':'format','map':{'Price':'0.00'}},{'id':'align','map':{'Region':'center'}},"
                + "{'id':'style','columns':['Quantity'],'rule':'=Quantity>50','bg':'red','fg':'white'}]";
        Path home = createHome(dir, sheets(
                sheet("T", SALES, ops, "{'id':'table','frozenColumn':1,'linkPanel':true,'aggregate':{'Quantity':'Sum','Price':'Max'}}"),
                sheet("G", SALES, "[]", "{'id':'table','grouped':true}")));
        build(home);
        // The CSV uses the Price format: 1.5 is written as 1.50.
        assertEquals("\"Region\",\"Product\",\"Quantity\",\"Price\"\r\n\"North\",\"Apples\",10,1.50\r\n\"South\",\"Pears\",200,0.80\r\n"
                + "\"North\",\"Plums\",75,2.25\r\n", artifact(home, 1, "T.csv"));
        // Formats, alignment and aggregates are stored per column position. The style's css joins
        // its background and text colours.
        assertEquals("{\"styles\":[{\"css\":\"background:red;color:white\",\"rows\":[1,0],\"columns\":[2]}],"
                + "\"formats\":[null,null,null,\"0.00\"],\"columnAlignment\":[\"center\",\"\",\"\",\"right\"],\"frozenColumn\":1,"
                + "\"aggregateColumns\":[null,null,\"Sum\",\"Max\"],\"linkPanel\":true}", artifact(home, 1, "T.csv.metadata"));
        // A grouped table groups on the first column and gets Sum on every other column.
        assertEquals("{\"formats\":[null,null,null,null],\"aggregateColumns\":[null,\"Sum\",\"Sum\",\"Sum\"],\"groupByColumn\":0}",
                artifact(home, 1, "G.csv.metadata"));
    }

    @Test
    void htmlViewEscapesTextAndFormatsNumbers() throws Exception {
        // The Name value contains an ampersand and angle brackets, to test HTML escaping.
        String text = "{'id':'text','type':'csv','content':'Name,Price,Ok\\nA&B <x>,1.5,TRUE\\n'}";
        String html = previews(JSONArray.fromObject(List.of(sheet("H", text, "[{'id':'format','map':{'Price':'0.00'}}]", "{'id':'html'}"))))
                .get(0).get("root");
        assertTrue(html.startsWith("<!DOCTYPE html>\n<html>\n<head>\n<style>\n"), html);
        // & and < are escaped but > is not. The text cell gets the txt class, and Price uses its
        // 0.00 format.
        assertTrue(html.endsWith("<table>\n<thead>\n<tr><th>Name</th><th>Price</th><th>Ok</th></tr>\n</thead>\n<tbody>\n"
                + "<tr><td class=\"txt\">A&amp;B &lt;x></td><td>1.50</td><td>TRUE</td></tr>\n</tbody>\n</table>\n</body>\n</html>\n"), html);
    }

    @Test
    void chartViewsDrawEachStyleWithFormulaTitlePaletteAndStyleColours() throws Exception {
        // Region is hidden, every Quantity cell is styled green, and whole rows with Quantity
        // above 100 are styled blue. Only Pears (200) matches that rule.
        String ops = "[{'id':'hide','columns':['Region']},{'id':'style','columns':['Quantity'],'bg':'#00ff00'},"
                + "{'id':'style','rule':'=Quantity>100','bg':'#0000ff'}]";
        List<String> styles = List.of("bar", "line", "pie", "scatter", "surface");
        List<JSONArray> charts = new ArrayList<>();
        for (String style : styles) {
            charts.add(JSONArray.fromObject(List.of(sheet("C", SALES, ops, "{'id':'chart','style':'" + style
                    + "','title':'=\"Sales \"&(2*2)','width':400,'height':300,'color':'set1'}"))));
        }
        List<Map<String, String>> svgs = previews(charts.toArray(new JSONArray[0]));
        for (Map<String, String> parts : svgs) {
            String svg = parts.get("root");
            assertTrue(svg.contains("<svg height=\"300\" version=\"1.2\" viewBox=\"0 0 400 300\" width=\"400\""), svg);
            assertTrue(svg.contains(">Sales 4</text>"), svg);
        }
        // bars: the styled column is green, the bars of the row matching the rule blue
        String bar = svgs.get(0).get("root");
        assertTrue(bar.contains("<linearGradient id=\"gradient-0\" x1=\"0\" x2=\"0\" y1=\"0\" y2=\"1\"><stop offset=\"0%\" stop-color=\"#3AFC42\"/>"), bar);
        assertTrue(bar.contains("<linearGradient id=\"override-0\" x1=\"0\" x2=\"0\" y1=\"0\" y2=\"1\"><stop offset=\"0%\" stop-color=\"#4A3AFC\"/>"), bar);
        // Splitting and subtracting one counts the matches: two bars, the Quantity and Price of
        // the Pears row, use the override fill.
        assertEquals(2, bar.split("fill=\"url\\(#override-0\\)\"").length - 1, bar);
        assertTrue(bar.contains("<title>200</title>"), bar);
        // One polyline per numeric column left after Region is hidden.
        assertEquals(2, svgs.get(1).get("root").split("<polyline ").length - 1);
        assertTrue(svgs.get(1).get("root").contains("\" stroke=\"#00FF00\"/>"));
        // pie slices: palette colours, the slice of the matching row blue
        String pie = svgs.get(2).get("root");
        assertTrue(pie.contains("id=\"gradient-0\" x1=\"0\" x2=\"0\" y1=\"0\" y2=\"1\"><stop offset=\"0%\" stop-color=\"#5A7DCF\"/>"), pie);
        assertTrue(pie.contains("id=\"gradient-1\" x1=\"0\" x2=\"0\" y1=\"0\" y2=\"1\"><stop offset=\"0%\" stop-color=\"#4A3AFC\"/>"), pie);
        // The two scatter points of the Pears row take the rule's blue.
        assertEquals(2, svgs.get(3).get("root").split("fill=\"#0000FF\"").length - 1);
        assertEquals(4, svgs.get(4).get("root").split("<polygon ").length - 1);
    }

    @Test
    void formViewHasItsRowsInlineInAPreviewAndInAnOwfCsvPartInABuild() throws Exception {
        // Regions gives the choices for the editable Region column.
        JSONObject regions = sheet("Regions", "{'id':'text','type':'csv','content':'Region\\nNorth\\nSouth\\n'}", "[]", "{'id':'table'}");
        // The Who field is a formula, UPPER("ann") → ANN. Region is editable with the values of
        // 'Regions'!Region.
        JSONObject form = sheet("F", SALES, "[{'id':'format','map':{'Price':'0.00'}}]", "{'id':'form','parameter':'rows','selectable':true,"
                + "'editable':{'Region':\"='Regions'!Region\"},'fields':[{'type':'input','label':'Who','value':'=UPPER(\"ann\")'}]}");
        // The part shared by the preview and the build. A preview puts the formatted rows inline
        // in the csv field.
        String fields = "[{\"type\":\"input\",\"label\":\"Who\",\"value\":\"ANN\"},{\"type\":\"csv\",\"parameter\":\"rows\",\"selectable\":true,"
                + "\"editable\":{\"Region\":[\"North\",\"South\"]}";
        assertEquals(fields + ",\"rows\":[[\"Region\",\"Product\",\"Quantity\",\"Price\"],[\"North\",\"Apples\",\"10\",\"1.50\"],"
                + "[\"South\",\"Pears\",\"200\",\"0.80\"],[\"North\",\"Plums\",\"75\",\"2.25\"]]}]",
                previews(JSONArray.fromObject(List.of(regions, form))).get(0).get("root"));

        Path home = createHome(dir, sheets(regions, form));
        build(home);
        // A build writes the same fields without rows, and the rows go to F.owf.csv as unquoted
        // CSV.
        assertEquals(fields + "}]", artifact(home, 1, "F.owf"));
        assertEquals("Region,Product,Quantity,Price\r\nNorth,Apples,10,1.50\r\nSouth,Pears,200,0.80\r\nNorth,Plums,75,2.25\r\n",
                artifact(home, 1, "F.owf.csv"));
    }

    @Test
    void xlsxArchivesWithAndWithoutPasswordAndCsvAreSavedToAFolderAppendingWhenAsked() throws Exception {
        // Price is formatted 0.00, and Quantity cells above 50 get a red fill.
        String ops = "[{'id':'format','map':{'Price':'0.00'}},{'id':'style','columns':['Quantity'],'rule':'=Quantity>50','bg':'#ff0000'}]";
        // Plain holds Sales and Range. Locked takes its name from the formula "Locked-"&JOB_NAME,
        // giving Locked-job, and its password from the credential with id xlsx. The first output
        // writes Sales and both archives, marked by the arc: prefix, to data/out. The second
        // appends Sales to data/log.
        JSONObject config = sheets(sheet("Sales", SALES, ops, "{'id':'table'}"), sheet("Range", "{'id':'range','size':'2'}", "[]", "{'id':'table'}"))
                .element("archives", JSONArray.fromObject("[{'id':'xlsx','name':'Plain','refs':['Sales','Range']},"
                        + "{'id':'xlsx','name':'Locked','filename':'=\"Locked-\"&JOB_NAME','passwordId':'xlsx','refs':['Sales']}]"))
                .element("outputs", JSONArray.fromObject("[{'id':'file','location':'data','path':'out','refs':['Sales','arc:Plain','arc:Locked']},"
                        + "{'id':'file','location':'data','path':'log','append':true,'refs':['Sales']}]"));
        Path home = createHome(dir, config);
        // Stores the string credential that passwordId refers to, in the home read by the build.
        Files.writeString(home.resolve("credentials.xml"), "<com.cloudbees.plugins.credentials.SystemCredentialsProvider><credentials>"
                + "<org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl><id>xlsx</id><secret>s3cret</secret>"
                + "</org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl></credentials></com.cloudbees.plugins.credentials.SystemCredentialsProvider>");
        Path log = Files.createDirectories(dir.resolve("data/log")).resolve("Sales.csv");
        // An existing log file with one row. Appending adds the build's rows after it without
        // writing the header again.
        Files.writeString(log, "\"Region\",\"Product\",\"Quantity\",\"Price\"\r\n\"West\",\"Figs\",1,3.00\r\n");
        build(home);

        // Price cells carry 0.00, header cells keep General, and only Quantity 200 and 75 have the
        // red fill.
        String sales = "# Sales\nRegion[General] Product[General] Quantity[General] Price[General] \n"
                + "North[General] Apples[General] 10[General] 1.50[0.00] \nSouth[General] Pears[General] 200[General,FFFF0000] 0.80[0.00] \n"
                + "North[General] Plums[General] 75[General,FFFF0000] 2.25[0.00] \n";
        // The plain archive has both sheets, and Range gives a header N and rows 1 and 2.
        assertEquals(sales + "# Range\nN[General] \n1[General] \n2[General] \n", xlsx(dir.resolve("data/out/Plain.xlsx"), null));
        assertEquals(sales, xlsx(dir.resolve("data/out/Locked-job.xlsx"), "s3cret"));
        // The same file without its password cannot be opened.
        assertThrows(EncryptedDocumentException.class, () -> xlsx(dir.resolve("data/out/Locked-job.xlsx"), null));
        assertEquals(artifact(home, 1, "Sales.csv"), Files.readString(dir.resolve("data/out/Sales.csv")));
        assertEquals("\"Region\",\"Product\",\"Quantity\",\"Price\"\r\n\"West\",\"Figs\",1,3.00\r\n"
                + "\"North\",\"Apples\",10,1.50\r\n\"South\",\"Pears\",200,0.80\r\n\"North\",\"Plums\",75,2.25\r\n", Files.readString(log));
        // The build's JUnit report artifact holds no error element.
        assertFalse(artifact(home, 1, "Reports/JUnit/Report.xml").contains("<error"));
    }

    @Test
    void hiddenSheetsLeaveNoFilesAndHiddenIfEmptyOnlyWhenEmpty() throws Exception {
        Files.createDirectories(dir.resolve("data/in"));
        // An input file with no content, so that sheet is empty.
        Files.writeString(dir.resolve("data/in/empty.csv"), "");
        // Sales is hidden only if empty, and it has rows, so it stays. Empty is hidden because it
        // has no rows. Secret is always hidden but can still be used in formulas, so Uses sums its
        // Quantity to 285.
        Path home = createHome(dir, sheets(
                fileSheet("Sales", "in/sales.csv").element("hidden", "ifempty"),
                fileSheet("Empty", "in/empty.csv").element("hidden", "ifempty"),
                fileSheet("Secret", "in/sales.csv").element("hidden", true),
                sheet("Uses", "{'id':'range','size':'1'}", "[" + DataBuilderJobTest.addColumn("Q", "=SUM('Secret'!Quantity)") + "]", "{'id':'table'}")));
        build(home);
        // The tab index lists only the visible sheets.
        assertEquals("{\"Sales\":\"Sales.csv\",\"Uses\":\"Uses.csv\"}", artifact(home, 1, "Index.tabs"));
        assertEquals("\"N\",\"Q\"\r\n1,285\r\n", artifact(home, 1, "Uses.csv"));
        // Sorted so that the comparison does not depend on the order of the directory listing. No
        // file is left for Empty or Secret.
        assertEquals(List.of("Index.tabs", "Sales.csv", "Sales.csv.metadata", "Uses.csv", "Uses.csv.metadata"),
                List.of(home.resolve("jobs/job/builds/1/archive").toFile().list()).stream().sorted().toList());
    }

    @Test
    void xlsxArchiveOfSheetsWithoutRowsIsWritten() throws Exception {
        // Both text sheets give no rows: A has no content and B is plain txt.
        JSONObject config = sheets(sheet("A", "{'id':'text','type':'txt','content':''}", "[]", "{'id':'table'}"),
                sheet("B", "{'id':'text','type':'txt','content':'hello'}", "[]", "{'id':'table'}"))
                .element("archives", JSONArray.fromObject("[{'id':'xlsx','name':'Empty','refs':['A','B']}]"))
                .element("outputs", JSONArray.fromObject("[{'id':'file','location':'data','path':'out','refs':['arc:Empty']}]"));
        Path home = createHome(dir, config);
        build(home);
        assertFalse(artifact(home, 1, "Reports/JUnit/Report.xml").contains("<error"), artifact(home, 1, "Reports/JUnit/Report.xml"));
        // Each sheet is written to the archive with its name but with no rows.
        assertEquals("# A\n# B\n", xlsx(dir.resolve("data/out/Empty.xlsx"), null));
    }

    @Test
    void tableAggregatesSurviveTheSavedConfiguration() throws Exception {
        Path home = createHome(dir, sheets());
        // as the job's configuration form binds and saves it
        DataSheet sheet = new DataSheet("T", null, null, null, new SourceRange("2"), new ViewTable(null, null, null, Map.of("N", "Sum")),
                List.of(), null, false, false);
        String builder = Items.XSTREAM2.toXML(new DataBuilder(List.of(sheet), List.of(), List.of(), null, null));
        Files.writeString(home.resolve("jobs/job/config.xml"), "<project><builders>" + builder + "</builders></project>");
        build(home);
        // The Sum aggregate is still there after the configuration was saved and read back by the
        // build.
        assertEquals("{\"formats\":[null],\"aggregateColumns\":[\"Sum\"]}", artifact(home, 1, "Index.csv.metadata"));
    }
}
