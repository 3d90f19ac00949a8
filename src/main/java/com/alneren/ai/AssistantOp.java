/*
 * Defines the step types of a scripted assistant and how each runs against a shared
 * AssistantContext. Steps read inputs through the context and store their result as the context's
 * last response, and also in a named variable when one is given. Later steps read that last
 * response, so order matters: branch steps test it, loop steps iterate over it, and an instruction
 * step looks ahead at the following steps to decide what answer format to ask the model for.
 * Branch and loop steps own child steps and give the context a branch iterator that decides
 * whether and how often the children run. EndLoop and Return act in postRun through context flags.
 * Each concrete step has a nested Jenkins descriptor for its display name and form choices.
 */
package com.alneren.ai;

import com.alneren.Configuration;
import com.alneren.DataSheet;
import com.alneren.FileVariable;
import com.alneren.JsonHelper;
import com.alneren.ListUtils;
import com.alneren.compiler.ObjectArray;
import com.alneren.output.OutputEmail;
import com.alneren.output.OutputSlack;
import com.alneren.resources.SlackResource;
import com.alneren.resources.SmtpResource;

import hudson.Extension;
import hudson.model.Describable;
import hudson.model.Descriptor;
import hudson.util.ListBoxModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jenkins.model.Jenkins;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

/**
 * Base of every step: subclasses supply getDescription and run, and may override postRun, the
 * child accessors and the job dependency lists.
 */
public abstract class AssistantOp implements Describable<AssistantOp> {

    /**
     * When not blank, formatDescription returns this text unchanged instead of the generated
     * description.
     */
    public String label;

    /**
     * Private and set only through the setter, so fromJson and toJson carry it explicitly.
     */
    private boolean disabled;

    /**
     * A JSON object without a "disabled" key produces an enabled step.
     */
    public static AssistantOp fromJson(JSONObject json) {
        var op = JsonHelper.fromJson(json, AssistantOp.class);
        op.disabled = json.optBoolean("disabled", false);
        return op;
    }

    /**
     * The "disabled" key is written only when true, so an enabled step's JSON has no such key and
     * reads back as enabled through fromJson.
     */
    public static JSONObject toJson(AssistantOp op) {
        var json = JsonHelper.toJson(op);
        if (op.disabled) {
            json.put("disabled", true);
        }
        return json;
    }

    protected AssistantOp(String label) {
        this.label = label;
    }

    @DataBoundSetter
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * A non-blank label wins. Otherwise the format is filled and a trailing ": " is cut:
     * "Calculate: %s" with an empty formula gives "Calculate: " and then "Calculate". An empty
     * result, as "%s" with empty SQL, falls back to the descriptor's display name. "If yes:" has
     * no trailing space and stays as it is.
     */
    protected String formatDescription(String format, Object... args) {
        if (!StringUtils.isBlank(label)) {
            return label;
        }
        var description = String.format(format, args);
        description = description.replaceAll(": $", "");
        return description.isEmpty() ? getDescriptor().getDisplayName() : description;
    }

    /**
     * Line breaks become spaces, so "\r\n" turns into two spaces. Text over 50 characters is cut
     * to its first 50 plus "...": a 60-character value becomes 53 characters.
     */
    protected static String compactValue(Object value) {
        var text = value.toString();
        text = text.replace("\r", " ").replace("\n", " ");
        if (text.length() > 50) {
            text = text.substring(0, 50) + "...";
        }
        return text;
    }

    /**
     * Returns null, not an empty list, when a step has no dependencies; steps that name a job
     * override this.
     */
    public List<Object> getJobDependencies() {
        return null;
    }

    /**
     * Same null-for-none rule as getJobDependencies. RunJob reports the job it starts here rather
     * than as a dependency.
     */
    public List<Object> getJobDependents() {
        return null;
    }

    /**
     * A blank value or one starting with "=" yields null, meaning no dependency. Any other value
     * is reported as a one-element list: "sales" gives ["sales"] and "=jobName" gives null.
     */
    protected static List<Object> createJobDependencies(String source) {
        if (StringUtils.isBlank(source) || source.startsWith("=")) {
            return null;
        }
        return Collections.singletonList(source);
    }

    public abstract String getDescription();

    /**
     * Called once per step execution. Implementations normally publish their result with
     * setLastResponse so the next step can read it.
     */
    public abstract void run(AssistantContext context) throws Exception;

    /**
     * Hook run after run. EndLoop, Return and the loop steps use it to change context flags after
     * the step's own work.
     */
    public void postRun(AssistantContext context) {
    }

    public boolean hasChildren() {
        return false;
    }

    public List<AssistantOp> getChildren() {
        return Collections.emptyList();
    }

    /**
     * Null gives an empty list. A JSONArray, as produced when steps are built from JSON, has each
     * element turned into a step by fromJson. Any other list is cast to a step list as it stands.
     */
    protected static List<AssistantOp> toAssistantOpList(List<?> list) {
        if (list == null) {
            return Collections.emptyList();
        }
        if (list instanceof JSONArray) {
            return JsonHelper.fromJson((JSONArray) list, AssistantOp::fromJson);
        }
        return (List<AssistantOp>) list;
    }

