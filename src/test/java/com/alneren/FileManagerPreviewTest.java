package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /alneren/previewFileManager over the web front, with the resources registered through their configuration endpoints. */
class FileManagerPreviewTest extends WebTestSupport {
    static SshServer sftp;

    @BeforeAll
    static void startAll() throws Exception {
        // No sheets; only file operations are previewed.
        start(new JSONObject());
        FileManagerTest.createFiles(dir);
        sftp = LocalServers.sftp(dir.resolve("sftp"), "sam", "pw");
        // A file location rooted at an absolute path under the test directory.
        assertEquals(200, send(request("alneren/fileLocationConfig?name=files", "alice").POST(json(
                new JSONObject().element("name", "files").element("path", dir.resolve("files").toString())))).statusCode());
        assertEquals(200, send(request("alneren/sftpSiteConfig?name=remote", "alice").POST(json(new JSONObject()
                .element("name", "remote").element("host", "127.0.0.1").element("port", sftp.getPort())
                .element("user", "sam").element("password", "pw").element("path", "/")))).statusCode());
    }

    @AfterAll
    static void stopSftp() throws Exception {
        sftp.stop();
    }

    static HttpRequest.BodyPublisher json(JSONObject body) {
        return HttpRequest.BodyPublishers.ofString(body.toString());
    }

    /** The parts of the preview of the ops, by Content-ID. */
    static Map<String, String> previewFileManager(String ops) throws Exception {
        // Declares "upload" as a FileVariable for ops that refer to it.
        String body = post("alneren/previewFileManager", "alice", Map.of(
                "config", new JSONObject().element("ops", JSONArray.fromObject(ops)).toString(),
                "variables", "{upload:{type:'FileVariable',str:'upload'}}")).body();
        Map<String, String> parts = new LinkedHashMap<>();
        // Splits on CRLF, "--" and the boundary. A part's body runs from after its first blank
        // line to the next delimiter.
        for (String part : body.split("\r\n--[A-Za-z0-9]+")) {
            int id = part.indexOf("Content-ID: ");
            if (id >= 0) {
                // 12 is the length of "Content-ID: ". The id runs to the end of that line.
                parts.put(part.substring(id + 12, part.indexOf("\r\n", id)), part.substring(part.indexOf("\r\n\r\n") + 4));
            }
        }
        return parts;
    }

    /** Every file under dir with its content, to see that a preview changes nothing. */
    static Map<String, String> snapshot() throws Exception {
        Map<String, String> files = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(dir.resolve("files"))) {
            // Files.walk gives streams; the cast lets for-each iterate both trees in one loop.
            for (Path p : (Iterable<Path>) Stream.concat(paths, Files.walk(dir.resolve("sftp")))::iterator) {
                // ISO-8859-1 maps every byte, so binary files read without a malformed-input
                // error.
                files.put(p.toString(), Files.isDirectory(p) ? "" : Files.readString(p, StandardCharsets.ISO_8859_1));
            }
        }
        return files;
    }

    @Test
    void previewListsTheFolderAsTheOpsWouldLeaveIt() throws Exception {
        Map<String, String> before = snapshot();
        Map<String, String> parts = previewFileManager(FileManagerTest.OPS);

        // rows [name, time, size]: the skipped b.csv keeps its own size
        Map<String, Object> sizes = new TreeMap<>();
        JSONArray.fromObject(parts.get("root")).forEach(row -> sizes.put(((JSONArray) row).getString(0), ((JSONArray) row).get(2)));
        assertEquals("{a.txt=5, b.csv=4, r.txt=1, upload=0}", sizes.toString(), parts.toString());
        // "path" is the folder the ops end in; "index" is the op position the preview reports.
        assertEquals("{\"path\":\"out\",\"index\":[24]}", parts.get("metadata"));
        assertEquals(before, snapshot());
    }

    @Test
    void failingOpGivesTheErrorAndItsIndex() throws Exception {
        Map<String, String> parts = previewFileManager("[{id:'server',type:'filesystem',name:'files'},{id:'cd',path:'out'},"
                + "{id:'group',ops:[{id:'paste'}]}]");

        // [2,0] is a nested position: op 2 (the group), then op 0 inside it (the paste).
        assertEquals("{\"path\":\"out\",\"index\":[2,0]}", parts.get("metadata"));
        assertTrue(parts.get("error").contains("\"detail\":\"No files have been selected\""), parts.toString());
        // The listing still shows the folder as it stood when the op failed.
        assertTrue(parts.get("root").contains("[\"b.csv\","), parts.toString());

        // a paste in fail mode onto an existing file stops there, as the build does
        parts = previewFileManager("[{id:'server',type:'filesystem',name:'files'},{id:'copy',names:['b.csv']},{id:'cd',path:'out'},"
                + "{id:'paste',conflict:'fail'},{id:'delete',names:['b.csv']}]");
        // The preview stops at the paste (op 3), so the delete after it never runs.
        assertEquals("{\"path\":\"out\",\"index\":[3]}", parts.get("metadata"));
        assertTrue(parts.get("error").contains("\"detail\":\"File already exists: " + dir.resolve("files/out/b.csv") + "\""), parts.toString());
    }
}
