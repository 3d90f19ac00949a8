/*
 * Holds the changing state of one assistant run, either a Jenkins build or an editor preview. That
 * state covers the variables, two message threads (the user-facing I/O thread and the thread sent
 * to the LLM), the artifact index, branch and loop flags, and the return value. Before each op,
 * AssistantInstance.applyOps sets the parent, current and following ops here, then passes this
 * context to the op's run and postRun. After a build, the save methods write logs, the result,
 * output tables and the index as artifacts. Both constructors take a job-content lock that only
 * close releases, so use instances in try-with-resources.
 */
package com.alneren.ai;

import com.alneren.CsvUtils;
import com.alneren.FileVariable;
import com.alneren.JenkinsUtils;
import com.alneren.TableConsumer;
import com.alneren.TableDependencyManager;
import com.alneren.compiler.InlineVariables;
import com.alneren.compiler.ObjectArray;
import com.alneren.compiler.ValueCoercion;
import com.alneren.compiler.ValueException;
import com.alneren.compiler.ValueExpression;

import hudson.FilePath;
import hudson.model.AbstractBuild;
import hudson.model.ParameterValue;
import hudson.model.ParametersAction;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class AssistantContext implements AutoCloseable {

    private final Map<String, Object> variables;
    /**
     * Maps an artifact file name to its writable path. It is null in preview; hasArtifacts reports
     * whether it is set.
     */
    private final Function<String, FilePath> artifacts;
    /**
     * Display name to file name for each artifact created with a non-null name, written out by
     * saveIndex as Index.tabs.
     */
    private final JSONObject artifactIndex;
    private final AbstractBuild<?, ?> build;
    private final PrintStream logger;
    private final boolean preview;
    /**
     * The conversation as the user sees it: the initial query, inputs and outputs.
     */
    private final JSONArray ioMessages;
    /**
     * Messages for the LLM, which can be cut back with resetLLMThreadMessagesTo.
     */
    private final JSONArray llmMessages;
    private final Closeable jobContentLock;
    private AssistantOp parentOp;
    private AssistantOp lastAttemptedOp;
    /**
     * Set when an op chooses to enter its children; iterateBranch consumes it and then clears it.
     */
    private Consumer<Runnable> branchIterator;
    /**
     * Two spaces per nesting level, added in front of every log line.
     */
    private String branchIndent;
    private boolean exitingLoop;
    /**
     * Replay state from an earlier preview: the number of ops still to skip, and the recorded
     * branch decision for each skipped op that has children.
     */
    private int appliedCount;
    private Iterator<Boolean> appliedBranches;
    private Object returnValue;
    /**
     * A return value waits here until applyPendingReturnValue copies it into returnValue. Only
     * then does it stop loops and get saved.
     */
    private Object returnValuePending;
    private Object lastResponse;
    private List<AssistantOp> followingOps;

    /**
     * Preview constructor. The variables arrive JSON-encoded from the editor and are decoded.
     * There is no build, logger or artifact target, so log does nothing and no initial query is
     * recorded.
     */
    public AssistantContext(JSONObject variables) {
        this.branchIndent = "";
        this.exitingLoop = false;
        this.variables = JenkinsUtils.decodePreviewVariables(variables);
        this.artifacts = null;
        this.artifactIndex = new JSONObject();
        this.build = null;
        this.logger = null;
        this.preview = true;
        this.ioMessages = new JSONArray();
        this.llmMessages = new JSONArray();
        this.jobContentLock = JobContent.lock(true);
    }

    /**
     * Build constructor. Copying the map keeps setVariable from changing the caller's map. The
     * initial query, if it is not empty, becomes the first user message of the I/O thread.
     */
    public AssistantContext(Map<String, Object> variables, Function<String, FilePath> artifacts, AbstractBuild<?, ?> build, PrintStream logger) {
        this.branchIndent = "";
        this.exitingLoop = false;
        this.variables = new HashMap<>(variables);
        this.artifacts = artifacts;
        this.artifactIndex = new JSONObject();
        this.build = build;
        this.logger = logger;
        this.preview = false;
        this.ioMessages = new JSONArray();
        this.llmMessages = new JSONArray();
        this.jobContentLock = JobContent.lock(true);
        String query = describeValue(getInitialQuery(variables, build));
        if(StringUtils.isNotEmpty(query))
            addMessageToIOThread(query, "user");
    }

    @Override
    public void close() throws Exception {
        jobContentLock.close();
    }

    public boolean isPreview() {
        return preview;
    }

    public InteractiveIO getInteractiveIO() {
        // A preview has no build, so it has no interactive I/O.
        return !isPreview() ? InteractiveIO.get(build) : null;
    }

    /**
     * Returns null in preview. Non-null input is also recorded as a user message in the I/O
     * thread.
     */
    public String readMessageFromInput(AtomicReference<FileItem<?>> attachment) throws InterruptedException {
        InteractiveIO io = getInteractiveIO();
        String inputText = io != null ? io.readFromInput(attachment) : null;
        if(inputText != null)
            addMessageToIOThread(inputText, "user");
        return inputText;
    }

    /**
     * The text is trimmed. It goes to live output only during a build, but it is always recorded
     * as an assistant message.
     */
    public void addMessageToOutput(String content) {
        InteractiveIO io = getInteractiveIO();
        String outputText = content.trim();
        if(io != null)
            io.writeToOutput(outputText);
        addMessageToIOThread(outputText, "assistant");
    }

    public void addMessageToIOThread(String content, String role) {
        JSONObject message = new JSONObject();
        message.put("content", content);
        message.put("role", role);
        ioMessages.add(message);
    }

    public void addMessageToLLMThread(String content, String role) {
        JSONObject message = new JSONObject();
        message.put("content", content);
        message.put("role", role);
        llmMessages.add(message);
    }

    /**
     * Removes every message at index position and beyond. For example, size 5 with position 3
     * leaves three messages; a position at or past the size removes nothing.
     */
    public void resetLLMThreadMessagesTo(int position) {
        while(position < llmMessages.size())
            llmMessages.remove(position);
    }

    /**
     * Returns the live array, so changes made by a caller change the thread itself.
     */
    public JSONArray getLLMThreadMessages() {
        return llmMessages;
    }

    /**
     * Writes each thread only when it has messages, as IO.chat and LLM.chat, each with its own
     * index name.
     */
    public void saveChatLogs() throws IOException, InterruptedException {
        if(!ioMessages.isEmpty()) {
            try(OutputStream stream = createArtifact("IO.chat", "I/O Log")) {
                IOUtils.write(ioMessages.toString(), stream, StandardCharsets.UTF_8);
            }
        }
        if(!llmMessages.isEmpty()) {
            try(OutputStream stream = createArtifact("LLM.chat", "LLM Log")) {
                IOUtils.write(llmMessages.toString(), stream, StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Writes one CSV artifact per output sheet, named after the sheet. The lambda cannot throw
     * checked exceptions, so they are wrapped in RuntimeException.
     */
    public void saveOutputTables() {
        JobContent output = JobContent.getOutput();
        output.forEachSheet((name, format) -> {
            String filename = name + ".csv";
            try {
                try(OutputStream stream = createArtifact(filename, name)) {
                    try(TableConsumer csvWriter = CsvUtils.writeToCsv(stream)) {
                        output.saveOutputTableSheet(name, csvWriter);
                    }
                }
            } catch(IOException | InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * A non-empty ObjectArray becomes the table Result.csv. Any other non-null value becomes
     * Result.txt through describeValue, so an empty array is saved as "No results returned". A
     * null value saves nothing.
     */
    public void saveReturnValue() throws IOException, InterruptedException {
        if(returnValue instanceof ObjectArray && !((ObjectArray)returnValue).isEmpty()) {
            try(OutputStream stream = createArtifact("Result.csv", "Result")) {
                try(TableConsumer csvWriter = CsvUtils.writeToCsv(stream)) {
                    ((ObjectArray)returnValue).writeToTable(csvWriter);
                }
            }
        }
        else if(returnValue != null) {
            String returnValueText = describeValue(returnValue);
            try(OutputStream stream = createArtifact("Result.txt", "Result")) {
                IOUtils.write(returnValueText, stream, StandardCharsets.UTF_8);
            }
        }
    }

    public void saveErrorMessage(String errorMessage) throws IOException, InterruptedException {
        // Uses the same index name, "Result", as a successful result, so the index points at the
        // error document instead.
        try(OutputStream stream = createArtifact("Result.problem", "Result")) {
            JSONObject json = new JSONObject();
            json.put("type", "error");
            json.put("title", "Build Failed");
            json.put("detail", errorMessage);
            IOUtils.write(json.toString(), stream, StandardCharsets.UTF_8);
        }
    }

    /**
     * The null name keeps the index file out of its own index. Call this after every other
     * artifact is created, or the later ones will not be listed.
     */
    public void saveIndex() throws IOException, InterruptedException {
        if(!artifactIndex.isEmpty()) {
            try(OutputStream stream = createArtifact("Index.tabs", null)) {
                IOUtils.write(artifactIndex.toString(), stream, StandardCharsets.UTF_8);
            }
        }
    }

    public void setParentOp(AssistantOp op) {
        parentOp = op;
    }

    public AssistantOp getParentOp() {
        return parentOp;
    }

    public void setLastAttemptedOp(AssistantOp op) {
        lastAttemptedOp = op;
    }

    public AssistantOp getLastAttemptedOp() {
        return lastAttemptedOp;
    }

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    /**
     * Blank input comes back unchanged. Text without a leading "=" is returned as is, or with its
     * % variables expanded when asked. Text starting with "=" is evaluated as an expression
     * against the variables, and a ValueException result is raised as a RuntimeException.
     */
    public Object evaluate(String expression, boolean interpretPercentVariables) {
        if(StringUtils.isBlank(expression))
            return expression;

        if(!expression.startsWith("=")) {
            return interpretPercentVariables ? expandVariables(expression) : expression;
        }

        TableDependencyManager dependencies = new TableDependencyManager();
        final ValueExpression evaluator = new ValueExpression(expression, variables, dependencies, null);
        Object value = evaluator.evaluate(true);

        if (value instanceof ValueException) {
            String error = String.format("Expression evaluation failed: %s", value);
            throw new RuntimeException(error);
        }

        return value;
    }

    /**
     * Values that are Lists are rejected; any other value is coerced to output text.
     */
    public String evaluateAsString(String expression) {
        Object value = evaluate(expression, false);
        if(value instanceof List) {
            throw new RuntimeException("Array values are not permitted here");
        }
        return ValueCoercion.asOutputString(value);
    }

    /**
     * Each inline variable is replaced through describeValue, so arrays become tables and files
     * become their content.
     */
    public String expandVariables(String input) {
        InlineVariables variables = new InlineVariables(this.variables, false);
        return variables.expand(input, (name, value) -> describeValue(value));
    }

    /**
     * Variant for prompts. An image file is handed back through fileItem and replaced by the words
     * "the attached image". When several images are referenced, the reference ends up holding the
     * last one expanded.
     */
    public String expandVariables(String input, AtomicReference<FileItem<?>> fileItem) {
        InlineVariables variables = new InlineVariables(this.variables, false);
        return variables.expand(input, (name, value) -> expandVariable(value, fileItem));
    }

    private String expandVariable(Object value, AtomicReference<FileItem<?>> fileItem) {
        if(value instanceof FileVariable) {
            FileVariable file = (FileVariable)value;
            if(file.getContentType().startsWith("image/")) {
                fileItem.set(file.getFileItem());
                return "the attached image";
            }
            else {
                return describeFile(file);
            }
        }
        else {
            return describeValue(value);
        }
    }

    public boolean hasArtifacts() {
        return artifacts != null;
    }

    /**
     * The name is added to the index only when it is non-null. The caller must close the returned
     * stream.
     */
    public OutputStream createArtifact(String filename, String name) throws IOException, InterruptedException {
        if(name != null)
            artifactIndex.put(name, filename);
        return artifacts.apply(filename).write();
    }

    /**
     * Does nothing in preview, where logger is null. Each expanded line is prefixed with the
     * current branch indent.
     */
    public void log(String description) {
        if(logger != null) {
            InlineVariables variables = new InlineVariables(this.variables, true);
            eachLineWithBranchIndent(variables.expand(description), logger::println);
        }
    }

    public void setBranchIterator(Consumer<Runnable> branchIterator) {
        this.branchIterator = branchIterator;
    }

    public boolean isBranching() {
        return branchIterator != null;
    }

    /**
     * Requires isBranching to be true. The indent deepens by two spaces while the branch runs. The
     * iterator is then cleared, so the next op with children must opt in again. The last response
     * is restored, so responses made inside the branch do not reach the ops that follow it.
     */
    public void iterateBranch(Runnable branch) {
        Object saveLastResponse = lastResponse;
        this.branchIndent += "  ";
        this.branchIterator.accept(branch);
        this.branchIterator = null;
        this.branchIndent = this.branchIndent.substring(2);
        this.lastResponse = saveLastResponse;
    }

    /**
     * stripTrailing also drops the \r of \r\n line endings.
     */
    public void eachLineWithBranchIndent(String text, Consumer<String> consumer) {
        for(String line : text.split("\n"))
            consumer.accept(branchIndent + line.stripTrailing());
    }

    public void setExitingLoop(boolean exitingLoop) {
        this.exitingLoop = exitingLoop;
    }

    public boolean isExitingLoop() {
        // Counting an applied return value as an exit makes applyOps return at every nesting
        // level, not just the innermost loop.
        return exitingLoop || returnValue != null;
    }

    public void setPendingReturnValue(Object returnValue) {
        this.returnValuePending = returnValue;
    }

    /**
     * The pending value is copied, not cleared.
     */
    public void applyPendingReturnValue() {
        this.returnValue = returnValuePending;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public void setLastResponse(Object response) {
        lastResponse = response;
    }

    public Object getLastResponse() {
        return lastResponse;
    }

    public String getLastResponseText() {
        return describeValue(lastResponse);
    }

    public void setFollowingOps(List<AssistantOp> ops) {
        followingOps = ops;
    }

    public List<AssistantOp> getFollowingOps() {
        return followingOps;
    }

    /**
     * Restores state from an earlier preview: how many ops to skip, their branch decisions, the
     * LLM messages, the last response and the pending return value. A null or JSON-null argument
     * leaves the context unchanged.
     */
    public void setAppliedState(JSONObject applied) {
        if(!JSONUtils.isNull(applied)) {
            appliedCount = applied.getInt("count");
            appliedBranches = applied.getJSONArray("branches").stream().map(Boolean.class::cast).iterator();
            llmMessages.addAll(applied.getJSONArray("messages"));
            lastResponse = JenkinsUtils.decodePreviewVariable(applied.opt("lastResponse"));
            returnValuePending = JenkinsUtils.decodePreviewVariable(applied.opt("returnValue"));
        }
    }

    /**
     * While the skip count is positive, each call uses up one skipped op. For an op with children,
     * it also takes the next recorded branch decision, setting a pass-through iterator when that
     * decision is true and clearing it when false. For example, with a count of 2 the first two
     * calls return true and the third returns false, so the third op runs.
     */
    public boolean isApplied(AssistantOp op) {
        if(appliedCount <= 0) {
            return false;
        }
        appliedCount--;
        if(op.hasChildren()) {
            setBranchIterator(appliedBranches.next() ? Runnable::run : null);
        }
        return true;
    }

    /**
     * An empty array gives "No results returned". A one-dimensional array without column names
     * becomes a bullet list. Otherwise the array becomes a pipe table with a header row (empty
     * when there are no column names) and a dash separator. The result begins and ends with \r\n.
     */
    private static String describeArray(ObjectArray array) {
        if(array.isEmpty())
            return "No results returned";

        StringBuilder description = new StringBuilder("\r\n");
        final List<String> columnNames = array.getColumnNames();
        // The shape is judged from the first element only.
        final boolean singleDimension = !(array.get(0) instanceof List);

        if(singleDimension && columnNames == null) {
            for(int i = 0; i < array.size(); i++) {
                description.append("- ");
                description.append(ValueCoercion.asOutputString(array.get(i)));
                description.append("\r\n");
            }
        }
        else {
            // Walks the rows twice, once to measure column widths and once to render them. Each
            // row reaches the callback as cleaned cells, with index 0 for the header and i + 1 for
            // data rows.
            Consumer<BiConsumer<List<String>, Integer>> rowIterator = (callback) -> {
                // Escapes pipes and turns line breaks into spaces so each cell stays in one table
                // row, then pads the cell with one space on each side.
                Function<Object, String> cleanCell = (value) -> {
                    String s = ValueCoercion.asOutputString(value);
                    s = s.replace("|", "\\|");
                    s = s.replace("\r", "").replace("\n", " ");
                    return " " + s + " ";
                };

                if(columnNames != null) {
                    callback.accept(columnNames.stream().map(cleanCell).collect(Collectors.toList()), 0);
                }
                else {
                    callback.accept(Collections.emptyList(), 0);
                }

                for(int i=0; i<array.size(); i++) {
                    Object element = array.get(i);
                    if(element instanceof List) {
                        List<?> row = List.class.cast(element);
                        callback.accept(row.stream().map(cleanCell).collect(Collectors.toList()), i + 1);
                    }
                    else {
                        callback.accept(Collections.singletonList(cleanCell.apply(element)), i + 1);
                    }
                }
            };

            List<Integer> widths = new ArrayList<>();
            rowIterator.accept((row, index) -> {
                while(widths.size() < row.size())
                    widths.add(0);
                for(int i=0; i<row.size(); i++)
                    widths.set(i, Math.max(widths.get(i), row.get(i).length()));
            });

            int totalWidth = widths.stream().mapToInt(Integer::intValue).sum();
            // When the widths add up to more than 100, each column is capped at 15. For example,
            // widths 60, 50 and 5 become 15, 15 and 5.
            if(totalWidth > 100) {
                for(int i=0; i<widths.size(); i++)
                    widths.set(i, Math.min(widths.get(i), 15));
            }

            rowIterator.accept((row, index) -> {
                int overflow = 0;

                for(int i=0; i<widths.size(); i++) {
                    // A cell longer than its column is not cut. Its excess is taken off the next
                    // column's padding so later borders can line up again. For example, with
                    // widths 15 and 15, a 20-character cell overflows by 5 and the next cell is
                    // padded only to 10.
                    int width = widths.get(i) - overflow;
                    String cell = i < row.size() ? row.get(i) : "";
                    description.append("|");
                    description.append(StringUtils.rightPad(cell, width));
                    overflow = Math.max(0, cell.length() - width);
                }
                description.append("|\r\n");

                // The separator uses the full column widths, unaffected by overflow.
                if(index == 0) {
                    for(int i=0; i<widths.size(); i++) {
                        int width = widths.get(i);
                        description.append("|");
                        description.append(StringUtils.repeat("-", width));
                    }
                    description.append("|\r\n");
                }
            });
        }

        description.append("\r\n");
        return description.toString();
    }

    /**
     * In preview, returns a placeholder without reading the file. A CSV file is rendered as a
     * table through describeArray; any other file is read whole as UTF-8 text. A read failure
     * gives the exception message instead of failing the run.
     */
    private String describeFile(FileVariable file) {
        if(preview) {
            return "<File Value>";
        }
        try {
            try(InputStream stream = file.read()) {
                if(file.getContentType().equals("text/csv")) {
                    try(Utils.TableBuilder tableBuilder = new Utils.TableBuilder()) {
                        tableBuilder.readFromCsv(stream, 100);
                        return describeArray(tableBuilder.asObjectArray());
                    }
                }
                else {
                    return IOUtils.toString(stream, StandardCharsets.UTF_8);
                }
            }
        } catch(IOException | InterruptedException e) {
            return e.getMessage();
        }
    }

    private String describeValue(Object value) {
        if(value instanceof ObjectArray)
            return describeArray((ObjectArray)value);
        if(value instanceof FileVariable)
            return describeFile((FileVariable)value);
        return ValueCoercion.asOutputString(value);
    }

    /**
     * Looks up, in the variables, the value of the first build parameter whose name does not start
     * with "Files/". Returns null when there is no build, no parameters action or no such
     * parameter.
     */
    private static Object getInitialQuery(Map<String, Object> variables, AbstractBuild<?, ?> build) {
        if(build != null) {
            ParametersAction parameters = build.getAction(ParametersAction.class);
            if(parameters != null) {
                String queryParameter = parameters.getParameters().stream()
                    .map(ParameterValue::getName)
                    .filter((name) -> !name.startsWith("Files/"))
                    .findFirst().orElse(null);

                if(queryParameter != null) {
                    return variables.get(queryParameter);
                }
            }
        }
        return null;
    }

}
