/*
 * Builds temporary DataBuilder homes whose sheets read from an in-process MINA SSHD SFTP server or
 * a JDK HttpServer. Each home is run once through a shared DataBuilderJobTest, and the test
 * compares the archived sheets, the uploaded file and the server's request log with the expected
 * text. Sheets are written as single-quoted JSON fragments that sheet, sftp and http splice
 * together, and home appends two SFTP sites to the configuration by string replacement. Each test
 * stops its server in a finally block, and SftpHttpWebTest reuses the http server.
 */
package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SFTP and HTTP sources and the SFTP output, through DataBuilder builds against MINA SSHD and the JDK's HttpServer. */
class SftpHttpTest {

    @TempDir
    Path dir;

    /**
     * Shared by the builds of a test; its log field holds the latest build's log, which the
     * failure asserts read.
     */
    final DataBuilderJobTest job = new DataBuilderJobTest();

    /** A home of the sheets (JSON objects, single quotes allowed) with the SFTP sites "site" (u/pw) and "bad" (a wrong password) on the port. */
    Path home(String sheets, String outputs, int port) throws Exception {
        // The caller joins the fragments with commas and they are wrapped in brackets here, so an
        // empty outputs string gives an empty array.
        Path home = DataBuilderJobTest.createHome(dir, new JSONObject().element("sheets", JSONArray.fromObject("[" + sheets + "]"))
                .element("outputs", JSONArray.fromObject("[" + outputs + "]")));
        Path config = home.resolve("com.alneren.Configuration.xml");
        // Inserts both sites before the closing resources tag of the generated configuration. The
        // two sites differ only in the password, so a failing sheet on bad points at
        // authentication rather than the connection.
        Files.writeString(config, Files.readString(config).replace("</resources>", "<com.alneren.resources.SftpResource>"
                + "<name>site</name><host>127.0.0.1</host><port>" + port + "</port><user>u</user><password>pw"
                + "</password><path>/</path></com.alneren.resources.SftpResource><com.alneren.resources.SftpResource>"
                + "<name>bad</name><host>127.0.0.1</host><port>" + port + "</port><user>u</user><password>wrong"
                + "</password><path>/</path></com.alneren.resources.SftpResource></resources>"));
        return home;
    }

    /**
     * Each home is built once before its artifacts are read, so they belong to build 1.
     */
    static String read(Path home, String name) throws Exception {
        return DataBuilderJobTest.artifact(home, 1, name);
    }

    static String lines(String... lines) {
        return ComparisonDocumentFileSourcesTest.lines(lines);
    }

    /**
     * more is spliced after the view inside the sheet object; the Secret sheet adds its decrypt op
     * this way.
     */
    static String sheet(String name, String source, String more) {
        return "{'name':'" + name + "','source':" + source + ",'view':{'id':'table'}" + more + "}";
    }

    /**
     * Here more lands inside the source object instead. For example, sftp("File", "in/a.csv", "")
     * yields
     * {'name':'File','source':{'id':'sftp','site':'site','path':'in/a.csv','hasHeader':true,'typeDetect':true},'view':{'id':'table'}}.
     */
    static String sftp(String name, String path, String more) {
        return sheet(name, "{'id':'sftp','site':'site','path':'" + path + "','hasHeader':true,'typeDetect':true" + more + "}", "");
    }

