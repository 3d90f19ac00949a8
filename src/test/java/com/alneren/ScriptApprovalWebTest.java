/*
 * Starts one web front over the sheets home and gives bob Read and Configure on every item through
 * the role endpoints. It then checks that Groovy code bob saves fails its builds until the
 * administrator approves its hash at scriptApproval, while code the administrator saves runs at
 * once. Both tests share that instance, so build numbers keep counting per job: greet reaches
 * build 4 and job reaches build 3.
 */
package com.alneren;

import static com.alneren.GroovyTest.archived;
import static com.alneren.GroovyTest.dataJob;
import static com.alneren.GroovyTest.groovyJob;
import static com.alneren.GroovyTest.groovySheet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Groovy scripts configured over HTTP: approved at once for an administrator, else pending at /scriptApproval. */
class ScriptApprovalWebTest extends WebTestSupport {

    /**
     * Runs once for the class. The second test reconfigures the existing item named job, so the
     * started home must already hold it.
     */
    @BeforeAll
    static void startFront() throws Exception {
        start(DataBuilderJobTest.sheets());
        // bob may configure the jobs through a role the plugin's endpoints give him
        assertEquals(200, put("auth/roles.json", "{'itemRoles':[{'name':'editors','pattern':'.*','permissions':['Read','Configure']}]}"));
        // Assigns the editors role to bob only; without it his config.xml posts would be refused.
        assertEquals(200, put("auth/roleAssignments.json", "{'globalRoles':[],'itemRoles':[{'name':'editors','sids':['u:bob']}],'agentRoles':[]}"));
    }

    /**
     * Sends the JSON body as a PUT from alice and returns only the status code; the endpoints take
     * single-quoted JSON here.
     */
    static int put(String path, String json) throws Exception {
        return send(request(path, "alice").PUT(HttpRequest.BodyPublishers.ofString(json))).statusCode();
    }

    @Test
    void groovyStepOfANonAdministratorRunsOnceApproved() throws Exception {
        assertEquals(200, postXml("createItem?name=greet", "alice", groovyJob("out.println('hi'); 'text ' + (6*7)")).statusCode());
        // The returned log starts with the build's result code, 0 on success and 1 on failure,
        // which the asserts below check first.
        String log = launch("greet");
        assertTrue(log.startsWith("0\n") && log.contains("hi\n"), log);
        assertEquals("text 42", archived("greet", 1, "Index.txt"));

        // bob's change would archive text 54, but it is held pending, so build 2 fails.
        assertEquals(200, postXml("job/greet/config.xml", "bob", groovyJob("'text ' + (6*9)")).statusCode());
        log = launch("greet");
        assertTrue(log.startsWith("1\n") && log.contains("ERROR: script not yet approved for use"), log);

        assertEquals(403, get("scriptApproval/", "bob").statusCode());
        // Each pending entry carries the script text and the hash that approveScript takes.
        JSONArray pending = JSONArray.fromObject(get("scriptApproval/", "alice").body());
        assertEquals("'text ' + (6*9)", pending.getJSONObject(0).getString("script"));
        String approve = "scriptApproval/approveScript?hash=" + pending.getJSONObject(0).getString("hash");
        assertEquals(403, post(approve, "bob", Map.of()).statusCode());
        assertEquals(200, post(approve, "alice", Map.of()).statusCode());
        assertEquals("[]", get("scriptApproval/", "alice").body());
        assertTrue(launch("greet").startsWith("0\n"));
        // Build 3 now evaluates 6*9 = 54.
        assertEquals("text 54", archived("greet", 3, "Index.txt"));

        // an administrator's script is approved at once, and a syntax error fails the build
        assertEquals(200, postXml("job/greet/config.xml", "alice", groovyJob("'text ' + (")).statusCode());
        log = launch("greet");
        assertTrue(log.startsWith("1\n") && log.contains("ERROR: startup failed:\ngreet.groovy: 1: Unexpected input"), log);
    }

    @Test
    void groovySheetOfANonAdministratorRunsOnceApproved() throws Exception {
        String script = "[['N'], [1], [2]].iterator()";
        assertEquals(200, postXml("job/job/config.xml", "bob", dataJob(JSONArray.fromObject(new Object[] {groovySheet("Numbers", script)}))).statusCode());
        JSONObject pending = JSONArray.fromObject(get("scriptApproval/", "alice").body()).getJSONObject(0);
        assertEquals(script, pending.getString("script"));
        // The context names the saving user and item; its key is null here.
        assertEquals("user=bob, item=job, key=null", pending.getString("context"));
        String log = launch("job");
        assertTrue(log.startsWith("1\n") && log.contains("ERROR: Sheet #1 failed. The script is not yet approved for use"), log);

        assertEquals(200, post("scriptApproval/approveScript?hash=" + pending.getString("hash"), "alice", Map.of()).statusCode());
        assertTrue(launch("job").startsWith("0\n"));
        // Build 2 writes the header row quoted and the number rows bare, each ending in CRLF.
        assertEquals("\"N\"\r\n1\r\n2\r\n", archived("job", 2, "Index.csv"));

        // an administrator's change is approved at once for the scripts sent as trusted
        String changed = "[['N'], [3]].iterator()";
        // The trusted parameter is the URL-encoded JSON array of script texts that are approved
        // along with this save.
        String trusted = URLEncoder.encode(JSONArray.fromObject(new String[] {changed}).toString(), StandardCharsets.UTF_8);
        assertEquals(200, postXml("job/job/config.xml?trusted=" + trusted, "alice", dataJob(JSONArray.fromObject(new Object[] {groovySheet("Numbers", changed)}))).statusCode());
        assertTrue(launch("job").startsWith("0\n"));
        // Build 3 runs the changed script with no pending step and gives the single row 3.
        assertEquals("\"N\"\r\n3\r\n", archived("job", 3, "Index.csv"));
    }
}
