/*
 * Tests Groovy build steps and Groovy sheets by driving the shared web front over HTTP. The front
 * is started once for the class, so every test works on one Jenkins home, and the job names differ
 * between tests. Helpers build config.xml bodies, read archived artifacts from the home folder and
 * post preview requests. The first test creates a job whose parameters come from the signature of
 * main, runs it and then changes the signature. The second checks the order in which sheets that
 * import each other run, what they archive, and how previews treat scripts sent as trusted.
 */
package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Groovy build steps and Groovy sheets of jobs created over HTTP by an administrator, built by the launcher. */
class GroovyTest extends WebTestSupport {

    @BeforeAll
    static void startFront() throws Exception {
        // Runs once before all tests; every later request and launch in this class goes to this
        // one server and home.
        start(DataBuilderJobTest.sheets());
    }

    /** The config.xml of a job with a GroovyBuilder step running the script outside the sandbox. */
    static String groovyJob(String script) {
        // escapeXml keeps quotes, angle brackets and ampersands in the script from breaking the
        // XML; the outer script element holds both the script text and the sandbox flag.
        return "<project><builders><com.alneren.GroovyBuilder><script><script>" + StringEscapeUtils.escapeXml(script)
                + "</script><sandbox>false</sandbox></script></com.alneren.GroovyBuilder></builders></project>";
    }

    /** The config.xml of a job with a DataBuilder step of the sheets. */
    static String dataJob(JSONArray sheets) {
        // The sheets are wrapped as a JSON object with a "sheets" key, and that JSON text is
        // escaped so it sits as character data inside config.
        return "<project><builders><com.alneren.DataBuilder><config>"
                + StringEscapeUtils.escapeXml(new JSONObject().element("sheets", sheets).toString())
                + "</config></com.alneren.DataBuilder></builders></project>";
    }

    static JSONObject groovySheet(String name, String script) {
        return new JSONObject().element("name", name).element("source", new JSONObject().element("id", "groovy").element("script", script))
                .element("view", new JSONObject().element("id", "table"));
    }

    static String archived(String job, int build, String name) throws Exception {
        // Build numbers count from 1 per job, so a caller must know how many builds ran before;
        // the third launch of report is read as build 3.
        return Files.readString(dir.resolve("home/jobs/" + job + "/builds/" + build + "/archive/" + name));
    }

    /** The multipart reply of /alneren/preview of a sheet, with the scripts the user sends as trusted. */
    static String preview(JSONArray sheets, int index, String user, JSONArray trusted) throws Exception {
        // index is the zero-based position of the sheet in sheets: 0 is Report and 2 is Note in
        // the test below.
        JSONObject options = new JSONObject().element("cacheUsage", "no_cache").element("index", index).element("trusted", trusted);
        // The multipart body is returned as plain text, so tests search it for substrings.
        return post("alneren/preview", user, Map.of("config", sheets.toString(), "options", options.toString())).body();
    }

