/*
 * Exercises steps that reach across jobs by writing config.xml files into a temporary home,
 * running them through the launcher's build command, then reading archives, build records and logs
 * back from that home. Static helpers assemble the XML: parameter definitions, File Manager and
 * DataBuilder steps, and the single-quoted JSON of sheets, which JSONObject.fromObject turns into
 * standard JSON. Before each test a fresh home is made by DataBuilderJobTest.createHome. build()
 * keeps the output of the latest build in log, which assertions show on failure. The assertions
 * name build numbers directly, counting a job's builds from 1 in the order they are run.
 */
package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;

/** Jobs that read, start and import from other jobs, and job parameters, run by the launcher's build command (7 DataBuilder builds). */
class CrossJobTest {
    /** A job that archives its file parameter Files/Data.csv (a File Manager step: no DataBuilder build). */
    static final String ECHO = "<project><properties>" + parameters("<hudson.model.StringParameterDefinition><name>Label</name>"
            + "<defaultValue>none</defaultValue></hudson.model.StringParameterDefinition>", "Files/Data.csv")
            + "</properties><builders>" + fileManager("{'id':'save','names':'=Data.csv'}") + "</builders></project>";

    /**
     * JUnit gives each test a new temporary directory; createHome puts the data resource in
     * dir/data and the home in dir/home, so no state survives between tests.
     */
    @TempDir
    Path dir;
    /**
     * Root of every jobs/ and workspace/ path read or written here; set before each test.
     */
    Path home;
    /**
     * Overwritten by every build() call, so it holds only the latest build's output.
     */
    String log;

    @BeforeEach
    void createHome() throws IOException {
        // An empty config also writes a job named "job" that these tests never build, and puts
        // in/sales.csv under the data resource.
        home = DataBuilderJobTest.createHome(dir, new JSONObject());
    }

    /**
     * Non-file definitions arrive as raw XML and come first; each file name becomes a file
     * parameter named by a path such as Files/Data.csv. With no files, only the raw XML is
     * wrapped.
     */
    static String parameters(String strings, String... files) {
        StringBuilder b = new StringBuilder("<hudson.model.ParametersDefinitionProperty><parameterDefinitions>").append(strings);
        for (String f : files) b.append("<hudson.model.FileParameterDefinition><name>").append(f).append("</name></hudson.model.FileParameterDefinition>");
        return b.append("</parameterDefinitions></hudson.model.ParametersDefinitionProperty>").toString();
    }

    /**
     * The ops are joined into one JSON array; fromObject accepts the single-quoted form, and its
     * string form, double-quoted JSON, is inserted without XML escaping, so ops must hold no & or
     * <.
     */
    static String fileManager(String... ops) {
        return "<com.alneren.FileManagerBuilder><config>" + JSONObject.fromObject("{'ops':[" + String.join(",", ops) + "]}")
                + "</config></com.alneren.FileManagerBuilder>";
    }

    /** A DataBuilder step of the sheets (JSON, single quotes allowed), with outputs if given. */
    static String dataBuilder(List<String> sheets, String... outputs) {
        // The outputs key is added only when outputs are given, so a plain sheet list yields
        // {"sheets":[...]}.
        String config = JSONObject.fromObject("{'sheets':[" + String.join(",", sheets) + "]" + (outputs.length > 0 ? ",'outputs':[" + String.join(",", outputs) + "]" : "") + "}").toString();
        // & is escaped first so that the &lt; and &gt; made next are not escaped again; a formula
        // such as "=A&B" needs this to survive as XML text.
        return "<com.alneren.DataBuilder><config>" + config.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</config></com.alneren.DataBuilder>";
    }

    /**
     * The result ends in the view's "}}", so callers add a sheet-level key with replace("}}",
     * "},'noFail':true}"); that only works while source itself contains no "}}".
     */
    static String sheet(String name, String source) {
        return "{'name':'" + name + "','source':" + source + ",'view':{'id':'table'}}";
    }

    /**
     * content sits inside a single-quoted JSON string, so "\\n" in Java reaches JSON as \n and
     * decodes to a line break; content must hold no single quote. The convert op turns the text
     * into a CSV table.
     */
    static String csvText(String name, String content) {
        return "{'name':'" + name + "','source':{'id':'text','content':'" + content + "'},'ops':[{'id':'convert','type':'csv'}],'view':{'id':'table'}}";
    }

    /**
     * Creates the job folder if needed and overwrites any existing config, which lets a test
     * redefine a job between builds.
     */
    void job(String name, String xml) throws IOException {
        Files.writeString(Files.createDirectories(home.resolve("jobs/" + name)).resolve("config.xml"), xml);
    }

