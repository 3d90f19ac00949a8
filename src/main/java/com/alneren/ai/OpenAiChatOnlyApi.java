/*
 * Emulates an assistant, thread and run API on top of the plain chat-completions endpoint.
 * Assistants, uploaded files and threads live in static in-memory maps that every instance shares,
 * and each map is guarded by synchronizing on the map itself. A run seeds an empty thread with
 * system messages and appends the caller's messages, with image file references inlined as base64
 * data URLs. It then posts the whole message history to /chat/completions and turns the reply into
 * run-handler events such as thread.run.created and thread.message.completed. Tool calls end a run
 * in a requires_action event, and submitOutput appends the tool results and posts the history
 * again, so it needs a run created earlier on that thread.
 */
package com.alneren.ai;

import com.alneren.Configuration;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.lang.StringUtils;

public class OpenAiChatOnlyApi extends OpenAiApi {

    /**
     * Entries stay in these maps until the matching delete method removes them. The nested classes
     * reach these maps directly and lock them in the same way.
     */
    private static Map<String, Assistant> assistants = new HashMap<>();
    private static Map<String, File> files = new HashMap<>();
    private static Map<String, MessageThread> threads = new HashMap<>();

    public OpenAiChatOnlyApi(Configuration config) {
        super(config);
    }

    @Override
    public JSONObject createAssistant(String name, String instructions, JSONArray tools) throws IOException {
        return Assistant.create(name, instructions, tools).asJson();
    }

    @Override
    public JSONObject modifyAssistant(String assistantId, String name, String instructions, JSONArray tools) throws IOException {
        // Builds a fresh Assistant under the given id and overwrites any existing entry. Null
        // arguments therefore clear fields rather than keep old values, and an unknown id simply
        // creates a new assistant.
        return Assistant.create(assistantId, name, instructions, tools).asJson();
    }

    @Override
    public JSONObject createAssistant(String name, String instructions, List<?> vectorStores) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public JSONObject modifyAssistant(String assistantId, String name, String instructions, List<?> vectorStores) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public JSONObject deleteAssistant(String assistantId) throws IOException {
        // The lookup and the removal share one lock; Assistant.get locks the same map again, which
        // Java monitors allow. An unknown id makes get throw, so nothing is removed.
        synchronized (assistants) {
            Assistant assistant = Assistant.get(assistantId);
            assistants.remove(assistantId);
            return assistant.asJson();
        }
    }

    @Override
    public JSONObject uploadFile(FileItem<?> image, String purpose) throws IOException {
        return File.create(image, purpose).asJson();
    }

    @Override
    public JSONObject deleteFile(String fileId) throws IOException {
        synchronized (files) {
            File file = File.get(fileId);
            files.remove(fileId);
            return file.asJson();
        }
    }

    @Override
    public JSONObject createThread() throws IOException {
        return MessageThread.create().asJson();
    }

    @Override
    public JSONObject deleteThread(String threadId) throws IOException {
        synchronized (threads) {
            MessageThread thread = MessageThread.get(threadId);
            threads.remove(threadId);
            return thread.asJson();
        }
    }

    @Override
    public void createRun(String assistantId, ResponseType responseType, ModelType modelType, Object messageContent,
                          String threadId, BiConsumer<String, String> runHandler) throws IOException {
        Assistant assistant = Assistant.get(assistantId);
        MessageThread thread = MessageThread.get(threadId);
        // System messages are added only on a thread's first run, assistant instructions before
        // the response-type instructions. For example, a fresh thread with both set ends up as
        // system, system, then the user messages.
        if (thread.isEmpty()) {
            if (StringUtils.isNotBlank(assistant.instructions)) {
                thread.addMessage("system", assistant.instructions);
            }
            if (responseType.schema != null) {
                thread.addMessage("system", responseType.instructions);
            }
        }
        // A JSONArray is read as a list of {role, content} messages, each with its image
        // references expanded. Any other content becomes a single user message and is not
        // expanded.
        if (messageContent instanceof JSONArray messages) {
            for (int i = 0; i < messages.size(); i++) {
                JSONObject message = messages.getJSONObject(i);
                String role = message.getString("role");
                Object content = message.get("content");
                thread.addMessage(role, expandFileReferences(content));
            }
        } else {
            thread.addMessage("user", messageContent);
        }
        // The request goes out before the run exists, so if call throws, no run event fires, yet
        // the messages appended above stay in the thread.
        JSONObject response = call("POST", "/chat/completions", chatParameters(assistant, thread, modelType));
        // Replacing thread.run means only the latest run id passes getRun. The model type is
        // stored so that submitOutput can reuse it.
        runHandler.accept("thread.run.created", thread.createRun(assistant, responseType));
        thread.run.modelType = modelType;
        processResponse(response, thread, runHandler);
    }

