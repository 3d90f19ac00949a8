package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /alneren/previewWeb through HTTP: a browser session of alice's, its ops, a scroll, and its keep-alive pings. */
class WebPreviewWebTest extends WebTestSupport {

    @BeforeAll
    static void startAll() throws Exception {
        WebBuilderTest.pages = WebBuilderTest.pages();
        start(DataBuilderJobTest.sheets());
    }

    @AfterAll
    static void stopPages() {
        WebBuilderTest.pages.stop(0);
    }

    /** The parts of a /alneren/previewWeb answer in session "s", by Content-ID, as bytes in ISO-8859-1. */
    static Map<String, String> previewWeb(String config) throws Exception {
        HttpRequest request = request("alneren/previewWeb", "alice").header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("session=s&config=" + URLEncoder.encode(config, StandardCharsets.UTF_8))).build();
        String body = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1)).body();
        Map<String, String> parts = new LinkedHashMap<>();
        String boundary = body.substring(body.indexOf("--") + 2, body.indexOf("\r\n", body.indexOf("--")));
        for (String part : body.split("\r\n--" + boundary)) {
            int id = part.indexOf("Content-ID: ");
            if (id >= 0) {
                parts.put(part.substring(id + 12, part.indexOf("\r\n", id)), part.substring(part.indexOf("\r\n\r\n") + 4));
            }
        }
        return parts;
    }

    static String variable(Map<String, String> parts, String name) {
        return JSONObject.fromObject(parts.get("variables")).getString(name);
    }

    static int ping() throws Exception {
        return post("alneren/previewWeb", "alice", Map.of("config", "ping", "session", "s\tchrome\t")).statusCode();
    }

    @Test
    void sessionBrowserTakesNewOpsScrollsAndExpires() throws Exception {
        String ops = "{\"url\":\"" + WebBuilderTest.pageUrl() + "\",\"ops\":[{\"id\":\"gettitle\",\"var\":\"Title\"}";
        Map<String, String> parts = previewWeb(ops + "]}");
        assertEquals(768, ImageIO.read(new ByteArrayInputStream(parts.get("root").getBytes(StandardCharsets.ISO_8859_1))).getHeight());
        assertTrue(parts.get("dom").contains("\u0001TITLE\u0003Orders"), parts.get("dom"));
        assertEquals("Orders", variable(parts, "Title"));
        assertEquals("{\"index\":[1]}", parts.get("metadata"));

        // the same browser, on the page it loaded once, applies the new ops only
        ops += ",{\"id\":\"gettext\",\"var\":\"Visit\",\"xpath\":\"//p[@id='visit']\"}";
        assertEquals("1", variable(previewWeb(ops + "]}"), "Visit"));

        assertTrue(previewWeb("{\"op\":\"scroll\",\"xpath\":\"//p[@id='out']\",\"dx\":0,\"dy\":300}").get("root").startsWith("\u0089PNG"));
        ops += ",{\"id\":\"gettext\",\"var\":\"Scrolled\",\"xpath\":\"//p[@id='y']\"}";
        assertEquals("300", variable(previewWeb(ops + "]}"), "Scrolled"));

        // a link opens a second window: the metadata lists both, the current one focused
        ops += ",{\"id\":\"click\",\"xpath\":\"//a[@id='win']\"},{\"id\":\"sleep\",\"time\":\"1\"}";
        List<String> windows = new ArrayList<>();
        for (Object w : JSONObject.fromObject(previewWeb(ops + "]}").get("metadata")).getJSONArray("windows")) {
            JSONObject window = (JSONObject) w;
            windows.add(window.getString("title") + " " + window.getString("url").replace(WebBuilderTest.pageUrl(), "/")
                    + " " + window.optBoolean("focused") + " " + window.getString("handle").isEmpty());
        }
        Collections.sort(windows);
        assertEquals("[Orders / true false, Second window /second.html false false]", windows.toString());

        parts = previewWeb(ops + ",{\"id\":\"switchto\",\"window\":\"Nowhere\"}]}");
        assertEquals("{\"type\":\"error\",\"title\":\"Web Preview Failed\",\"detail\":\"Window not found\"}", parts.get("error"));

        assertEquals(200, ping());
        Thread.sleep(33_000);
        assertEquals(404, ping());
    }
}
