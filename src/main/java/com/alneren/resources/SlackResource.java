/*
 * Holds the settings of one Slack workspace and sends to it in three ways: messages posted to an
 * incoming webhook, Web API calls made with the bot token, and a Socket Mode event stream opened
 * with the app token. Every HTTP call goes through send, which throws IOException on a non-2xx
 * status. callApi builds a form or multipart body and turns a reply whose ok is false into
 * SlackAPIException. The inner EventConnection gets a socket URL through callApi and keeps one
 * WebSocket open, replacing it when Slack sends disconnect, closes it or it fails. getConfig and
 * the JSONObject constructor use the same keys.
 */
package com.alneren.resources;

import com.alneren.http.HttpUtils;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.util.Secret;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;

/**
 * A Slack workspace, reached either through an incoming webhook or through the Web API with a bot token
 * (plus an app-level token for receiving events over Socket Mode).
 */
@ExportedBean
public class SlackResource extends Resource {
    private static final Logger LOGGER = Logger.getLogger(SlackResource.class.getName());
    /**
     * Both constructors fall back to this base when the given URL is empty; callApi strips a
     * trailing slash before adding the method name.
     */
    private static final String DEFAULT_API_URL = "https://slack.com/api/";

    private String name;
    private Secret webhookUrl;
    private Secret botToken;
    private Secret appToken;
    private String apiUrl;

    public SlackResource() {
        // Empty secrets rather than nulls, so isWebhook and getConfig work on a fresh resource.
        name = "";
        webhookUrl = Secret.fromString("");
        botToken = Secret.fromString("");
        appToken = Secret.fromString("");
        apiUrl = DEFAULT_API_URL;
    }

    public SlackResource(JSONObject config) {
        // Only name is required: getString throws when the key is missing, while the other keys
        // fall back to empty through optString.
        name = config.getString("name");
        // Secret.fromString accepts plain text as well as the encrypted form that getConfig
        // writes, so a saved config reads back to the same secrets.
        webhookUrl = Secret.fromString(config.optString("webhookUrl"));
        botToken = Secret.fromString(config.optString("botToken"));
        appToken = Secret.fromString(config.optString("appToken"));
        apiUrl = StringUtils.defaultIfEmpty(config.optString("apiUrl"), DEFAULT_API_URL);
    }

    @DataBoundConstructor
    public SlackResource(String name, Secret webhookUrl, Secret botToken, Secret appToken, String apiUrl) {
        this.name = name;
        this.webhookUrl = webhookUrl;
        this.botToken = botToken;
        this.appToken = appToken;
        // A null or empty apiUrl becomes the default base.
        this.apiUrl = StringUtils.defaultIfEmpty(apiUrl, DEFAULT_API_URL);
    }

    @Exported
    @Override
    public String getName() {
        return name;
    }

    public Secret getWebhookUrl() {
        return webhookUrl;
    }

    public Secret getBotToken() {
        return botToken;
    }

    public Secret getAppToken() {
        return appToken;
    }

    @Exported
    public String getApiUrl() {
        return apiUrl;
    }

    @Exported
    public boolean isWebhook() {
        // Webhook mode is chosen by a non-empty webhook URL alone; Secret.toString gives an empty
        // string for a null secret, so a missing URL also means Web API mode.
        return StringUtils.isNotEmpty(Secret.toString(webhookUrl));
    }

    @Override
    public JSONObject getConfig() {
        JSONObject config = new JSONObject();
        config.put("name", name);
        // Secrets are written in encrypted form; the JSONObject constructor turns them back
        // through Secret.fromString.
        config.put("webhookUrl", webhookUrl.getEncryptedValue());
        config.put("botToken", botToken.getEncryptedValue());
        config.put("appToken", appToken.getEncryptedValue());
        config.put("apiUrl", apiUrl);
        return config;
    }

    public void postToWebhook(JSONObject message) throws IOException {
        // The webhook URL is the whole endpoint and carries its own authority, so no token header
        // is added; HTTP failures come back from send as IOException.
        HttpPost request = new HttpPost(Secret.toString(webhookUrl));
        request.setEntity(new StringEntity(message.toString(), ContentType.APPLICATION_JSON));
        send(request);
    }