    @Override
    public void createThreadAndRun(String assistantId, ResponseType responseType, ModelType modelType, Object messageContent,
                                   BiConsumer<String, String> runHandler) throws IOException {
        MessageThread thread = MessageThread.create();
        runHandler.accept("thread.created", thread.asJson().toString());
        createRun(assistantId, responseType, modelType, messageContent, thread.id, runHandler);
    }

    @Override
    public JSONObject cancelRun(String threadId, String runId) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void submitOutput(String threadId, String runId, JSONArray outputs, BiConsumer<String, String> runHandler) throws IOException {
        MessageThread thread = MessageThread.get(threadId);
        // getRun throws unless runId is the thread's current run.
        Run run = thread.getRun(runId);
        Assistant assistant = run.assistant;
        // Outputs that are not JSON objects are skipped. Each valid one becomes a "tool" message
        // linked to its call id before the history is posted again.
        outputs.forEach(output -> {
            if (output instanceof JSONObject outputObject) {
                String toolCallId = outputObject.getString("tool_call_id");
                String outputContent = outputObject.getString("output");
                thread.addToolOutput(toolCallId, outputContent);
            }
        });
        JSONObject response = call("POST", "/chat/completions", chatParameters(assistant, thread, run.modelType));
        processResponse(response, thread, runHandler);
    }

    private JSONObject chatParameters(Assistant assistant, MessageThread thread, ModelType modelType) {
        JSONObject body = new JSONObject();
        // The full history is sent on every request, since the endpoint keeps no thread state.
        body.put("messages", thread.messages);
        body.put("model", getModel(modelType));
        body.put("temperature", temperature);
        // tools is null when the assistant has none, because the constructor turns empty arrays
        // into null. In that case neither tools nor parallel_tool_calls is sent.
        if (assistant.tools != null) {
            body.put("tools", assistant.tools);
            body.put("parallel_tool_calls", false);
        }
        return body;
    }

    // Replaces image_file references with inline base64 data URLs
    private static Object expandFileReferences(Object messageContent) throws IOException {
        // Parts are rewritten in place. For example,
        // {"type":"image_file","image_file":{"file_id":"file-x"}} becomes
        // {"type":"image_url","image_url":{"url":"data:image/png;base64,..."}}, with the MIME type
        // taken from the upload. An unknown file id throws through File.get.
        if (messageContent instanceof JSONArray parts) {
            for (int i = 0; i < parts.size(); i++) {
                JSONObject part = parts.getJSONObject(i);
                if (part.getString("type").equals("image_file")) {
                    String id = part.getJSONObject("image_file").getString("file_id");
                    FileItem<?> file = File.get(id).fileItem;
                    String base64 = Base64.getEncoder().encodeToString(file.get());
                    String imageUrl = String.format("data:%s;base64,%s", file.getContentType(), base64);
                    part.remove("image_file");
                    part.put("type", "image_url");
                    part.put("image_url", new JSONObject());
                    part.getJSONObject("image_url").put("url", imageUrl);
                }
            }
        }
        return messageContent;
    }

