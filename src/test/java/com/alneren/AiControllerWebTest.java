/*
 * Drives the AI endpoints under /alneren over HTTP against one Jenkins instance that
 * WebTestSupport.start launches once with job "job" (sheets Sales and Memo) and job "talk". The
 * model settings go in through a PUT to aiConfig and point at the OpenAiServer port, using
 * credential "ai"; credential "bad" is also registered so a test can switch to a rejected key and
 * back. All tests share this instance, its controllers and its settings, so assistantsInEachMode
 * restores the "ai" setting when it finishes. Assistant replies arrive as server-sent events,
 * parsed by ask; preview replies arrive as multipart bodies, split by parts.
 */
package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.plugins.credentials.CredentialsScope;
import com.cloudbees.plugins.credentials.SystemCredentialsProvider;
import com.sun.net.httpserver.HttpServer;

import hudson.model.AbstractProject;
import hudson.model.Result;
import hudson.model.Run;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.util.Secret;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import jenkins.model.Jenkins;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.OpenAiServer;

/** The AI endpoints of /alneren over HTTP, with the model settings pointing at the stand-in model server. */
class AiControllerWebTest extends WebTestSupport {
    /**
     * Accepts only the key "sk-test", the secret of credential "ai".
     */
    static HttpServer model;
    /**
     * The Jenkins home returned by start, read directly for archived artifacts.
     */
    static Path home;

    @BeforeAll
    static void startFront() throws Exception {
        model = OpenAiServer.start(0, "sk-test");
        // "talk" writes output, waits for input and writes output again, so one build spans two
        // requests of the same session.
        home = start(DataBuilderJobTest.sheets(DataBuilderJobTest.fileSheet("Sales", "in/sales.csv"),
                JSONObject.fromObject("{'name':'Memo','source':{'id':'text','content':'Pears sell best in the south.'},'view':{'id':'table'}}")),
                Map.of("talk", AiAssistantTest.aiJob("{'ops':[{'id':'output','content':'Hi %Query%, what is your name?'},"
                        + "{'id':'input','var':'name'},{'id':'output','content':'Hello %name%'}]}")));
        // Added to the running instance's credentials provider, so no restart is needed.
        SystemCredentialsProvider.getInstance().getCredentials().add(new StringCredentialsImpl(CredentialsScope.GLOBAL, "ai", "", Secret.fromString("sk-test")));
        SystemCredentialsProvider.getInstance().getCredentials().add(new StringCredentialsImpl(CredentialsScope.GLOBAL, "bad", "", Secret.fromString("sk-bad")));
        aiConfig("ai");
    }

    @AfterAll
    static void stopModel() {
        model.stop(0);
    }

