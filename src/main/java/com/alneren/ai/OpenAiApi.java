/*
 * Wraps an OpenAI-style REST API: chat completions, embeddings, file uploads and the assistants,
 * threads and runs endpoints. The base URL, auth key, model list and temperature are read from
 * Configuration once at construction and shared by every request. Public methods build a JSON body
 * with one of the private parameter helpers and pass it down a chain of call overloads ending in
 * one private call, which sends the request with a fresh HTTP client. Plain calls parse the reply
 * as one JSON object, while run calls read a server-sent event stream and hand each event name and
 * data line to a caller-supplied handler.
 */
package com.alneren.ai;

import com.alneren.Configuration;
import com.alneren.TableConverter;
import com.alneren.http.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;

public class OpenAiApi {
    /**
     * Supported API types.
     */
    public static enum ApiType {
        CHATONLY("Chat completion");

        public String getDisplayName() {
            return displayName;
        }

        private final String displayName;

        private ApiType(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * Common model type values.
     */
    public static enum ModelType {
        /**
         * Each constant's ordinal is its index into the configured model list read by getModel, so
         * reordering or inserting constants changes which model each type selects.
         */
        DEFAULT, QUICK, EMBEDDING, IMAGE;
    }

    /**
     * Models often require text instructions to alter the format of their responses.
     */
    public static enum ResponseType {
        /**
         * Constructor arguments come in triples of property name, Java type and description; AUTO
         * passes none, so its schema and instructions are null and runs using it add no response
         * format.
         */
        AUTO, ANSWER("answer", String.class, "The answer to the question");

        public final String schema;
        public final String instructions;

        private ResponseType(Object... schemaArgs) {
            // For ANSWER the schema is an object type with a single "answer" property described
            // through DescriptorForAi.
            this.schema = createSchema(schemaArgs);
            this.instructions = schema != null  ? ("Return a JSON object with schema " + this.schema) : null;
        }
    }

    static public final ApiType DEFAULT_API = ApiType.CHATONLY;
    static public final String DEFAULT_URL = "https://api.openai.com/v1";
    /**
     * Entries sit at ModelType ordinal positions; under getModel the blank second entry would make
     * QUICK fall back to the first model.
     */
    static public final List<String> DEFAULT_MODELS = List.of("gpt-4o", "", "text-embedding-3-small");
    static public final Double DEFAULT_TEMPERATURE = 0.1;

    private static final Logger LOGGER = Logger.getLogger(OpenAiApi.class.getName());

    private final String url;
    private final String auth;
    protected final List<String> models;
    protected final double temperature;

    /**
     * The switch has only a default branch, so every configured API type yields an
     * OpenAiChatOnlyApi.
     */
    public static OpenAiApi create() {
        final Configuration config = Configuration.get();
        switch (config.getAiApi()) {
            default: return new OpenAiChatOnlyApi(config);
        }
    }

    public OpenAiApi(Configuration config) {
        this.url = config.getAiUrl();
        this.auth = config.getAiAuth();
        this.models = config.getAiModels();
        this.temperature = config.getAiTemperature();
    }

    public boolean isActive() {
        // An empty or null auth key marks the API as not configured; OpGenerator checks this
        // before sending anything.
        return StringUtils.isNotEmpty(this.auth);
    }

    public String getModel(ModelType modelType) {
        // A null type means DEFAULT; an index past the end of the list falls back to index 0, and
        // so does a blank entry. With three models, IMAGE (ordinal 3) and a blank QUICK entry both
        // resolve to the first model.
        int index = (modelType == null ? ModelType.DEFAULT : modelType).ordinal();
        final String model = models.get(index < models.size() ? index : 0);
        return StringUtils.defaultIfBlank(model, models.get(0));
    }

    public JSONObject createAssistant(String name, String instructions, JSONArray tools) throws IOException {
        return call("POST", "/assistants", assistantParameters(name, instructions, tools));
    }

    public JSONObject modifyAssistant(String assistantId, String name, String instructions, JSONArray tools) throws IOException {
        return call("POST", "/assistants/" + assistantId, assistantParameters(name, instructions, tools));
    }

    public JSONObject createAssistant(String name, String instructions, List<?> vectorStores) throws IOException {
        return call("POST", "/assistants", assistantParameters(name, instructions, vectorStores));
    }

    public JSONObject modifyAssistant(String assistantId, String name, String instructions, List<?> vectorStores) throws IOException {
        return call("POST", "/assistants/" + assistantId, assistantParameters(name, instructions, vectorStores));
    }

    public JSONObject deleteAssistant(String assistantId) throws IOException {
        return call("DELETE", "/assistants/" + assistantId);
    }

    public JSONObject uploadFile(FileItem<?> file, String purpose) throws IOException {
        // A MIME type the HTTP library does not recognise falls back to a generic binary type.
        ContentType contentType = ContentType.getByMimeType(file.getContentType());
        if (contentType == null) {
            contentType = ContentType.DEFAULT_BINARY;
        }
        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        entity.addTextBody("purpose", purpose);
        // The whole file content is loaded through FileItem.get and sent as the multipart part
        // named "file", next to the "purpose" text part.
        entity.addBinaryBody("file", file.get(), contentType, file.getName());
        entity.setLaxMode();
        return call("POST", "/files", entity.build());
    }

    public JSONObject deleteFile(String fileId) throws IOException {
        return call("DELETE", "/files/" + fileId);
    }

    public JSONObject createThread() throws IOException {
        return call("POST", "/threads");
    }

    public JSONObject deleteThread(String threadId) throws IOException {
        return call("DELETE", "/threads/" + threadId);
    }
    
    public void createRun(String assistantId, ResponseType responseType, ModelType modelType, Object messageContent, String threadId, BiConsumer<String,String> runHandler) throws IOException {
        final String path = "/threads/" + threadId + "/runs";
        // The run is streamed: the handler receives each event name and data payload as the server
        // sends them, and this method returns only when the stream ends.
        call("POST", path, runParameters(assistantId, responseType, modelType, messageContent), runHandler);
    }

    public void createThreadAndRun(String assistantId, ResponseType responseType, ModelType modelType, Object messageContent, BiConsumer<String,String> runHandler) throws IOException {
        final String path = "/threads/runs";
        // Here the message goes into the new thread's message list, not into additional_messages,
        // which is why runParameters gets null content.
        call("POST", path, threadRunParameters(assistantId, responseType, modelType, messageContent), runHandler);
    }

    public JSONObject cancelRun(String threadId, String runId) throws IOException {
        final String path = "/threads/" + threadId + "/runs/" + runId + "/cancel";
        return call("POST", path);
    }

    public void submitOutput(String threadId, String runId, JSONArray outputs, BiConsumer<String,String> runHandler) throws IOException {
        final String path = "/threads/" + threadId + "/runs/" + runId + "/submit_tool_outputs";
        // Tool outputs are also submitted with streaming on, so the handler keeps receiving the
        // resumed run's events.
        call("POST", path, outputParameters(outputs), runHandler);
    }

    public String submitChat(String content) throws IOException {
        JSONObject json = call("POST", "/chat/completions", chatParameters(content));
        // Only the first choice is used; an empty choices array throws instead of returning empty
        // text.
        JSONArray choices = json.getJSONArray("choices");
        if (choices.size() == 0) {
            throw new RuntimeException("No choices in query response");
        }
        final JSONObject firstChoice = choices.getJSONObject(0);
        final JSONObject message = firstChoice.getJSONObject("message");
        return Utils.stripThinkTags(message.getString("content"));
    }

    @SuppressWarnings("unchecked")
    public List<String> createEmbeddings(List<String> input) throws IOException {
        JSONObject json = call("POST", "/embeddings", embeddingParameters(input));
        // The request asks for base64 encoding, so each embedding is read back as a string rather
        // than a number array, in the order of the data entries.
        return ((List<Object>)json.getJSONArray("data")).stream()
                .map(obj -> JSONObject.fromObject(obj))
                .map(obj -> obj.getString("embedding"))
                .collect(Collectors.toList());
    }

    protected JSONObject call(String method, String path) throws IOException {
        // The cast picks the HttpEntity overload, so the request carries no body at all rather
        // than an empty JSON string.
        return call(method, path, (HttpEntity)null);
    }

    protected JSONObject call(String method, String path, JSONObject parameters) throws IOException {
        return call(method, path, createEntity(parameters));
    }

    protected JSONObject call(String method, String path, HttpEntity body) throws IOException {
        // The final call checks the content type only as a prefix, so "application/json;
        // charset=utf-8" is accepted; the whole body is read as UTF-8 before parsing.
        return call(method, path, body, "application/json", (InputStream stream) -> {
            String content = IOUtils.toString(stream, StandardCharsets.UTF_8);
            return JSONObject.fromObject(content);
        });
    }

    protected void call(String method, String path, JSONObject parameters, BiConsumer<String,String> consumer) throws IOException {
        call(method, path, createEntity(parameters), consumer);
    }

    protected void call(String method, String path, HttpEntity body, BiConsumer<String,String> consumer) throws IOException {
        call(method, path, body, "text/event-stream", (InputStream stream) -> {
            LineIterator iterator = IOUtils.lineIterator(stream, StandardCharsets.UTF_8);
            String event = null;
            while (iterator.hasNext()) {
                String line = iterator.next();
                // An "event: " line (7 characters) names the next payload; a "data: " line (6
                // characters) is delivered with that name and then clears it, so a data line with
                // no event line before it gets a null name. Blank and other lines are skipped.
                // E.g. "event: thread.run.created" then "data: {...}" calls the consumer with
                // "thread.run.created" and "{...}".
                if (line.startsWith("event: ")) {
                    event = line.substring(7);
                } else if (line.startsWith("data: ")) {
                    consumer.accept(event, line.substring(6));
                    event = null;
                }
            }
            // Results reach the caller only through the consumer, so nothing is returned.
            return null;
        });
    }

    /*
     * Execute the call.
     */
    private <T> T call(String method, String path, HttpEntity body, String type, CallConsumer<T> consumer) throws IOException {
        // A new client is created for each request; the auth value is applied through
        // HttpUtils.initAuth on the request and its context.
        CloseableHttpClient httpClient = HttpUtils.createClient();
        RequestBuilder builder = RequestBuilder.create(method);
        builder.setUri(url + path);
        builder.setEntity(body);
        // The assistants beta header is sent on every request, including chat, embedding and file
        // calls.
        builder.addHeader("OpenAI-Beta", "assistants=v2");
        final HttpUriRequest request = builder.build();
        final HttpClientContext context = HttpClientContext.create();
        HttpUtils.initAuth(request, context, auth);
        try (CloseableHttpResponse response = httpClient.execute(request, context)) {
            StatusLine statusLine = response.getStatusLine();
            // Integer division groups status codes by class: 200 and 204 give 2 and pass, 404
            // gives 4 and fails. A failure logs the response body as a warning and throws with
            // only the reason phrase.
            if (statusLine.getStatusCode() / 100 != 2) {
                String reason = statusLine.getReasonPhrase();
                HttpEntity entity = response.getEntity();
                try (InputStream stream = entity.getContent()) {
                    LOGGER.warning(IOUtils.toString(stream, StandardCharsets.UTF_8));
                }
                throw new RuntimeException("Request failed: " + reason);
            } else {
                HttpEntity entity = response.getEntity();
                String contentType = HttpUtils.getContentType(entity);
                // A 2xx reply of another type, such as JSON where an event stream was asked for,
                // is rejected before the body is read.
                if (!contentType.startsWith(type)) {
                    final String reason = String.format("Unexpected type: %s", contentType);
                    throw new RuntimeException(reason);
                }
                try (InputStream stream = entity.getContent()) {
                    try {
                        return consumer.apply(stream);
                    } catch (IOException | RuntimeException e) {
                        // If parsing or the handler fails mid-stream, the request is aborted
                        // before rethrowing so the connection is shut down rather than left with
                        // unread data.
                        request.abort();
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Shared base for assistant bodies: name, instructions, the DEFAULT model and the configured
     * temperature.
     */
    private JSONObject assistantParameters(String name, String instructions) {
        JSONObject body = new JSONObject();
        body.put("name", name);
        body.put("instructions", instructions);
        body.put("model", getModel(ModelType.DEFAULT));
        body.put("temperature", temperature);
        return body;
    }

    private JSONObject assistantParameters(String name, String instructions, JSONArray tools) {
        JSONObject body = assistantParameters(name, instructions);
        // A null or empty tools array is left out of the body instead of being sent empty.
        if (tools != null && !tools.isEmpty()) {
            body.put("tools", tools);
        }
        return body;
    }

    /**
     * Attaches a single file_search tool bound to the given vector store ids and sets
     * response_format to "auto".
     */
    private JSONObject assistantParameters(String name, String instructions, List<?> vectorStores) {
        JSONObject searchTool = new JSONObject();
        searchTool.put("type", "file_search");
        JSONArray searchTools = new JSONArray();
        searchTools.add(searchTool);
        JSONObject searchResource = new JSONObject();
        searchResource.put("vector_store_ids", vectorStores);
        JSONObject resources = new JSONObject();
        resources.put("file_search", searchResource);
        JSONObject body = assistantParameters(name, instructions);
        body.put("tools", searchTools);
        body.put("tool_resources", resources);
        body.put("response_format", "auto");
        return body;
    }

    private JSONArray messageParameters(Object content) {
        // A JSONArray is taken as a complete message list and sent unchanged; any other value
        // becomes one user message with that content.
        if (content instanceof JSONArray) {
            return (JSONArray)content;
        } else {
            JSONObject body = new JSONObject();
            body.put("content", content);
            body.put("role", "user");
            JSONArray messages = new JSONArray();
            messages.add(body);
            return messages;
        }
    }

    private JSONObject runParameters(String assistantId, ResponseType responseType, ModelType modelType, Object messageContent) {
        JSONObject body = new JSONObject();
        body.put("assistant_id", assistantId);
        // Runs are always requested as streams, so the reply is an event stream rather than a run
        // object.
        body.put("stream", true);
        if (messageContent != null) {
            body.put("additional_messages", messageParameters(messageContent));
        }
        // A model is only sent for non-default types; for DEFAULT or null no model field is added.
        if (modelType != null && modelType != ModelType.DEFAULT) {
            body.put("model", getModel(modelType));
        }
        // responseType must not be null. A schema switches the run to JSON object output, requires
        // a tool call with parallel calls off, and adds the schema text as extra instructions.
        if (responseType.schema != null) {
            JSONObject responseFormat = new JSONObject();
            responseFormat.put("type", "json_object");
            body.put("response_format", responseFormat);
            body.put("tool_choice", "required");
            body.put("parallel_tool_calls", false);
            body.put("additional_instructions", responseType.instructions);
        }
        return body;
    }

    private JSONObject threadRunParameters(String assistantId, ResponseType responseType, ModelType modelType, Object messageContent) {
        JSONObject thread = new JSONObject();
        thread.put("messages", messageParameters(messageContent));
        JSONObject body = runParameters(assistantId, responseType, modelType, null);
        body.put("thread", thread);
        return body;
    }

    private JSONObject outputParameters(JSONArray outputs) {
        JSONObject body = new JSONObject();
        body.put("tool_outputs", outputs);
        body.put("stream", true);
        return body;
    }

    private JSONObject chatParameters(String content) {
        JSONArray messages = new JSONArray();
        JSONObject message = new JSONObject();
        message.put("role", "user");
        message.put("content", content);
        messages.add(message);
        JSONObject body = new JSONObject();
        body.put("messages", messages);
        // Chat requests are not streamed, so the reply comes back as one JSON object.
        body.put("model", getModel(ModelType.DEFAULT));
        body.put("temperature", temperature);
        return body;
    }

    private JSONObject embeddingParameters(List<String> input) {
        JSONObject body = new JSONObject();
        body.put("input", input);
        body.put("model", getModel(ModelType.EMBEDDING));
        body.put("encoding_format", "base64");
        return body;
    }

    private static String createSchema(Object... args) {
        // Fewer than three arguments means no schema. Arguments are read in triples and a trailing
        // partial triple is ignored: with four arguments only indexes 0 to 2 are used, since the
        // next triple would need index 5.
        if (args.length < 3) {
            return null;
        }
        JSONObject properties = new JSONObject();
        for (int i = 0; i + 3 <= args.length; i += 3) {
            final String name = args[i].toString();
            final Class<?> type = (Class<?>)args[i + 1];
            final String description = args[i + 2].toString();
            properties.put(name, DescriptorForAi.createTypeDefinition(type, null, description));
        }
        JSONObject schema = new JSONObject();
        schema.put("type", "object");
        schema.put("properties", properties);
        return schema.toString();
    }

    private static EntityTemplate createEntity(JSONObject properties) {
        // The body string is fixed once here; a null properties object gives an empty body, and
        // the entity is labelled application/json in UTF-8.
        final String body = properties != null ? properties.toString() : "";
        EntityTemplate entity = new EntityTemplate(new ContentProducer() {
            @Override
            public void writeTo(OutputStream stream) throws IOException {
                IOUtils.write(body, stream, StandardCharsets.UTF_8);
            }
        });
        entity.setContentType(TableConverter.createContentType("application/json", StandardCharsets.UTF_8));
        return entity;
    }

    /**
     * Unlike java.util.function.Function, apply may throw IOException, which the stream readers
     * need.
     */
    private interface CallConsumer<T> {
        public T apply(InputStream stream) throws IOException;
    }
}
