/*
 * Tests the /alneren web endpoints over HTTP against one front that is started once for the class
 * and holds a single file sheet reading in/sales.csv. Each test sends requests as a named user
 * through the shared request, send, get and post helpers. It then checks either the status code or
 * the JSON, CSV, SVG or problem text in the body. bob may read and preview but gets 403 from the
 * admin endpoints, alice may change settings and files, and nobody gets 401. All tests share the
 * one front and its folders, so anything a test stores stays visible to the tests after it.
 */
package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DataPreview's endpoints at /alneren, through HTTP. */
class DataPreviewWebTest extends WebTestSupport {

    /**
     * One sheet as a JSON array: S reads in/sales.csv from the data file location with a header
     * row and type detection, and shows it as a table. "sales" occurs only in the path, so the
     * replace in the preview test yields in/missing.csv.
     */
    static final String SHEET = "[{\"name\":\"S\",\"source\":{\"id\":\"file\",\"location\":\"data\",\"path\":\"in/sales.csv\","
            + "\"hasHeader\":true,\"typeDetect\":true},\"view\":{\"id\":\"table\"}}]";

    @BeforeAll
    static void startFront() throws Exception {
        // The job's sheets come from DataBuilderJobTest helpers: one file sheet, Sales, over
        // in/sales.csv, which the listing test expects to find in data/in.
        start(DataBuilderJobTest.sheets(DataBuilderJobTest.fileSheet("Sales", "in/sales.csv")));
    }