    private void processResponse(JSONObject response, MessageThread thread, BiConsumer<String, String> runHandler) {
        // Only the first choice is used, and any further choices are ignored.
        JSONArray choices = response.getJSONArray("choices");
        if (choices.size() == 0) {
            throw new RuntimeException("No choices in query response");
        }
        JSONObject firstChoice = choices.getJSONObject(0);
        JSONObject message = firstChoice.getJSONObject("message");
        String role = message.getString("role");
        String textContent = message.optString("content");
        JSONArray toolCalls = message.optJSONArray("tool_calls");
        // Tool calls take priority over text. The assistant message is stored with its tool_calls
        // so that later tool outputs can refer to those call ids.
        if (toolCalls != null && !toolCalls.isEmpty()) {
            thread.addToolCall(role, toolCalls);
            JSONObject toolOutputs = new JSONObject();
            toolOutputs.put("tool_calls", toolCalls);
            JSONObject action = new JSONObject();
            action.put("submit_tool_outputs", toolOutputs);
            JSONObject data = new JSONObject();
            data.put("required_action", action);
            runHandler.accept("thread.run.requires_action", data.toString());
        } else if (StringUtils.isNotEmpty(textContent)) {
            // The raw reply is stored in the history, and only the copy sent to the handler loses
            // its markdown fence.
            thread.addMessage(role, textContent);
            if (thread.run.responseType.schema != null) {
                textContent = stripJsonMarkdown(textContent);
            }
            JSONObject text = new JSONObject();
            text.put("value", textContent);
            JSONObject item = new JSONObject();
            item.put("type", "text");
            item.put("text", text);
            JSONArray content = new JSONArray();
            content.add(item);
            JSONObject data = new JSONObject();
            data.put("content", content);
            runHandler.accept("thread.message.completed", data.toString());
        }
        // Usage is reported after either branch, or after neither. thread.run is always set here
        // because createRun runs before every processResponse reached from createRun, and
        // submitOutput requires an existing run.
        JSONObject usage = response.optJSONObject("usage");
        if (usage != null && !usage.isEmpty()) {
            JSONObject step = new JSONObject();
            step.put("object", "thread.run.step");
            step.put("run_id", thread.run.id);
            step.put("assistant_id", thread.run.assistant.id);
            step.put("thread_id", thread.id);
            step.put("usage", usage);
            runHandler.accept("thread.run.step.completed", step.toString());
        }
    }

    /**
     * Removes a ```json fence only when both ends are present. For example,
     * "```json\n{\"a\":1}\n```" is stripped, cut from index 7 (the length of "```json") to length
     * minus 3, and stripped again to give {"a":1}. A bare ``` fence is left unchanged.
     */
    private static String stripJsonMarkdown(String s) {
        s = s.strip();
        if (s.startsWith("```json") && s.endsWith("```")) {
            s = s.substring(7, s.length() - 3);
            s = s.strip();
        }
        return s;
    }

    /**
     * Always throws, so the get methods never reach their return with a null value.
     */
    private static void throwException(String message, Object... args) {
        throw new RuntimeException("Request failed: " + String.format(message, args));
    }

    private static class Assistant {

        private final String id;
        private final String name;
        private final String instructions;
        private final JSONArray tools;

        public static Assistant create(String name, String instructions, JSONArray tools) {
            // The id is "asst_" followed by the 32 hex digits of a random UUID with its dashes
            // removed.
            String id = "asst_" + UUID.randomUUID().toString().replace("-", "");
            return create(id, name, instructions, tools);
        }

        public static Assistant create(String id, String name, String instructions, JSONArray tools) {
            // The map is locked while storing the new assistant, so a concurrent get or delete
            // sees either the old entry or the new one.
            synchronized (assistants) {
                Assistant assistant = new Assistant(id, name, instructions, tools);
                assistants.put(id, assistant);
                return assistant;
            }
        }

        public static Assistant get(String id) {
            synchronized (assistants) {
                Assistant assistant = assistants.get(id);
                if (assistant == null) {
                    throwException("Assistant %s not found", id);
                }
                return assistant;
            }
        }

        private Assistant(String id, String name, String instructions, JSONArray tools) {
            this.id = id;
            this.name = name;
            this.instructions = instructions;
            // Empty tool arrays are turned into null so that chatParameters can treat "no tools"
            // as a single case.
            this.tools = tools == null || tools.isEmpty() ? null : tools;
        }

        public JSONObject asJson() {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("object", "assistant");
            json.put("name", name);
            json.put("instructions", instructions);
            json.put("tools", tools);
            return json;
        }

    }

