/*
 * Makes one build in @BeforeAll, which every test then queries over HTTP, as a user with
 * Run/Update permission and one without it. Slow's HTTP source blocks until a latch is released,
 * so progress is read while the build runs. That progress, and the status the page gives after the
 * build, are kept in static fields for the progress test. The note and update tests change the
 * archive they share.
 */
package com.alneren;

import static com.alneren.DataBuilderJobTest.addColumn;
import static com.alneren.DataBuilderJobTest.fileSheet;
import static com.alneren.DataBuilderJobTest.sheets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import hudson.model.FreeStyleProject;
import hudson.model.Result;
import hudson.security.ACL;
import hudson.security.ACLContext;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import jenkins.model.Jenkins;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** RunModifier at job/job/1/alneren and TableProgress at job/job/1/progress, through HTTP, on one build. */
class RunModifierWebTest extends WebTestSupport {
    static final String RUN = "job/job/1/alneren/";
    /**
     * Each multipart part starts with this boundary, which already carries the leading CRLF; the
     * closing one adds --.
     */
    static final String BOUNDARY = "\r\n--Mpxq2kCxnKfx4WupW4aiXklRUnLac4eKdSeNuHCZeq8otgEUwLqs4UC2f6DY";
    static Path archive;
    static String progressWhileRunning;
    static int progressAfterStatus;

