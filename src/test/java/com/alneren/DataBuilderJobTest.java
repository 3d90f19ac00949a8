/*
 * Runs DataBuilder jobs end to end. createHome writes a home folder with a filesystem resource
 * named "data" and one job named "job" whose DataBuilder config is given as JSON. launch runs the
 * launcher's build command on it, and the tests read the build's archive folder back. The JSON
 * helpers fileSheet, addColumn and sheets build that config; createHome, launch and addColumn are
 * also used by CrossJobTest.
 */
package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;

/** DataBuilder jobs run by the launcher's build command, over a home folder made here. */
class DataBuilderJobTest {

    /**
     * Three data rows; Quantity*Price gives 10*1.5 = 15, 200*0.8 = 160 and 75*2.25 = 168.75, the
     * totals the tests expect.
     */
    static final String SALES_CSV = "Region,Product,Quantity,Price\nNorth,Apples,10,1.5\nSouth,Pears,200,0.8\nNorth,Plums,75,2.25\n";

    /**
     * Fresh per test; holds data/in and the home folder.
     */
    @TempDir
    Path dir;

    /**
     * Set by build() to the whole output of the latest launch.
     */
    String log;

    /** A home folder with a "data" FileSystemResource over dir/data and a DataBuilder job of the given config. */
    static Path createHome(Path dir, JSONObject config) throws IOException {
        // Creates dir/data/in and writes sales.csv there, so every home has that file in its data
        // resource.
        Path data = Files.createDirectories(dir.resolve("data/in"));
        Files.writeString(data.resolve("sales.csv"), SALES_CSV);
        Path home = dir.resolve("home");
        Files.createDirectories(home.resolve("jobs/job"));
        // Registers dir/data as the resource "data" with read-write access, the location that
        // sheets and outputs name.
        Files.writeString(home.resolve("com.alneren.Configuration.xml"), "<com.alneren.Configuration><resources>"
                + "<com.alneren.resources.FileSystemResource><name>data</name><path>" + dir.resolve("data")
                + "</path><access>READWRITE</access><node></node></com.alneren.resources.FileSystemResource>"
                + "</resources></com.alneren.Configuration>");
        // The JSON is XML-escaped, & first, so formulas with & and filters with < or > stay intact
        // in the config element.
        Files.writeString(home.resolve("jobs/job/config.xml"), "<project><builders><com.alneren.DataBuilder><config>"
                + config.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</config></com.alneren.DataBuilder></builders></project>");
        // Always dir/home, so a second call on the same dir rewrites the job in the same home.
        return home;
    }

    /** A sheet with a table view reading a CSV file of the "data" resource, changed by the ops. */
    static JSONObject fileSheet(String name, String path, JSONObject... ops) {
        // With typeDetect, Quantity and Price come back as numbers and are written unquoted in the
        // archived CSV.
        JSONObject source = new JSONObject().element("id", "file").element("location", "data").element("path", path)
                .element("hasHeader", true).element("typeDetect", true);
        return new JSONObject().element("name", name).element("source", source)
                .element("view", new JSONObject().element("id", "table")).element("ops", JSONArray.fromObject(ops));
    }

    static JSONObject addColumn(String name, String formula) {
        // A column of type single whose value is the formula in singleValue, evaluated on each
        // row, as the tests show.
        return new JSONObject().element("id", "add").element("name", name).element("type", "single").element("singleValue", formula);
    }

    static JSONObject sheets(JSONObject... sheets) {
        return new JSONObject().element("sheets", JSONArray.fromObject(sheets));
    }

    int build(Path home, String... parameters) throws Exception {
        // Builds the job named "job" and keeps its output in log.
        return launch(home, "job", parameters, printed -> log = printed);
    }

    /** Runs the launcher's build of a job (parameters NAME=VALUE or NAME=@FILE): its exit status; the log goes to the consumer. */
    static int launch(Path home, String job, String[] parameters, Consumer<String> log) throws Exception {
        // Output is buffered and handed to the consumer only after run returns normally.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Arguments: build, the home path and the job name, then each NAME=VALUE or NAME=@FILE
        // parameter as given.
        String[] args = new String[parameters.length + 3];
        args[0] = "build";
        args[1] = home.toString();
        args[2] = job;
        System.arraycopy(parameters, 0, args, 3, parameters.length);
        int status = Main.run(args, new PrintStream(out, true, StandardCharsets.UTF_8));
        log.accept(out.toString(StandardCharsets.UTF_8));
        return status;
    }

    static String artifact(Path home, int build, String name) throws IOException {
        return Files.readString(home.resolve("jobs/job/builds/" + build + "/archive/" + name));
    }

    @Test
    void sheetsWithOpsArchiveOutputAndReport() throws Exception {
        // Keeps rows whose Total is above 100: 160 and 168.75 pass, and the Apples row's 15 does
        // not.
        JSONObject filter = JSONObject.fromObject("{'id':'filter','map':{'Total':'>100'}}");
        // Sales adds Total and then filters; Copy is the plain file. The xlsx archive Report holds
        // both, and the file output writes Sales and the archive, named arc:Report, into data/out.
        JSONObject config = sheets(fileSheet("Sales", "in/sales.csv", addColumn("Total", "=Quantity*Price"), filter),
                fileSheet("Copy", "in/sales.csv"))
                .element("archives", JSONArray.fromObject("[{'id':'xlsx','name':'Report','refs':['Sales','Copy']}]"))
                .element("outputs", JSONArray.fromObject("[{'id':'file','location':'data','path':'out','refs':['Sales','arc:Report']}]"));
        Path home = createHome(dir, config);

        assertEquals(0, build(home), log);
        assertEquals("\"Region\",\"Product\",\"Quantity\",\"Price\",\"Total\"\r\n\"South\",\"Pears\",200,0.8,160\r\n"
                + "\"North\",\"Plums\",75,2.25,168.75\r\n", artifact(home, 1, "Sales.csv"));
        assertTrue(artifact(home, 1, "Sales.csv.metadata").startsWith("{"));
        // Index.tabs maps each sheet name to its archived CSV.
        assertEquals("{\"Sales\":\"Sales.csv\",\"Copy\":\"Copy.csv\"}", artifact(home, 1, "Index.tabs"));
        assertTrue(artifact(home, 1, "Reports/JUnit/Report.xml").contains("name=\"XLSX Spreadsheet\""));
        // The output copy matches the archived Sales.csv byte for byte as text.
        assertEquals(artifact(home, 1, "Sales.csv"), Files.readString(dir.resolve("data/out/Sales.csv")));
        assertTrue(Files.size(dir.resolve("data/out/Report.xlsx")) > 0);
    }

    @Test
    void formulaColumnsAndRulesGiveExcelValuesAndErrors() throws Exception {
        // Filter on Quantity; the expected output still keeps all three rows, Quantity 10
        // included.
        JSONObject filter = new JSONObject().element("id", "filter")
                .element("map", new JSONObject().element("Quantity", "!<=LEN(\"abcde\")*2"));
        // Worked values: Label joins three upper-case letters of Product with LEN of Region, 5 for
        // both regions, giving "APP-5"; Total rounds 168.75 to 168.8; Big is "yes" only for Plums
        // (75 > 50, not South); Ples matches Pears and Plums but not Apples; Quantity/0 gives
        // #DIV/0! and text plus 1 gives #VALUE!. Summary sums 10+200+75 = 285, counts two North
        // rows and takes the top price, 2.25.
        Path home = createHome(dir, sheets(
                fileSheet("Sales", "in/sales.csv",
                        addColumn("Label", "=UPPER(LEFT(Product,3))&\"-\"&LEN(Region)"),
                        addColumn("Total", "=ROUND(Quantity*Price,1)"),
                        addColumn("Big", "=IF(AND(Quantity>50,NOT(Region=\"South\")),\"yes\",\"no\")"),
                        addColumn("Manager", "=VLOOKUP(Region,Regions,2,FALSE)"),
                        addColumn("Ples", "=REGEXMATCH(Product,\"^P.*s$\")"),
                        addColumn("Div", "=Quantity/0"),
                        addColumn("Val", "=Region+1"),
                        filter),
                fileSheet("Regions", "in/regions.csv"),
                fileSheet("Summary", "in/regions.csv",
                        addColumn("Units", "=SUM('Sales'!Quantity)"),
                        addColumn("North", "=COUNTIF('Sales'!Region,\"N*\")"),
                        addColumn("MaxPrice", "=MAX('Sales'!Price)"))));
        // Written after createHome but before the build, which is when Regions is read.
        Files.writeString(dir.resolve("data/in/regions.csv"), "Region,Manager\nNorth,Ann\nSouth,Bob\n");

        assertEquals(0, build(home), log);
        assertEquals(String.join("\r\n", List.of(
                "\"Region\",\"Product\",\"Quantity\",\"Price\",\"Label\",\"Total\",\"Big\",\"Manager\",\"Ples\",\"Div\",\"Val\"",
                "\"North\",\"Apples\",10,1.5,\"APP-5\",15,\"no\",\"Ann\",FALSE,#DIV/0!,#VALUE!",
                "\"South\",\"Pears\",200,0.8,\"PEA-5\",160,\"no\",\"Bob\",TRUE,#DIV/0!,#VALUE!",
                "\"North\",\"Plums\",75,2.25,\"PLU-5\",168.8,\"yes\",\"Ann\",TRUE,#DIV/0!,#VALUE!", "")),
                artifact(home, 1, "Sales.csv"));
        assertEquals("\"Region\",\"Manager\",\"Units\",\"North\",\"MaxPrice\"\r\n\"North\",\"Ann\",285,2,2.25\r\n"
                + "\"South\",\"Bob\",285,2,2.25\r\n", artifact(home, 1, "Summary.csv"));
    }

    @Test
    void fileParameterNamedLikeASheetReplacesItsSource() throws Exception {
        Path home = createHome(dir, sheets(fileSheet("Sales", "in/sales.csv")));
        // An upload whose columns differ from sales.csv.
        Path upload = Files.writeString(dir.resolve("upload.csv"), "Region,Quantity\nWest,7\n");

        // The file parameter is named after the sheet, so the sheet reads the upload instead of
        // in/sales.csv.
        assertEquals(0, build(home, "Sales=@" + upload), log);
        // a single visible sheet is archived as Index.csv
        assertEquals("\"Region\",\"Quantity\"\r\n\"West\",7\r\n", artifact(home, 1, "Index.csv"));
    }

    @Test
    void failingSourceFailsTheBuildUnlessTheSheetIsNoFail() throws Exception {
        // The source file does not exist, so the sheet fails.
        Path home = createHome(dir, sheets(fileSheet("Missing", "in/missing.csv")));
        assertEquals(1, build(home), log);
        // Sheets are numbered from 1 in the log.
        assertTrue(log.contains("ERROR: Sheet #1 failed."), log);

        // Rewrites the job in the same home, since the path is dir/home again.
        createHome(dir, sheets(fileSheet("Missing", "in/missing.csv").element("noFail", true)));
        // With noFail, the same missing file no longer fails the build.
        assertEquals(0, build(home), log);
    }
}
