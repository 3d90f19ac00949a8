/*
 * Gathers the state of an assistant run as JSON and writes each part to a View output for preview.
 * That state is its chat messages, variables, output tables and the position of the last attempted
 * operation. create finds that operation in the nested op tree before building the preview. A
 * second constructor wraps a ready-made root object instead, and only that root is written.
 * renderView emits chat, then metadata, variables and tables when present, and the error last.
 */
package com.alneren.ai;

import com.alneren.ErrorHandler;
import com.alneren.JenkinsUtils;
import com.alneren.TableMaximumSizeException;
import com.alneren.views.View;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;

public class AssistantPreview {
	/**
	 * Set only by the root-only constructor, which leaves every other field null. Then only the
	 * root and no error is written.
	 */
	private final JSONObject root;
	private final Exception error;
	private final JSONArray messages;
	private final JSONObject variables;
	private final JSONObject tables;
	private final JSONObject metadata;

	public static AssistantPreview create(Exception error, AssistantContext context,
			JSONObject applied, List<AssistantOp> ops) {
		// A path of list positions from the top-level ops down through children. It is null when
		// the op is not found in the tree.
		List<Integer> index = calculateOpIndex(context.getLastAttemptedOp(), ops);
		return new AssistantPreview(error, context, applied, index);
	}

	public AssistantPreview(JSONObject root) {
		this.root = root;
		error = null;
		messages = null;
		variables = null;
		tables = null;
		metadata = null;
	}

	public AssistantPreview(Exception error, AssistantContext context,
			JSONObject applied, List<Integer> index) {
		root = null;
		this.error = error;
		messages = context.getLLMThreadMessages();
		variables = gatherVariables(context);
		tables = getOutputTables();
		metadata = gatherMetadata(context, applied, index);
	}

	public void renderView(View.OutputSupplier outputSupplier) throws Exception {
		try {
			if (root != null) {
				// Root takes priority over messages. Both are written under "chat", with different
				// content types.
				try (OutputStream stream = outputSupplier.get("chat", "application/json", "root")) {
					IOUtils.write(root.toString(), stream, StandardCharsets.UTF_8);
				}
			} else if (messages != null) {
				try (OutputStream stream = outputSupplier.get("chat", "application/chat+json", "root")) {
					IOUtils.write(messages.toString(), stream, StandardCharsets.UTF_8);
				}
			}

			if (metadata != null) {
				try (OutputStream stream = outputSupplier.get("json", "application/json", "metadata")) {
					IOUtils.write(metadata.toString(), stream, StandardCharsets.UTF_8);
				}
			}
			if (variables != null) {
				try (OutputStream stream = outputSupplier.get("json", "application/json", "variables")) {
					IOUtils.write(variables.toString(), stream, StandardCharsets.UTF_8);
				}
			}
			if (tables != null) {
				try (OutputStream stream = outputSupplier.get("json", "application/json", "tables")) {
					IOUtils.write(tables.toString(), stream, StandardCharsets.UTF_8);
				}
			}

			// The error view comes after any partial data, so the preview still shows what was
			// gathered before the failure.
			if (error != null) {
				ErrorHandler handler = new ErrorHandler(error, "Preview Failed", null);
				handler.renderView(outputSupplier, "error");
			}
		} catch (RuntimeException ex) {
			// the original error takes precedence over one raised while rendering
			throw (error != null) ? error : ex;
		}
	}

	private static JSONObject gatherVariables(AssistantContext context) {
		Map<String, Object> vars = context.getVariables();
		return JenkinsUtils.encodePreviewVariables(vars);
	}

	private static JSONObject gatherMetadata(AssistantContext context,
			JSONObject applied, List<Integer> index) {
		Object lastResponse = JenkinsUtils.encodePreviewVariable(context.getLastResponse());
		Object returnValue = JenkinsUtils.encodePreviewVariable(context.getReturnValue());
		JSONObject metadata = new JSONObject();
		metadata.put("index", index);
		metadata.put("applied", applied);
		// The two keys are added to the applied entry as read back from metadata. This requires
		// applied to be a non-null JSON object, or getJSONObject fails.
		metadata.getJSONObject("applied").put("lastResponse", lastResponse);
		metadata.getJSONObject("applied").put("returnValue", returnValue);
		return metadata;
	}

	private static JSONObject getOutputTables() {
		JSONObject tables = new JSONObject();
		JobContent output = JobContent.getOutput();
		// Each sheet of the job output becomes a key whose value is an array of rows. Each row is
		// an array of cells passed through makeJSONSafe.
		output.forEachSheet((name, format) -> {
			tables.put(name, new JSONArray());
			JSONArray rows = tables.getJSONArray(name);
			try {
				output.saveOutputTableSheet(name, row->{
					rows.add(new JSONArray());
					JSONArray jsonRow = rows.getJSONArray(rows.size()-1);
					row.stream().map(Utils::makeJSONSafe).forEach(jsonRow::add);
					// The size is checked after each add, so the exception first fires on row 101
					// and the preview keeps 101 rows. The exception ends that sheet only, and the
					// catch moves on to the next sheet.
					if (rows.size()>100) {
						throw new TableMaximumSizeException();
					}
				});
			} catch (TableMaximumSizeException ex) {
				// the preview only keeps the first rows
			}
		});
		// Null when there are no sheets, so renderView writes no "tables" part.
		return tables.isEmpty()?null:tables;
	}

	/**
	 * A depth-first search that compares ops by identity, not equals. If the op is child 2 of
	 * top-level op 1, the recursion returns [2], and add(0, 1) prepends the parent to give [1, 2].
	 */
	private static List<Integer> calculateOpIndex(AssistantOp searchOp, List<AssistantOp> ops) {
		for (int i = 0; i < ops.size(); i++) {
			AssistantOp op = ops.get(i);
			if (op == searchOp) {
				List<Integer> index = new ArrayList<>();
				index.add(i);
				return index;
			}
			if (op.hasChildren()) {
				List<Integer> index = calculateOpIndex(searchOp, op.getChildren());
				if (index != null) {
					index.add(0, i);
					return index;
				}
			}
		}
		return null;
	}
}
