/*
 * Runs DataBuilder builds and the Slack assistant against a local SlackServer started fresh for
 * each test, with bot token xoxb-1, app token xapp-1 and the channels general and reports. Each
 * home gets two workspaces, builds run through DataBuilderJobTest.launch, and results are read
 * back from the server's messages endpoint as JSON. The assistant test also starts an OpenAiServer
 * and serves the home through Main.serve, then polls with await until the expected number of
 * messages is there.
 */
package com.alneren;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import jenkins.model.Jenkins;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;
import standin.OpenAiServer;
import standin.SlackServer;

import static com.alneren.DataBuilderJobTest.createHome;
import static com.alneren.DataBuilderJobTest.fileSheet;
import static com.alneren.DataBuilderJobTest.sheets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Slack outputs, failure notifications and the Slack assistant, against the Slack stand-in (and the AI stand-in). */
class SlackTest {
    static final HttpClient CLIENT = HttpClient.newHttpClient();

    @TempDir
    Path dir;

    SlackServer slack;

    @BeforeEach
    void startSlack() throws Exception {
        // Port 0 picks a free port. Only general and reports exist, so the output to nowhere
        // fails.
        slack = new SlackServer("xoxb-1", "xapp-1", "general", "reports").start(0);
    }

    @AfterEach
    void stopSlack() throws Exception {
        slack.stop();
    }

    /** A home with the job and two Slack workspaces: "hook" (a webhook to #general) and "bot" (the Web API). */
    Path home(JSONObject config, String more) throws Exception {
        Path home = createHome(dir, config);
        Path file = home.resolve("com.alneren.Configuration.xml");
        // The workspaces go before the closing resources tag and more is appended right after it,
        // so notifications, AI controllers and AI settings sit beside resources in the same
        // configuration.
        Files.writeString(file, Files.readString(file).replace("</resources>", "<com.alneren.resources.SlackResource><name>hook</name>"
                + "<webhookUrl>" + slack.url() + "webhook/general</webhookUrl><botToken></botToken><appToken></appToken><apiUrl></apiUrl>"
                + "</com.alneren.resources.SlackResource><com.alneren.resources.SlackResource><name>bot</name><webhookUrl></webhookUrl>"
                + "<botToken>xoxb-1</botToken><appToken>xapp-1</appToken><apiUrl>" + slack.url() + "api/</apiUrl>"
                + "</com.alneren.resources.SlackResource></resources>" + more));
        return home;
    }

    String build(Path home, String job, String... parameters) throws Exception {
        StringBuilder log = new StringBuilder();
        // Collects the whole log through the callback. The build's result is not returned, so
        // callers check the log or the artifacts.
        DataBuilderJobTest.launch(home, job, parameters, log::append);
        return log.toString();
    }

