/*
 * Drives one assistant conversation to its final text reply, letting a caller-supplied handler
 * answer the function calls the model asks for. run starts a thread and run with accept as the
 * event callback, and accept records the thread id, run id, latest reply text and pending calls as
 * events arrive. Between event streams, run executes the pending calls through executeCalls and
 * submits their outputs. It repeats until no calls remain or the pass cap is hit, and deletes the
 * thread whenever its id was recorded.
 */
package com.alneren.ai;

import com.alneren.JsonHelper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

public class ThreadRunner {
	private static final Logger LOGGER = Logger.getLogger(ThreadRunner.class.getName());
	private static final int MAX_PASSES = 10;
	private static final int MAX_STEP_TIME = 10;

	private final Map<String, JSONObject> functionCalls = new LinkedHashMap<>();
	private final OpenAiApi api;
	private final String assistantId;
	private String threadId = null;
	private String runId = null;
	private String response = null;
	private int pass = 1;
	private long stepStart;

	public ThreadRunner(OpenAiApi api, String assistantId) {
		this.api = api;
		this.assistantId = assistantId;
	}

	/**
	 * Returns the last text reply seen, or null if none arrived. An AbortException from the
	 * handler propagates out after the thread is deleted. A step timeout instead cancels the run
	 * and returns whatever reply was recorded so far.
	 */
	public String run(Object messageContent, OpenAiApi.ModelType modelType, OpenAiApi.ResponseType responseType, BiFunction<String, JSONObject, String> handler) throws IOException {
		try {
			api.createThreadAndRun(assistantId, responseType, modelType, messageContent, this::accept);

			pass = 1;
			// The loop only reads state that accept filled in, so it relies on each api call
			// having delivered its events before returning.
			while (!isEmpty()) {
				JSONArray outputs = executeCalls(handler);

				// With MAX_PASSES at 10, the handler runs for at most nine batches: the batch that
				// raises pass to 10 is executed, but its outputs are not submitted.
				if (++pass >= MAX_PASSES) { 
					LOGGER.warning("Exceeded max passes");
					break;
				}

				// Cleared before submitting so that isEmpty only sees the calls requested by the
				// next event stream.
				functionCalls.clear();
				api.submitOutput(threadId, runId, outputs, this::accept);
			}
		}
		catch (TimeoutException e) {
			LOGGER.warning("Exceeded max step time");
			api.cancelRun(threadId, runId);
		}
		finally {
			if (threadId != null)
				api.deleteThread(threadId);
		}

		return response;
	}

	/**
	 * True when there is nothing to answer: no thread or run id was received, or the last stream
	 * requested no calls.
	 */
	private boolean isEmpty() {
		return threadId == null  || runId == null || functionCalls.isEmpty();
	}

