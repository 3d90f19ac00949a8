/*
 * Renders a directory preview for a file operation. create finds where the last attempted
 * operation sits inside a nested operation list, and the constructor stores that position with the
 * directory as JSON metadata. renderView then sends the directory listing, the metadata and, when
 * anything failed, an error view through the same output supplier, in that order.
 */
package com.alneren.filemanager;

import com.alneren.ErrorHandler;
import com.alneren.views.View;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;

public class FilePreview {
    private final Exception error;
    private final FileContext context;
    private final JSONObject metadata;

    /**
     * The index is null when the context's last attempted op is not found in ops or any of their
     * children.
     */
    public static FilePreview create(Exception error, FileContext context, List<FileOp> ops) {
        List<Integer> index = calculateOpIndex(context.getLastAttemptedOp(), ops);
        return new FilePreview(error, context, index);
    }

    public FilePreview(Exception error, FileContext context, List<Integer> index) {
        this.error = error;
        this.context = context;
        this.metadata = new JSONObject();
        this.metadata.put("path", context.getDirectory());
        this.metadata.put("index", index);
    }

    public void renderView(View.OutputSupplier outputSupplier) throws Exception {
        // An error given at construction takes precedence; a listing failure is kept only when
        // none was given.
        Exception error = this.error;

        try {
            FileDriver driver = context.getDriver();
            Path directoryPath = context.getDirectoryPath();
            driver.enumerateToOutputSupplier(directoryPath, outputSupplier);
        } catch (Exception outputError) {
            if (error == null) {
                error = outputError;
            }
        }

        // The metadata is written even when listing failed, but an exception thrown here
        // propagates and the error view is never rendered.
        try (OutputStream stream = outputSupplier.get("json", "application/json", "metadata")) {
            IOUtils.write(metadata.toString(), stream, StandardCharsets.UTF_8);
        }

        if (error != null) {
            ErrorHandler handler = new ErrorHandler(error, "Preview Failed", null);
            handler.renderView(outputSupplier, "error");
        }
    }

    /**
     * Depth-first search by reference identity that returns the chain of positions from the top
     * list down. For ops [a, b] where b has children [c, d], searching for d returns [1, 1].
     * Returns null when the op is not found at any depth.
     */
    private static List<Integer> calculateOpIndex(FileOp searchOp, List<FileOp> ops) {
        for (int i = 0; i < ops.size(); i++) {
            FileOp op = ops.get(i);

            if (op == searchOp) {
                List<Integer> index = new ArrayList<>();
                index.add(i);

                return index;
            }

            if (op.hasChildren()) {
                List<Integer> index = calculateOpIndex(searchOp, op.getChildren());

                if (index != null) {
                    // Prepending this level's position keeps the list ordered outermost first.
                    index.add(0, i);
                    return index;
                }
            }
        }

        return null;
    }
}