    @BeforeAll
    static void build() throws Exception {
        // the last sheet reads from a server that answers once released, so the build can be watched running
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Blocks on the latch, then sends a four-byte CSV with a header row; try (exchange) closes
        // the exchange afterwards.
        slow.createContext("/", exchange -> {
            try (exchange) {
                release.await();
                exchange.getResponseHeaders().add("Content-Type", "text/csv");
                exchange.sendResponseHeaders(200, 4);
                exchange.getResponseBody().write("A\n1\n".getBytes(StandardCharsets.UTF_8));
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        slow.start();
        JSONObject form = JSONObject.fromObject("{'id':'form','parameter':'Rows','auditRef':'Audit','auditKey':'Product',"
                + "'fields':[{'type':'input','label':'Units','value':'=SUM(\\'Sales\\'!Quantity)'}]}");
        Path home = start(sheets(fileSheet("Sales", "in/sales.csv", addColumn("Total", "=Quantity*Price"), new JSONObject().element("id", "notes")),
                fileSheet("Entry", "in/sales.csv").element("view", form),
                JSONObject.fromObject("{'name':'Audit','source':{'id':'audit'},'view':{'id':'table'}}"),
                JSONObject.fromObject("{'name':'Big','source':{'id':'range','size':'300'},'view':{'id':'table'}}"),
                JSONObject.fromObject("{'name':'Slow','source':{'id':'http','url':'http://127.0.0.1:" + slow.getAddress().getPort()
                        + "/','hasHeader':true},'view':{'id':'table'}}")));
        archive = home.resolve("jobs/job/builds/1/archive");
        FreeStyleProject job;
        // Adding a job property needs the system ACL. RunModifierProperty(1) sets the 1 KB cut
        // checked by the artifact test.
        try (ACLContext system = ACL.as2(ACL.SYSTEM2)) {
            job = (FreeStyleProject) Jenkins.get().getItem("job");
            job.addProperty(new RunModifierProperty(1));
        }

        assertEquals(201, post("job/job/build", "alice", Map.of()).statusCode());
        // Polls progress up to 300 times until the build and its fifth step, Slow, are both
        // RUNNING. The null test comes first, so JSON is parsed only after a first answer.
        for (int i = 0; i < 300 && (progressWhileRunning == null || !progressWhileRunning.contains("\"state\":\"RUNNING\"")
                || !JSONObject.fromObject(progressWhileRunning).getJSONArray("steps").getJSONObject(4).getString("state").equals("RUNNING")); i++) {
            Thread.sleep(100);
            progressWhileRunning = get("job/job/1/progress/api/json", "bob").body();
        }
        // Lets the slow source answer so the build can finish; the next loop waits for it before
        // the server stops.
        release.countDown();
        while (job.getLastBuild().isBuilding()) Thread.sleep(100);
        slow.stop(0);
        assertEquals(Result.SUCCESS, job.getLastBuild().getResult());
        progressAfterStatus = get("job/job/1/progress/api/json", "bob").statusCode();
    }

    @Test
    void progressListsSheetStepsWhileTheBuildRuns() {
        List<String> steps = ((List<?>) JSONObject.fromObject(progressWhileRunning).getJSONArray("steps")).stream()
                .map(s -> (JSONObject) s)
                .map(s -> s.getString("name") + " " + s.getString("state") + " " + s.getInt("progress") + s.getString("units"))
                .collect(Collectors.toList());
        // Audit and Slow report rows instead of percent, and Slow has no count yet (-1) while it
        // waits.
        assertEquals(List.of("Sales DONE 100%", "Entry DONE 100%", "Audit DONE 0rows", "Big DONE 100%", "Slow RUNNING -1rows"), steps);
        assertEquals(404, progressAfterStatus);
    }

    @Test
    void artifactListsServesFiltersAndCutsFiles() throws Exception {
        JSONArray files = JSONObject.fromObject(get(RUN + "artifact/", "bob").body()).getJSONArray("files");
        assertEquals(List.of("Audit.csv", "Audit.csv.metadata", "Big.csv", "Big.csv.metadata", "Entry.owf", "Entry.owf.csv", "Index.tabs",
                "Sales.csv", "Sales.csv.metadata", "Slow.csv", "Slow.csv.metadata"),
                files.stream().map(f -> ((JSONObject) f).getString("name")).collect(Collectors.toList()));
        // big.lastIndexOf('\n', 1023) + 1 keeps everything through the last newline at or before
        // index 1023, so the cut body has at most 1024 characters and ends on a whole row.
        String big = Files.readString(archive.resolve("Big.csv"));
        assertEquals(big, get(RUN + "artifact/Big.csv", "bob").body());
        // a POST is cut at the job's RunModifierProperty (1 KB), after the last whole row
        assertEquals(big.substring(0, big.lastIndexOf('\n', 1023) + 1), post(RUN + "artifact/Big.csv", "bob", Map.of()).body());
        // Filtering column 0 on =North keeps Apples and Plums, which the note test places at rows
        // 0 and 2. So row-offsets [0,1] reads as 0, then (0+1)+1 = 2.
        assertEquals(BOUNDARY + "\r\nContent-ID: root\r\nContent-Type: text/csv;charset=UTF-8\r\n\r\n"
                + "\"Region\",\"Product\",\"Quantity\",\"Price\",\"Total\"\r\n"
                + "\"North\",\"Apples\",10,1.5,15\r\n\"North\",\"Plums\",75,2.25,168.75\r\n"
                + BOUNDARY + "\r\nContent-ID: row-offsets\r\nContent-Type: application/json\r\n\r\n[0,1]" + BOUNDARY + "--\r\n",
                post(RUN + "artifact/Sales.csv", "bob", Map.of("filterColumns", "{'0':'=North'}")).body());
        assertEquals("[\"North\",\"South\"]", post(RUN + "artifact/Sales.csv", "bob", Map.of("distinctColumn", "0")).body());
    }

    @Test
    void noteSetsClearsAndFiltersNotesForUpdaters() throws Exception {
        // Addresses are row:column pairs separated by ; here column 1 (Product) of rows 0 and 2.
        assertEquals(200, post(RUN + "note", "alice", Map.of("path", "Sales.csv", "addresses", "0:1;2:1", "note", "Checked")).statusCode());
        // #checked matches the note Checked regardless of case.
        assertTrue(post(RUN + "artifact/Sales.csv", "bob", Map.of("filterColumns", "{'1':'#checked'}")).body()
                .contains("\"Apples\",10,1.5,15\r\n\"North\",\"Plums\",75,2.25,168.75\r\n" + BOUNDARY + "\r\nContent-ID: row-offsets"));
        // An empty note clears that cell, leaving only 2:1.
        assertEquals(200, post(RUN + "note", "alice", Map.of("path", "Sales.csv", "addresses", "0:1", "note", "")).statusCode());
        assertEquals("{\"2:1\":\"Checked\"}", JSONObject.fromObject(Files.readString(archive.resolve("Sales.csv.metadata"))).getString("notes"));

        var denied = post(RUN + "note", "bob", Map.of("path", "Sales.csv", "addresses", "1:1", "note", "x"));
        // The user without Run/Update gets 500 with the permission named, and a note on the form
        // artifact Entry.owf is refused too.
        assertEquals(500, denied.statusCode());
        assertTrue(denied.body().contains("bob is missing the Run/Update permission"), denied.body());
        assertEquals(500, post(RUN + "note", "alice", Map.of("path", "Entry.owf", "addresses", "1:1", "note", "x")).statusCode());
    }

    @Test
    void recalculateEvaluatesWithBuildVariablesAndOtherSheets() throws Exception {
        // B traces as A*3 + SUM('Sales'!Quantity) = 6 + 285 = 291, and C as job#1; the plain value
        // A is not echoed back. B's choices keep its value 291 and add =A*2 = 4. D's choices are
        // the array 1, 2, 3. B's readonly formula is 2 > 5, which is false.
        assertEquals("{\"values\":{\"B\":\"291\",\"C\":\"job#1\"},\"choices\":{\"B\":[\"291\",\"4\"],\"D\":[\"1\",\"2\",\"3\"]},"
                + "\"readonly\":{\"B\":false}}",
                post(RUN + "recalculate", "bob", Map.of("values", "{'A':'2','B':\"=A*3+SUM('Sales'!Quantity)\",'C':'=JOB_NAME&\"#\"&BUILD_ID'}",
                        "choices", "{'B':'=A*2','D':'={1,2,3}'}", "readonly", "{'B':'=A*1>5'}")).body());
    }

    @Test
    void explainCellGivesFormulaAndReferencedValues() throws Exception {
        // Total in row 1 is Quantity*Price, so its refs carry 200 and 0.8 from the same artifact.
        // Price holds no formula and gives {}.
        assertEquals("{\"source\":\"=Quantity*Price\",\"refs\":["
                + "{\"artifact\":\"Sales.csv\",\"sheet\":\"Sales\",\"column\":\"Quantity\",\"row\":1,\"local\":true,\"value\":\"200\"},"
                + "{\"artifact\":\"Sales.csv\",\"sheet\":\"Sales\",\"column\":\"Price\",\"row\":1,\"local\":true,\"value\":\"0.8\"}]}",
                get(RUN + "explainCell?path=Sales.csv&column=Total&row=1", "bob").body());
        assertEquals("{}", get(RUN + "explainCell?path=Sales.csv&column=Price&row=1", "bob").body());
    }

    @Test
    void updateReplacesFormRowsWithAnAuditTrail() throws Exception {
        // Compared with the form's sheet, Apples' Quantity goes from 10 to 12, Figs is new and
        // Pears is gone. So Audit, keyed by Product, gets one row for Apples, four for Figs with
        // empty Before, and four for Pears with empty After. The unchanged Plums gets none.
        String values = "{'Rows':[['Region','Product','Quantity','Price'],['North','Apples','12','1.5'],['North','Plums','75','2.25'],"
                + "['East','Figs','3','4']]}";
        var denied = post(RUN + "update", "bob", Map.of("path", "Entry.owf", "values", values));
        assertEquals(500, denied.statusCode());
        assertTrue(denied.body().contains("bob is missing the Run/Update permission"), denied.body());
        // Sales.csv has no form view, so even the permitted user gets 500.
        assertEquals(500, post(RUN + "update", "alice", Map.of("path", "Sales.csv", "values", values)).statusCode());

        String owf = Files.readString(archive.resolve("Entry.owf"));
        assertEquals(200, post(RUN + "update", "alice", Map.of("path", "Entry.owf", "values", values)).statusCode());
        // The form file stays unchanged, while the submitted rows go to Entry.owf.csv with every
        // cell quoted as text.
        assertEquals(owf, Files.readString(archive.resolve("Entry.owf")));
        assertEquals("\"Region\",\"Product\",\"Quantity\",\"Price\"\r\n\"North\",\"Apples\",\"12\",\"1.5\"\r\n\"North\",\"Plums\",\"75\",\"2.25\"\r\n"
                + "\"East\",\"Figs\",\"3\",\"4\"\r\n", Files.readString(archive.resolve("Entry.owf.csv")));
        // the audit rows without their timestamps
        assertEquals(List.of("\"User\",\"Key\",\"Column\",\"Before\",\"After\"", "\"alice\",\"Apples\",\"Quantity\",\"10\",\"12\"",
                "\"alice\",\"Figs\",\"Region\",,\"East\"", "\"alice\",\"Figs\",\"Product\",,\"Figs\"", "\"alice\",\"Figs\",\"Quantity\",,\"3\"",
                "\"alice\",\"Figs\",\"Price\",,\"4\"", "\"alice\",\"Pears\",\"Region\",\"South\",", "\"alice\",\"Pears\",\"Product\",\"Pears\",",
                "\"alice\",\"Pears\",\"Quantity\",\"200\",", "\"alice\",\"Pears\",\"Price\",\"0.8\","),
                Files.readAllLines(archive.resolve("Audit.csv")).stream().map(l -> l.substring(l.indexOf(',') + 1)).collect(Collectors.toList()));
    }

    @Test
    void artifactsPermissionGuardsReadingEndpointsWhenEnabled() throws Exception {
        // Cleared in finally so the other tests of the shared build run without it.
        System.setProperty("hudson.security.ArtifactsPermission", "true");
        try {
            // With the property on, the user without extra permission gets 403 from artifact and
            // explainCell and 500 from recalculate, while the other user still reads.
            assertEquals(403, get(RUN + "artifact/Sales.csv", "bob").statusCode());
            assertEquals(403, get(RUN + "explainCell?path=Sales.csv&column=Total&row=1", "bob").statusCode());
            assertEquals(500, post(RUN + "recalculate", "bob", Map.of("values", "{}", "choices", "{}", "readonly", "{}")).statusCode());
            assertEquals(200, get(RUN + "artifact/Sales.csv", "alice").statusCode());
        } finally {
            System.clearProperty("hudson.security.ArtifactsPermission");
        }
        // A request with no user is refused the artifact listing with 403, even after the property
        // is cleared.
        assertEquals(403, get(RUN + "artifact/", null).statusCode());
    }
}