	/**
	 * Event callback for both the initial stream and each output submission. Besides updating this
	 * object's fields, it can throw TimeoutException out through the api call when a step runs too
	 * long.
	 */
	private void accept(String event, String data) {
		if (event.equals("thread.created")) {
			JSONObject json = JSONObject.fromObject(data);
			threadId = json.getString("id");
		}
		else if (event.equals("thread.message.completed")) {
			JSONObject json = JSONObject.fromObject(data);
			JSONArray content = json.getJSONArray("content");
			content.forEach(item -> {
				JSONObject jsonItem = (JSONObject)item;
				// Each text item overwrites response, so the last text part of the last completed
				// message wins; the raw text is logged before think blocks are removed.
				if ("text".equals(jsonItem.optString("type"))) {
					response = jsonItem.getJSONObject("text").getString("value");
					LOGGER.info(String.format("RESPONSE %d: %s", pass, response));
					response = Utils.stripThinkTags(response);
				}
			});
		}
		else if (event.startsWith("thread.run.")) {
			// Drops the 11-character prefix thread.run., so thread.run.step.delta becomes
			// step.delta.
			String runEvent = event.substring(11);
			if (runEvent.equals("created")) {
				JSONObject json = JSONObject.fromObject(data);
				runId = json.getString("id");
			}
			else if (runEvent.equals("step.created")) {
				// Start time of the current step, which is the reference for the timeout check on
				// later deltas.
				stepStart = System.nanoTime();
			}
			else if (runEvent.equals("step.delta")) {
				// Abort the run when a single step streams for too long
				final long nanosPerSecond = 1000L * 1000L * 1000L;
				// MAX_STEP_TIME is in seconds, so the limit is 10 × 10^9 ns, computed in long
				// arithmetic.
				if (System.nanoTime() - stepStart > MAX_STEP_TIME * nanosPerSecond)
					throw new TimeoutException();  
			}
			else if (runEvent.equals("requires_action")) {
				JSONObject json = JSONObject.fromObject(data);
				JSONObject action = json.getJSONObject("required_action");

				if (action != null) {
					JSONObject toolOutputs = action.getJSONObject("submit_tool_outputs");
					if (toolOutputs != null) {
						toolOutputs.getJSONArray("tool_calls").forEach(toolObject -> {
							JSONObject tool = (JSONObject)toolObject;

							if (tool.getString("type").equals("function")) {
								String callId = tool.getString("id");
								JSONObject function = tool.getJSONObject("function");

								LOGGER.info(String.format("RESPONSE %d: %s", pass, JsonHelper.toString(function)));
								// Keyed by call id in arrival order; a repeated id replaces the
								// earlier function, and tool calls that are not functions are
								// skipped.
								functionCalls.put(callId, function);
							}
						});
					}
				}
			}
			else if (runEvent.matches("completed|incomplete|failed|cancelled|expired|step\\.completed")) {
				JSONObject json = JSONObject.fromObject(data);
				JSONObject usage = json.getJSONObject("usage");
				// Run-level and step-level completions share this branch; the label only changes
				// the log line and whether a status other than completed is warned about.
				String type = runEvent.startsWith("step") ? "STEP" : "RUN";

				// Token counts are logged only when usage is not a JSON null.
				if (!JSONUtils.isNull(usage)) {
					int prompt = usage.getInt("prompt_tokens");
					int completion = usage.getInt("completion_tokens");
					int total = usage.getInt("total_tokens");
					LOGGER.info(String.format("%s TOKENS: %d+%d=%d", type, prompt, completion, total));
				}

				if (type.equals("RUN") && !runEvent.equals("completed"))
					LOGGER.warning(String.format("Run %s", runEvent));
			}
		}
	}

	/**
	 * Produces one output per pending call, in the order the calls arrived. Arguments arrive as a
	 * JSON string and are parsed before the handler sees them.
	 */
	private JSONArray executeCalls(BiFunction<String, JSONObject, String> handler) {
		JSONArray outputs = new JSONArray();

		for (Map.Entry<String, JSONObject> entry : functionCalls.entrySet()) {
			try {
				String callId = entry.getKey();
				String functionId = entry.getValue().getString("name");
				JSONObject functionParms = JSONObject.fromObject(entry.getValue().getString("arguments"));

				String functionResult = handler.apply(functionId, functionParms);
				JSONObject output = new JSONObject();
				output.put("tool_call_id", callId);
				output.put("output", functionResult);
				outputs.add(output);
				LOGGER.info(String.format("OUTPUT %d: %s", pass, output.getString("output")));
			}
			catch (AbortException e) {
				// Rethrowing lets the handler end the whole run rather than a single call.
				throw e;
			}
			catch (RuntimeException e) {
				// Any other failure, including unparsable arguments, still yields an output for
				// this call id, with [FAILED] as its text.
				outputs.add(new JSONObject().element("tool_call_id", entry.getKey()).element("output", "[FAILED]"));
				LOGGER.log(Level.WARNING, "Tool call failed", e);
			}
		}

		return outputs;
	}

	public static class AbortException extends RuntimeException {
		private static final long serialVersionUID = -98607391507576930L;
	}

	public static class TimeoutException extends RuntimeException {
		private static final long serialVersionUID = 3164506149616590406L;
	}
}