    static void aiConfig(String auth) throws Exception {
        // auth is a credential id, not the key itself.
        String config = "{\"url\":\"http://127.0.0.1:" + model.getAddress().getPort() + "/v1\",\"auth\":\"" + auth + "\"}";
        assertEquals(200, send(request("alneren/aiConfig", "alice").header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(config))).statusCode());
    }

    static int postJson(String path, String json) throws Exception {
        // POSTs a JSON body as alice and returns only the status code.
        return send(request(path, "alice").header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json))).statusCode();
    }

    /** The SSE events of /alneren/assistant as "event: data" lines. */
    static List<String> ask(String assistant, String session, String query) throws Exception {
        // Parses the reply body line by line; each data line is paired with the latest event name,
        // e.g. "event: output" then data "Hi" gives "output: Hi".
        String body = post("alneren/assistant", "alice", Map.of("assistant", assistant, "sessionId", session, "query", query)).body();
        List<String> events = new ArrayList<>();
        String event = null;
        for (String line : body.split("\n")) {
            if (line.startsWith("event: ")) {
                event = line.substring(7);
            } else if (line.startsWith("data: ")) {
                // Wrapping the data in brackets lets json-lib parse a JSON string value and
                // unescape it.
                events.add(event + ": " + JSONArray.fromObject("[" + line.substring(6) + "]").getString(0));
            }
        }
        return events;
    }

    static Run<?, ?> buildNow(String job) throws Exception {
        // Runs as the system user so scheduling needs no permissions; get() blocks until the build
        // finishes.
        try (ACLContext system = ACL.as2(ACL.SYSTEM2)) {
            return (Run<?, ?>) ((AbstractProject<?, ?>) Jenkins.get().getItem(job)).scheduleBuild2(0).get();
        }
    }

    @Test
    void assistantsInEachMode() throws Exception {
        // Gives the "src" and "run" assistants a finished build of "job" to read.
        assertEquals(Result.SUCCESS, buildNow("job").getResult());
        // Creates one controller per mode: plain chat, source jobs, runnable jobs, new tables and
        // a direct job.
        assertEquals(200, postJson("alneren/internalControllerConfig?name=simple", "{\"name\":\"simple\"}"));
        assertEquals(200, postJson("alneren/internalControllerConfig?name=src", "{\"name\":\"src\",\"sourceJobs\":\"job\"}"));
        assertEquals(200, postJson("alneren/internalControllerConfig?name=run", "{\"name\":\"run\",\"runnableJobs\":\"job\"}"));
        assertEquals(200, postJson("alneren/internalControllerConfig?name=new", "{\"name\":\"new\",\"allowNewTables\":true}"));
        assertEquals(200, postJson("alneren/internalControllerConfig?name=direct", "{\"name\":\"direct\",\"directJob\":\"talk\"}"));

        // The expected output is the query itself.
        assertEquals(List.of("output: Hello there"), ask("simple", "s1", "Hello there"));
        assertEquals(List.of("output: {\"jobId\":\"job\",\"sheets\":[{\"name\":\"Sales\",\"format\":\"table\"},{\"name\":\"Memo\",\"format\":\"document\"}]}"),
                ask("src", "s2", "read-job-design {\"jobId\":\"job\"}"));
        assertTrue(ask("src", "s2", "read-table-design {\"jobId\":\"job\",\"sheetName\":\"Sales\"}").get(0)
                .contains("{\"label\":\"Quantity\",\"sample values\":[\"10\",\"200\",\"75\"],\"type\":\"DOUBLE\"}"));
        assertEquals(List.of("output: {\"name\":\"Results\",\"columns\":[\"Product\"],\"rows\":[[\"Pears\"]]}"),
                ask("src", "s2", "read-table-contents {\"jobId\":\"job\",\"sqlQuery\":\"SELECT Product FROM Sales WHERE Quantity > 100\"}"));
        assertEquals(List.of("output: Pears sell best in the south."), ask("src", "s2", "read-document {\"jobId\":\"job\",\"sheetName\":\"Memo\"}"));
        // An unknown sheet yields "[FAILED]" as output, not an error event.
        assertEquals(List.of("output: [FAILED]"), ask("src", "s2", "read-document {\"jobId\":\"job\",\"sheetName\":\"Nope\"}"));
        assertEquals(List.of("output: {\"name\":\"Output\",\"columns\":[\"Region\",\"Product\",\"Quantity\",\"Price\"],"
                + "\"rows\":[[\"North\",\"Apples\",10,1.5],[\"South\",\"Pears\",200,0.8],[\"North\",\"Plums\",75,2.25]]}"), ask("run", "s3", "job-tool {}"));
        assertEquals(List.of("output: {\"name\":\"Fruits\",\"columns\":[\"Name\",\"Colour\"]}"),
                ask("new", "s4", "create-output-table {\"sqlQuery\":\"CREATE TABLE Fruits (Name, Colour)\"}"));

        // The first message of session s5 starts talk build 1 with Query=Ann; the next message in
        // s5 answers its input step.
        assertEquals(List.of("output: Hi Ann, what is your name?"), ask("direct", "s5", "Ann"));
        assertEquals(List.of("output: Hello Bob"), ask("direct", "s5", "Bob"));
        // Session s6 starts talk build 2, which then waits for input.
        assertEquals(List.of("output: Hi Eve, what is your name?"), ask("direct", "s6", "Eve"));
        // Aborting s6 ends build 2 while it waits for input.
        assertEquals(200, post("alneren/assistantAbort", "alice", Map.of("sessionId", "s6")).statusCode());
        Run<?, ?> talk;
        try (ACLContext system = ACL.as2(ACL.SYSTEM2)) {
            talk = Jenkins.get().getItemByFullName("talk", AbstractProject.class).getBuildByNumber(2);
        }
        // Polls for up to 100 × 100 ms = 10 s for the aborted build to stop.
        for (int i = 0; i < 100 && talk.isBuilding(); i++) {
            Thread.sleep(100);
        }
        assertTrue(talk.getLog().contains("Read user input\nERROR: Operation aborted\n"), talk.getLog());
        // Build 1's I/O log alternates user and assistant turns across both requests.
        assertEquals("[{\"content\":\"Ann\",\"role\":\"user\"},{\"content\":\"Hi Ann, what is your name?\",\"role\":\"assistant\"},"
                + "{\"content\":\"Bob\",\"role\":\"user\"},{\"content\":\"Hello Bob\",\"role\":\"assistant\"}]",
                java.nio.file.Files.readString(home.resolve("jobs/talk/builds/1/archive/IO.chat")));

        // Assigns controllers by name to the home and spreadsheet slots; bob reads them back below
        // through api/json.
        assertEquals(200, send(request("alneren/aiControllerAssignments", "alice").header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString("{\"home\":\"simple\",\"spreadsheet\":\"src\"}"))).statusCode());
        assertEquals("{\"home\":\"simple\",\"spreadsheet\":\"src\"}", JSONObject.fromObject(get("alneren/aiControllerAssignments", "alice").body()).toString());
        JSONObject api = JSONObject.fromObject(get("alneren/api/json", "bob").body());
        assertEquals("simple", api.getJSONObject("aiHomeController").getString("name"));
        assertEquals("src", api.getJSONObject("aiSpreadsheetController").getString("name"));

        // An unknown assistant name fails the whole request with status 500 rather than an SSE
        // error event.
        HttpResponse<String> unknown = post("alneren/assistant", "alice", Map.of("assistant", "nope", "sessionId", "s7", "query", "Hi"));
        assertEquals(500, unknown.statusCode());
        assertTrue(unknown.body().contains("Assistant not found: nope"));
        // With the rejected key, the stream carries a generic error event; the setting is restored
        // right after.
        aiConfig("bad");
        assertEquals(List.of("error: There was an error processing your request."), ask("simple", "s1", "Hello there"));
        aiConfig("ai");
    }

    /** The parts of a multipart reply to a form POST, by Content-ID. */
    static Map<String, String> parts(String path, Map<String, String> form) throws Exception {
        HttpResponse<String> reply = post(path, "alice", form);
        // The Content-Type header carries the multipart boundary; orElseThrow fails if the header
        // is absent.
        MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(reply.body(), reply.headers().firstValue("Content-Type").orElseThrow()));
        Map<String, String> parts = new LinkedHashMap<>();
        for (int i = 0; i < multipart.getCount(); i++) {
            // Keys each part by its first Content-ID value and decodes the body as UTF-8;
            // LinkedHashMap keeps the reply's order.
            parts.put(multipart.getBodyPart(i).getHeader("Content-ID")[0], new String(multipart.getBodyPart(i).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        }
        return parts;
    }

    @Test
    void previewAssistantGivesChatMetadataVariablesTablesAndSkipsAppliedOps() throws Exception {
        // x = 2 + 3 = 5, so the prompt reads "Is 5 odd? yes" and the ifyes branch runs its insert.
        String ops = "{'id':'calculation','formula':'=2+3','var':'x'},{'id':'instruction','query':'Is %x% odd? yes'},"
                + "{'id':'ifyes','ops':[{'id':'instruction','query':'write-to-table {\\\"sqlQuery\\\":\\\"INSERT INTO Notes VALUES (\\'odd\\')\\\"}'}]}";
        JSONObject config = JSONObject.fromObject("{'tables':[{'name':'Notes','columns':['Note']}],'ops':[" + ops + "]}");
        // The first preview has no applied state, so every op runs.
        Map<String, String> first = parts("alneren/previewAssistant", Map.of("config", config.toString(), "variables", "{}"));
        String chat = "[{\"content\":\"Is 5 odd? yes\",\"role\":\"user\"},{\"content\":\"yes\",\"role\":\"assistant\"},"
                + "{\"content\":\"write-to-table {\\\"sqlQuery\\\":\\\"INSERT INTO Notes VALUES ('odd')\\\"}\",\"role\":\"user\"},{\"content\":\"{\\\"rows\\\":1}\",\"role\":\"assistant\"}";
        assertEquals(chat + "]", first.get("root"));
        // index [2,0] points into the ifyes op's first sub-op; count 4 equals the four chat
        // messages, and branches records the one branch taken.
        assertEquals("{\"index\":[2,0],\"applied\":{\"count\":4,\"branches\":[true],\"lastResponse\":\"yes\"}}", first.get("metadata"));
        assertEquals("{\"x\":{\"str\":\"5\",\"type\":\"Double\"}}", first.get("variables"));
        assertEquals("{\"Notes\":[[\"Note\"],[\"odd\"]]}", first.get("tables"));
        // Feeds the first run's applied state and messages back so the second preview skips the
        // ops that already ran.
        JSONObject applied = JSONObject.fromObject(first.get("metadata")).getJSONObject("applied").element("messages", JSONArray.fromObject(first.get("root")));
        // tableData carries the Notes contents from the first run.
        config = JSONObject.fromObject("{'tables':[{'name':'Notes','columns':['Note']}],'ops':[" + ops
                + ",{'id':'instruction','query':'Done with %x%'},{'id':'return','value':'=x'}]}").element("tableData", JSONObject.fromObject(first.get("tables")));
        Map<String, String> second = parts("alneren/previewAssistant", Map.of("config", config.toString(), "applied", applied.toString(), "variables", first.get("variables")));
        // Only the new ops add messages, and Notes keeps a single "odd" row, so the insert did not
        // run again.
        assertEquals(chat + ",{\"content\":\"Done with 5\",\"role\":\"user\"},{\"content\":\"Done with 5\",\"role\":\"assistant\"}]", second.get("root"));
        // index [4] is the return op, and returnValue holds x as a Double.
        assertEquals("{\"index\":[4],\"applied\":{\"count\":6,\"branches\":[true],\"lastResponse\":\"Done with 5\","
                + "\"returnValue\":{\"str\":\"5\",\"type\":\"Double\"}}}", second.get("metadata"));
        assertEquals("{\"Notes\":[[\"Note\"],[\"odd\"]]}", second.get("tables"));

        // A missing template fails before any op is applied, so count stays 0.
        Map<String, String> missing = parts("alneren/previewAssistant", Map.of("config", "{\"ops\":[{\"id\":\"getschema\",\"type\":\"template\",\"name\":\"Nope\",\"group\":\"shop\"}]}", "variables", "{}"));
        assertEquals("Template not found: Nope", JSONObject.fromObject(missing.get("error")).getString("detail"));
        assertEquals("{\"index\":[0],\"applied\":{\"count\":0,\"branches\":[]}}", missing.get("metadata"));
    }

    @Test
    void targetFormatsAndSuggestedOps() throws Exception {
        assertEquals(200, postJson("alneren/aiTargetFormat?name=Order&group=shop", "{\"description\":\"Orders\",\"columns\":[{\"label\":\"Product\"},{\"label\":\"Customer\"}]}"));
        // The GET adds a "name" of "Target table" to the stored format.
        assertEquals("{\"description\":\"Orders\",\"columns\":[{\"label\":\"Product\"},{\"label\":\"Customer\"}],\"name\":\"Target table\"}",
                get("alneren/aiTargetFormat?name=Order&group=shop", "alice").body());
        JSONObject format = JSONObject.fromObject(get("alneren/api/json", "alice").body()).getJSONArray("aiTargetFormats").getJSONObject(0);
        assertEquals("Order shop Orders", format.getString("name") + " " + format.getString("group") + " " + format.getString("description"));
        // A preview with suggestOps asks for ops that map the Sales sheet onto the Order format.
        Map<String, String> suggest = Map.of("config", JSONArray.fromObject(List.of(DataBuilderJobTest.fileSheet("Sales", "in/sales.csv"))).toString(),
                "options", "{\"cacheUsage\":\"no_cache\",\"suggestOps\":{\"name\":\"Order\",\"group\":\"shop\"}}");
        // Product maps to the Sales column of the same name; Customer has no match and gets an
        // empty-string formula.
        assertEquals("[{\"id\":\"add\",\"name\":\"Product\",\"value\":\"='Sales'!'Product'\"},{\"id\":\"add\",\"name\":\"Customer\",\"value\":\"=\\\"\\\"\"}]",
                parts("alneren/preview", suggest).get("root"));

        assertEquals(200, send(request("alneren/aiTargetFormat?name=Order&group=shop", "alice").DELETE()).statusCode());
        assertEquals("[]", JSONObject.fromObject(get("alneren/api/json", "alice").body()).getString("aiTargetFormats"));
        // Once the format is deleted, the same request returns a problem whose detail is "Invalid
        // target format".
        assertEquals("Invalid target format", JSONObject.fromObject(parts("alneren/preview", suggest).get("root")).getString("detail"));
    }
}