    @Test
    void sftpSourcesReadFilesGlobsListingsAndEncryptedFilesAndTheOutputUploads() throws Exception {
        Path root = Files.createDirectories(dir.resolve("sftp"));
        Files.createDirectories(root.resolve("in"));
        Files.createDirectories(root.resolve("out"));
        Files.writeString(root.resolve("in/a.csv"), "Id,Name\n1,Ann\n");
        Files.writeString(root.resolve("in/b.csv"), "Id,Name\n2,Bob\n");
        // b.csv is a day newer than a.csv. The glob with no wildcards mode therefore picks b.csv
        // for the Newest sheet, while 'all' joins both files.
        Files.setLastModifiedTime(root.resolve("in/a.csv"), FileTime.from(Instant.parse("2024-01-01T00:00:00Z")));
        Files.setLastModifiedTime(root.resolve("in/b.csv"), FileTime.from(Instant.parse("2024-01-02T00:00:00Z")));
        // The Secret sheet decrypts this with the text credential, whose secret written below is
        // the same password.
        Files.write(root.resolve("secret.csv"), ComparisonDocumentFileSourcesTest.encrypt("Id\n7\n", "AES/CBC/PKCS5Padding", 32, "s3cret"));
        SshServer server = LocalServers.sftp(root, "u", "pw");
        try {
            // Five sheets: a plain file, a newest-match glob, an all-matches glob, a directory
            // listing and an encrypted file. The one output uploads the All sheet into out.
            Path home = home(sftp("File", "in/a.csv", "") + "," + sftp("Newest", "in/*.csv", "") + ","
                    + sftp("All", "in/*.csv", ",'wildcards':'all'") + "," + sftp("Listing", "in/", "") + ","
                    + sheet("Secret", "{'id':'sftp','site':'site','path':'secret.csv'}",
                            ",'ops':[{'id':'decrypt','cipher':'aes-256-cbc','passwordId':'text'}]"),
                    "{'id':'sftp','site':'site','path':'out','refs':['All']}", server.getPort());
            Files.writeString(home.resolve("credentials.xml"), "<com.cloudbees.plugins.credentials.SystemCredentialsProvider><credentials>"
                    + "<org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl><id>text</id><secret>s3cret</secret>"
                    + "</org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl></credentials></com.cloudbees.plugins.credentials.SystemCredentialsProvider>");

            assertEquals(0, job.build(home), job.log);
            assertEquals(lines("\"Id\",\"Name\"", "1,\"Ann\""), read(home, "File.csv"));
            assertEquals(lines("\"Id\",\"Name\"", "2,\"Bob\""), read(home, "Newest.csv"));
            assertEquals(lines("\"Id\",\"Name\"", "1,\"Ann\"", "2,\"Bob\""), read(home, "All.csv"));
            // Dates vary, so only the size column is fixed: each input has 8 bytes of header plus
            // 6 of row, 14 in all.
            assertTrue(read(home, "Listing.csv").matches("\"Name\",\"Date\",\"Size\"\r\n\"a.csv\",[^,]+,14\r\n\"b.csv\",[^,]+,14\r\n"));
            assertEquals(lines("\"Id\"", "7"), read(home, "Secret.csv"));
            // The SFTP output wrote the same text as the archived All.csv.
            assertEquals(read(home, "All.csv"), Files.readString(root.resolve("out/All.csv")));

            // A second home in the same temp dir, with no outputs: one sheet names a path that
            // does not exist, and one uses the site with the wrong password.
            home = home(sftp("Missing", "in/none.csv", "") + "," + sftp("Denied", "in/a.csv", "").replace("'site':'site'", "'site':'bad'"),
                    "", server.getPort());
            assertEquals(1, job.build(home), job.log);
            assertTrue(job.log.contains("ERROR: Sheet #1 failed. File not found: in/none.csv"), job.log);
            assertTrue(job.log.contains("ERROR: Sheet #2 failed. Auth fail"), job.log);
        } finally {
            server.stop();
        }
    }

    /**
     * An HTTP server (the JDK's) that logs each request as "METHOD PATH AUTHORIZATION X-TAG" in requests; under /basic/ it
     * wants u:pw, under /bearer/ a token of its /token endpoint (client app, secret appsecret), "t0ken" or "94287082";
     * it answers a GET with CSV (JSON for *.json) and echoes the body of any other method.
     */
    static HttpServer http(List<String> requests) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A concurrent set, because it is filled here and then read and extended on the server's
        // handler thread.
        Set<String> tokens = ConcurrentHashMap.newKeySet();
        tokens.addAll(List.of("t0ken", "94287082"));
        // One handler serves every path. Each branch below only changes the status, type and
        // reply, and the shared tail sends them.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // The body is read first so it can be echoed back as the default reply.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Absent headers appear as the word null, e.g. GET /x null null.
            requests.add(exchange.getRequestMethod() + " " + path + " " + auth + " " + exchange.getRequestHeaders().getFirst("X-Tag"));
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String reply = body;
            int status = 200;
            // Issues a fresh random token and keeps it only for a valid client-credentials form;
            // an invalid form gets 401 with a token that no bearer path accepts.
            if (path.equals("/token")) {
                String token = UUID.randomUUID().toString();
                boolean valid = body.contains("client_id=app") && body.contains("client_secret=appsecret") && body.contains("grant_type=client_credentials");
                if (valid) tokens.add(token);
                status = valid ? 200 : 401;
                type = "application/json";
                reply = "{\"access_token\":\"" + token + "\",\"expires_in\":3600}";
            } else if (path.startsWith("/basic/") ? !("Basic " + Base64.getEncoder().encodeToString("u:pw".getBytes(StandardCharsets.UTF_8))).equals(auth)
                    : path.startsWith("/bearer/") && (auth == null || !tokens.contains(auth.substring(7)))) {
                // Reached when a /basic/ request lacks the exact Basic value for u:pw, or when the
                // text after the 7-character Bearer prefix of a /bearer/ request is not a known
                // token. Other paths need no authorization.
                status = 401;
            } else if (path.endsWith(".json")) {
                type = "application/json";
                reply = "[{\"Id\":1,\"Name\":\"Ann\"},{\"Id\":2,\"Name\":\"Bob\"}]";
            } else if (exchange.getRequestMethod().equals("GET")) {
                type = "text/csv";
                reply = "Id,Name\n1,Ann\n";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
            // HttpServer treats length -1 as no body, while 0 would mean a chunked reply of
            // unknown length.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String http(String name, String url, String more) {
        return sheet(name, "{'id':'http','url':'" + url + "','hasHeader':true,'typeDetect':true" + more + "}", "");
    }