    /**
     * Calls a Slack Web API method with the bot token. Values are sent as text (their {@code toString()}),
     * except {@code byte[]} values, which make the request a multipart upload; {@code null} values are left out.
     */
    public JSONObject executeCommand(String method, Object... nameValuePairs) throws IOException, SlackAPIException {
        // Web API calls always use the bot token; the app token serves only to open Socket Mode
        // connections.
        return callApi(botToken, method, nameValuePairs);
    }

    /**
     * Opens a Socket Mode connection: each envelope Slack sends goes to the handler, and the text it returns
     * (if not null) is sent back as the acknowledgement. The connection is reopened when Slack asks for it.
     */
    public Closeable openEventConnection(Function<JSONObject, String> handler) throws IOException, SlackAPIException {
        // connect runs before the connection is returned, so failing to get or open the socket URL
        // reaches the caller as an exception.
        EventConnection connection = new EventConnection(handler);
        connection.connect();
        return connection;
    }

    private JSONObject callApi(Secret token, String method, Object[] nameValuePairs) throws IOException, SlackAPIException {
        // An apiUrl with or without a trailing slash gives the same URL, e.g. ".../api/" or
        // ".../api" with "chat.postMessage" both give ".../api/chat.postMessage".
        HttpPost request = new HttpPost(StringUtils.removeEnd(apiUrl, "/") + "/" + method);
        request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + Secret.toString(token));
        // One byte[] anywhere in the array, names included, switches the whole request to
        // multipart.
        if (Stream.of(nameValuePairs).anyMatch(byte[].class::isInstance)) {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // Pairs are read two at a time; an odd trailing name has no value and is dropped, e.g.
            // ("channel", "C1", "ts") sends only channel.
            for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
                String name = String.valueOf(nameValuePairs[i]);
                Object value = nameValuePairs[i + 1];
                if (value instanceof byte[]) {
                    // The part name doubles as the uploaded file's name.
                    builder.addBinaryBody(name, (byte[]) value, ContentType.DEFAULT_BINARY, name);
                }
                else if (value != null) {
                    builder.addTextBody(name, value.toString(), ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
                }
            }
            request.setEntity(builder.build());
        }
        else {
            List<NameValuePair> form = new ArrayList<>();
            for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
                // Null values are skipped so an optional argument can be passed as null without
                // sending the text "null".
                if (nameValuePairs[i + 1] != null) {
                    form.add(new BasicNameValuePair(String.valueOf(nameValuePairs[i]), nameValuePairs[i + 1].toString()));
                }
            }
            request.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        }

        // The body must parse as a JSON object; a 2xx reply can still carry ok false, which
        // becomes SlackAPIException with the reply's error code, or an empty message if none.
        JSONObject reply = JSONObject.fromObject(send(request));
        if (!reply.optBoolean("ok")) {
            throw new SlackAPIException(reply.optString("error"));
        }
        return reply;
    }

    private static String send(HttpPost request) throws IOException {
        // The response is closed once its body has been read, both on success and when the status
        // check throws.
        try (CloseableHttpResponse response = HttpUtils.createClient().execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // Any status outside 200 to 299 fails, e.g. 404 / 100 is 4; the body is kept in the
            // message for diagnosis.
            if (status / 100 != 2) {
                throw new IOException("Slack request failed: HTTP " + status + " " + body);
            }
            return body;
        }
    }

    /**
     * An error reported by the Slack Web API (a reply whose {@code ok} is false); the message is the reply's {@code error}.
     */
    public static class SlackAPIException extends Exception {
        private static final long serialVersionUID = 1L;

        public SlackAPIException(String error) {
            super(error);
        }
    }

    /**
     * Keeps one live Socket Mode WebSocket: webSocket is always the newest socket, and closed
     * stops reconnection once close has run. connect, reconnect and close share this object's
     * lock, so a reconnect cannot interleave with a close.
     */
    private class EventConnection implements Closeable {
        private final Function<JSONObject, String> handler;
        private WebSocket webSocket;
        private boolean closed;

        private EventConnection(Function<JSONObject, String> handler) {
            this.handler = handler;
        }

        private synchronized void connect() throws IOException, SlackAPIException {
            // Every connect, reconnects included, asks apps.connections.open for a fresh socket
            // URL with the app token.
            String url = callApi(appToken, "apps.connections.open", new Object[0]).getString("url");
            try {
                // get() blocks until the handshake ends; webSocket changes only on success, so a
                // failed reconnect leaves the old socket in place.
                webSocket = HttpClient.newHttpClient().newWebSocketBuilder()
                        .buildAsync(URI.create(url), new EventListener())
                        .get();
            }
            catch (ExecutionException e) {
                // The handshake failure is unwrapped so the IOException carries its real cause.
                throw new IOException("Slack event connection failed", e.getCause());
            }
            catch (InterruptedException e) {
                // The interrupt flag is restored before the interruption is reported as an I/O
                // error.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Slack event connection interrupted");
            }
        }

        // replaces the given socket with a new one, unless it was already replaced or the connection is closed
        private synchronized void reconnect(WebSocket previous) {
            // Comparing with the current socket makes several events from one dead socket (say a
            // disconnect followed by its close) cause one reconnect. If connect failed, webSocket
            // still equals previous, so a later close or error on it tries again.
            if (!closed && previous == webSocket) {
                try {
                    connect();
                }
                catch (IOException | SlackAPIException e) {
                    LOGGER.log(Level.WARNING, "Slack event connection could not be reopened", e);
                }
                // The old socket is closed only after its replacement was attempted; if the
                // replacement opened, the old socket's onClose then finds it replaced and does
                // nothing.
                previous.sendClose(WebSocket.NORMAL_CLOSURE, "");
            }
        }

        @Override
        public synchronized void close() {
            // closed is set before the close is sent so the onClose it triggers does not
            // reconnect.
            closed = true;
            // webSocket is set here because openEventConnection returns the connection only after
            // connect succeeded.
            webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "");
        }

        /**
         * One listener per socket: text gathers a message that arrives in fragments, and sending
         * chains acknowledgements so each sendText starts only after the previous one has
         * finished, as the Java WebSocket allows one outstanding send at a time.
         */
        private class EventListener implements WebSocket.Listener {
            private final StringBuilder text = new StringBuilder();
            private CompletableFuture<WebSocket> sending = CompletableFuture.completedFuture(null);

            @Override
            public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                text.append(data);
                // A message is complete only when last is true; the buffer is cleared after
                // parsing so the next message starts empty.
                if (last) {
                    JSONObject envelope = JSONObject.fromObject(text.toString());
                    text.setLength(0);
                    String type = envelope.optString("type");
                    // A disconnect envelope leads to a new socket, and hello is the greeting:
                    // neither one reaches the handler or is acknowledged.
                    if (type.equals("disconnect")) {
                        reconnect(socket);
                    }
                    else if (!type.equals("hello")) {
                        // The handler runs on the listener's thread, so a slow handler delays the
                        // next message.
                        String acknowledgement = handler.apply(envelope);
                        if (acknowledgement != null) {
                            sending = sending.thenCompose(s -> socket.sendText(acknowledgement, true));
                        }
                    }
                }
                // The Java WebSocket delivers only as many messages as were requested, so without
                // this call no further message would arrive.
                socket.request(1);
                // Returning null lets the socket reuse data at once, which is fine because it was
                // already copied into text.
                return null;
            }

            @Override
            public CompletionStage<?> onClose(WebSocket socket, int statusCode, String reason) {
                // A close from Slack, or from sendClose on a replaced socket, goes through
                // reconnect, which reopens only while this is the current socket and close has not
                // run.
                reconnect(socket);
                return null;
            }

            @Override
            public void onError(WebSocket socket, Throwable error) {
                // Errors are logged and then handled like a close.
                LOGGER.log(Level.WARNING, "Slack event connection failed", error);
                reconnect(socket);
            }
        }
    }

    @Extension
    public static class ResourceDescriptor extends Descriptor<Resource> {
        @Override
        public String getDisplayName() {
            return "Slack Workspace";
        }
    }
}
