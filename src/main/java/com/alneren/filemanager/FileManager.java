/*
 * Runs an ordered list of FileOps against a FileContext, either for a build or for a preview. In a
 * build, the context gets the build variables, an artifact tracker for the workspace and the build
 * logger. In a preview, variables are parsed from a JSON string and the result, including any
 * failure, is rendered through a View.OutputSupplier. Ops come from a list or from the "ops" array
 * of a JSON config and serialize back the same way. applyOps walks the list in order and recurses
 * into children of ops that branch.
 */
package com.alneren.filemanager;

import com.alneren.JsonHelper;
import com.alneren.views.View;

import hudson.FilePath;
import hudson.model.BuildListener;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.sf.json.JSONObject;

public class FileManager {
    private final List<FileOp> ops;

    public static void preview(JSONObject config, String variables, View.OutputSupplier outputSupplier) throws Exception {
        // A failure while the ops run is captured in the rendered preview rather than thrown,
        // because executeForPreview catches it.
        FileManager manager = new FileManager(config);
        FilePreview preview = manager.executeForPreview(variables);
        preview.renderView(outputSupplier);
    }

    public FileManager(List<FileOp> ops) {
        this.ops = ops;
    }

    public FileManager(JSONObject json) {
        // A missing "ops" key yields null from optJSONArray, which toFileOpList turns into an
        // empty list.
        this.ops = FileOp.toFileOpList(json.optJSONArray("ops"));
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("ops", JsonHelper.toJson(ops, FileOp::toJson));
        return json;
    }

    public List<FileOp> getOps() {
        return ops;
    }

    public Map<String, String> executeForBuild(Map<String, Object> variables, FilePath workspace,
            BuildListener listener) throws Exception {
        ArtifactTracker artifacts = new ArtifactTracker(workspace);

        try (FileContext context = new FileContext(variables, artifacts, listener.getLogger())) {
            // The returned map is the tracker's live map, filled as the context requests workspace
            // files. The context is closed after the return value is taken.
            applyOps(ops, context);
            return artifacts.names;
        }
    }

    public FilePreview executeForPreview(String variables) throws Exception {
        try (FileContext context = new FileContext(JSONObject.fromObject(variables))) {
            try {
                // If an op fails, the preview is built from the exception and the state the
                // context reached; the outer try still closes the context.
                applyOps(ops, context);
                return FilePreview.create(null, context, ops);
            } catch (Exception e) {
                return FilePreview.create(e, context, ops);
            }
        }
    }

    /**
     * A disabled op is skipped along with its children. setLastAttemptedOp runs before log and
     * run, so the context holds the op in progress if it throws. Children run through
     * iterateBranch only when the op has them and the context reports branching after run. Checked
     * exceptions are wrapped because forEach cannot throw them, and runtime ones pass through
     * unwrapped.
     */
    private static void applyOps(List<FileOp> ops, FileContext context) {
        ops.forEach(op -> {
            if (!op.isDisabled()) {
                try {
                    context.setLastAttemptedOp(op);
                    context.log(op.getDescription());
                    op.run(context);

                    if (op.hasChildren() && context.isBranching()) {
                        context.iterateBranch(() -> applyOps(op.getChildren(), context));
                    }
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Resolves each requested file name to a workspace child and records it. Insertion order is
     * kept, and repeated names collapse to one entry.
     */
    private static class ArtifactTracker implements Function<String, FilePath> {
        private final FilePath workspace;
        private final Map<String, String> names;

        public ArtifactTracker(FilePath workspace) {
            this.workspace = workspace;
            this.names = new LinkedHashMap<>();
        }

        @Override
        public FilePath apply(String fileName) {
            FilePath file = workspace.child(fileName);
            names.put(fileName, fileName);
            return file;
        }
    }
}