    /**
     * Sends alice's request with a JSON body using any HTTP verb, so the same helper serves POST
     * and DELETE (with an empty body). Callers ignore the response and check the effect with a
     * later GET.
     */
    static HttpResponse<String> json(String method, String path, String body) throws Exception {
        return send(request(path, "alice").header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString(body)));
    }

    @Test
    void apiJsonDescribesLicenceAndResources() throws Exception {
        // With no licence installed, the description reports licensee Unlicensed and expired true,
        // lists data as the only file location, and shows bob as logged in.
        JSONObject api = JSONObject.fromObject(get("alneren/api/json", "bob").body());
        assertEquals("Unlicensed", api.getJSONObject("license").getString("licensee"));
        assertTrue(api.getJSONObject("license").getBoolean("expired"));
        assertEquals("[\"data\"]", api.getJSONArray("fileLocations").toString());
        assertTrue(api.getBoolean("loggedIn"));
    }

    @Test
    void previewRendersTheViewTheRulesOrTheError() throws Exception {
        // The root view renders as CSV: text is quoted, numbers are not, and lines end in CRLF.
        // For example, the first data row is North,Apples,10,1.5.
        assertTrue(preview(SHEET).get("root").startsWith("\"Region\",\"Product\",\"Quantity\",\"Price\"\r\n"
                + "\"North\",\"Apples\",10,1.5\r\n"));
        // With analyse true the answer carries proposed rules, here one that flags Quantity values
        // that are not numbers.
        String rules = post("alneren/preview", "bob", Map.of("config", SHEET, "options", "{\"cacheUsage\":\"no_cache\",\"analyse\":true}")).body();
        assertTrue(rules.contains("{\"rule\":\"=NOT(ISNUMBER(Quantity))\",\"column\":\"Quantity\"}"), rules);
        String error = post("alneren/preview", "bob", Map.of("config", SHEET.replace("sales", "missing"),
                "options", "{\"cacheUsage\":\"no_cache\"}")).body();
        // The failed read of the missing file comes back inside the body as a part typed
        // application/problem+json.
        assertTrue(error.contains("Content-Type: application/problem+json"), error);
        assertTrue(post("alneren/dependencyGraph", "bob", Map.of("config", SHEET)).body().startsWith("<svg"));
    }

    @Test
    void adminConfigurationIsStoredAndRefusedToOthers() throws Exception {
        // Unknown users are refused with 401, and bob is refused with 403 on both the notification
        // and the database settings.
        assertEquals(401, get("alneren/api/json", "nobody").statusCode());
        assertEquals(403, get("alneren/notificationConfig", "bob").statusCode());
        assertEquals(403, get("alneren/databaseConfig?name=db", "bob").statusCode());

        json("POST", "alneren/notificationConfig", "[{\"id\":\"email\",\"server\":\"mail\"}]");
        // The stored entry is read back with disabled:false added to what was posted.
        assertEquals("[{\"id\":\"email\",\"server\":\"mail\",\"disabled\":false}]", get("alneren/notificationConfig", "alice").body());
        json("POST", "alneren/databaseConfig?name=db", "{\"name\":\"db\",\"database\":{\"id\":\"GenericDatabase\","
                + "\"driver\":\"org.h2.Driver\",\"url\":\"jdbc:h2:mem:x\",\"username\":\"sa\",\"password\":\"p\"}}");
        assertEquals("jdbc:h2:mem:x", JSONObject.fromObject(get("alneren/databaseConfig?name=db", "alice").body())
                .getJSONObject("database").getString("url"));
        // Saved settings are written to com.alneren.Configuration.xml in the home, so the database
        // URL can be found there.
        assertTrue(Files.readString(dir.resolve("home/com.alneren.Configuration.xml")).contains("jdbc:h2:mem:x"));
        json("POST", "alneren/internalControllerConfig?name=c", "{\"name\":\"c\",\"assistantId\":\"asst_1\"}");
        assertEquals("asst_1", JSONObject.fromObject(get("alneren/internalControllerConfig?name=c", "alice").body()).getString("assistantId"));
        json("DELETE", "alneren/databaseConfig?name=db", "");
        // After the delete, the API description's databases list is empty. This holds only while
        // db is the sole database registered on this shared front.
        assertEquals("[]", JSONObject.fromObject(get("alneren/api/json", "alice").body()).getJSONArray("databases").toString());
    }

    @Test
    void fileLocationsAreListedWrittenAndDeleted() throws Exception {
        // A hand-built multipart/form-data body with one part named file and filename up.txt. Each
        // line ends in CRLF, each boundary line adds two leading dashes, and the closing one also
        // adds two trailing dashes.
        String boundary = "b0undary";
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nhello\r\n--" + boundary + "--\r\n";
        send(request("alneren/writeToFileLocation?name=data&path=in", "alice")
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body)));
        // The part is stored under its own filename, inside the folder given by path in the data
        // location.
        assertEquals("hello", Files.readString(dir.resolve("data/in/up.txt")));
        JSONArray listing = JSONArray.fromObject(get("alneren/enumFileLocation?name=data&path=in", "bob").body());
        // Two entries: the sheet's sales.csv and the new up.txt.
        assertEquals(2, listing.size());
        // bob may list the location but not delete from it, so his request gets 403 and only
        // alice's removes the file.
        assertEquals(403, post("alneren/deleteFromFileLocation?name=data&path=in/up.txt", "bob", Map.of()).statusCode());
        post("alneren/deleteFromFileLocation?name=data&path=in/up.txt", "alice", Map.of());
        assertFalse(Files.exists(dir.resolve("data/in/up.txt")));
    }

    @Test
    void buildEventsAreStreamedAndTemporaryTokensLogIn() throws Exception {
        // The event stream is opened asynchronously before the build starts, and its body is read
        // line by line.
        CompletableFuture<HttpResponse<Stream<String>>> events = CLIENT.sendAsync(request("alneren/jobRunNotification", "bob").build(),
                HttpResponse.BodyHandlers.ofLines());
        // The pause lets the stream request reach the server before the build is queued, so the
        // queued event has a listener.
        Thread.sleep(500);
        assertEquals(201, post("job/job/build", "bob", Map.of()).statusCode());
        // Only event: lines are kept, and limit(3) ends reading after the third, so the test need
        // not wait for the stream to close.
        assertEquals(java.util.List.of("event: queued", "event: started", "event: stopped"),
                events.get().body().filter(line -> line.startsWith("event:")).limit(3).toList());

        // alice asks for a temporary token for bob, and the answer holds it at data.tokenValue.
        JSONObject token = JSONObject.fromObject(post("alneren/generateTempToken?userId=bob", "alice", Map.of()).body());
        String auth = "bob:" + token.getJSONObject("data").getString("tokenValue");
        // The token is used as bob's password in HTTP Basic auth, Base64 of bob:token. The request
        // is built with no user, so only this header identifies the caller.
        assertEquals(200, send(request("alneren/api/json", null).header("Authorization", "Basic "
                + java.util.Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)))).statusCode());
    }
}
