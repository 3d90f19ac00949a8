/*
 * Builds an assistant from its editor JSON (ops and tables) and runs it as a Jenkins build or as
 * an editor preview. Both paths create the tables, then walk the op tree with applyOps against an
 * AssistantContext. The build path saves the result or the error, then the chat logs, output
 * tables and finally the index as artifacts. The preview path counts the ops reached and records
 * which branches were entered. A later preview can then replay them through setAppliedState.
 */
package com.alneren.ai;

import com.alneren.ErrorHandler;
import com.alneren.JsonHelper;
import com.alneren.views.View;

import hudson.FilePath;
import hudson.model.AbstractBuild;
import hudson.model.BuildListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class AssistantInstance {

    private final List<AssistantOp> ops;
    private final List<AssistantTable> tables;

    /**
     * Entry point for an editor preview: it builds, runs and renders in one call.
     */
    public static void preview(JSONObject config, JSONObject lastApplied, JSONObject variables, View.OutputSupplier outputSupplier) throws Exception {
        AssistantInstance instance = new AssistantInstance(config);
        AssistantPreview preview = instance.executeForPreview(variables, lastApplied);
        preview.renderView(outputSupplier);
    }

    public AssistantInstance(List<AssistantOp> ops, List<AssistantTable> tables) {
        this.ops = ops != null ? ops : Collections.emptyList();
        this.tables = tables != null ? tables : Collections.emptyList();
    }

    /**
     * A null or JSON-null config gives an instance with no ops. Tables listed under "tables" are
     * built first. Any tableData entry without a matching table then gets a table whose columns
     * come from that entry's first row.
     */
    public AssistantInstance(JSONObject json) {
        if(json == null || json.isNullObject())
            json = new JSONObject();
        this.ops = AssistantOp.toAssistantOpList(json.optJSONArray("ops"));
        this.tables = new ArrayList<>();

        JSONArray jsonTables = json.optJSONArray("tables");
        JSONObject tableData = json.optJSONObject("tableData");

        final Set<String> initializedTableNames = new HashSet<>();

        if(jsonTables != null) {
            for(int i = 0; i < jsonTables.size(); ++i) {
                AssistantTable table = new AssistantTable(jsonTables.getJSONObject(i), tableData);
                tables.add(table);
                initializedTableNames.add(table.name);
            }
        }

        if(tableData != null) {
            tableData.forEach((name, rows) -> {
                if(!initializedTableNames.contains(name)) {
                    JSONArray columns = ((JSONArray)rows).getJSONArray(0);
                    tables.add(new AssistantTable((String)name, "", columns, tableData));
                }
            });
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("ops", JsonHelper.toJson(ops, AssistantOp::toJson));
        json.put("tables", JsonHelper.toJson(tables));
        return json;
    }

    public List<AssistantOp> getOps() {
        return ops;
    }

    public List<AssistantTable> getTables() {
        return tables;
    }

    /**
     * Each artifact file name is recorded in the given map. A failure while running ops or saving
     * the return value is saved as Result.problem, reported to the listener, and makes the method
     * return false. The logs, tables and index are saved either way, with the index last so that
     * it lists the rest.
     */
    public boolean executeForBuild(Map<String, Object> variables, Map<String, String> artifacts, AbstractBuild<?, ?> build, BuildListener listener) throws Exception {
        ArtifactTracker artifactTracker = new ArtifactTracker(build.getWorkspace(), artifacts);
        try(AssistantContext context = new AssistantContext(variables, artifactTracker, build, listener.getLogger())) {
            boolean buildSuccess = true;

            try {
                tables.forEach(AssistantTable::create);
                applyOps(null, ops, context, op -> {});
                context.saveReturnValue();
            }
            catch(Exception e) {
                String errorMessage = ErrorHandler.messageFromException(e);
                context.saveErrorMessage(errorMessage);
                listener.error(errorMessage);
                buildSuccess = false;
            }

            context.saveChatLogs();
            context.saveOutputTables();
            context.saveIndex();

            return buildSuccess;
        }
    }

    /**
     * An exception does not escape; it is passed into the preview together with the applied state
     * recorded so far.
     */
    public AssistantPreview executeForPreview(JSONObject variables, JSONObject lastApplied) throws Exception {
        try(AssistantContext context = new AssistantContext(variables)) {
            tables.forEach(AssistantTable::create);
            context.setAppliedState(lastApplied);

            final JSONObject applied = new JSONObject();
            applied.put("count", 0);
            applied.put("branches", new JSONArray());
            JSONArray appliedBranches = applied.getJSONArray("branches");

            try {
                // The callback runs after an op has run or been skipped and before its children,
                // so the count follows pre-order. That is the same order in which isApplied later
                // uses it up.
                applyOps(null, ops, context, op -> {
                    applied.put("count", applied.getInt("count") + 1);
                    if(op.hasChildren()) appliedBranches.add(context.isBranching());
                });
                return AssistantPreview.create(null, context, applied, ops);
            }
            catch(Exception e) {
                return AssistantPreview.create(e, context, applied, ops);
            }
        }
    }

    /**
     * Disabled ops are filtered out first, so followingOps lists only enabled ones. For each op:
     * set the context fields, log, run it unless it is being replayed, report it, enter its
     * children if it turned branching on, then call postRun. The method stops early once the
     * context reports an exit.
     */
    private static void applyOps(AssistantOp parent, List<AssistantOp> ops, AssistantContext context, Consumer<AssistantOp> opCallback) {
        List<AssistantOp> activeOps = ops.stream().filter(op -> !op.isDisabled()).toList();
        for(int i = 0; i < activeOps.size(); i++) {
            try {
                AssistantOp op = activeOps.get(i);
                List<AssistantOp> followingOps = activeOps.subList(i + 1, activeOps.size());
                context.setParentOp(parent);
                context.setLastAttemptedOp(op);
                context.setFollowingOps(followingOps);
                context.log(op.getDescription());
                if(!context.isApplied(op)) {
                    op.run(context);
                }
                opCallback.accept(op);
                if(op.hasChildren() && context.isBranching())
                    context.iterateBranch(() -> applyOps(op, op.getChildren(), context, opCallback));
                op.postRun(context);
                if(context.isExitingLoop())
                    return;
            }
            catch(RuntimeException e) {
                // RuntimeExceptions are rethrown unchanged so they are not wrapped again; checked
                // ones are wrapped so that callers and lambdas only deal with unchecked
                // exceptions.
                throw e;
            }
            catch(Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Resolves artifact file names inside the build workspace and records each one in the shared
     * map, using the file name as both key and value.
     */
    private static class ArtifactTracker implements Function<String, FilePath> {

        private final FilePath workspace;
        private final Map<String, String> names;

        public ArtifactTracker(FilePath workspace, Map<String, String> names) {
            this.workspace = workspace;
            this.names = names;
        }

        @Override
        public FilePath apply(String fileName) {
            FilePath file = workspace.child(fileName);
            names.put(fileName, fileName);
            return file;
        }
    }

}
