// A stand-in for Slack's servers (no Slack code): one workspace kept in memory, with its channels, the messages
// and files posted to each, and the bot's user id. It serves, on 127.0.0.1, the incoming webhook
// (POST /webhook/CHANNEL), the Web API methods the plugin calls (POST /api/METHOD, form or multipart, with the
// bot token, or the app token for apps.connections.open), and the Socket Mode WebSocket (Java-WebSocket) that
// apps.connections.open hands out. A person of the workspace mentions the bot (POST /person/mention) or clicks a
// button of a bot message (POST /person/click), which the socket sends as envelopes; GET /messages?channel=
// reads back what was posted there, and GET /acknowledged?envelope_id= whether the plugin acknowledged an envelope.
package standin;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class SlackServer extends HttpServlet {
    public static final String BOT_USER = "UBOT";

    private final String botToken;
    private final String appToken;
    private final Map<String, String> channels = new LinkedHashMap<>();
    private final Map<String, JSONArray> messages = new ConcurrentHashMap<>();
    private final Set<String> acknowledged = ConcurrentHashMap.newKeySet();
    private final CountDownLatch socketStarted = new CountDownLatch(1);
    private final Sockets sockets = new Sockets();
    private Server server;
    private long clock = System.currentTimeMillis() * 1000;

    /** Usage: SlackServer PORT BOT_TOKEN APP_TOKEN CHANNEL... (the channels' ids are C1, C2, ... in that order). */
    public static void main(String[] args) throws Exception {
        SlackServer slack = new SlackServer(args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
        slack.start(Integer.parseInt(args[0]));
        System.out.println("Slack stand-in at " + slack.url() + " (webhook " + slack.url() + "webhook/CHANNEL, API " + slack.url() + "api/)");
    }

    public SlackServer(String botToken, String appToken, String... channelNames) {
        this.botToken = botToken;
        this.appToken = appToken;
        for (String name : channelNames) {
            String id = "C" + (channels.size() + 1);
            channels.put(id, name);
            messages.put(id, new JSONArray());
        }
    }

    public SlackServer start(int port) throws Exception {
        sockets.start();
        socketStarted.await();
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = new ServletHolder(this);
        holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        context.addServlet(holder, "/*");
        server.setHandler(context);
        server.start();
        return this;
    }

    public void stop() throws Exception {
        server.stop();
        sockets.stop();
    }

    /** The base URL, ending with a slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getURI().getPort() + "/";
    }

    @Override
    protected synchronized void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String[] path = request.getPathInfo().substring(1).split("/", 2);
        JSONObject reply;
        if (path[0].equals("webhook")) {
            String channel = channelId(path.length > 1 ? path[1] : "");
            if (channel == null) {
                response.sendError(404, "no_service");
                return;
            }
            post(channel, JSONObject.fromObject(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8)));
            response.getWriter().print("ok");
            return;
        } else if (path[0].equals("api") && path.length > 1) {
            reply = api(path[1], request);
        } else if (path[0].equals("person") && path.length > 1) {
            reply = person(path[1], request);
        } else if (path[0].equals("acknowledged")) {
            response.getWriter().print(acknowledged.contains(request.getParameter("envelope_id")));
            return;
        } else if (path[0].equals("messages")) {
            String channel = channelId(request.getParameter("channel"));
            response.setContentType("application/json");
            response.getWriter().print(channel == null ? "[]" : messages.get(channel).toString());
            return;
        } else {
            response.sendError(404);
            return;
        }
        response.setContentType("application/json");
        response.getWriter().print(reply);
    }

    private JSONObject api(String method, HttpServletRequest request) throws ServletException, IOException {
        String token = method.equals("apps.connections.open") ? appToken : botToken;
        if (!("Bearer " + token).equals(request.getHeader("Authorization"))) {
            return error("invalid_auth");
        }
        JSONObject reply = new JSONObject().element("ok", true);
        String channel = channelId(parameter(request, method.equals("files.upload") ? "channels" : "channel"));
        switch (method) {
            case "auth.test":
                // auth.test answers only ok and user_id; Slack's reply also names the team and the
                // bot user and gives the workspace URL.
                return reply.element("user_id", BOT_USER);
            case "apps.connections.open":
                return reply.element("url", "ws://127.0.0.1:" + sockets.getPort() + "/link");
            case "conversations.info":
                return channel == null ? error("channel_not_found")
                        : reply.element("channel", new JSONObject().element("id", channel).element("name", channels.get(channel)));
            case "chat.postMessage":
            case "chat.postEphemeral":
            case "files.upload":
                if (channel == null) {
                    return error("channel_not_found");
                }
                JSONObject message = new JSONObject();
                for (String name : new String[] {"text", "blocks", "thread_ts", "user", "initial_comment", "filename"}) {
                    String value = parameter(request, name);
                    if (value != null) {
                        message.put(name, name.equals("blocks") ? JSONArray.fromObject(value) : value);
                    }
                }
                // chat.postEphemeral replies with channel and ts like chat.postMessage, and the
                // message stays in the channel's list flagged ephemeral. Slack's reply gives
                // message_ts instead, and the message never joins the channel history.
                if (method.equals("chat.postEphemeral")) {
                    message.put("ephemeral", true);
                }
                if (method.equals("files.upload")) {
                    // A file part is required here; Slack's files.upload also takes the file's
                    // text as a content parameter, which gets no_file_data from this stub.
                    Part file = request.getPart("file");
                    if (file == null) {
                        return error("no_file_data");
                    }
                    message.put("file", Base64.getEncoder().encodeToString(file.getInputStream().readAllBytes()));
                }
                message.put("bot", true);
                String ts = post(channel, message);
                return reply.element("channel", channel).element("ts", ts);
            default:
                return error("unknown_method");
        }
    }

    private JSONObject person(String action, HttpServletRequest request) {
        String channel = channelId(request.getParameter("channel"));
        String user = request.getParameter("user");
        if (channel == null || user == null) {
            return error("channel_not_found");
        }
        JSONObject payload;
        String type;
        if (action.equals("mention")) {
            String text = "<@" + BOT_USER + "> " + request.getParameter("text");
            JSONObject event = new JSONObject().element("type", "app_mention").element("channel", channel)
                    .element("user", user).element("text", text);
            if (request.getParameter("thread_ts") != null) {
                event.put("thread_ts", request.getParameter("thread_ts"));
            }
            event.put("ts", post(channel, new JSONObject().element("user", user).element("text", text)
                    .element("thread_ts", event.optString("thread_ts", null))));
            type = "events_api";
            payload = new JSONObject().element("type", "event_callback").element("event", event);
        } else if (action.equals("click")) {
            JSONObject message = find(channel, request.getParameter("ts"));
            JSONObject button = message == null ? null : button(message.optJSONArray("blocks"), request.getParameter("button"));
            if (button == null) {
                return error("button_not_found");
            }
            type = "interactive";
            payload = new JSONObject().element("type", "block_actions").element("actions", new JSONArray().element(button))
                    .element("channel", new JSONObject().element("id", channel)).element("user", new JSONObject().element("id", user))
                    .element("message", new JSONObject().element("ts", message.getString("ts")).element("thread_ts", message.optString("thread_ts", null)));
        } else {
            return error("unknown_method");
        }
        JSONObject envelope = new JSONObject().element("envelope_id", UUID.randomUUID().toString()).element("type", type).element("payload", payload);
        // Each envelope goes to every open socket, whereas Slack delivers an envelope to one of an
        // app's open Socket Mode connections.
        sockets.broadcast(envelope.toString());
        return new JSONObject().element("ok", true).element("envelope_id", envelope.getString("envelope_id"))
                .element("connections", sockets.getConnections().size());
    }

    // the first button whose text is the given one, in any block of a bot message
    private static JSONObject button(JSONArray blocks, String text) {
        for (Object block : blocks == null ? new JSONArray() : blocks) {
            JSONArray elements = ((JSONObject) block).optJSONArray("elements");
            for (Object element : elements == null ? new JSONArray() : elements) {
                JSONObject candidate = (JSONObject) element;
                JSONObject label = candidate.optJSONObject("text");
                if ("button".equals(candidate.optString("type")) && label != null && label.optString("text").equals(text)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private JSONObject find(String channel, String ts) {
        for (Object message : messages.get(channel)) {
            if (((JSONObject) message).optString("ts").equals(ts)) {
                return (JSONObject) message;
            }
        }
        return null;
    }

    private String post(String channel, JSONObject message) {
        String ts = String.format("%d.%06d", ++clock / 1000000, clock % 1000000);
        message.put("ts", ts);
        messages.get(channel).add(message);
        return ts;
    }

    // a channel by id or by name, with or without '#'
    private String channelId(String channel) {
        if (channel == null) {
            return null;
        }
        String name = channel.startsWith("#") ? channel.substring(1) : channel;
        for (Map.Entry<String, String> entry : channels.entrySet()) {
            if (entry.getKey().equals(name) || entry.getValue().equals(name)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static String parameter(HttpServletRequest request, String name) throws ServletException, IOException {
        String contentType = request.getContentType();
        if (contentType != null && contentType.startsWith("multipart/")) {
            Part part = request.getPart(name);
            return part == null ? null : new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
        return request.getParameter(name);
    }

    private static JSONObject error(String error) {
        return new JSONObject().element("ok", false).element("error", error);
    }

    private final class Sockets extends WebSocketServer {
        Sockets() {
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            socketStarted.countDown();
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            // The hello carries only its type; Slack's hello also reports num_connections and
            // connection details.
            socket.send(new JSONObject().element("type", "hello").toString());
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            acknowledged.add(JSONObject.fromObject(text).optString("envelope_id"));
        }

        /**
         * Slack sends a disconnect message before it refreshes a connection; this stub never sends
         * one and never closes a socket itself.
         */
        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket socket, Exception error) {
            socketStarted.countDown();
        }
    }
}
