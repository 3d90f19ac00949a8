// A stand-in for an OpenAI-style model server (no registry serves one): POST /chat/completions and POST /embeddings
// on 127.0.0.1, each reply computed from the request by plain rules. Start: java ... standin.OpenAiServer PORT KEY
//   chat: a tool named in the user's text is called (arguments: the JSON object in the text, or {}); a tool's
//   output is answered back; "Respond with one of the following options" picks the first option found as a word in the text;
//   "Respond with a list of strings in JSON format" lists the text's lines; the formula-suggestion prompt maps each
//   target column to the input column of the same name; otherwise the user's text comes back; a system message
//   asking for an "answer" schema gets {"answer": ...}. embeddings: hashed word counts, base64 little-endian float32.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class OpenAiServer {
    private static final int DIMENSIONS = 256;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("OpenAI stand-in on http://127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port, String key) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    reply(exchange, 401, "{\"error\":{\"message\":\"Incorrect API key provided\"}}");
                } else if (!"POST".equals(exchange.getRequestMethod())
                        || !path.endsWith("/chat/completions") && !path.endsWith("/embeddings")) {
                    reply(exchange, 404, "{\"error\":{\"message\":\"Unknown request " + path + "\"}}");
                } else {
                    JSONObject request = JSONObject.fromObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    reply(exchange, 200, (path.endsWith("/embeddings") ? embeddings(request) : chat(request)).toString());
                }
            } catch (RuntimeException e) {
                reply(exchange, 400, JSONObject.fromObject(Map.of("error", Map.of("message", String.valueOf(e)))).toString());
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }

    static JSONObject chat(JSONObject request) {
        JSONArray messages = request.getJSONArray("messages");
        StringBuilder system = new StringBuilder();
        StringBuilder all = new StringBuilder();
        for (Object m : messages) {
            String text = text(((JSONObject) m).opt("content"));
            all.append(text).append(' ');
            if ("system".equals(((JSONObject) m).optString("role"))) system.append(text);
        }
        JSONObject last = messages.getJSONObject(messages.size() - 1);
        String text = text(last.opt("content"));
        JSONObject message = new JSONObject();
        message.put("role", "assistant");
        String answer = null;
        JSONObject call = "tool".equals(last.optString("role")) ? null : toolCall(request.optJSONArray("tools"), text);
        if (call != null) {
            message.put("tool_calls", JSONArray.fromObject(List.of(call)));
        } else {
            answer = "tool".equals(last.optString("role")) ? text : answer(text);
            // The JSON reply form is chosen from the system text alone; the request's
            // response_format, which OpenAI's API honours, is never read.
            if (system.toString().contains("\"answer\"")) answer = JSONObject.fromObject(Map.of("answer", answer)).toString();
            message.put("content", answer);
        }
        // Usage counts whitespace-separated words, not the model tokens OpenAI's API reports. For
        // example, "hello big world" counts 3, and a tool call counts the words of its JSON.
        int prompt = words(all.toString()), completion = words(answer != null ? answer : call.toString());
        JSONObject response = new JSONObject();
        response.put("id", "chatcmpl-" + System.nanoTime());
        response.put("object", "chat.completion");
        response.put("model", request.optString("model"));
        response.put("choices", JSONArray.fromObject(List.of(Map.of("index", 0, "message", message,
                "finish_reason", call != null ? "tool_calls" : "stop"))));
        response.put("usage", Map.of("prompt_tokens", prompt, "completion_tokens", completion, "total_tokens", prompt + completion));
        return response;
    }

    // The tool whose name comes first in the text, with the text's JSON object as its arguments.
    private static JSONObject toolCall(JSONArray tools, String text) {
        String name = null;
        int at = Integer.MAX_VALUE;
        for (Object tool : tools != null ? tools : new JSONArray()) {
            String toolName = ((JSONObject) tool).getJSONObject("function").getString("name");
            int i = text.indexOf(toolName);
            if (i >= 0 && (i < at || i == at && toolName.length() > name.length())) {
                name = toolName;
                at = i;
            }
        }
        if (name == null) return null;
        int start = text.indexOf('{', at), end = text.lastIndexOf('}');
        String arguments = start >= 0 && end > start ? JSONObject.fromObject(text.substring(start, end + 1)).toString() : "{}";
        return JSONObject.fromObject(Map.of("id", "call_" + System.nanoTime(), "type", "function",
                "function", Map.of("name", name, "arguments", arguments)));
    }

    private static String answer(String text) {
        String optionsLead = "Respond with one of the following options: ";
        List<String> lines = new ArrayList<>();
        Map<String, String> optionText = new LinkedHashMap<>();
        List<String> options = new ArrayList<>();
        boolean list = false;
        for (String line : text.split("\\r?\\n")) {
            if (line.startsWith(optionsLead)) {
                options.addAll(List.of(line.substring(optionsLead.length()).split(", ")));
            } else if (line.startsWith("Respond with a list of strings in JSON format")) {
                list = true;
            } else if (line.matches("- C\\d+: .*")) {
                optionText.put(line.substring(2, line.indexOf(':')), line.substring(line.indexOf(':') + 2));
            } else if (!line.equals("Do not add any comment.") && !line.isBlank()) {
                lines.add(line);
            }
        }
        String question = String.join("\n", lines);
        if (!options.isEmpty()) {
            for (String option : options) {
                String word = "(?is).*\\b" + Pattern.quote(optionText.getOrDefault(option, option)) + "\\b.*";
                if (question.matches(word)) return option;
            }
            return options.get(options.size() - 1);
        }
        if (list) return JSONArray.fromObject(lines).toString();
        if (text.startsWith("For each column of the following target table")) return formulas(text);
        return text;
    }

    // For each target column, the input column of the same name ('Sheet'!'Column'), or "" where none matches.
    private static String formulas(String text) {
        List<JSONObject> tables = new ArrayList<>();
        for (String block : text.split("\\r?\\n\\r?\\n")) {
            if (block.startsWith("{")) tables.add(JSONObject.fromObject(block));
        }
        JSONObject input = tables.get(1);
        JSONArray result = new JSONArray();
        for (Object column : tables.get(0).getJSONArray("columns")) {
            String label = column instanceof JSONObject ? ((JSONObject) column).getString("label") : column.toString();
            String formula = "=\"\"";
            for (Object in : input.getJSONArray("columns")) {
                if (((JSONObject) in).getString("label").equalsIgnoreCase(label)) {
                    formula = "=" + quote(input.getString("name")) + "!" + quote(((JSONObject) in).getString("label"));
                }
            }
            result.add(Map.of("column label", label, "formula", formula));
        }
        return result.toString();
    }

    private static String quote(String name) {
        return "'" + name.replace("'", "''") + "'";
    }

    static JSONObject embeddings(JSONObject request) {
        JSONArray data = new JSONArray();
        int tokens = 0;
        // input must be a JSON array here. A single string, which OpenAI's embeddings endpoint
        // also accepts, makes getJSONArray throw, and the handler then answers 400.
        for (Object input : request.getJSONArray("input")) {
            // Every vector has DIMENSIONS floats whatever the model. The request's dimensions and
            // encoding_format are ignored, so the reply is always base64, where OpenAI's default
            // is a plain array of floats.
            ByteBuffer buffer = ByteBuffer.allocate(4 * DIMENSIONS).order(ByteOrder.LITTLE_ENDIAN);
            for (String word : input.toString().toLowerCase().split("[^\\p{L}\\p{N}]+")) {
                if (word.isEmpty()) continue;
                int i = 4 * Math.floorMod(word.hashCode(), DIMENSIONS);
                buffer.putFloat(i, buffer.getFloat(i) + 1);
                tokens++;
            }
            data.add(Map.of("object", "embedding", "index", data.size(),
                    "embedding", Base64.getEncoder().encodeToString(buffer.array())));
        }
        JSONObject response = new JSONObject();
        response.put("object", "list");
        response.put("data", data);
        response.put("model", request.optString("model"));
        response.put("usage", Map.of("prompt_tokens", tokens, "total_tokens", tokens));
        return response;
    }

    private static String text(Object content) {
        if (content instanceof JSONArray) {
            StringBuilder text = new StringBuilder();
            for (Object part : (JSONArray) content) {
                if ("text".equals(((JSONObject) part).optString("type"))) text.append(((JSONObject) part).optString("text"));
            }
            return text.toString();
        }
        return content == null || content instanceof net.sf.json.JSONNull ? "" : content.toString();
    }

    private static int words(String text) {
        return text.isBlank() ? 0 : text.trim().split("\\s+").length;
    }
}
