/*
 * Runs AI Assistant jobs end to end against two servers that start once for the whole class: the
 * model server from OpenAiServer and a GreenMail SMTP server. For each test, aiHome builds a fresh
 * home in the temp dir, writing both servers' ports into the configuration XML, so the servers
 * must be up before any home is made. Builds go through DataBuilderJobTest.launch, and the tests
 * then read the archived artifacts under jobs/<job>/builds/<n>/archive. Each build's printed
 * output lands in the log field and serves as the assertion message.
 */
package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.OpenAiServer;

/** AI Assistant builds run by the launcher's build command, against the stand-in model server. */
class AiAssistantTest {
    /**
     * The model server accepts the key "sk-test" only, so a home whose credential holds another
     * key gets "Unauthorized", as the third test checks.
     */
    static HttpServer model;
    /**
     * Only instructionsWithToolsBranchesLoopsAndEmail sends mail, so that test can read the first
     * received message.
     */
    static GreenMail mail;

    /**
     * JUnit gives each test a new empty directory, so every test builds its own home and build
     * numbers start at 1.
     */
    @TempDir
    Path dir;

    /**
     * Set by the launch callback on every build, so it always holds the output of the latest
     * build.
     */
    String log;

    @BeforeAll
    static void startServers() throws Exception {
        // Port 0 lets the OS pick a free port; aiHome reads the real port back through getAddress.
        model = OpenAiServer.start(0, "sk-test");
        mail = LocalServers.mail();
    }

    @AfterAll
    static void stopServers() {
        // A delay of 0 closes the server without waiting for open exchanges.
        model.stop(0);
        mail.stop();
    }

    /**
     * A home with DataBuilder job "job" (Sales as CSV, Regions as HTML), the "data" resource, SMTP server "mail",
     * the model's URL and a credential "ai" holding the key given; AI Assistant jobs by name and ops JSON.
     */
    static Path aiHome(Path dir, String key, String... jobs) throws Exception {
        // The html view matters to the third test, which searches the Regions.html artifact.
        JSONObject regions = DataBuilderJobTest.fileSheet("Regions", "in/regions.csv").element("view", new JSONObject().element("id", "html"));
        Path home = DataBuilderJobTest.createHome(dir, DataBuilderJobTest.sheets(DataBuilderJobTest.fileSheet("Sales", "in/sales.csv"), regions));
        // The long manager texts give the match op phrases to find, e.g. "warm sea" occurs only in
        // the South row.
        Files.writeString(dir.resolve("data/in/regions.csv"), "Region,Manager\nNorth,Ann Lee in the cold hills\nSouth,Bob Ray by the warm sea\n");
        Path config = home.resolve("com.alneren.Configuration.xml");
        // Splices the SMTP resource "mail" in before the closing resources tag and adds aiUrl and
        // aiAuth after it; String.replace acts on every occurrence of "</resources>".
        Files.writeString(config, Files.readString(config).replace("</resources>", "<com.alneren.resources.SmtpResource><name>mail</name>"
                + "<host>127.0.0.1</host><port>" + mail.getSmtp().getPort() + "</port><security>none</security><user></user>"
                + "<from>ai@localhost</from></com.alneren.resources.SmtpResource></resources><aiUrl>http://127.0.0.1:"
                + model.getAddress().getPort() + "/v1</aiUrl><aiAuth>ai</aiAuth>"));
        // The credential id "ai" is the one named by aiAuth above.
        aiKey(home, key);
        // jobs holds name and config pairs, so i steps by 2; an odd count throws on jobs[i + 1].
        for (int i = 0; i < jobs.length; i += 2) {
            Files.writeString(Files.createDirectories(home.resolve("jobs/" + jobs[i])).resolve("config.xml"), aiJob(jobs[i + 1]));
        }
        return home;
    }

    /** Writes the credential "ai", a secret text holding the model's key, into the home's credentials store. */
    static void aiKey(Path home, String key) throws IOException {
        // Replaces any existing credentials.xml; the key goes into the XML unescaped.
        Files.writeString(home.resolve("credentials.xml"), "<com.cloudbees.plugins.credentials.SystemCredentialsProvider><credentials>"
                + "<org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl><id>ai</id><secret>" + key + "</secret>"
                + "</org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl></credentials></com.cloudbees.plugins.credentials.SystemCredentialsProvider>");
    }

    /** The config.xml of a job with a string parameter Query and an AI Assistant step of the given config JSON. */
    static String aiJob(String config) {
        // Parsing and re-serialising turns the tests' single-quoted JSON into double-quoted JSON;
        // '&' is escaped first so the entities added next are not escaped twice.
        return "<project><properties><hudson.model.ParametersDefinitionProperty><parameterDefinitions>"
                + "<hudson.model.StringParameterDefinition><name>Query</name><defaultValue></defaultValue></hudson.model.StringParameterDefinition>"
                + "</parameterDefinitions></hudson.model.ParametersDefinitionProperty></properties><builders><com.alneren.AiAssistantBuilder><config>"
                + JSONObject.fromObject(config).toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</config></com.alneren.AiAssistantBuilder></builders></project>";
    }