    private static class File {

        private final String id;
        private final FileItem<?> fileItem;
        private final String purpose;

        public static File create(FileItem<?> fileItem, String purpose) {
            synchronized (files) {
                // The id is built inside the lock together with the put, using the same UUID
                // scheme with a "file-" prefix.
                String id = "file-" + UUID.randomUUID().toString().replace("-", "");
                File file = new File(id, fileItem, purpose);
                files.put(id, file);
                return file;
            }
        }

        public static File get(String id) {
            synchronized (files) {
                File file = files.get(id);
                if (file == null) {
                    throwException("File %s not found", id);
                }
                return file;
            }
        }

        private File(String id, FileItem<?> fileItem, String purpose) {
            this.id = id;
            this.fileItem = fileItem;
            this.purpose = purpose;
        }

        public JSONObject asJson() {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("object", "file");
            // Size and name are read from the stored upload each time asJson is called.
            json.put("bytes", fileItem.getSize());
            json.put("filename", fileItem.getName());
            json.put("purpose", purpose);
            return json;
        }
    }

    private static class MessageThread {

        private final String id;
        private final JSONArray messages;
        /**
         * Holds only the most recent run, since each createRun overwrites it.
         */
        private Run run;

        public static MessageThread create() {
            synchronized (threads) {
                // The id uses the same UUID scheme with a "thread_" prefix. Creating a thread
                // registers it at once, so createThreadAndRun can pass its id straight to
                // createRun.
                String id = "thread_" + UUID.randomUUID().toString().replace("-", "");
                MessageThread thread = new MessageThread(id);
                threads.put(id, thread);
                return thread;
            }
        }

        public static MessageThread get(String id) {
            synchronized (threads) {
                MessageThread thread =  threads.get(id);
                if (thread == null) {
                    throwException("Thread %s not found", id);
                }
                return thread;
            }
        }

        private MessageThread(String id) {
            this.id = id;
            this.messages = new JSONArray();
        }

        public boolean isEmpty() {
            return messages.isEmpty();
        }

        /**
         * Returns the run's JSON text ready to pass to the run handler.
         */
        public String createRun(Assistant assistant, ResponseType responseType) {
            this.run = new Run(assistant, responseType);
            return run.asJson().toString();
        }

        public Run getRun(String runId) {
            if (run == null || !run.id.equals(runId)) {
                throwException("Run %s not found", runId);
            }
            return run;
        }

        /**
         * The message has a role and tool_calls but no content key.
         */
        public JSONObject addToolCall(String role, JSONArray toolCalls) {
            JSONObject message = addMessage(role);
            message.put("tool_calls", toolCalls);
            return message;
        }

        public JSONObject addToolOutput(String toolCallId, String outputContent) {
            JSONObject message = addMessage("tool", outputContent);
            message.put("tool_call_id", toolCallId);
            return message;
        }

        public JSONObject addMessage(String role, Object content) {
            JSONObject message = addMessage(role);
            message.put("content", content);
            return message;
        }

        /**
         * The element is read back from the array after adding it, so the returned object is the
         * one held in the history and later puts from callers change the stored message.
         */
        public JSONObject addMessage(String role) {
            messages.add(new JSONObject());
            JSONObject message = messages.getJSONObject(messages.size() - 1);
            message.put("role", role);
            return message;
        }

        public JSONObject asJson() {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("object", "thread");
            return json;
        }
    }

    /**
     * Keeps the assistant, response type and model type so that submitOutput can rebuild the same
     * request and formatting without the caller resending them. modelType is mutable because it is
     * set after construction.
     */
    private static class Run {

        private final String id;
        private final Assistant assistant;
        private final ResponseType responseType;
        private ModelType modelType;

        public Run(Assistant assistant, ResponseType responseType) {
            this.id = "run_" + UUID.randomUUID().toString().replace("-", "");
            this.assistant = assistant;
            this.responseType = responseType;
        }

        public JSONObject asJson() {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("object", "thread.run");
            json.put("assistant_id", assistant.id);
            return json;
        }

    }

}
