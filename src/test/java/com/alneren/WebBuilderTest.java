/*
 * Runs WebBuilder jobs end to end through the launcher's build command, against pages that a small
 * HTTP server serves on a loopback port. The server starts once for the class and stops after all
 * tests. Each test builds a home in its own temp folder and writes each job's config.xml with
 * webJob. It then launches a build, which leaves the printed log in the log field for failure
 * messages. The assertions check the exit status, lines of the log and the files archived under
 * builds/1/archive.
 */
package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** WebBuilder jobs run by the launcher's build command in Chromium, on pages served here. */
class WebBuilderTest {

    /**
     * The text goes through formatted, so %d takes the visit count and any other literal percent
     * sign added here would have to be written %%. The tall div lets the page scroll, and the
     * fixed paragraph y shows scrollY after each scroll.
     */
    static final String PAGE = """
            <title>Orders</title><p id="visit">%d</p>
            <form id="f" action="/submit" method="post" enctype="multipart/form-data">
             <input id="name" name="name" value="old"><input type="checkbox" id="gift" name="gift">
             <select id="fruit" name="fruit" multiple><option>Apples<option selected>Pears<option>Plums</select>
             <input type="file" id="file" name="file"><input type="submit" id="go" disabled></form>
            <table id="t"><tr><th>Region<th>Total<tr><td>North<td>15<tr><td>South<td>160</table>
            <button id="alert" onclick="alert('Saved')">A</button>
            <button id="confirm" onclick="out.textContent = confirm('Sure?')">C</button>
            <button id="prompt" onclick="out.textContent = prompt('Name?')">P</button>
            <p id="out"></p><p id="hidden" style="display:none">hidden</p>
            <a id="dl" href="/report.csv">Report</a> <a id="win" href="/second.html" target="_blank">Second</a>
            <p id="y" style="position:fixed; bottom:0"></p><div style="height:3000px"></div><script>onscroll = () => y.textContent = scrollY</script>
            """;

    /**
     * Static and shared: pageUrl reads its port, so it must be started before any job config is
     * written; WebPreviewWebTest assigns it too.
     */
    static HttpServer pages;

    /**
     * JUnit injects a fresh directory for each test and deletes it afterwards, so homes never
     * carry builds over between tests.
     */
    @TempDir
    Path dir;

    /**
     * Set by the build callback to the printed log, so that each failed assertion shows what the
     * build printed.
     */
    String log;

    /**
     * The pages the jobs act on, served from 127.0.0.1: "/" (numbering its visits), "/second.html", the download
     * "/report.csv", and "/submit", which answers a multipart form with a line per field.
     */
    static HttpServer pages() throws IOException {
        // Port 0 lets the system pick a free port, which pageUrl reads back; a backlog of 0 means
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Shared by every request the server handles.
        AtomicInteger visits = new AtomicInteger();
        // The "/" context matches every path by prefix, so this one handler answers all requests
        // and picks the body by exact path.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The page is formatted before the path is checked, so a request to any path, even
            // /report.csv, advances the visit count.
            String body = PAGE.formatted(visits.incrementAndGet());
            if (path.equals("/second.html")) {
                body = "<title>Second window</title><p id='s'>second</p>";
            } else if (path.equals("/report.csv")) {
                // Marked as an attachment so that the browser saves the file instead of showing
                // it, which the download op relies on.
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=report.csv");
                body = "a,b\n1,2\n";
            } else if (path.equals("/submit")) {
                // Everything after "boundary=" (9 characters) in the Content-Type header is taken
                // as the boundary, up to the end of the header.
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                StringBuilder fields = new StringBuilder();
                // For a body
                // "--B\r\n...name=\"name\"\r\n\r\nAnn\r\n--B\r\n...name=\"gift\"\r\n\r\non\r\n--B--\r\n",
                // splitting on CRLF--B gives one piece per field plus a final "--\r\n" piece,
                // which has no name and is skipped.
                for (String part : form.split("\r\n--" + type.substring(type.indexOf("boundary=") + 9))) {
                    // For the file part, the first name=" is the field name, because the filename
                    // attribute comes after it.
                    int name = part.indexOf("name=\"");
                    if (name >= 0) {
                        // The name starts 6 characters past name=" and ends at the next quote; the
                        // value is everything after the first blank line, stripped of the trailing
                        // CRLF.
                        fields.append(part, name + 6, part.indexOf('"', name + 6)).append('=')
                                .append(part.substring(part.indexOf("\r\n\r\n") + 4).strip()).append('\n');
                    }
                }
                // Yields lines like "name=Ann", which the job reads back from the pre element.
                body = "<title>Received</title><pre id='got'>" + fields + "</pre>";
            }
            // The declared length must be the UTF-8 byte count, not the character count.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".csv") ? "text/csv" : "text/html");
            exchange.sendResponseHeaders(200, bytes.length);
            // Closing the body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    static String pageUrl() {
        return "http://127.0.0.1:" + pages.getAddress().getPort() + "/";
    }