    /**
     * Returns the launcher's exit code: 0 for a successful build, and the tests expect 1 for a
     * failed one.
     */
    int build(Path home, String job, String... parameters) throws Exception {
        return DataBuilderJobTest.launch(home, job, parameters, printed -> log = printed);
    }

    /**
     * Reads an archived artifact of the given build number as text.
     */
    static String artifact(Path home, String job, int build, String name) throws Exception {
        return Files.readString(home.resolve("jobs/" + job + "/builds/" + build + "/archive/" + name));
    }

    @Test
    void schemasSqlCalculationAndReturnFromAJobsSheetsAndOutputTables() throws Exception {
        // Quantity > 50 keeps Pears 200 and Plums 75, so the Orders total is 275 and "double" is 2
        // × 275 = 550, which the prompt's ending checks; the SQL with an empty job runs against
        // the assistant's own tables.
        Path home = aiHome(dir, "sk-test", "ai", "{'tables':[{'name':'Orders','columns':['Product','Quantity']}],'ops':["
                + "{'id':'getschema','type':'template','name':'Order','group':'shop','var':'order'},"
                + "{'id':'getschema','type':'sheet','name':'Sales','group':'job','var':'sales'},"
                + "{'id':'sql','job':'job','sql':'SELECT Product, Quantity FROM Sales WHERE Quantity > 50','var':'big'},"
                + "{'id':'sql','job':'job','sql':'INSERT INTO Orders SELECT Product, Quantity FROM Sales WHERE Quantity > 50'},"
                + "{'id':'sql','job':'','sql':'SELECT SUM(Quantity) FROM Orders','var':'total'},"
                + "{'id':'calculation','formula':'=total*2','var':'double'},"
                + "{'id':'instruction','query':'Order: %order%; Sales: %sales%; twice the total: %double%'},"
                + "{'id':'return','value':'=big'}]}");
        // The "Order" template of group "shop", read by the first getschema op.
        Files.createDirectories(home.resolve("ai-config/shop"));
        Files.writeString(home.resolve("ai-config/shop/Order.json"), "{\"columns\":[{\"label\":\"Product\"},{\"label\":\"Quantity\"}]}");
        // The DataBuilder job is built before the assistant, whose sql ops query its Sales sheet.
        assertEquals(0, build(home, "job"), log);

        // Query is the string parameter that aiJob declares.
        assertEquals(0, build(home, "ai", "Query=Which orders are big?"), log);
        // Apples (10) fails the filter; rows end with CRLF.
        String big = "Product,Quantity\r\nPears,200\r\nPlums,75\r\n";
        assertEquals(big, artifact(home, "ai", 1, "Result.csv"));
        // The INSERT copied the same rows into the output table Orders.
        assertEquals(big, artifact(home, "ai", 1, "Orders.csv"));
        // The I/O log holds only the user query, since no op produces output.
        assertEquals("[{\"content\":\"Which orders are big?\",\"role\":\"user\"}]", artifact(home, "ai", 1, "IO.chat"));
        JSONArray llm = JSONArray.fromObject(artifact(home, "ai", 1, "LLM.chat"));
        String query = llm.getJSONObject(0).getString("content");
        assertTrue(query.startsWith("Order: {\"columns\":[{\"label\":\"Product\"},{\"label\":\"Quantity\"}]}; Sales: {\"name\":\"Sales\""), query);
        assertTrue(query.contains("{\"label\":\"Quantity\",\"sample values\":[\"10\",\"200\",\"75\"],\"type\":\"DOUBLE\"}") && query.endsWith("twice the total: 550"), query);
        // The assertion expects the model's reply to be the prompt itself.
        assertEquals(query, llm.getJSONObject(1).getString("content"));
        // Maps each tab title to its archived file, in the order checked here.
        assertEquals("{\"Result\":\"Result.csv\",\"I/O Log\":\"IO.chat\",\"LLM Log\":\"LLM.chat\",\"Orders\":\"Orders.csv\"}",
                artifact(home, "ai", 1, "Index.tabs"));
    }