    String call(String path) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(slack.url() + path));
        // Paths under person simulate a user's action and are POSTed; every other path is a GET.
        return CLIENT.send((path.startsWith("person") ? request.POST(HttpRequest.BodyPublishers.noBody()) : request).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    JSONArray messages(String channel) throws Exception {
        return JSONArray.fromObject(call("messages?channel=" + channel));
    }

    @Test
    void outputsPostThroughTheWebhookChatPostMessageAndFilesUpload() throws Exception {
        // A sheet whose content is the text file; outputs use it as the message by naming it.
        JSONObject note = new JSONObject().element("name", "Note").element("view", new JSONObject().element("id", "table"))
                .element("source", new JSONObject().element("id", "file").element("location", "data").element("path", "in/note.txt"));
        // Four outputs in order: the webhook with Sales attached, a plain bot message to general,
        // a bot upload of Sales to #reports, and a bot message to a channel that does not exist.
        JSONObject config = sheets(fileSheet("Sales", "in/sales.csv"), note).element("outputs", JSONArray.fromObject(
                "[{'id':'slack','workspace':'hook','message':'Note','attach':['Sales']},"
                + "{'id':'slack','workspace':'bot','channel':'general','message':'Note'},"
                + "{'id':'slack','workspace':'bot','channel':'#reports','message':'Note','attach':['Sales']},"
                + "{'id':'slack','workspace':'bot','channel':'nowhere','message':'Note'}]"));
        Path home = home(config, "");
        Files.writeString(dir.resolve("data/in/note.txt"), "Sales are up");

        // The result is ignored because the nowhere output fails; its error lands in the JUnit
        // report.
        build(home, "job");
        assertTrue(DataBuilderJobTest.artifact(home, 1, "Reports/JUnit/Report.xml").contains("channel_not_found"));
        JSONArray general = messages("general");
        // The webhook message comes first in general: block 0 holds the note and block 2 the
        // attached CSV rows as text.
        JSONArray blocks = general.getJSONObject(0).getJSONArray("blocks");
        assertEquals("Sales are up", blocks.getJSONObject(0).getJSONObject("text").getString("text"));
        assertTrue(blocks.getJSONObject(2).getJSONObject("text").getString("text").contains("\"North\",\"Apples\",10,1.5"), general.toString());
        // The second message in general, from the bot, carries the note in its text field.
        assertEquals("Sales are up", general.getJSONObject(1).getString("text"));
        // A post with an attachment becomes a file upload, whose content the server records as
        // base64.
        JSONObject upload = messages("reports").getJSONObject(0);
        assertEquals("Sales.csv", upload.getString("filename"));
        assertEquals("Sales are up", upload.getString("initial_comment"));
        assertTrue(new String(Base64.getDecoder().decode(upload.getString("file")), StandardCharsets.UTF_8).contains("\"South\",\"Pears\",200,0.8"));
    }

    @Test
    void aFailedBuildPostsItsNotificationWithTheBuildsLink() throws Exception {
        // The missing input fails the build. Two notifications are enabled: the bot posts to
        // reports and the webhook posts to general.
        Path home = home(sheets(fileSheet("Sales", "in/missing.csv")), "<notifications><com.alneren.notifications.SlackNotification>"
                + "<workspace>bot</workspace><channel>reports</channel><disabled>false</disabled></com.alneren.notifications.SlackNotification>"
                + "<com.alneren.notifications.SlackNotification><workspace>hook</workspace><disabled>false</disabled>"
                + "</com.alneren.notifications.SlackNotification></notifications>");
        // The allowed CORS origin becomes the base of the build link in the notification, followed
        // by /jobs/job/1.
        Files.writeString(home.resolve("org.jenkinsci.plugins.corsfilter.AccessControlsFilter.xml"),
                "<org.jenkinsci.plugins.corsfilter.AccessControlsFilter_-DescriptorImpl><allowedOrigins>https://data.example.org</allowedOrigins>"
                + "</org.jenkinsci.plugins.corsfilter.AccessControlsFilter_-DescriptorImpl>");

        assertTrue(build(home, "job").contains("Finished: FAILURE"));
        for (String channel : new String[] {"reports", "general"}) {
            JSONArray blocks = messages(channel).getJSONObject(0).getJSONArray("blocks");
            assertEquals("job run #1 has failed", blocks.getJSONObject(0).getJSONObject("text").getString("text"));
            assertEquals("https://data.example.org/jobs/job/1", blocks.getJSONObject(1).getJSONArray("elements").getJSONObject(0).getString("url"));
        }
    }

    @Test
    void theAssistantAnswersMentionsAndButtonsInTheirThreadAndRefusesOtherChannels() throws Exception {
        // The AI server expects key sk-1, which aiKey stores in the home.
        HttpServer ai = OpenAiServer.start(0, "sk-1");
        Path home = home(sheets(), "<aiControllers><com.alneren.ai.SlackController><name>helper</name><workspace>bot</workspace>"
                + "<channel>general</channel><sourceJobs/><runnableJobs/><vectorStores/></com.alneren.ai.SlackController></aiControllers>"
                + "<aiUrl>http://127.0.0.1:" + ai.getAddress().getPort() + "</aiUrl><aiAuth>ai</aiAuth>");
        AiAssistantTest.aiKey(home, "sk-1");
        // Main.serve starts the server that answers Slack events; its console output goes to a
        // discarded buffer.
        Server server = Main.serve(home.toFile(), 0, new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        try {
            // The mention text decodes to Pick followed by button markup for Again. The call
            // returns the envelope id that the app must acknowledge.
            String envelope = JSONObject.fromObject(call("person/mention?channel=general&user=U7&text=Pick+%3Cbutton%3EAgain%3C/button%3E"))
                    .getString("envelope_id");
            // Two messages: the mention itself and the answer, which must sit in the mention's
            // thread.
            JSONObject answer = await("general", 2);
            assertEquals("true", call("acknowledged?envelope_id=" + envelope));
            assertEquals(messages("general").getJSONObject(0).getString("ts"), answer.getString("thread_ts"));
            assertTrue(answer.getJSONArray("blocks").toString().contains("{\"type\":\"text\",\"text\":\"Pick \"}"), answer.toString());

            // Clicking the Again button on the answer posts a third message in the same thread.
            call("person/click?channel=general&user=U7&button=Again&ts=" + answer.getString("ts"));
            JSONObject clicked = await("general", 3);
            assertEquals(answer.getString("thread_ts"), clicked.getString("thread_ts"));
            assertTrue(clicked.getJSONArray("blocks").toString().contains("{\"type\":\"text\",\"text\":\"Again\"}"), clicked.toString());

            call("person/mention?channel=reports&user=U7&text=hello");
            // reports is not the controller's channel, so the reply is an ephemeral refusal.
            JSONObject refusal = await("reports", 2);
            assertTrue(refusal.getBoolean("ephemeral"));
            assertTrue(refusal.getJSONArray("blocks").toString().contains("I am not configured to reply in this channel."));
        } finally {
            // Stops the served instance before the AI server; cleanUp shuts down the Jenkins
            // instance it started.
            server.stop();
            Jenkins.get().cleanUp();
            ai.stop(0);
        }
    }

    @Test
    void theAiAssistantsSlackOpPostsToAChannel() throws Exception {
        Path home = home(sheets(), "");
        // The ai job's slack op posts content in which %Query% is replaced by the build parameter,
        // here 200.
        Files.writeString(Files.createDirectories(home.resolve("jobs/ai")).resolve("config.xml"),
                AiAssistantTest.aiJob("{'ops':[{'id':'slack','workspace':'bot','channel':'reports','content':'Pears left: %Query%'}]}"));

        String log = build(home, "ai", "Query=200");
        assertTrue(log.contains("Finished: SUCCESS"), log);
        assertEquals("Pears left: 200", messages("reports").getJSONObject(0).getString("text"));
    }

    /** The last message of the channel, once it holds that many. */
    JSONObject await(String channel, int count) throws Exception {
        // Polls at most 100 times at 100 ms, about 10 seconds. The exact count is asserted
        // afterwards, so too many messages fail as well as too few.
        for (int i = 0; i < 100 && messages(channel).size() < count; i++) {
            Thread.sleep(100);
        }
        JSONArray messages = messages(channel);
        assertEquals(count, messages.size(), messages.toString());
        return messages.getJSONObject(count - 1);
    }
}
