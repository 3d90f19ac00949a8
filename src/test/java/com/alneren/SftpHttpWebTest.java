/*
 * Starts one web front, an SFTP server rooted at dir/sftp and the HTTP server of SftpHttpTest,
 * then registers the SFTP site named site through its config endpoint. The tests drive the upload,
 * listing and delete endpoints, and the preview endpoint with its cache modes. REQUESTS collects
 * every HTTP exchange for the whole class, so its sizes are absolute counts that hold only while
 * the preview test alone calls the HTTP server.
 */
package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SFTP site's endpoints at /alneren, and the preview cache of the SFTP and HTTP sources, through HTTP. */
class SftpHttpWebTest extends WebTestSupport {
    /**
     * The in directory; the SFTP server serves its parent, so remote paths start with in/.
     */
    static Path root;
    static SshServer sftp;
    static HttpServer http;
    static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startServers() throws Exception {
        start(DataBuilderJobTest.sheets());
        root = Files.createDirectories(dir.resolve("sftp/in"));
        Files.writeString(root.resolve("a.csv"), "Id,Name\n1,Ann\n");
        sftp = LocalServers.sftp(root.getParent(), "u", "pw");
        http = SftpHttpTest.http(REQUESTS);
        // Registers the site as alice with a JSON body; the status is not checked here.
        send(request("alneren/sftpSiteConfig?name=site", "alice").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"site\",\"host\":\"127.0.0.1\",\"port\":" + sftp.getPort()
                        + ",\"user\":\"u\",\"password\":\"pw\",\"path\":\"/\"}")));
    }

    @AfterAll
    static void stopServers() throws Exception {
        sftp.stop();
        http.stop(0);
    }

    /**
     * Previews one sheet S from the source with cacheUsage use_cache or refresh_cache, and returns
     * the body whatever the status.
     */
    static String preview(String source, String cacheUsage) throws Exception {
        return post("alneren/preview", "alice", Map.of("config", "[{'name':'S','source':" + source + ",'view':{'id':'table'}}]",
                "options", "{'cacheUsage':'" + cacheUsage + "'}")).body();
    }

    @Test
    void sftpSiteIsListedWrittenAndDeleted() throws Exception {
        String boundary = "b0undary";
        // A hand-built multipart body with one part named file: up.txt holding hello, written into
        // in.
        send(request("alneren/writeToSftpSite?name=site&path=in", "alice")
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; "
                        + "filename=\"up.txt\"\r\nContent-Type: text/plain\r\n\r\nhello\r\n--" + boundary + "--\r\n")));
        assertEquals("hello", Files.readString(root.resolve("up.txt")));
        String listing = get("alneren/enumSftpSite?name=site&path=in", "bob").body();
        // Each listing entry is name, date and size; 5 is the length of hello.
        assertTrue(listing.matches("\\[.*\\[\"up.txt\",\\d+,5\\].*"), listing);
        post("alneren/deleteFromSftpSite?name=site&path=in/up.txt", "alice", Map.of());
        assertFalse(Files.exists(root.resolve("up.txt")));
        // Deleting again fails and reports through the X-Error-Message header; a missing header
        // gives an empty string and so a mismatch.
        assertEquals("File not found: up.txt", post("alneren/deleteFromSftpSite?name=site&path=in/up.txt", "alice", Map.of())
                .headers().firstValue("X-Error-Message").orElse(""));
    }

    @Test
    void previewCacheServesSftpAndHttpResultsUntilRefreshedAndRefusesUnsafeMethods() throws Exception {
        String source = "{'id':'sftp','site':'site','path':'in/a.csv','hasHeader':true}";
        assertTrue(preview(source, "use_cache").contains("\"Ann\""));
        Files.writeString(root.resolve("a.csv"), "Id,Name\n2,Bob\n");
        // The changed file is not read: the cached Ann row comes back until refresh_cache reads
        // the file again.
        assertTrue(preview(source, "use_cache").contains("\"Ann\""));
        assertTrue(preview(source, "refresh_cache").contains("\"Bob\""));

        String url = "http://127.0.0.1:" + http.getAddress().getPort();
        source = "{'id':'http','url':'" + url + "/sales.csv','hasHeader':true}";
        assertTrue(preview(source, "use_cache").contains("\"Ann\""));
        assertTrue(preview(source, "use_cache").contains("\"Ann\""));
        // The second use_cache preview is served from the cache, so only one request reached the
        // server; refreshing makes it two.
        assertEquals(1, REQUESTS.size());
        assertTrue(preview(source, "refresh_cache").contains("\"Ann\""));
        assertEquals(2, REQUESTS.size());

        source = "{'id':'http','url':'" + url + "/post.json','method':'POST'}";
        // Under use_cache a POST source is refused and nothing is sent. Only refresh_cache sends
        // it, and the server answers a .json path with its fixed array, which holds Ann.
        String refused = preview(source, "use_cache");
        assertTrue(refused.contains("This sheet depends on an HTTP POST operation which may be destructive."), refused);
        assertEquals(2, REQUESTS.size());
        assertTrue(preview(source, "refresh_cache").contains("Ann"));
        assertEquals("POST /post.json null null", REQUESTS.get(2));
    }
}