    /**
     * Temporary assistant created for a single instruction and deleted on close, so a
     * try-with-resources block removes it even when the model call throws.
     */
    private static class Controller extends ControllerImpl<Controller> implements AutoCloseable {

        public Controller() {
            // Has a fixed name and empty text and list settings, so the model call sees only what
            // processMessage passes in.
            super("Temporary Job Assistant", StringUtils.EMPTY, StringUtils.EMPTY,
                    Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), false);
        }

        @Override
        public void close() throws Exception {
            deleteAssistant();
        }
    }

    /**
     * Looks up a JSON schema, either a template's configuration or a spreadsheet job's sheet
     * structure with descriptions merged in, and publishes it as the last response.
     */
    public static class GetSchema extends AssistantOp {

        public static final String id = "getschema";

        /**
         * Expected to be "template" or "sheet", the two values offered by doFillTypeItems.
         */
        public String type;
        public String name;
        public String group;
        public String var;

        @DataBoundConstructor
        public GetSchema(String label, String type, String name, String group, String var) {
            super(label);
            this.type = type;
            this.name = name;
            this.group = group;
            this.var = var;
        }

        @Override
        public List<Object> getJobDependencies() {
            // Only sheet schemas depend on a job, because only they read the job named in group.
            return isSheetSchema() ? createJobDependencies(group) : null;
        }

        @Override
        public String getDescription() {
            return formatDescription("Get schema for %s", name);
        }

        @Override
        public void run(AssistantContext context) throws Exception {
            // Evaluated at run time, so group and name may be expressions rather than fixed names.
            var group = context.evaluateAsString(this.group);
            var name = context.evaluateAsString(this.name);

            JSONObject schema = null;
            // For templates, group is passed with the name to the template lookup. A missing
            // template throws instead of publishing nothing.
            if (isTemplateSchema()) {
                var template = TargetFormat.get(name, group);
                if (template == null) {
                    throw new IllegalArgumentException("Template not found: " + name);
                }
                schema = JSONObject.fromObject(template.getConfig());
            }
            // For sheets, group names the job and name the sheet. A missing job throws.
            if (isSheetSchema()) {
                var job = JobContent.get(group);
                if (job == null) {
                    throw new IllegalArgumentException("Job not found: " + group);
                }
                schema = job.getTableSheetStructure(name);
                // Sheet-level description is added only when not blank, so the schema has no empty
                // "description" key.
                var description = job.getSheetProperty(name, DataSheet::getDescription);
                if (StringUtils.isNotBlank(description)) {
                    schema.put("description", description);
                }
                // Column descriptions are matched to the schema's columns by each column's
                // "label". Columns with no info entry, or a blank description, keep their schema
                // unchanged.
                var columnInfoMap = job.getSheetProperty(name, DataSheet::getColumnInfoMap);
                schema.getJSONArray("columns").forEach(column -> {
                    var columnSchema = (JSONObject) column;
                    var columnName = columnSchema.optString("label");
                    var columnInfo = columnInfoMap.get(columnName);
                    if (columnInfo != null) {
                        var columnDescription = columnInfo.optString("description");
                        if (StringUtils.isNotBlank(columnDescription)) {
                            columnSchema.put("description", columnDescription);
                        }
                    }
                });
            }
            // With any other type, schema stays null and neither the last response nor the
            // variable is touched.
            if (schema != null) {
                context.setLastResponse(schema);
                if (StringUtils.isNotEmpty(var)) {
                    context.setVariable(var, schema);
                }
            }
        }

        private boolean isTemplateSchema() {
            return "template".equals(type);
        }

        private boolean isSheetSchema() {
            return "sheet".equals(type);
        }

        @Extension
        public static class AssistantOpDescriptor extends Descriptor<AssistantOp> {

            public String getDisplayName() {
                return "Get Schema";
            }

            /**
             * The option values must match the literals tested by isTemplateSchema and
             * isSheetSchema.
             */
            public ListBoxModel doFillTypeItems() {
                var items = new ListBoxModel();
                items.add("Template", "template");
                items.add("Spreadsheet Job", "sheet");
                return items;
            }
        }
    }

    /**
     * Runs SQL against a job's table sheets, with variables expanded into the statement, and
     * publishes the result.
     */
    public static class ExecuteSql extends AssistantOp {

        public static final String id = "sql";

        public String sql;
        public String job;
        /**
         * Boxed so that an unset value is possible; run treats null as false.
         */
        public Boolean readonly;
        public String var;

        @DataBoundConstructor
        public ExecuteSql(String label, String sql, String job, Boolean readonly, String var) {
            super(label);
            this.sql = sql;
            this.job = job;
            this.readonly = readonly;
            this.var = var;
        }

        @Override
        public List<Object> getJobDependencies() {
            return createJobDependencies(job);
        }

        @Override
        public String getDescription() {
            return formatDescription("%s", compactValue(sql));
        }

        @Override
        public void run(AssistantContext context) throws Exception {
            // Variables are expanded into the SQL text. The variable map is also passed to the job
            // separately.
            var sql = context.expandVariables(this.sql);
            var job = JobContent.get(context.evaluateAsString(this.job));
            var readonly = Boolean.TRUE.equals(this.readonly);
            // The last argument is true except in preview, so preview runs pass false to the job.
            var response = job.operateOnTableSheets(sql, context.getVariables(), readonly, !context.isPreview());
            context.setLastResponse(response);
            if (StringUtils.isNotEmpty(var)) {
                context.setVariable(var, response);
            }
        }

        @Extension
        public static class AssistantOpDescriptor extends Descriptor<AssistantOp> {

            public String getDisplayName() {
                return "Execute SQL";
            }
        }
    }

    /**
     * Starts another job with evaluated parameters and publishes what the job runner returns.
     */
    public static class RunJob extends AssistantOp {

        public static final String id = "runjob";

        public String job;
        /**
         * Parameter name to value expression. Each value is evaluated at run time by
         * buildJobParameters.
         */
        public Map<String, String> params;
        public String var;

        @DataBoundConstructor
        public RunJob(String label, String job, Map<String, String> params, String var) {
            super(label);
            this.job = job;
            this.params = params;
            this.var = var;
        }

        /**
         * Form binding: the text is parsed into the key-value map, and getParamsAsString renders
         * the map back into that text.
         */
        @DataBoundSetter
        public void setParamsAsString(String params) {
            this.params = ListUtils.stringToKeyValueMap(params);
        }

        public String getParamsAsString() {
            return ListUtils.stringFromKeyValueMap(params);
        }

        @Override
        public List<Object> getJobDependents() {
            // The started job is reported as a dependent rather than a dependency. Blank names and
            // names starting with "=" report none.
            return createJobDependencies(job);
        }

        @Override
        public String getDescription() {
            return formatDescription("Run %s", job);
        }

        @Override
        public void run(AssistantContext context) throws Exception {
            var job = context.evaluateAsString(this.job);
            var jobRunner = ControllerImpl.JobRunner.create(job);
            // Parameters are evaluated even in preview, though only the non-preview path passes
            // them on.
            var parms = buildJobParameters(context);
            var response = context.isPreview() ? jobRunner.preview() : jobRunner.run(parms, context);
            // The runner can return an Exception as its result. It is rethrown here so that a
            // failed job stops the step instead of becoming the last response.
            if (response instanceof Exception) {
                throw (Exception) response;
            }
            context.setLastResponse(response);
            if (StringUtils.isNotEmpty(var)) {
                context.setVariable(var, response);
            }
        }

        /**
         * Values are evaluated in the map's iteration order and keep their names. The result holds
         * only strings.
         */
        private JSONObject buildJobParameters(AssistantContext context) {
            var jsonParams = new JSONObject();
            params.forEach((parmName, parmValue) -> {
                parmValue = context.evaluateAsString(parmValue);
                jsonParams.put(parmName, parmValue);
            });
            return jsonParams;
        }

        @Extension
        public static class AssistantOpDescriptor extends Descriptor<AssistantOp> {

            public String getDisplayName() {
                return "Run job";
            }
        }
    }

    /**
     * Embeds the search text and looks up the closest entries in a job artifact's embedding table
     * or document, returning up to limit matches.
     */
    public static class FindMatch extends AssistantOp {

        public static final String id = "match";

        public String search;
        public String job;
        public String artifact;
        public Integer limit;
        public String var;

        @DataBoundConstructor
        public FindMatch(String label, String search, String job, String artifact, Integer limit, String var) {
            super(label);
            this.search = search;
            this.job = job;
            this.artifact = artifact;
            this.limit = limit;
            this.var = var;
        }

        @Override
        public List<Object> getJobDependencies() {
            return createJobDependencies(job);
        }

        @Override
        public String getDescription() {
            return formatDescription("Find best match for %s", compactValue(search));
        }

        @Override
        public void run(AssistantContext context) throws Exception {
            var job = context.evaluateAsString(this.job);
            var artifact = context.evaluateAsString(this.artifact);
            // A null limit means a single best match.
            var maxMatches = limit == null ? 1 : limit;
            var searchHandler = createSearchHandler(job, artifact);
            // Variables are expanded before embedding, so the search can include earlier results.
            var searchEmbedding = Embedding.createBase64(context.expandVariables(search));
            var response = searchHandler.apply(new Embedding(searchEmbedding), maxMatches);
            context.setLastResponse(response);
            if (StringUtils.isNotEmpty(var)) {
                context.setVariable(var, response);
            }
        }

        /**
         * Chooses the lookup by the artifact's sheet format: "table" and "markup" are supported. A
         * null format becomes "" and, like any other value, ends in the exception.
         */
        private BiFunction<Embedding, Integer, ObjectArray> createSearchHandler(String job, String artifact) throws Exception {
            switch (StringUtils.defaultString(JobContent.getSheetFormat(artifact))) {
                case "table":
                    var table = new EmbeddingTable(job, artifact);
                    return table::lookup;
                case "markup":
                    var document = new EmbeddingDocument(job, artifact);
                    return document::lookup;
            }
            throw new IllegalArgumentException("Unsupported file format");
        }

        @Extension
        public static class AssistantOpDescriptor extends Descriptor<AssistantOp> {

            public String getDisplayName() {
                return "Find best match";
            }
        }
    }

    /**
     * Sends a query to the model, fitted to the steps that follow it, and records the query and
     * the answer in the model conversation thread.
     */
    public static class Instruction extends AssistantOp {

        public static final String id = "instruction";

        public String query;
        public String var;

        @DataBoundConstructor
        public Instruction(String label, String query, String var) {
            super(label);
            this.query = query;
            this.var = var;
        }

        @Override
        public String getDescription() {
            return formatDescription("%s", compactValue(query));
        }

        @Override
        public void run(AssistantContext context) throws Exception {
            // expandVariables may fill this with an image found among the variables. It is then
            // sent as the message attachment.
            final var image = new AtomicReference<FileItem<?>>();
            var query = context.expandVariables(this.query, image);
            // Built before the call because it inspects the following steps to decide which answer
            // format to request.
            var branchOptions = new BranchOptions(context);
            // A new temporary assistant is created for each instruction and deleted when the block
            // ends, on success or failure.
            try (var controller = new Controller()) {
                var response = branchOptions.processMessage(query, image.get(), controller, context);
                context.setLastResponse(response);
                // The thread records the user's query without the appended option list, then the
                // published response as text.
                context.addMessageToLLMThread(query, "user");
                context.addMessageToLLMThread(context.getLastResponseText(), "assistant");
                if (StringUtils.isNotEmpty(var)) {
                    context.setVariable(var, response);
                }
            }
        }

        /**
         * Derives answer instructions from the steps after an instruction: a JSON list when a
         * for-each loop follows, a choice among branch options when branch steps follow, otherwise
         * free text. It then maps the model's answer back to a branch value.
         */
        private static class BranchOptions {

            /**
             * Maps generated ids such as "C1" to the branch option text, in insertion order. Stays
             * empty for yes/no branches and for free-text answers.
             */
            private final Map<String, String> optionText = new LinkedHashMap<>();
            private final boolean isForEachBranch;
            private final String additionalInstructions;
            /**
             * Null when no branch options were found; expandResponseText then returns the answer
             * as it is.
             */
            private Pattern optionPattern;

            public BranchOptions(AssistantContext context) {
                this.isForEachBranch = ForEachLoop.isFollowing(context);
                this.additionalInstructions = buildInstructions(context, optionText, isForEachBranch);
            }

            /**
             * Appends one "- id: option" line per coded option and then the instructions. If the
             * answer does not fit, it asks once more with only the instructions. A second unfit
             * answer lets InvalidOptionException escape to the caller.
             */
            public Object processMessage(String query, FileItem<?> attachment,
                                         Controller controller, AssistantContext context) {
                var extendedQuery = new StringBuilder(query);
                // Only coded options are listed here. For yes/no branches the words are named in
                // the instructions alone.
                optionText.forEach((id, option) -> {
                    extendedQuery.append("\r\n");
                    extendedQuery.append(String.format("- %s: %s", id, option));
                });
                if (!additionalInstructions.isEmpty()) {
                    extendedQuery.append("\r\n");
                    extendedQuery.append(additionalInstructions);
                }
                var threadMessages = context.getLLMThreadMessages();
                var responseText = controller.processMessage(extendedQuery.toString(), attachment, threadMessages, null);
                try {
                    return expandResponseText(responseText);
                } catch (InvalidOptionException e) {
                    // Remembers the thread length so the failed exchange and the retry can be
                    // removed afterwards.
                    var threadStart = context.getLLMThreadMessages().size();
                    try {
                        // The failed exchange is added to the thread temporarily so the retry is
                        // asked with it as context.
                        context.addMessageToLLMThread(extendedQuery.toString(), "user");
                        context.addMessageToLLMThread(responseText, "assistant");
                        // The retry sends only the instructions and the threadMessages value
                        // fetched before the failed exchange was added.
                        responseText = controller.processMessage(
                                additionalInstructions, attachment, threadMessages, null);
                        return expandResponseText(responseText);
                    } finally {
                        // Runs on success and on a second failure alike, so the thread never keeps
                        // the retry exchange. Instruction.run then adds the original query and the
                        // final answer.
                        context.resetLLMThreadMessagesTo(threadStart);
                    }
                }
            }

            /**
             * A null answer becomes "". Code fences are stripped first. A following for-each loop
             * gets the answer parsed as a list, and plain text is returned unchanged when no
             * option pattern was built.
             */
            private Object expandResponseText(String response) {
                if (response == null) {
                    return "";
                }
                response = Utils.stripCodeMarkdown(response);
                if (isForEachBranch) {
                    return ForEachLoop.parseSource(response);
                }
                if (optionPattern == null) {
                    return response;
                }
                // Only the last line is matched, so "Let me think\nC2" is read as "C2", while a
                // single-line answer is kept whole.
                response = response.substring(response.lastIndexOf('\n') + 1);
                return expandOptionId(response);
            }

            /**
             * The pattern must match the whole trimmed answer but only captures its start: "C2 -
             * green" captures "C2", and "Yes, it is" captures "Yes" for the case-insensitive
             * yes/no pattern.
             */
            private String expandOptionId(String response) {
                var optionMatch = optionPattern.matcher(response.trim());
                if (!optionMatch.matches()) {
                    throw new InvalidOptionException();
                }
                // Yes/no branches keep no id map, so the captured word itself is returned for the
                // branch steps to test.
                if (optionText.isEmpty()) {
                    return optionMatch.group(1);
                }
                // An id outside the map, for example "C7" when only C1 to C3 were offered, is
                // rejected like a non-matching answer.
                var text = optionText.get(optionMatch.group(1));
                if (text == null) {
                    throw new InvalidOptionException();
                }
                return text;
            }

            /**
             * Options are gathered from the run of branch steps right after this instruction.
             * Collection stops at the first non-branch step or at a branch with no options, such
             * as a loop. BranchIfYes followed by BranchIfNo gives {yes, no}, and two BranchIfOther
             * steps for "red" and "blue" give {red, blue}.
             */
            private String buildInstructions(AssistantContext context, Map<String, String> optionText, boolean isForEachBranch) {
                if (isForEachBranch) {
                    return "Respond with a list of strings in JSON format, e.g. [\"item 1\", \"item 2\", \"item 3\"]\r\nDo not add any comment.";
                }
                var options = new LinkedHashSet<String>();
                for (var op : context.getFollowingOps()) {
                    if (!(op instanceof BranchOp)) {
                        break;
                    }
                    var branchOptions = ((BranchOp) op).getBranchOptions();
                    if (branchOptions.isEmpty()) {
                        break;
                    }
                    options.addAll(branchOptions);
                }
                if (options.isEmpty()) {
                    return "";
                }
                return buildInstructions(options, optionText, context.isPreview());
            }

            /**
             * Yes/no sets are answered with the words themselves. Any other set is coded as C1, C2
             * and so on. In preview, {red, blue} becomes {red, blue, other}, coded C1 to C3, and
             * the instruction reads "Respond with one of the following options: C1, C2, C3".
             */
            private String buildInstructions(Set<String> options, Map<String, String> optionText, boolean isPreview) {
                // Only the exact sets {yes, no} and {true, false} count. A lone BranchIfYes still
                // yields {yes, no} because its options are both words.
                var yesNoBranch = options.equals(Set.of("yes", "no")) || options.equals(Set.of("true", "false"));
                if (isPreview && !yesNoBranch) {
                    options.add("other");
                }
                if (!yesNoBranch) {
                    var optionIds = new LinkedHashSet<String>();
                    for (var option : options) {
                        // Ids follow the insertion order of the options, starting at C1, and each
                        // id is stored with its option text for expandOptionId.
                        var id = String.format("C%d", optionIds.size() + 1);
                        optionIds.add(id);
                        optionText.put(id, option);
                    }
                    options = optionIds;
                    // Case-sensitive, so "c1" does not match. The digits are taken greedily, so
                    // "C12" is captured whole and then checked against the map.
                    optionPattern = Pattern.compile("(C\\d+).*");
                } else {
                    // Builds, for example, "(yes|no).*" in the set's iteration order. The order
                    // does not change what matches, because neither word is a prefix of the other.
                    var optionRegex = "(" + options.stream().collect(Collectors.joining("|")) + ").*";
                    optionPattern = Pattern.compile(optionRegex, Pattern.CASE_INSENSITIVE);
                }
                var instructions = new StringBuilder();
                instructions.append("Respond with one of the following options: ");
                instructions.append(String.join(", ", options));
                instructions.append("\r\nDo not add any comment.");
                return instructions.toString();
            }

            /**
             * Signals an answer that fits no offered option. processMessage catches it once to
             * retry.
             */
            private static class InvalidOptionException extends RuntimeException {

                private static final long serialVersionUID = 1L;
            }
        }

        @Extension
        public static class AssistantOpDescriptor extends Descriptor<AssistantOp> {

            public String getDisplayName() {
                return "Instruction";
            }
        }
    }

    /**
     * Evaluates a formula through the context and publishes the value.
     */
    public static class Calculation extends AssistantOp {

        public static final String id = "calculation";

        public String formula;
        public String var;

        @DataBoundConstructor
        public Calculation(String label, String formula, String var) {
            super(label);
            this.formula = formula;
            this.var = var;
        }

        @Override
        public String getDescription() {
            return formatDescription("Calculate: %s", compactValue(formula));
        }

        @Override
        public void run(AssistantContext context) throws Exception {
            // The evaluate flag is true here but false in Return, so the two steps evaluate
            // differently.
            var value = context.evaluate(formula, true);
            context.setLastResponse(value);
            if (StringUtils.isNotEmpty(var)) {
                context.setVariable(var, value);
            }
        }

        @Extension
        public static class AssistantOpDescriptor extends Descriptor<AssistantOp> {

            public String getDisplayName() {
                return "Calculation";
            }
        }
    }

    /**
     * Step that owns child steps and reports the answer values that an instruction placed before
     * it should offer.
     */
    public static abstract class BranchOp extends AssistantOp {

        public final List<AssistantOp> ops;
        public final Boolean collapse;

        protected BranchOp(String label, List<?> ops, Boolean collapse) {
            super(label);
            this.ops = toAssistantOpList(ops);
            // Normalized to TRUE or null, so false and null are stored the same way.
            this.collapse = Boolean.TRUE.equals(collapse) ? true : null;
        }

        @Override
        public boolean hasChildren() {
            return true;
        }

        @Override
        public List<AssistantOp> getChildren() {
            return ops;
        }

        /**
         * Read by Instruction while building its options. An empty set ends the option scan at
         * this step.
         */
        protected abstract Set<String> getBranchOptions();

        /**
         * Leading whitespace, quotes and backticks are stripped, and trailing ones plus periods,
         * before a case-insensitive comparison. "\"Yes.\"" matches "yes", while "yes, it is"
         * matches nothing.
         */
        protected static boolean isExpectedResponse(String response, String... expected) {
            response = response.replaceAll("(^[\\s\"'`]+)|([\\s\"'`.]+$)", "");
            for (var expectedOption : expected) {
                if (response.equalsIgnoreCase(expectedOption)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Descriptor shared by branch and loop steps, listing every registered step descriptor so
         * children of any type can be added.
         */
        protected static class BranchDescriptor extends Descriptor<AssistantOp> {

            public List<Descriptor<AssistantOp>> getOpDescriptors() {
                // Without a running Jenkins instance there are no registered descriptors, so the
                // list is empty.
                var jenkins = Jenkins.getInstanceOrNull();
                if (jenkins == null) {
                    return Collections.emptyList();
                }
                return jenkins.getDescriptorList(AssistantOp.class);
            }

            public Class<?> getOpClass() {
                return AssistantOp.class;
            }
        }
    }

    /**
     * Runs its children once when the previous response reads as yes or true.
     */
    public static class BranchIfYes extends BranchOp {

        public static final String id = "ifyes";

        @DataBoundConstructor
        public BranchIfYes(String label, List<?> ops, Boolean collapse) {
            super(label, ops, collapse);
        }

        @Override
        public String getDescription() {
            return formatDescription("If yes:");
        }

        @Override
        public void run(AssistantContext context) throws Exception {
            var isMatch = isExpectedResponse(context.getLastResponseText(), "yes", "true");
            // Runnable::run runs the child branch once when the context invokes it. Null is set
            // when the response does not match.
            context.setBranchIterator(isMatch ? Runnable::run : null);
        }

        @Override
        protected Set<String> getBranchOptions() {
            // Offers both words so that a preceding instruction is asked for a yes/no answer even
            // when only this branch follows.
            return Set.of("yes", "no");
        }

        @Extension
        public static class AssistantOpDescriptor extends BranchDescriptor {

            public String getDisplayName() {
                return "Branch if yes";
            }
        }
    }

    /**
     * Runs its children once when the previous response reads as no or false. Its options equal
     * BranchIfYes's, so the pair yields a single yes/no choice.
     */
    public static class BranchIfNo extends BranchOp {

        public static final String id = "ifno";

        @DataBoundConstructor
        public BranchIfNo(String label, List<?> ops, Boolean collapse) {
            super(label, ops, collapse);
        }

        @Override
        public String getDescription() {
            return formatDescription("If no:");
        }

        @Override
        public void run(AssistantContext context) throws Exception {
            var isMatch = isExpectedResponse(context.getLastResponseText(), "no", "false");
            context.setBranchIterator(isMatch ? Runnable::run : null);
        }

        @Override
        protected Set<String> getBranchOptions() {
            return Set.of("yes", "no");
        }

        @Extension
        public static class AssistantOpDescriptor extends BranchDescriptor {

            public String getDisplayName() {
                return "Branch if no";
            }
        }
    }

    /**
     * Runs its children once when the previous response equals the expected text, after the same
     * trimming and ignoring case.
     */
    public static class BranchIfOther extends BranchOp {

        public static final String id = "ifother";

        public final String expected;

        @DataBoundConstructor
        public BranchIfOther(String label, List<?> ops, Boolean collapse, String expected) {
            super(label, ops, collapse);
            this.expected = expected;
        }

        @Override
        public String getDescription() {
            return formatDescription("If %s:", expected);
        }

        @Override
        public void run(AssistantContext context) throws Exception {
            // Matches against the configured text itself. A preceding instruction has already
            // mapped its coded answer back to this text.
            var isMatch = isExpectedResponse(context.getLastResponseText(), expected);
            context.setBranchIterator(isMatch ? Runnable::run : null);
        }

        @Override
        protected Set<String> getBranchOptions() {
            return Set.of(expected);
        }

        @Extension
        public static class AssistantOpDescriptor extends BranchDescriptor {

            public String getDisplayName() {
                return "Branch if other";
            }
        }
    }

    /**
     * Loop base. Children may run many times, and EndLoop stops them through the context's
     * exiting-loop flag.
     */
    public static abstract class LoopOp extends BranchOp {

        public LoopOp(String label, List<?> ops, Boolean collapse) {
            super(label, ops, collapse);
        }

        /**
         * Clears the flag that EndLoop set, so later loops do not start with it still on.
         */
        @Override
        public void postRun(AssistantContext context) {
            context.setExitingLoop(false);
        }

        /**
         * Empty so that a preceding instruction's option scan stops at a loop.
         */
        @Override
        protected Set<String> getBranchOptions() {
            return Collections.emptySet();
        }
    }

    /**
     * Runs its children up to limit times, or stops early once EndLoop sets the exiting flag.
     */
    public static class RepeatLoop extends LoopOp {

        public static final String id = "loop";

        public final Integer limit;

        @DataBoundConstructor
        public RepeatLoop(String label, List<?> ops, Boolean collapse, Integer limit) {
            super(label, ops, collapse);
            this.limit = limit;
        }

        @Override
        public String getDescription() {
            return formatDescription("Repeat loop:");
        }

        @Override
        public void run(AssistantContext context) throws Exception {
            context.setBranchIterator(branch -> {
                // A null limit means 10 passes. A zero or negative limit runs no pass.
                var loopLimit = limit == null ? 10 : limit;
                for (var loopCount = 0; loopCount < loopLimit && !context.isExitingLoop(); loopCount++) {
                    branch.run();
                    // Preview runs the body once whatever the limit.
                    if (context.isPreview()) {
                        break;
                    }
                }
            });
        }

        @Extension
        public static class AssistantOpDescriptor extends BranchDescriptor {

            public String getDisplayName() {
                return "Repeat loop";
            }
        }
    }

    /**
     * Runs its children once per item of the previous response, exposing each item as a variable
     * or, for tabular sources, each column as its own variable.
     */
    public static class ForEachLoop extends LoopOp {

        public static final String id = "foreach";

        public String var;

        @DataBoundConstructor
        public ForEachLoop(String label, List<?> ops, Boolean collapse, String var) {
            super(label, ops, collapse);
            this.var = var;
        }

        @Override
        public String getDescription() {
            return formatDescription("For each loop:");
        }

        @Override
        public void run(AssistantContext context) throws Exception {
            context.setBranchIterator(branch -> {
                // The source is read when the iterator runs, not when this step runs, so it is the
                // last response at that moment.
                var loopSource = parseSource(context.getLastResponse());
                for (var loopItem : loopSource) {
                    if (context.isExitingLoop()) {
                        break;
                    }
                    // A named variable takes the whole item. Column variables are used only when
                    // no name is set.
                    if (StringUtils.isNotEmpty(var)) {
                        context.setVariable(var, loopItem);
                    } else if (loopSource.getColumnNames() != null) {
                        var names = loopSource.getColumnNames();
                        var values = loopItem instanceof List<?> ? (List<?>) loopItem : Collections.emptyList();
                        for (var i = 0; i < names.size(); i++) {
                            var name = names.get(i);
                            var value = i < values.size() ? values.get(i) : null;
                            context.setVariable(name, value);
                        }
                    }
                    branch.run();
                    // Preview stops after the first item.
                    if (context.isPreview()) {
                        break;
                    }
                }
            });
        }

        /**
         * True only when the very next step is a for-each loop, which makes a preceding
         * instruction ask for a JSON list.
         */
        public static boolean isFollowing(AssistantContext context) {
            var followingOps = context.getFollowingOps();
            return !followingOps.isEmpty() && followingOps.get(0) instanceof ForEachLoop;
        }

        /**
         * Accepts an ObjectArray as it is, copies a List, maps null to an empty array and uses a
         * file variable's own array form. Anything else is parsed as JSON, so the string
         * "[\"a\",\"b\"]" gives two items and text that is not a JSON array throws.
         */
        public static ObjectArray parseSource(Object source) {
            if (source instanceof ObjectArray) {
                return (ObjectArray) source;
            }
            if (source instanceof List) {
                return ObjectArray.fromList(new ArrayList<>((List<?>) source));
            }
            if (source == null) {
                return ObjectArray.fromList(Collections.emptyList());
            }
            if (source instanceof FileVariable) {
                return ((FileVariable) source).asObjectArray();
            }
            try {
                return ObjectArray.fromList(JSONArray.fromObject(source));
            } catch (JSONException e) {
                throw new RuntimeException("Unable to parse the loop source");
            }
        }

        @Extension
        public static class AssistantOpDescriptor extends BranchDescriptor {

            public String getDisplayName() {
                return "For each loop";
            }
        }
    }

    /**
     * Does nothing in run. Its postRun sets the exiting-loop flag that loop conditions check
     * before each pass.
     */
    public static class EndLoop extends AssistantOp {

        public static final String id = "break";

        @DataBoundConstructor
        public EndLoop(String label) {
            super(label);
        }

        @Override
        public String getDescription() {
            return formatDescription("End loop");
        }

        @Override
        public void run(AssistantContext context) throws Exception {
        }

        /**
         * The flag stays set until the enclosing LoopOp's postRun clears it.
         */
        @Override
        public void postRun(AssistantContext context) {
            context.setExitingLoop(true);
        }

        @Extension
        public static class AssistantOpDescriptor extends Descriptor<AssistantOp> {

            public String getDisplayName() {
                return "End loop";
            }
        }
    }

    /**
     * Evaluates a value in run and applies it as the return value in postRun, in that order.
     */
    public static class Return extends AssistantOp {

        public static final String id = "return";

        public String value;

        @DataBoundConstructor
        public Return(String label, String value) {
            super(label);
            this.value = value;
        }

        @Override
        public String getDescription() {
            return formatDescription("Return: %s", compactValue(value));
        }

        @Override
        public void run(AssistantContext context) throws Exception {
            // Only stored here. applyPendingReturnValue in postRun is what makes it take effect.
            context.setPendingReturnValue(context.evaluate(value, false));
        }

        @Override
        public void postRun(AssistantContext context) {
            context.applyPendingReturnValue();
        }

        @Extension
        public static class AssistantOpDescriptor extends Descriptor<AssistantOp> {

            public String getDisplayName() {
                return "Return";
            }
        }
    }

    /**
     * Reads a user message into the named variable, or uses the sample text in preview.
     */
    public static class ReadInput extends AssistantOp {

        public static final String id = "input";

        public String var;
        public String sample;

        @DataBoundConstructor
        public ReadInput(String label, String var, String sample) {
            super(label);
            this.var = var;
            this.sample = sample;
        }

        @Override
        public String getDescription() {
            return formatDescription("Read user input");
        }

        @Override
        public void run(AssistantContext context) throws Exception {
            if (context.isPreview()) {
                // A null sample becomes "", so preview always yields a string.
                context.setLastResponse(StringUtils.defaultString(sample));
            } else {
                var inputAttachment = new AtomicReference<FileItem<?>>();
                var inputText = context.readMessageFromInput(inputAttachment);
                // A null message means the context cannot read interactive input, and the step
                // fails instead of storing null.
                if (inputText == null) {
                    throw new RuntimeException("Interactive input is not supported in this context");
                }
                context.setLastResponse(inputText);
            }
            // Set from the last response on both paths, so the variable and the last response hold
            // the same value.
            context.setVariable(var, context.getLastResponse());
        }

        @Extension
        public static class AssistantOpDescriptor extends Descriptor<AssistantOp> {

            public String getDisplayName() {
                return "Read user input";
            }
        }
    }

    /**
     * Builds content from the configured template and the context, then adds it to the assistant's
     * output messages.
     */
    public static class WriteOutput extends AssistantOp {

        public static final String id = "output";

        public final String content;

        @DataBoundConstructor
        public WriteOutput(String label, String content) {
            super(label);
            this.content = content;
        }

        @Override
        public String getDescription() {
            return formatDescription("Write to output: %s", content);
        }

        @Override
        public void run(AssistantContext context) throws Exception {
            var content = AssistantOutput.buildContent(this.content, context);
            context.addMessageToOutput(content);
        }

        @Extension
        public static class AssistantOpDescriptor extends Descriptor<AssistantOp> {

            public String getDisplayName() {
                return "Write to output";
            }
        }
    }

    /**
     * Builds content from the context and sends it by email through a configured SMTP resource.
     */
    public static class EmailOutput extends AssistantOp {

        public static final String id = "email";

        public final String server;
        public final String to;
        public final String subject;
        public final String content;

        @DataBoundConstructor
        public EmailOutput(String label, String server, String to, String subject, String content) {
            super(label);
            this.server = server;
            this.to = to;
            this.subject = subject;
            this.content = content;
        }

        @Override
        public String getDescription() {
            return formatDescription("Send email: %s", content);
        }

        @Override
        public void run(AssistantContext context) throws Exception {
            // AssistantOutput is closed once the send finishes or fails. contentName() supplies
            // the name the email output uses for the content.
            try (var output = new AssistantOutput(content, context)) {
                output.run(new OutputEmail(server, to, null, subject, output.contentName(), null, null, null, false));
            }
        }

        @Extension
        public static class AssistantOpDescriptor extends Descriptor<AssistantOp> {

            public String getDisplayName() {
                return "Send email";
            }

            /**
             * Lists the names of configured SMTP resources as the server choices.
             */
            public ListBoxModel doFillServerItems() {
                var items = new ListBoxModel();
                Configuration.get().getResourceNames(SmtpResource.class).forEach(items::add);
                return items;
            }
        }
    }

    /**
     * Builds content from the context and posts it to a channel of a configured Slack workspace,
     * closing the output afterwards.
     */
    public static class SlackOutput extends AssistantOp {

        public static final String id = "slack";

        public final String workspace;
        public final String channel;
        public final String content;

        @DataBoundConstructor
        public SlackOutput(String label, String workspace, String channel, String content) {
            super(label);
            this.workspace = workspace;
            this.channel = channel;
            this.content = content;
        }

        @Override
        public String getDescription() {
            return formatDescription("Post to Slack: %s", content);
        }

        @Override
        public void run(AssistantContext context) throws Exception {
            try (var output = new AssistantOutput(content, context)) {
                output.run(new OutputSlack(workspace, channel, output.contentName(), null, null, false));
            }
        }

        @Extension
        public static class AssistantOpDescriptor extends Descriptor<AssistantOp> {

            public String getDisplayName() {
                return "Post to Slack";
            }

            /**
             * Lists the names of configured Slack resources as the workspace choices.
             */
            public ListBoxModel doFillWorkspaceItems() {
                var items = new ListBoxModel();
                Configuration.get().getResourceNames(SlackResource.class).forEach(items::add);
                return items;
            }
        }
    }
}
