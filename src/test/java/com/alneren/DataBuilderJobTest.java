package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;

/** DataBuilder jobs run by the launcher's build command, over a home folder made here. */
class DataBuilderJobTest {

    static final String SALES_CSV = "Region,Product,Quantity,Price\nNorth,Apples,10,1.5\nSouth,Pears,200,0.8\nNorth,Plums,75,2.25\n";

    @TempDir
    Path dir;

    String log;

    /** A home folder with a "data" FileSystemResource over dir/data and a DataBuilder job of the given config JSON. */
    static Path createHome(Path dir, String job, String config) throws IOException {
        Path data = Files.createDirectories(dir.resolve("data/in"));
        Files.writeString(data.resolve("sales.csv"), SALES_CSV);
        Path home = dir.resolve("home");
        Files.createDirectories(home.resolve("jobs/" + job));
        Files.writeString(home.resolve("com.alneren.Configuration.xml"), "<com.alneren.Configuration><resources>"
                + "<com.alneren.resources.FileSystemResource><name>data</name><path>" + dir.resolve("data")
                + "</path><access>READWRITE</access><node></node></com.alneren.resources.FileSystemResource>"
                + "</resources></com.alneren.Configuration>");
        Files.writeString(home.resolve("jobs/" + job + "/config.xml"), "<project><builders><com.alneren.DataBuilder><config>"
                + config.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</config></com.alneren.DataBuilder></builders></project>");
        return home;
    }

    static String fileSheet(String name, String path, boolean noFail) {
        return "{'name':'" + name + "','noFail':" + noFail + ",'view':{'id':'table'},"
                + "'source':{'id':'file','location':'data','path':'" + path + "','hasHeader':true,'typeDetect':true}";
    }

    int build(Path home, String... parameters) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String[] args = new String[parameters.length + 3];
        args[0] = "build";
        args[1] = home.toString();
        args[2] = "job";
        System.arraycopy(parameters, 0, args, 3, parameters.length);
        int status = Main.run(args, new PrintStream(out, true, StandardCharsets.UTF_8));
        log = out.toString(StandardCharsets.UTF_8);
        return status;
    }

    static String artifact(Path home, int build, String name) throws IOException {
        return Files.readString(home.resolve("jobs/job/builds/" + build + "/archive/" + name));
    }

    @Test
    void sheetsWithOpsArchiveOutputAndReport() throws Exception {
        String config = ("{'sheets':[" + fileSheet("Sales", "in/sales.csv", false)
                + ",'ops':[{'id':'add','name':'Total','type':'single','singleValue':'=Quantity*Price'},"
                + "{'id':'filter','map':{'Total':'>100'}}]},"
                + fileSheet("Copy", "in/sales.csv", false) + "}],"
                + "'archives':[{'id':'xlsx','name':'Report','refs':['Sales','Copy']}],"
                + "'outputs':[{'id':'file','location':'data','path':'out','refs':['Sales','arc:Report']}]}").replace('\'', '"');
        Path home = createHome(dir, "job", config);

        assertEquals(0, build(home), log);
        assertEquals("\"Region\",\"Product\",\"Quantity\",\"Price\",\"Total\"\r\n\"South\",\"Pears\",200,0.8,160\r\n"
                + "\"North\",\"Plums\",75,2.25,168.75\r\n", artifact(home, 1, "Sales.csv"));
        assertTrue(artifact(home, 1, "Sales.csv.metadata").startsWith("{"));
        assertEquals("{\"Sales\":\"Sales.csv\",\"Copy\":\"Copy.csv\"}", artifact(home, 1, "Index.tabs"));
        assertTrue(artifact(home, 1, "Reports/JUnit/Report.xml").contains("name=\"XLSX Spreadsheet\""));
        assertEquals(artifact(home, 1, "Sales.csv"), Files.readString(dir.resolve("data/out/Sales.csv")));
        assertTrue(Files.size(dir.resolve("data/out/Report.xlsx")) > 0);
    }

    @Test
    void fileParameterNamedLikeASheetReplacesItsSource() throws Exception {
        Path home = createHome(dir, "job", ("{'sheets':[" + fileSheet("Sales", "in/sales.csv", false) + "}]}").replace('\'', '"'));
        Path upload = Files.writeString(dir.resolve("upload.csv"), "Region,Quantity\nWest,7\n");

        assertEquals(0, build(home, "Sales=@" + upload), log);
        // a single visible sheet is archived as Index.csv
        assertEquals("\"Region\",\"Quantity\"\r\n\"West\",7\r\n", artifact(home, 1, "Index.csv"));
    }

    @Test
    void failingSourceFailsTheBuildUnlessTheSheetIsNoFail() throws Exception {
        Path home = createHome(dir, "job", ("{'sheets':[" + fileSheet("Missing", "in/missing.csv", false) + "}]}").replace('\'', '"'));
        assertEquals(1, build(home), log);
        assertTrue(log.contains("ERROR: Sheet #1 failed."), log);

        Files.writeString(home.resolve("jobs/job/config.xml"), Files.readString(home.resolve("jobs/job/config.xml"))
                .replace("\"noFail\":false", "\"noFail\":true"));
        assertEquals(0, build(home), log);
    }
}