    @BeforeAll
    static void startPages() throws IOException {
        pages = pages();
    }

    @AfterAll
    static void stopPages() {
        pages.stop(0);
    }

    /** A job NAME of the home with a WebBuilder step of the ops (a JSON array) on the page. */
    static void webJob(Path home, String name, String ops) throws IOException {
        // The ops text is inserted unchanged, so it must already be a valid JSON array.
        String config = "{\"url\":\"" + pageUrl() + "\",\"ops\":" + ops + "}";
        // The JSON is escaped for XML element text, with & replaced before <; the other order
        // would turn each &lt; into &amp;lt;.
        Files.writeString(Files.createDirectories(home.resolve("jobs/" + name)).resolve("config.xml"),
                "<project><builders><com.alneren.WebBuilder><config>" + config.replace("&", "&amp;").replace("<", "&lt;")
                + "</config></com.alneren.WebBuilder></builders></project>");
    }

    /**
     * Returns the build's exit status and stores the printed log in the log field.
     */
    int build(Path home, String job, String... parameters) throws Exception {
        return DataBuilderJobTest.launch(home, job, parameters, printed -> log = printed);
    }

    @Test
    void everyOpArchivesScreenshotsTablesVariablesAndDownloads() throws Exception {
        Path home = DataBuilderJobTest.createHome(dir, DataBuilderJobTest.sheets());
        // The name field's "old" is cleared before "Ann" is typed. Pears is deselected after Plums
        // is selected, so only Plums is posted. Only South's total of 160 passes Total>100, so Big
        // ends as South. The missing button fails inside try, so catch sets Caught. The url op's
        // relative "/index.html" reloads the page on the same server.
        webJob(home, "web", """
                [{"id":"gettitle","var":"Title"},
                 {"id":"clear","xpath":"//input[@id='name']"},
                 {"id":"sendkeys","keys":"Ann","xpath":"//input[@id='name']"},
                 {"id":"select","text":"Plums","xpath":"//select[@id='fruit']"},
                 {"id":"deselect","text":"Pears","xpath":"//select[@id='fruit']"},
                 {"id":"click","xpath":"//input[@id='gift']"},
                 {"id":"isselected","var":"Gift","xpath":"//input[@id='gift']"},
                 {"id":"isenabled","var":"Enabled","xpath":"//input[@id='go']"},
                 {"id":"isdisplayed","var":"Shown","xpath":"//p[@id='hidden']"},
                 {"id":"gettable","name":"Regions","xpath":"//table[@id='t']"},
                 {"id":"loop","src":"Regions","ops":[
                   {"id":"if","test":"Total>100","ops":[{"id":"setvariable","var":"Big","value":"=Region"}]}]},
                 {"id":"group","ops":[
                   {"id":"click","xpath":"//button[@id='alert']"},{"id":"getalerttext","var":"Alert"},{"id":"acceptalert"},
                   {"id":"click","xpath":"//button[@id='confirm']"},{"id":"dismissalert"},
                   {"id":"gettext","var":"Confirmed","xpath":"//p[@id='out']"},
                   {"id":"click","xpath":"//button[@id='prompt']"},{"id":"sendalertkeys","keys":"Bob"},
                   {"id":"gettext","var":"Prompted","xpath":"//p[@id='out']"}]},
                 {"id":"try","ops":[{"id":"click","xpath":"//button[@id='missing']"}]},
                 {"id":"catch","ops":[{"id":"setvariable","var":"Caught","value":"yes"}]},
                 {"id":"upload","file":"Upload","xpath":"//input[@id='file']"},
                 {"id":"submit","xpath":"//form[@id='f']"},
                 {"id":"wait","xpath":"//pre[@id='got']"},
                 {"id":"gettext","var":"Received","xpath":"//pre[@id='got']"},
                 {"id":"screenshot","name":"Received"},
                 {"id":"url","url":"/index.html"},
                 {"id":"click","xpath":"//a[@id='dl']"},
                 {"id":"download","time":"10"},
                 {"id":"click","xpath":"//a[@id='win']"},
                 {"id":"sleep","time":"0.5"},
                 {"id":"switchto","window":"Second*"},
                 {"id":"gettext","var":"Second","xpath":"//p[@id='s']"},
                 {"id":"screenshot","name":"Second"}]""");
        // Written after the job config; the build takes it as Upload=@path.
        Path upload = Files.writeString(dir.resolve("upload.txt"), "uploaded text");

        // Exits 0 even though a click failed, because that failure happened inside try.
        assertEquals(0, build(home, "web", "Upload=@" + upload), log);
        assertTrue(log.contains("Try:\n  Click on //button[@id='missing']\n  ERROR: No such element: Unable to locate element"), log);
        Path archive = home.resolve("jobs/web/builds/1/archive");
        // The rows end in CRLF, and the Received value spans lines, so it is quoted. Enabled is
        // FALSE because the submit input is disabled, and Shown is FALSE because of display:none.
        // Confirmed is false because the confirm was dismissed.
        assertEquals("Name,Value\r\nTitle,Orders\r\nGift,TRUE\r\nEnabled,FALSE\r\nShown,FALSE\r\nRegions,Regions\r\n"
                + "Big,South\r\nAlert,Saved\r\nConfirmed,false\r\nPrompted,Bob\r\nCaught,yes\r\n"
                + "Received,\"name=Ann\ngift=on\nfruit=Plums\nfile=uploaded text\"\r\nSecond,second\r\n",
                Files.readString(archive.resolve("Variables.csv")));
        // The th row becomes the header of the archived table.
        assertEquals("Region,Total\r\nNorth,15\r\nSouth,160\r\n", Files.readString(archive.resolve("Regions.csv")));
        // The downloaded file is archived with the server's LF line endings kept.
        assertEquals("a,b\n1,2\n", Files.readString(archive.resolve("Download 1.csv")));
        // A screenshot is 1024 by 768 pixels; the two asserts check one side each.
        assertEquals(1024, ImageIO.read(archive.resolve("Received.png").toFile()).getWidth());
        assertEquals(768, ImageIO.read(archive.resolve("Second.png").toFile()).getHeight());
    }