    /**
     * Exit status of the launcher: 0 for a successful build and 1 for a failed one in these tests.
     */
    int build(String job, String... parameters) throws Exception {
        return DataBuilderJobTest.launch(home, job, parameters, printed -> log = printed);
    }

    /**
     * Files.readString throws NoSuchFileException when the build archived no such file.
     */
    String artifact(String job, int build, String name) throws IOException {
        return Files.readString(home.resolve("jobs/" + job + "/builds/" + build + "/archive/" + name));
    }

    /**
     * Expected CSV text: every row ends in CRLF, the last one too, e.g. csv("A", "1") is
     * "A\r\n1\r\n".
     */
    static String csv(String... lines) {
        return String.join("\r\n", lines) + "\r\n";
    }

    @Test
    void sourceJobReadsHistoryAndImportsArtifacts() throws Exception {
        // The T sheet's text expands BUILD_ID, so each build of up archives T.csv holding its own
        // build number, and Other holds "note" plus that number.
        job("up", "<project><builders>" + dataBuilder(List.of(csvText("T", "A,B\\n%BUILD_ID%,x\\n"),
                sheet("Other", "{'id':'text','content':'note %BUILD_ID%'}"))) + "</builders></project>");
        // S reads up's T.csv without starting up (autorun false), gathers rows from all of up's
        // builds (history) and imports up's other archived files under its own name; the replace
        // adds noFail to the whole sheet for the two sheets that must fail.
        job("down", "<project><builders>" + dataBuilder(List.of(sheet("S", "{'id':'job','job':'up','file':'T.csv','autorun':false,'history':true,'artifacts':true}"),
                sheet("Missing", "{'id':'job','job':'nope'}").replace("}}", "},'noFail':true}"),
                sheet("Never", "{'id':'job','job':'echo'}").replace("}}", "},'noFail':true}"))) + "</builders></project>");
        job("echo", ECHO);
        // Two builds of up, so builds 1 and 2 exist before down reads the history.
        assertEquals(0, build("up"), log);
        assertEquals(0, build("up"), log);

        // A sheet with noFail writes a .problem file instead of failing, so down still succeeds.
        assertEquals(0, build("down"), log);
        // One header, then the rows newest build first: build 2's row, then build 1's.
        assertEquals(csv("\"A\",\"B\"", "2,\"x\"", "1,\"x\""), artifact("down", 1, "S.csv"));
        // The imported Other file comes from up's latest build only, named with the sheet's
        // prefix.
        assertEquals("note 2", artifact("down", 1, "S.Other.txt"));
        // The file S itself read is not imported a second time.
        assertFalse(Files.exists(home.resolve("jobs/down/builds/1/archive/S.T.csv")));
        assertEquals("Job not found: nope", JSONObject.fromObject(artifact("down", 1, "Missing.problem")).getString("detail"));
        // echo has a config but no build, which gives a different error from a job that does not
        // exist.
        assertEquals("Build not found for job: echo", JSONObject.fromObject(artifact("down", 1, "Never.problem")).getString("detail"));
    }

