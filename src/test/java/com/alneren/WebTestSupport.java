package com.alneren;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jenkins.model.Jenkins;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;

import standin.Main;

/**
 * The web front served in-process on a free port, over a home folder with the "data" resource and job "job" of
 * DataBuilderJobTest, the administrator alice and the user bob (password "pw" each).
 */
abstract class WebTestSupport {
    static Path dir;
    static Server server;
    static String url;
    /**
     * One client is shared by all requests and tests.
     */
    static final HttpClient CLIENT = HttpClient.newHttpClient();

    static Path start(JSONObject jobConfig) throws Exception {
        return start(jobConfig, Map.of());
    }

    /** As start(jobConfig), with more jobs: their config.xml by name. */
    static Path start(JSONObject jobConfig, Map<String, String> jobs) throws Exception {
        dir = Files.createTempDirectory("web");
        Path home = DataBuilderJobTest.createHome(dir, jobConfig);
        for (Map.Entry<String, String> job : jobs.entrySet()) {
            Files.writeString(Files.createDirectories(home.resolve("jobs/" + job.getKey())).resolve("config.xml"), job.getValue());
        }
        PrintStream out = new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8);
        // Only alice gets "admin". Both users share the password "pw", which request relies on.
        Main.run(new String[] {"user", home.toString(), "alice", "pw", "admin"}, out);
        Main.run(new String[] {"user", home.toString(), "bob", "pw"}, out);
        // Port 0 picks a free port, so url must be read from Jenkins after each serve.
        server = Main.serve(home.toFile(), 0, out);
        url = Jenkins.get().getRootUrl();
        return home;
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        // The server is stopped before the instance is cleaned up.
        Jenkins.get().cleanUp();
    }

    static HttpRequest.Builder request(String path, String user) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url + path));
        if (user != null) {
            // A null user sends no header, so the request is anonymous.
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":pw").getBytes(StandardCharsets.UTF_8)));
        }
        return b;
    }

    static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> get(String path, String user) throws Exception {
        return send(request(path, user));
    }

    /**
     * The parts of /alneren/preview of the last sheet of a JSON array of sheets (options: cacheUsage no_cache),
     * by Content-ID ("root" is the view's output, "metadata" its metadata).
     */
    static Map<String, String> preview(String sheets) throws Exception {
        String body = post("alneren/preview", "alice", Map.of("config", sheets, "options",
                "{\"cacheUsage\":\"no_cache\",\"index\":" + (JSONArray.fromObject(sheets).size() - 1) + "}")).body();
        Map<String, String> parts = new LinkedHashMap<>();
        // The boundary is read from the first "--" line of the body, up to its CRLF.
        String boundary = body.substring(body.indexOf("--") + 2, body.indexOf("\r\n", body.indexOf("--")));
        for (String part : body.split("\r\n--" + boundary)) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int id = part.indexOf("Content-ID: ");
            // Content-ID only counts inside a part's headers, so a body that mentions "Content-ID:
            // " is not taken as a part.
            if (headersEnd > 0 && id >= 0 && id < headersEnd) {
                parts.put(part.substring(id + 12, part.indexOf("\r\n", id)), part.substring(headersEnd + 4));
            }
        }
        return parts;
    }

    /** POSTs the parameters as a form. */
    static HttpResponse<String> post(String path, String user, Map<String, String> form) throws Exception {
        String body = form.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return send(request(path, user).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    /** POSTs an XML body, such as a job's config.xml. */
    static HttpResponse<String> postXml(String path, String user, String xml) throws Exception {
        return send(request(path, user).header("Content-Type", "application/xml").POST(HttpRequest.BodyPublishers.ofString(xml)));
    }

    /**
     * Stops the web front, runs the launcher's build of a job (parameters NAME=VALUE or NAME=@FILE) over the home
     * folder, and serves it again: the exit status, a line break and the printed log.
     */
    static String launch(String job, String... parameters) throws Exception {
        // The served instance is stopped before the launcher builds over the same home folder.
        stop();
        String home = dir.resolve("home").toString();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String[] args = Stream.concat(Stream.of("build", home, job), Stream.of(parameters)).toArray(String[]::new);
        int status = Main.run(args, new PrintStream(out, true, StandardCharsets.UTF_8));
        // The new server gets a fresh free port and a discarded log, so url is read again.
        server = Main.serve(new File(home), 0, new PrintStream(OutputStream.nullOutputStream()));
        url = Jenkins.get().getRootUrl();
        return status + "\n" + out.toString(StandardCharsets.UTF_8);
    }
}