    @Test
    void instructionsWithToolsBranchesLoopsAndEmail() throws Exception {
        // Template for a write-to-table tool call; the escapes yield \" and \' inside the
        // single-quoted JSON, which become plain quotes once parsed.
        String insert = "write-to-table {\\\"sqlQuery\\\":\\\"INSERT INTO Notes VALUES (\\'%s\\')\\\"}";
        // "yes" takes the ifyes branch and inserts "large Pears"; "apple" skips the pear branch
        // and inserts "apple"; foreach walks the two-item list reply, building "Apples;Pears;";
        // the loop raises n and breaks once n >= 3, so n ends at 3.
        Path home = aiHome(dir, "sk-test", "ai", "{'tables':[{'name':'Notes','columns':['Note']}],'ops':["
                + "{'id':'instruction','query':'Is the order of %Query% large? yes'},"
                + "{'id':'ifyes','ops':[{'id':'instruction','query':'Note it: " + String.format(insert, "large %Query%") + "'}]},"
                + "{'id':'ifno','ops':[{'id':'return','value':'no'}]},"
                + "{'id':'instruction','query':'Which fruit is red? apple'},"
                + "{'id':'ifother','expected':'pear','ops':[{'id':'return','value':'pear'}]},"
                + "{'id':'ifother','expected':'apple','ops':[{'id':'instruction','query':'" + String.format(insert, "apple") + "'}]},"
                + "{'id':'calculation','formula':'=\\\"\\\"','var':'fruits'},{'id':'instruction','query':'Apples\\nPears'},"
                + "{'id':'foreach','var':'fruit','ops':[{'id':'calculation','formula':'=fruits&fruit&\\\";\\\"','var':'fruits'}]},"
                + "{'id':'calculation','formula':'=0','var':'n'},"
                + "{'id':'loop','limit':10,'ops':[{'id':'calculation','formula':'=n+1','var':'n'},"
                + "{'id':'calculation','formula':'=IF(n>=3,\\\"yes\\\",\\\"no\\\")'},{'id':'ifyes','ops':[{'id':'break'}]}]},"
                + "{'id':'email','server':'mail','to':'boss@localhost','subject':'Fruits','content':'Fruits: %fruits% after %n% rounds'},"
                + "{'id':'return','value':'=\\\"Fruits: \\\"&fruits&\\\" after \\\"&n&\\\" rounds\\\"'}]}");

        assertEquals(0, build(home, "ai", "Query=Pears"), log);
        JSONArray llm = JSONArray.fromObject(artifact(home, "ai", 1, "LLM.chat"));
        // Assistant replies in order: each write-to-table call answers with one inserted row, and
        // the list reply comes back as CRLF bullet lines.
        assertEquals(List.of("yes", "{\"rows\":1}", "apple", "{\"rows\":1}", "\r\n- Apples\r\n- Pears\r\n\r\n"),
                llm.stream().filter(m -> ((JSONObject) m).getString("role").equals("assistant")).map(m -> ((JSONObject) m).getString("content")).toList());
        // A text return value is archived as Result.txt, whereas the table return in the first
        // test became Result.csv.
        assertEquals("Fruits: Apples;Pears; after 3 rounds", artifact(home, "ai", 1, "Result.txt"));
        // Rows appear in insertion order, with the branch note first.
        assertEquals("Note\r\nlarge Pears\r\napple\r\n", artifact(home, "ai", 1, "Notes.csv"));
        assertEquals("Fruits", mail.getReceivedMessages()[0].getSubject());
        assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains("Fruits: Apples;Pears; after 3 rounds"));
    }

    @Test
    void runJobAndMatchesOverItsArtifactsThenWrongKeyAndMissingTemplate() throws Exception {
        // Starts with a wrong key, so the first build fails at the first model call.
        Path home = aiHome(dir, "sk-wrong", "ai", "{'ops':[{'id':'runjob','job':'job','params':{},'var':'run'},"
                + "{'id':'match','search':'warm sea','job':'job','artifact':'Regions.html','limit':1,'var':'where'},"
                + "{'id':'match','search':'Plums','job':'job','artifact':'Sales.csv','limit':1,'var':'row'},"
                + "{'id':'instruction','query':'Ran: %run% Where: %where% Row: %row%'},"
                + "{'id':'getschema','type':'template','name':'Nope','group':'shop'}]}");
        assertEquals(0, build(home, "job"), log);

        // A failed build exits with 1 and stores the failure as a JSON problem in Result.problem.
        assertEquals(1, build(home, "ai"), log);
        assertEquals("Request failed: Unauthorized", JSONObject.fromObject(artifact(home, "ai", 1, "Result.problem")).getString("detail"));
        // Swaps the key in place; the next build is number 2 and gets as far as the missing
        // template.
        Files.writeString(home.resolve("credentials.xml"), Files.readString(home.resolve("credentials.xml")).replace("sk-wrong", "sk-test"));
        assertEquals(1, build(home, "ai"), log);
        // The second LLM message holds the filled prompt, with the run and match results rendered
        // as Markdown tables and bullets.
        String ran = JSONArray.fromObject(artifact(home, "ai", 2, "LLM.chat")).getJSONObject(1).getString("content");
        assertTrue(ran.contains("| South  | Pears   | 200      | 0.8   |\r\n| North  | Plums   | 75       | 2.25  |\r\n\r\n Where: \r\n"
                + "- South Bob Ray by the warm sea\r\n\r\n Row: \r\n| Region | Product | Quantity | Price |\r\n|--------|---------|----------|-------|\r\n"
                + "| North  | Plums   | 75       | 2.25  |"), ran);
        // Build 2 fails on getschema for a template that does not exist, after the instruction has
        // run.
        assertEquals("Template not found: Nope", JSONObject.fromObject(artifact(home, "ai", 2, "Result.problem")).getString("detail"));
    }
}