    @Test
    void sourceMacroRunsAJobOncePerRowAndPage() throws Exception {
        job("echo", ECHO);
        // archives its one-page PDF and a CSV row of the "data" resource
        job("page", "<project><properties>" + parameters("", "Files/Page.pdf") + "</properties><builders>"
                + fileManager("{'id':'save','names':'=Page.pdf'}", "{'id':'server','type':'filesystem','name':'data'}",
                        "{'id':'save','names':['in/row.csv']}") + "</builders></project>");
        // The page job's File Manager step saves this file into its archive as row.csv, the file
        // the Pages sheet reads from each page build.
        Files.writeString(dir.resolve("data/in/row.csv"), "Page\nseen\n");
        // A two-page PDF with page texts "first" and "second", so each per-page run can be told
        // apart.
        try (PDDocument pdf = new PDDocument()) {
            for (String text : List.of("first", "second")) {
                PDPage page = new PDPage();
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 12);
                    content.showText(text);
                    content.endText();
                }
            }
            // Saved under the data resource, where the Pdf sheet reads it.
            pdf.save(dir.resolve("data/in/two.pdf").toFile());
        }
        // Sheet order sets the order of echo builds: Once starts build 1 with the whole Rows sheet
        // as the file parameter, then Each starts builds 2 and 3, one per Rows row, with Label
        // computed per row, so row 2 gives "2"&"y" = "2y". Pages starts one page build per PDF
        // page.
        job("macro", "<project><builders>" + dataBuilder(List.of(csvText("Rows", "A,B\\n1,x\\n2,y\\n"),
                sheet("Once", "{'id':'macro','job':'echo','file':'Data.csv','params':{'Label':'one','Files/Data.csv':'Rows'}}"),
                sheet("Each", "{'id':'macro','job':'echo','file':'Data.csv','ref':'Rows','params':{'Label':'=A&B'}}"),
                sheet("Pdf", "{'id':'file','location':'data','path':'in/two.pdf'}"),
                sheet("Pages", "{'id':'macro','job':'page','file':'row.csv','ref':'Pdf'}"),
                sheet("Missing", "{'id':'macro','job':'nope'}").replace("}}", "},'noFail':true}"))) + "</builders></project>");

        // All three macro sheets succeed and Missing has noFail, so the build passes.
        assertEquals(0, build("macro"), log);
        String rows = csv("\"A\",\"B\"", "1,\"x\"", "2,\"y\"");
        assertEquals(rows, artifact("macro", 1, "Once.csv"));
        // Each row's build returns its Data.csv, and the results are joined under one header,
        // giving back the two rows.
        assertEquals(rows, artifact("macro", 1, "Each.csv"));
        // One header, then one "seen" row for each of the two page builds.
        assertEquals(csv("\"Page\"", "\"seen\"", "\"seen\""), artifact("macro", 1, "Pages.csv"));
        assertEquals("Job not found: nope", JSONObject.fromObject(artifact("macro", 1, "Missing.problem")).getString("detail"));
        // echo's builds: the whole sheet with Label "one", then one per row, each given that row as CSV
        assertTrue(Files.readString(home.resolve("jobs/echo/builds/1/build.xml")).contains("<value>one</value>"));
        // Build 3 was given only the second row, with the header.
        assertEquals(csv("\"A\",\"B\"", "2,\"y\""), artifact("echo", 3, "Data.csv"));
        assertTrue(Files.readString(home.resolve("jobs/echo/builds/3/build.xml")).contains("<value>2y</value>"));
        // Page builds 1 and 2 each got a single page, in page order.
        for (int build = 1; build <= 2; build++) {
            try (PDDocument page = PDDocument.load(home.resolve("jobs/page/builds/" + build + "/archive/Page.pdf").toFile())) {
                assertEquals(1, page.getNumberOfPages());
                assertEquals(build == 1 ? "first" : "second", new PDFTextStripper().getText(page).trim());
            }
        }
        // the File Manager step's Files folder is removed after the build
        assertFalse(Files.exists(home.resolve("workspace/echo/Files")));
    }

    @Test
    void outputJobFailsUnlessTheBuildSucceeds() throws Exception {
        // An empty project builds successfully.
        job("plain", "<project/>");
        // An import from a job that does not exist fails this job's build.
        job("bad", "<project><builders><com.alneren.ArtifactImport><job>nope</job></com.alneren.ArtifactImport></builders></project>");
        // Three outputs after the sheet: one to a job that succeeds, one to a job whose build
        // fails and one to a missing job.
        job("out", "<project><builders>" + dataBuilder(List.of(csvText("T", "A\\n1\\n")),
                "{'id':'job','job':'plain'}", "{'id':'job','job':'bad'}", "{'id':'job','job':'nope'}") + "</builders></project>");
        // a failed output is reported, the build goes on
        assertEquals(0, build("out"), log);
        // The output started plain's first build.
        assertTrue(Files.exists(home.resolve("jobs/plain/builds/1")));
        // The started build records out as its upstream cause and ends as FAILURE.
        assertEquals("Started by upstream project \"out\" build number 1\nERROR: Job not found: nope\nFinished: FAILURE\n",
                Files.readString(home.resolve("jobs/bad/builds/1/log")));
        String report = artifact("out", 1, "Reports/JUnit/Report.xml");
        // Each output is one test case: three tests and two errors (the failed build and the
        // missing job), with no failures.
        assertTrue(report.contains("<testsuite errors=\"2\" failures=\"0\" name=\"Outputs\" skipped=\"0\" tests=\"3\""), report);
        assertTrue(report.contains("<error message=\"Build was unsuccessful\"") && report.contains("<error message=\"Job not found: nope\""), report);
    }

    @Test
    void artifactImportCopiesIntoImportsAndOnDemandJobsKeepOnlyKeptBuilds() throws Exception {
        job("echo", ECHO);
        // Upload handed to echo on the command line as NAME=@FILE.
        Path upload = Files.writeString(dir.resolve("upload.csv"), "A\n1\n");
        assertEquals(0, build("echo", "Files/Data.csv=@" + upload), log);
        // On-demand job that copies Data.csv from echo's build into its workspace's imports
        // folder.
        job("imp", "<project><properties><com.alneren.OnDemandProperty/></properties><builders>"
                + "<com.alneren.ArtifactImport><job>echo</job><files><string>Data.csv</string></files></com.alneren.ArtifactImport></builders></project>");
        Path imports = Files.createDirectories(home.resolve("workspace/imp/imports"));
        // A stale file placed in imports before the first import.
        Files.writeString(imports.resolve("old.txt"), "old");

        assertEquals(0, build("imp"), log);
        // The import empties imports first: old.txt is gone and only Data.csv remains.
        assertEquals(List.of("Data.csv"), Files.list(imports).map(p -> p.getFileName().toString()).toList());
        // The upload's bytes arrive unchanged through echo's archive, LF line ends included.
        assertEquals("A\n1\n", Files.readString(imports.resolve("Data.csv")));
        assertEquals(0, build("imp"), log);
        // After the second build, the first is deleted because it was not marked kept.
        assertFalse(Files.exists(home.resolve("jobs/imp/builds/1")));
        Path kept = home.resolve("jobs/imp/builds/2/build.xml");
        // Marks build 2 as kept by setting keepLog in its build record.
        Files.writeString(kept, Files.readString(kept).replace("<keepLog>false</keepLog>", "<keepLog>true</keepLog>"));
        assertEquals(0, build("imp"), log);
        // The kept build survives the third build.
        assertTrue(Files.exists(kept));

        // Redefined without the on-demand property, importing from a missing job.
        job("imp", "<project><builders><com.alneren.ArtifactImport><job>nope</job></com.alneren.ArtifactImport></builders></project>");
        // Here a failing import fails the build itself, with exit status 1.
        assertEquals(1, build("imp"), log);
        assertTrue(log.contains("ERROR: Job not found: nope"), log);
    }

    @Test
    void artifactImportIsRefusedWithoutReadPermission() throws Exception {
        job("echo", ECHO);
        // imp belongs to the user given by ownerId, so what its import can see depends on that
        // user.
        job("imp", "<project><properties><com.alneren.auth.JobAuthProperty><ownerId>bob</ownerId></com.alneren.auth.JobAuthProperty>"
                + "</properties><builders><com.alneren.ArtifactImport><job>echo</job><files><string>Data.csv</string></files>"
                + "</com.alneren.ArtifactImport></builders></project>");
        // Runs the launcher's user command to add the owner with a password; its output is
        // discarded.
        Main.run(new String[] {"user", home.toString(), "bob", "pw"}, new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        assertEquals(1, build("imp"), log);
        // With read access, echo is found but has no build yet.
        assertTrue(log.contains("ERROR: Build not found for job: echo"), log);
        // bob may read Jenkins but no job
        Path config = home.resolve("config.xml");
        // Removes the job read permission from the home's global config.xml.
        Files.writeString(config, Files.readString(config).replace("<string>hudson.model.Item.Read</string>", ""));

        assertEquals(1, build("imp"), log);
        // Without read access, the job itself is reported as not found.
        assertTrue(log.contains("ERROR: Job not found: echo"), log);
    }

    @Test
    void dateParameterFromTheCommandLineOrItsDefault() throws Exception {
        // A date parameter D with a default, and a one-row range sheet whose added Day column is
        // the formula =D.
        job("dated", "<project><properties>" + parameters("<com.alneren.DateParameterDefinition><name>D</name>"
                + "<defaultValue>2025-12-24</defaultValue></com.alneren.DateParameterDefinition>") + "</properties><builders>"
                + dataBuilder(List.of("{'name':'S','source':{'id':'range','size':'1'},'ops':[" + DataBuilderJobTest.addColumn("Day", "=D") + "],'view':{'id':'table'}}"))
                + "</builders></project>");
        assertEquals(0, build("dated", "D=2026-01-31"), log);
        // The command-line value is written as quoted text; the one visible sheet is archived as
        // Index.csv.
        assertEquals(csv("\"N\",\"Day\"", "1,\"2026-01-31\""), artifact("dated", 1, "Index.csv"));
        assertEquals(0, build("dated"), log);
        // With no value given, the second build takes the definition's default.
        assertEquals(csv("\"N\",\"Day\"", "1,\"2025-12-24\""), artifact("dated", 2, "Index.csv"));
    }
}