    /**
     * Four credentials: a text secret, a username and password, OAuth client credentials whose URL
     * placeholder each test replaces with the server address, and a TOTP key.
     */
    static final String CREDENTIALS = "<com.cloudbees.plugins.credentials.SystemCredentialsProvider><credentials>"
            + "<org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl><id>text</id><secret>t0ken</secret>"
            + "</org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl>"
            + "<com.cloudbees.plugins.credentials.impl.UsernamePasswordCredentialsImpl><id>login</id><username>u</username>"
            + "<password>pw</password></com.cloudbees.plugins.credentials.impl.UsernamePasswordCredentialsImpl>"
            + "<com.alneren.auth.OAuthCredentials><id>oauth</id><oauthEndpoint>URL/token</oauthEndpoint><clientId>app</clientId>"
            + "<clientSecret>appsecret</clientSecret></com.alneren.auth.OAuthCredentials>"
            + "<com.alneren.auth.TotpCredentials><id>totp</id><key>GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ</key>"
            + "<timeStep>1000000000</timeStep><digits>8</digits></com.alneren.auth.TotpCredentials>"
            + "</credentials></com.cloudbees.plugins.credentials.SystemCredentialsProvider>";

    @Test
    void httpSourcesGetSendBodiesAndHeadersAndAuthenticate() throws Exception {
        // Thread-safe because the server's handler thread appends while the test reads.
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = http(requests);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Files.createDirectories(dir.resolve("data/in"));
            // The Headers sheet turns each row into a request header, so the PUT is logged with
            // X-Tag abc.
            Files.writeString(dir.resolve("data/in/headers.csv"), "Name,Value\nX-Tag,abc\n");
            // No sheet uses SFTP here, so port 0 is passed and the inserted sites go unused.
            Path home = home(http("Csv", url + "/basic/sales.csv", ",'auth':'login'") + "," + http("Json", url + "/bearer/data.json", ",'auth':'text'") + ","
                    + DataBuilderJobTest.fileSheet("Body", "in/sales.csv") + "," + DataBuilderJobTest.fileSheet("Headers", "in/headers.csv") + ","
                    + http("Put", url + "/basic/put", ",'auth':'login','method':'PUT','body':'Body','headers':'Headers'") + ","
                    + http("Post", url + "/bearer/post", ",'auth':'oauth','method':'POST','body':'Body'") + ","
                    + http("Totp", url + "/bearer/totp.json", ",'auth':'totp'"), "", 0);
            Files.writeString(home.resolve("credentials.xml"), CREDENTIALS.replace("URL", url));

            assertEquals(0, job.build(home), job.log);
            assertEquals(lines("\"Id\",\"Name\"", "1,\"Ann\""), read(home, "Csv.csv"));
            assertEquals("[{\"Id\":1,\"Name\":\"Ann\"},{\"Id\":2,\"Name\":\"Bob\"}]", read(home, "Json.json"));
            // The server echoes PUT and POST bodies, so these sheets must equal the Body sheet
            // they sent.
            assertEquals(read(home, "Body.csv"), read(home, "Put.csv"));
            assertEquals(read(home, "Body.csv"), read(home, "Post.csv"));
            String basic = "Basic " + Base64.getEncoder().encodeToString("u:pw".getBytes(StandardCharsets.UTF_8));
            // File sheets make no requests. The first four entries are therefore the two GETs, the
            // PUT and the OAuth token request that comes before the Post sheet's call, in sheet
            // order.
            assertEquals(List.of("GET /basic/sales.csv " + basic + " null", "GET /bearer/data.json Bearer t0ken null",
                    "PUT /basic/put " + basic + " abc", "POST /token null null"), requests.subList(0, 4));
            // The bearer token is the 36-character UUID the token endpoint issued.
            assertTrue(requests.get(4).matches("POST /bearer/post Bearer [-0-9a-f]{36} null"), requests.get(4));
            // the TOTP key is RFC 6238's SHA-1 seed; its time step puts now in step 1, so the code is the RFC's for time 59
            assertEquals("GET /bearer/totp.json Bearer 94287082 null", requests.get(5));

            // Both credentials are broken below: the password and the OAuth client secret become
            // bad, so the token endpoint answers 401 before any data request.
            home = home(http("Denied", url + "/basic/sales.csv", ",'auth':'login'") + "," + http("NoToken", url + "/bearer/data.json", ",'auth':'oauth'"), "", 0);
            Files.writeString(home.resolve("credentials.xml"), CREDENTIALS.replace("URL", url).replace("<password>pw", "<password>bad")
                    .replace("<clientSecret>appsecret", "<clientSecret>bad"));
            assertEquals(1, job.build(home), job.log);
            assertTrue(job.log.contains("ERROR: Sheet #1 failed. Request failed: Unauthorized"), job.log);
            assertTrue(job.log.contains("ERROR: Sheet #2 failed. OAuth token request failed: Unauthorized"), job.log);
        } finally {
            server.stop(0);
        }
    }
}