    @Test
    void credentialsAndRunJobLoadVariables() throws Exception {
        // The Sales sheet is read from in/sales.csv.
        Path home = DataBuilderJobTest.createHome(dir, DataBuilderJobTest.sheets(DataBuilderJobTest.fileSheet("Sales", "in/sales.csv")));
        // Two credentials: site has GLOBAL scope and sys has SYSTEM scope.
        Files.writeString(home.resolve("credentials.xml"), "<com.cloudbees.plugins.credentials.SystemCredentialsProvider><credentials>"
                + "<com.cloudbees.plugins.credentials.impl.UsernamePasswordCredentialsImpl><scope>GLOBAL</scope><id>site</id>"
                + "<username>ann</username><password>s3cret</password></com.cloudbees.plugins.credentials.impl.UsernamePasswordCredentialsImpl>"
                + "<com.cloudbees.plugins.credentials.impl.UsernamePasswordCredentialsImpl><scope>SYSTEM</scope><id>sys</id>"
                + "<username>root</username><password>x</password></com.cloudbees.plugins.credentials.impl.UsernamePasswordCredentialsImpl>"
                + "</credentials></com.cloudbees.plugins.credentials.SystemCredentialsProvider>");
        // The runjob op builds the job named "job" and loads its Sales table. The loop leaves Last
        // holding the Product of the last row.
        webJob(home, "web", """
                [{"id":"credentials","auth":"site"},
                 {"id":"runjob","job":"job","var":"Sales"},
                 {"id":"loop","src":"Sales","ops":[{"id":"setvariable","var":"Last","value":"=Product"}]}]""");
        webJob(home, "other", "[{\"id\":\"credentials\",\"auth\":\"gone\"}]");
        webJob(home, "system", "[{\"id\":\"credentials\",\"auth\":\"sys\"}]");

        assertEquals(0, build(home, "web"), log);
        // The loaded password appears masked in the archived variables.
        assertEquals("Name,Value\r\nusername,ann\r\npassword,*****\r\nSales,Sales\r\nLast,Plums\r\n",
                Files.readString(home.resolve("jobs/web/builds/1/archive/Variables.csv")));

        // A credentials id that is not on file fails the build with status 1.
        assertEquals(1, build(home, "other"), log);
        assertTrue(log.contains("Load credentials for gone\nERROR: Credentials not found\n"), log);
        // a SYSTEM-scoped credential is for Jenkins itself, not for builds
        assertEquals(1, build(home, "system"), log);
        assertTrue(log.contains("Load credentials for sys\nERROR: Credentials not found\n"), log);
    }
}