    @Test
    void mainParametersAreGeneratedAndBound() throws Exception {
        // Each main parameter becomes a job parameter: String, int and boolean are read from plain
        // values, while List and InputStream are uploaded files named under Files/.
        String script = "def main(String region, int minimum, boolean upper, List sales, InputStream notes) {\n"
                + "  out.println('notes: ' + notes.text.trim() + ', minimum + 1 = ' + (minimum + 1))\n"
                + "  def rows = [['Product', 'Quantity']]\n"
                + "  sales.findAll { it.Region == region && (it.Quantity as int) >= minimum }\n"
                + "       .each { rows << [upper ? it.Product.toUpperCase() : it.Product, it.Quantity] }\n"
                + "  rows.iterator()\n}\n";
        assertEquals(200, postXml("createItem?name=report", "alice", groovyJob(script)).statusCode());
        String config = get("job/report/config.xml", "alice").body();
        // Whitespace is stripped before matching because config.xml comes back indented.
        assertTrue(config.replaceAll("\\s", "").contains("<hudson.model.StringParameterDefinition><name>region</name>"), config);
        assertTrue(config.contains("<name>minimum</name>") && config.contains("<name>Files/notes</name>"), config);
        assertTrue(config.replaceAll("\\s", "").contains("BooleanParameterDefinition><name>upper</name>"), config);
        assertTrue(config.replaceAll("\\s", "").contains("<hudson.model.FileParameterDefinition><name>Files/sales</name>"), config);

        Path notes = Files.writeString(dir.resolve("notes.txt"), "checked by Ann\n");
        // A value of the form name=@path uploads the file at that path for the file parameter.
        String sales = "Files/sales=@" + dir.resolve("data/in/sales.csv");
        String log = launch("report", "region=North", "minimum=50", "upper=true", sales, "Files/notes=@" + notes);
        // The log starts with the exit code and a newline. minimum=50 shows up as 51, which proves
        // the text was bound as an int.
        assertTrue(log.startsWith("0\n") && log.contains("notes: checked by Ann, minimum + 1 = 51"), log);
        // Only North rows with a quantity of at least 50 pass the filter, leaving plums at 75,
        // uppercased because upper=true. CRs and quotes are removed before comparing.
        assertEquals("Product,Quantity\nPLUMS,75\n", archived("report", 1, "Index.csv").replace("\r", "").replace("\"", ""));

        log = launch("report", "region=North", "minimum=lots", sales, "Files/notes=@" + notes);
        // This is build 2, which fails with exit code 1 because "lots" cannot become an int.
        assertTrue(log.startsWith("1\n") && log.contains("ERROR: Parameter minimum cannot be converted to int"), log);

        // a new signature rewrites the parameters
        assertEquals(200, postXml("job/report/config.xml", "alice", groovyJob("def main(String region) {\n  'region ' + region\n}")).statusCode());
        config = get("job/report/config.xml", "alice").body();
        assertTrue(config.contains("<name>region</name>") && !config.contains("minimum"), config);
        assertTrue(launch("report", "region=South").startsWith("0\n"));
        // The return value of main is archived as Index.txt in build 3, after the two earlier
        // launches.
        assertEquals("region South", archived("report", 3, "Index.txt"));
    }

    @Test
    void sheetsRunScriptsWithImportedSheets() throws Exception {
        // Report comes first but imports Regions (rows as maps) and Note (text, as its raw stream), so runs after them
        JSONArray sheets = JSONArray.fromObject(new Object[] {
            groovySheet("Report", "@Sheet('Regions') def regions\n@Sheet('Note') def note\n"
                    + "def rows = [['Region', 'Count', 'Note']]\n"
                    + "regions.each { rows << [it.Region, it.Count * 10, note.getClass().simpleName] }\n"
                    + "rows << ['', 0, note.text.readLines()[1]]\nrows.iterator()"),
            groovySheet("Regions", "[['Region', 'Count'], ['North', 2], ['South', 1]].iterator()"),
            groovySheet("Note", "'Sales report, preview ' + preview + '\\nsecond line'")});
        assertEquals(200, postXml("createItem?name=sheets", "alice", dataJob(sheets)).statusCode());

        String log = launch("sheets");
        assertTrue(log.startsWith("0\n"), log);
        // Counts 2 and 1 become 20 and 10. The imported text sheet arrives as a
        // ByteArrayInputStream, and readLines()[1] picks its second line.
        String report = "\"Region\",\"Count\",\"Note\"\r\n\"North\",20,\"ByteArrayInputStream\"\r\n"
                + "\"South\",10,\"ByteArrayInputStream\"\r\n\"\",0,\"second line\"\r\n";
        assertEquals(report, archived("sheets", 1, "Report.csv"));
        // In a real build the preview variable is false.
        assertEquals("Sales report, preview false\nsecond line", archived("sheets", 1, "Note.txt"));

        // the preview runs the unapproved scripts an administrator sends as trusted
        sheets.getJSONObject(2).getJSONObject("source").element("script", "'New note\\n' + 'line'");
        // The trusted list holds the exact new script text of the Note sheet.
        JSONArray trusted = JSONArray.fromObject(new String[] {"'New note\\n' + 'line'"});
        assertTrue(preview(sheets, 0, "alice", trusted).contains(report.replace("second line", "line")));
        // For bob the same trusted list does not count, so the unapproved Note script is refused.
        assertTrue(preview(sheets, 2, "bob", trusted).contains("\"detail\":\"The script is not yet approved for use\""));

        sheets.getJSONObject(0).getJSONObject("source").element("script", "[['A'], [1]].iterator(");
        trusted.add("[['A'], [1]].iterator(");
        String error = preview(sheets, 0, "alice", trusted);
        // The compile error is JSON-escaped inside the reply, so the newline appears as a
        // backslash followed by n.
        assertTrue(error.contains("startup failed:\\nReport.groovy: 1: Unexpected input: '('"), error);
    }
}
