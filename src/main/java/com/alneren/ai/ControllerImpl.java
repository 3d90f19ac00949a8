/*
 * Turns a user message into an OpenAI assistant run whose tools can read job sheets, write output
 * tables or start Jenkins builds. processMessage picks a query type from the configured lists,
 * expands the query, uploads any image, makes sure the assistant exists, and then routes each tool
 * call through processFunctionCall. That dispatcher looks in the static DESCRIPTORS map first and
 * then in runnableJobMap, which buildTools fills when createAssistant builds the tool list.
 * JobRunner schedules a build from the model's arguments and turns the build artifact into text or
 * a table. A FunctionMonitor can veto any call, which ends the run.
 */
package com.alneren.ai;

import com.alneren.Configuration;
import com.alneren.DataSheet;
import com.alneren.JenkinsUtils;
import com.alneren.ListUtils;
import com.alneren.RunContext;
import com.alneren.ai.DescriptorForAi.AiDescription;
import com.alneren.ai.OpenAiApi.ModelType;
import com.alneren.ai.OpenAiApi.ResponseType;
import com.alneren.ai.Utils.TableBuilder;
import com.alneren.auth.AuthUtils;
import com.alneren.compiler.ObjectArray;
import com.alneren.remoting.RemoteUserContext;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import hudson.model.AbstractBuild;
import hudson.model.AbstractProject;
import hudson.model.Cause;
import hudson.model.Cause.UpstreamCause;
import hudson.model.CauseAction;
import hudson.model.Describable;
import hudson.model.FileParameterDefinition;
import hudson.model.FileParameterValue;
import hudson.model.Job;
import hudson.model.ParameterValue;
import hudson.model.ParametersAction;
import hudson.model.ParametersDefinitionProperty;
import hudson.model.Queue;
import hudson.model.Queue.Item;
import hudson.model.Run;
import hudson.model.SimpleParameterDefinition;
import hudson.model.User;
import hudson.model.queue.QueueTaskFuture;
import hudson.security.ACL;
import hudson.security.ACLContext;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jenkins.model.ParameterizedJobMixIn;
import jenkins.util.VirtualFile;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

@SuppressFBWarnings(value = { "VA_FORMAT_STRING_USES_NEWLINE" })
public class ControllerImpl<T extends ControllerImpl<T>> implements Describable<T> {
	private static final Logger LOGGER = Logger.getLogger(ControllerImpl.class.getName());
	// Keyed by the function id that the model calls. The LinkedHashMap keeps insertion order, so
	// buildTools registers the read tools in the order initDescriptors puts them.
	private static final Map<String, DescriptorForAi<?>> DESCRIPTORS = initDescriptors();
	// Matches "/quick" only as a separate word, in any case: "Summarise /quick" matches,
	// "Summarise/quick" does not, because a start of input or whitespace must come before the
	// slash.
	private static final Pattern QUICK_PATTERN = Pattern.compile("(^|\\s+)/quick($|\\s+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	// The tool ids are spliced in so the prompt names exactly the functions that buildTools
	// registers; the trailing %s receives the configured instructions in createAssistant.
	private static final String JOB_QUERY_INSTRUCTIONS =
		"You are an assistant that can answer questions by reading data from a number of jobs.\r\n"
		+ "Each job contains a number of sheets, which are described by the `" + ReadJobDesign.id + "` function.\r\n"
		+ "Each sheet can be in one of two formats: 'document' or 'table'.\r\n"
		+ "To read a 'document' sheet, use the '" + ReadDocument.id + "' function.\r\n"
		+ "To read a 'table' sheet, first retrieve the structure using the '" + ReadTableDesign.id
		+ "' function, and then read the content using the '" + ReadTableContents.id
		+ "' function. Use a filter to retrieve only the rows that are needed to answer the question.\r\n"
		+ "%s";

	protected String name;
	protected String assistantId;
	protected String instructions;
	// These hold job names; whether each list is empty decides the query type, and the job names
	// are resolved with SYSTEM rights.
	protected List<?> sourceJobs;
	protected List<?> runnableJobs;
	protected List<?> vectorStores;
	// When set, the create-output-table tool is offered and the write tool is offered even before
	// any output table exists.
	protected boolean allowNewTables;

	// Transient, so it is false after construction or deserialisation; the first message
	// afterwards pushes the current name, instructions and tools once to an already existing
	// assistant.
	private transient boolean assistantInitialized;
	// Keyed by JobRunner id (job name plus "-tool"). It is rebuilt on every buildTools call and is
	// what processFunctionCall uses to resolve job tools.
	private transient Map<String, JobRunner> runnableJobMap;

	// With empty strings and lists, determineQueryType yields Simple until the controller is
	// configured.
	public ControllerImpl() {
		this.assistantInitialized = false;
		this.name = "";
		this.assistantId = "";
		this.instructions = "";
		this.sourceJobs = Collections.emptyList();
		this.runnableJobs = Collections.emptyList();
		this.vectorStores = Collections.emptyList();
		this.allowNewTables = false;
	}

	// "name" is required, and getString throws if it is absent; the other keys fall back to empty
	// values, and the list strings are parsed by the setters.
	public ControllerImpl(JSONObject config) {
		this.assistantInitialized = false;
		this.name = config.getString("name");
		this.assistantId = config.optString("assistantId", "");
		this.instructions = config.optString("instructions", "");
		setSourceJobsAsString(config.optString("sourceJobs", ""));
		setRunnableJobsAsString(config.optString("runnableJobs", ""));
		setVectorStoresAsString(config.optString("vectorStores", ""));
		this.allowNewTables = config.optBoolean("allowNewTables");
	}

	public ControllerImpl(String name, String assistantId, String instructions, List<Object> sourceJobs, List<Object> runnableJobs, List<Object> vectorStores, boolean allowNewTables) {
		this.assistantInitialized = false;
		this.name = name;
		this.assistantId = assistantId;
		this.instructions = instructions;
		this.sourceJobs = sourceJobs;
		this.runnableJobs = runnableJobs;
		this.vectorStores = vectorStores;
		this.allowNewTables = allowNewTables;
	}

	public String getName() {
		return name;
	}

	public String getAssistantId() {
		return assistantId;
	}

	public String getInstructions() {
		return instructions;
	}

	// Converts the stored string form through ListUtils.stringToList; the getters below reverse
	// this and return "" in place of an empty result.
	@DataBoundSetter
	public void setSourceJobsAsString(String jobsAsString) {
		sourceJobs = ListUtils.stringToList(jobsAsString, false);
	}

	@DataBoundSetter
	public void setRunnableJobsAsString(String jobsAsString) {
		runnableJobs = ListUtils.stringToList(jobsAsString, false);
	}

	@DataBoundSetter
	public void setVectorStoresAsString(String vectorStoresAsString) {
		vectorStores = ListUtils.stringToList(vectorStoresAsString, false);
	}

	public String getSourceJobsAsString() {
		return StringUtils.defaultIfEmpty(ListUtils.stringFromList(sourceJobs), "");
	}

	public String getRunnableJobsAsString() {
		return StringUtils.defaultIfEmpty(ListUtils.stringFromList(runnableJobs), "");
	}

	public String getVectorStoresAsString() {
		return StringUtils.defaultIfEmpty(ListUtils.stringFromList(vectorStores), "");
	}

	public boolean getAllowNewTables() {
		return allowNewTables;
	}

	// Returns the assistant's reply or the fixed refusal text, and returns null when a
	// FunctionMonitor aborted a call. Any other failure is logged and rethrown as a
	// ControllerException with a generic message, so internal details stay out of the reply.
	public String processMessage(String query, FileItem<?> attachment, JSONArray threadMessages, FunctionMonitor monitor) throws ControllerException {
		OpenAiApi api = OpenAiApi.create();
		// Checked before any upload or assistant call, so an unconfigured API costs nothing.
		if (!api.isActive()) {
			throw new ControllerException("The OpenAI authorisation has not been setup yet.");
		}
		try {
			var queryType = determineQueryType();
			String expandedQuery = buildQuery(query, queryType);

			// try-with-resources deletes the uploaded image after the run, whether it succeeds or
			// fails.
			try (var imageRef = new ImageReference(api, attachment)) {
				JSONArray messages = new JSONArray();
				// Earlier thread messages go first so that the new request is the last message.
				if (threadMessages != null) {
					messages.addAll(threadMessages);
				}

				JSONObject requestMessage = buildMessageContent(expandedQuery, imageRef);
				messages.add(requestMessage);

				// May create the assistant and persist its id on first use; see createAssistant.
				String assistantId = this.createAssistant(api, queryType);
				ThreadRunner threadRunner = new ThreadRunner(api, assistantId);
				ResponseType responseType = determineResponseType(queryType);
				ModelType modelType = determineModelType(query, imageRef);
				String response = threadRunner.run(
					messages, modelType, responseType,
					(id, parms) -> processFunctionCall(id, parms, monitor));

				if (response != null) {
					if (queryType == QueryType.FileSearch) {
						// Strip the file search citation markers
						response = response.replaceAll("【.+?†.+?】", "");
					} else if (responseType == ResponseType.ANSWER) {
						try {
							JSONObject json = JSONObject.fromObject(response);
							String answer = json.optString("answer");
							if (StringUtils.isNotBlank(answer)) {
								response = answer;
							} else {
								return "I can't answer that.";
							}
						} catch (JSONException e) {
							// Do nothing
						}
					}
					return response;
				} else {
					return "I can't answer that.";
				}
			}
		} catch (ThreadRunner.AbortException e) {
			return null;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unexpected error", e);
			throw new ControllerException("There was an error processing your request.");
		}
	}

	private enum QueryType {
		FileSearch,
		JobQuery,
		JobRun,
		Simple,
	}

	// Vector stores win over source jobs, and source jobs win over runnable jobs. With both source
	// and runnable jobs set, the type is JobQuery, but buildTools still adds the job tools.
	private QueryType determineQueryType() {
		if (vectorStores != null && !vectorStores.isEmpty()) {
			return QueryType.FileSearch;
		} else if (sourceJobs != null && !sourceJobs.isEmpty()) {
			return QueryType.JobQuery;
		} else if (runnableJobs != null && !runnableJobs.isEmpty()) {
			return QueryType.JobRun;
		} else {
			return QueryType.Simple;
		}
	}

	private ResponseType determineResponseType(QueryType queryType) {
		switch (queryType) {
			case FileSearch:
				return ResponseType.AUTO;
			case JobQuery:
				return ResponseType.ANSWER;
			case JobRun:
				return ResponseType.AUTO;
			case Simple:
				return ResponseType.AUTO;
			default:
				throw new IllegalArgumentException();
		}
	}

	// An image forces the IMAGE model even when /quick is present.
	private ModelType determineModelType(String query, ImageReference imageRef) {
		var modelType = ModelType.DEFAULT;
		if (imageRef.fileId != null) {
			modelType = ModelType.IMAGE;
		} else if (QUICK_PATTERN.matcher(query).find()) {
			modelType = ModelType.QUICK;
		}
		return modelType;
	}

	// For JobQuery the configured text fills the %s of the fixed prompt; otherwise the "%s" format
	// passes it through unchanged. FileSearch assistants get the vector stores in place of the
	// tool list.
	private String createAssistant(OpenAiApi api, QueryType queryType) throws IOException {
		String assistantName = this.name;
		String assistantInstructions = String.format(queryType == QueryType.JobQuery ? JOB_QUERY_INSTRUCTIONS : "%s", (this.instructions != null ? this.instructions : ""));

		// No id yet, so a new assistant is created and its id stored.
		if (StringUtils.isEmpty(this.assistantId)) {
			if (queryType == QueryType.FileSearch) {
				JSONObject assistant = api.createAssistant(assistantName, assistantInstructions, this.vectorStores);
				this.assistantId = assistant.getString("id");
			} else {
				JSONObject assistant = api.createAssistant(assistantName, assistantInstructions, this.buildTools());
				this.assistantId = assistant.getString("id");
			}

			Configuration config = Configuration.get();
			// The configuration is saved only when this controller is in the configured list, so
			// the new id persists across restarts.
			if (config.getAiControllers().contains(this)) {
				config.save();
			}
		} else if (!assistantInitialized) {
			if (queryType == QueryType.FileSearch) {
				api.modifyAssistant(this.assistantId, assistantName, assistantInstructions, this.vectorStores);
			} else {
				api.modifyAssistant(this.assistantId, assistantName, assistantInstructions, this.buildTools());
			}
			assistantInitialized = true;
		}

		return this.assistantId;
	}

	// Failures are only logged. The id is cleared anyway, so the next processMessage creates a new
	// assistant, since isEmpty treats null as empty.
	public void deleteAssistant() {
		if (StringUtils.isNotEmpty(this.assistantId)) {
			try {
				OpenAiApi api = OpenAiApi.create();
				api.deleteAssistant(this.assistantId);
			} catch (IOException | RuntimeException e) {
				LOGGER.log(Level.WARNING, "Failed to delete assistant " + this.assistantId, e);
			}
			this.assistantId = null;
		}
	}

	// Runnable jobs are resolved as SYSTEM, and names that fail to resolve are dropped.
	// Collectors.toMap throws IllegalStateException when two entries give the same id, for example
	// a job listed twice.
	private JSONArray buildTools() {
		runnableJobMap = this.runnableJobs.stream()
			.map(Object::toString)
			.map(JobRunner::createNoThrowAsSYSTEM)
			.filter(Objects::nonNull)
			.collect(Collectors.toMap(JobRunner::getId, Function.identity()));

		JSONArray tools = new JSONArray();

		// The read-* tools, chosen by their id prefix, are offered only when there are source jobs
		// to read.
		if (sourceJobs != null && !sourceJobs.isEmpty()) {
			DESCRIPTORS.forEach((id, descriptor) -> {
				if (id.startsWith("read")) {
					descriptor.registerTool(tools);
				}
			});
		}
		if (allowNewTables) {
			DESCRIPTORS.get(CreateOutputTable.id).registerTool(tools);
		}
		// The list tool needs existing output tables; the write tool is offered whenever a table
		// can exist, either new or existing.
		if (ListOutputTables.isNotEmpty()) {
			DESCRIPTORS.get(ListOutputTables.id).registerTool(tools);
		}
		if (allowNewTables || ListOutputTables.isNotEmpty()) {
			DESCRIPTORS.get(WriteToOutputTable.id).registerTool(tools);
		}

		runnableJobMap.values().forEach((runner) -> {
			runner.registerTool(tools);
		});

		return tools;
	}

	// Without an image the content is a plain string. With one it is an array holding a text part
	// and then an image_file part that refers to the uploaded file id.
	private JSONObject buildMessageContent(String queryText, ImageReference image) {
		JSONObject body = new JSONObject();

		if (image.fileId == null) {
			body.put("content", queryText);
		} else {
			var textPart = new JSONObject();
			textPart.put("type", "text");
			textPart.put("text", queryText);
			var imagePart = new JSONObject();
			imagePart.put("type", "image_file");
			imagePart.put("image_file", new JSONObject());
			imagePart.getJSONObject("image_file").put("file_id", image.fileId);

			var content = new JSONArray();
			content.add(textPart);
			content.add(imagePart);

			body.put("content", content);
		}

		body.put("role", "user");

		return body;
	}

	private String buildQuery(String query, QueryType queryType) {
		// "/quick" is replaced by a line break and the result trimmed: "Summarise /quick" becomes
		// "Summarise".
		query = StringUtils.trim(QUICK_PATTERN.matcher(query).replaceAll("\r\n"));
		if (queryType == QueryType.JobQuery) {
			StringBuilder expandedQuery = new StringBuilder();
			JSONArray sourceJobs = buildSourceJobs();
			// When no source job resolved, the preamble is left out and the query is sent on its
			// own.
			if (sourceJobs != null) {
				String template = "I have the following jobs that can be queried:\r\n\r\n%s\r\n\r\n";
				expandedQuery.append(String.format(template, sourceJobs.toString()));
			}
			expandedQuery.append(query);
			LOGGER.info("QUERY: " + expandedQuery.toString());
			query = expandedQuery.toString();
		} else {
			LOGGER.info("QUERY: " + query);
		}
		return query;
	}

	// Each job is looked up as SYSTEM. Jobs that throw are skipped with a warning, and a
	// description is added only when it is not blank. Returns null rather than an empty array when
	// nothing resolved.
	private JSONArray buildSourceJobs() {
		JSONArray json = new JSONArray();
		this.sourceJobs.forEach((jobName) -> {
			try {
				AbstractProject<?, ?> job = JenkinsUtils.getJobAsSYSTEM(jobName.toString());
				var jobJson = new JSONObject();
				jobJson.put("jobId", job.getName());
				jobJson.put("name", job.getDisplayName());
				if (StringUtils.isNotBlank(job.getDescription())) {
					jobJson.put("description", job.getDescription());
				}
				json.add(jobJson);
			} catch (RuntimeException e) {
				LOGGER.log(Level.WARNING, "Unable to access job: " + jobName, e);
			}
		});
		return json.isEmpty() ? null : json;
	}

	// The monitor is consulted before each call and can abort the run. Descriptor functions write
	// their result into output, and the sheet callback passed to them does nothing.
	private String processFunctionCall(String id, JSONObject parms, FunctionMonitor monitor) {
		var output = new AtomicReference<String>();
		var descriptor = DESCRIPTORS.get(id);
		if (descriptor != null) {
			try {
				FunctionMonitor.call(monitor, id, parms);
				descriptor.evaluate(id, parms, output, (sheetName, sourceOrOp) -> {});
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException("Invalid function: " + id, e);
			}
		} else {
			var runner = this.runnableJobMap.get(id);
			if (runner != null) {
				try {
					FunctionMonitor.call(monitor, runner, parms);
					var result = runner.run(parms, null);
					// run returns null when the build was not an AbstractBuild or its artifact is
					// neither txt nor csv, and returns the exception itself on failure; tables
					// become JSON and document text is passed through.
					if (result == null) {
						output.set("[DONE]");
					} else if (result instanceof Exception) {
						output.set("[FAILED]");
					} else if (result instanceof ObjectArray table) {
						output.set(arrayToString(table, "Output"));
					} else {
						output.set(result.toString());
					}
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			} else {
				// An id that is neither a descriptor nor a registered job tool is rejected.
				throw new RuntimeException("Unknown function: " + id);
			}
		}
		return output.get();
	}

	// An empty array gives a fixed message. Otherwise it gives JSON with name, columns and rows,
	// and an IOException leaves whatever rows were written so far.
	private static String arrayToString(ObjectArray array, String name) {
		if (array.isEmpty()) {
			return "No results returned";
		}

		var json = new JSONObject();
		try {
			json.put("name", name);
			json.put("columns", array.getColumnNames());
			json.put("rows", new JSONArray());
			JSONArray rows = json.getJSONArray("rows");
			array.writeToTable(rows::add);
			// writeToTable emits the header first, so two data rows produce three entries;
			// removing index 0 leaves the two data rows, because the column names are already
			// under "columns".
			rows.remove(0); // Remove the header row
		} catch (IOException e) {}
		return json.toString();
	}

	private static Map<String, DescriptorForAi<?>> initDescriptors() {
		Map<String, DescriptorForAi<?>> descriptors = new LinkedHashMap<>();
		descriptors.put(ReadJobDesign.id, new ReadJobDesign.Descriptor());
		descriptors.put(ReadDocument.id, new ReadDocument.Descriptor());
		descriptors.put(ReadTableDesign.id, new ReadTableDesign.Descriptor());
		descriptors.put(ReadTableContents.id, new ReadTableContents.Descriptor());
		descriptors.put(CreateOutputTable.id, new CreateOutputTable.Descriptor());
		descriptors.put(ListOutputTables.id, new ListOutputTables.Descriptor());
		descriptors.put(WriteToOutputTable.id, new WriteToOutputTable.Descriptor());
		return descriptors;
	}

	// Uploads the attachment with purpose "vision" on construction; fileId is null only when there
	// is no attachment. close deletes the file and ignores IOException, so cleanup does not
	// replace the reply with an error.
	private static class ImageReference implements AutoCloseable {
		private final OpenAiApi api;
		private final String fileId;

		public ImageReference(OpenAiApi api, FileItem<?> image) throws IOException, InterruptedException {
			this.api = api;
			this.fileId = image != null ? api.uploadFile(image, "vision").optString("id") : null;
		}

		@Override
		public void close() {
			try {
				if (this.fileId != null) {
					this.api.deleteFile(this.fileId);
				}
			} catch (IOException e) {}
		}
	}

	// Exposes one job as a function tool whose id is the job name plus "-tool" and whose
	// parameters are the job's parameter definitions.
	public static class JobRunner {
		/**
		 * A null sentinel marking runners made by createAsSYSTEM; Build.responsibleUserContext
		 * compares against it to stop builds as SYSTEM.
		 */
		private static final User SYSTEM_USER_PLACEHOLDER = null;

		private final String id;
		private final AbstractProject<?,?> job;
		private final JSONObject tool;
		private final User responsibleUser;

		/**
		 * Looks the job up for the current remote user, passing the Job.BUILD permission, and
		 * records that user as responsible for the builds.
		 */
		public static JobRunner create(String jobName) {
			var responsibleUser = RemoteUserContext.getUserNotNull();
			return new JobRunner(JenkinsUtils.getJob(jobName, Job.BUILD), responsibleUser);
		}

		public static JobRunner createAsSYSTEM(String jobName) {
			var responsibleUser = SYSTEM_USER_PLACEHOLDER;
			return new JobRunner(JenkinsUtils.getJobAsSYSTEM(jobName), responsibleUser);
		}

		/**
		 * Returns null in place of throwing, so that buildTools can filter out jobs that cannot be
		 * resolved.
		 */
		public static JobRunner createNoThrowAsSYSTEM(String jobName) {
			try {
				return createAsSYSTEM(jobName);
			} catch (RuntimeException e) {
				LOGGER.log(Level.WARNING, "Unable to access job: " + jobName, e);
				return null;
			}
		}

		private JobRunner(AbstractProject<?,?> job, User responsibleUser) {
			this.id = job.getName() + "-tool";
			this.job = job;
			this.tool = createTool(this.id, job);
			this.responsibleUser = responsibleUser;
		}

		public String getId() {
			return this.id;
		}

		public AbstractProject<?,?> getJob() {
			return this.job;
		}

		public JSONObject getTool() {
			return this.tool;
		}

		public void registerTool(JSONArray tools) {
			tools.add(this.tool);
		}

		/**
		 * Uses the last successful build's artifact and otherwise returns a message. Errors are
		 * returned as the exception object, as run does.
		 */
		public Object preview() {
			try {
				AbstractBuild<?,?> build = this.job.getLastSuccessfulBuild();
				if (build != null) {
					return loadArtifact(build);
				} else {
					return String.format("The %s job has not yet been run.", job.getDisplayName());
				}
			} catch (IOException | RuntimeException e) {
				LOGGER.log(Level.SEVERE, "Unexpected error", e);
				return e;
			}
		}

		/**
		 * Closing the Build stops a build that is still running, for example after an interrupt,
		 * and detaches it. Failures are returned rather than thrown; only InterruptedException
		 * propagates.
		 */
		public Object run(Map<String, Object> parms, AssistantContext context) throws InterruptedException {
			try (Build build = InteractiveIO.attachBuild(this, parms, context)) {
				var completed = build.waitForCompletion();
				return completed instanceof AbstractBuild<?,?> completedBuild ? loadArtifact(completedBuild) : null;
			} catch (RuntimeException | IOException | ExecutionException e) {
				LOGGER.log(Level.WARNING, "Build failed: " + this.job.getDisplayName(), e);
				return e;
			}
		}

		public Build runAsync(Map<String, Object> parms) throws InterruptedException, ExecutionException {
			Run<?,?> activeRun = RunContext.getActiveRun();
			// Inside an active run, the new build is linked as downstream of that run; otherwise
			// it is marked with AssistantCause.
			Cause cause = activeRun != null ? new UpstreamCause(activeRun) : new AssistantCause();

			var causeAction = new CauseAction(cause);
			var parmValues = createParameterValues(parms);

			// Quiet period 0 queues the build at once; a null item means the job refused
			// scheduling.
			Item scheduleItem = ParameterizedJobMixIn.scheduleBuild2(this.job, 0, parmValues, causeAction);
			if (scheduleItem == null) {
				throw new RuntimeException("Unable to schedule job");
			}

			var future = scheduleItem.getFuture();
			if (future.isCancelled()) {
				throw new RuntimeException("The job has been cancelled.");
			}

			// The Build constructor blocks until the build has started.
			return new Build(future, this.responsibleUser);
		}

		/**
		 * The artifact extension decides the result type: txt gives a String, csv gives an
		 * ObjectArray, and anything else, including no artifact, gives null. defaultString covers
		 * a null extension.
		 */
		protected Object loadArtifact(AbstractBuild<?,?> build) throws IOException {
			String file = JenkinsUtils.findBuildArtifactPathOrNull(build, null);
			String fileExt = FilenameUtils.getExtension(file);
			switch (StringUtils.defaultString(fileExt)) {
			case "txt":
				return loadDocument(build, file);
			case "csv":
				return loadTable(build, file);
			default:
				return null;
			}
		}

		private static String loadDocument(AbstractBuild<?,?> build, String file) throws IOException {
			VirtualFile artifact = JenkinsUtils.getFoundBuildArtifact(build, file);
			try (InputStream stream = artifact.open()) {
				return IOUtils.toString(stream, StandardCharsets.UTF_8);
			}
		}

		private static ObjectArray loadTable(AbstractBuild<?,?> build, String file) throws IOException {
			VirtualFile artifact = JenkinsUtils.getFoundBuildArtifact(build, file);
			try (InputStream stream = artifact.open()) {
				try (TableBuilder tableBuilder = new TableBuilder()) {
					tableBuilder.readFromCsv(stream, 100);
					return tableBuilder.asObjectArray();
				}
			}
		}

		/**
		 * Every parameter is declared as a string with its own description, whatever its Jenkins
		 * kind; the job description becomes the tool description.
		 */
		private static JSONObject createTool(String id, AbstractProject<?,?> job) {
			String description = job.getDescription();
			JSONObject parameters = new JSONObject();
			parameters.put("type", "object");
			parameters.put("properties", new JSONObject());

			var defs = job.getProperty(ParametersDefinitionProperty.class);
			if (defs != null) {
				JSONObject properties = parameters.getJSONObject("properties");
				for (var def : defs.getParameterDefinitions()) {
					String defName = def.getName();
					String defDescription = def.getDescription();
					properties.put(defName, DescriptorForAi.createTypeDefinition(String.class, null, defDescription));
				}
			}

			return DescriptorForAi.createToolDefinition(id, description, parameters);
		}

		/**
		 * Simple parameters take the model's value as text, or "" when the value is missing. File
		 * parameters are set only when the value is a FileItem, other kinds use their default, and
		 * null values are left out. Arguments that match no definition are ignored.
		 */
		private ParametersAction createParameterValues(Map<String, Object> parms) {
			List<ParameterValue> values = new ArrayList<>();
			var defs = job.getProperty(ParametersDefinitionProperty.class);
			if (defs != null) {
				for (var def : defs.getParameterDefinitions()) {
					ParameterValue value = null;
					if (def instanceof SimpleParameterDefinition simpleDef) {
						String content = parms.getOrDefault(def.getName(), "").toString();
						value = simpleDef.createValue(content);
					} else if (def instanceof FileParameterDefinition) {
						var file = parms.get(def.getName());
						if (file instanceof FileItem fileItem) {
							value = new FileParameterValue(def.getName(), fileItem);
						}
					} else {
						value = def.getDefaultParameterValue();
					}

					if (value != null) {
						values.add(value);
					}
				}
			}
			return new ParametersAction(values);
		}

		/**
		 * Holds a build that has started. The build field is cleared once the build completes, so
		 * close only stops a build that is still running.
		 */
		public static class Build implements AutoCloseable {
			private final QueueTaskFuture<Queue.Executable> future;
			private AbstractBuild<?,?> build;
			private final String buildId;
			private final User responsibleUser;

			public Build(QueueTaskFuture<Queue.Executable> future, User responsibleUser) throws InterruptedException, ExecutionException {
				Queue.Executable executable = future.waitForStart();
				this.future = future;
				this.build = executable instanceof AbstractBuild<?,?> ? AbstractBuild.class.cast(executable) : null;
				this.buildId = this.build != null ? this.build.getExternalizableId() : null;
				this.responsibleUser = responsibleUser;
			}

			public String getId() {
				return this.buildId;
			}

			/**
			 * Blocks until the build finishes. The field is cleared under the same lock that close
			 * uses, so the two cannot race.
			 */
			public Queue.Executable waitForCompletion() throws InterruptedException, ExecutionException {
				Queue.Executable completedBuild = this.future.get();
				synchronized (this) {
					this.build = null;
				}
				return completedBuild;
			}

			/**
			 * Stops the build under the responsible user's security context, then always detaches
			 * it from InteractiveIO by id.
			 */
			@Override
			public void close() {
				synchronized (this) {
					try (var context = responsibleUserContext()) {
						if (this.build != null) {
							this.build.doStop();
						}
						this.build = null;
					} catch (IOException | ServletException | RuntimeException e) {
						LOGGER.log(Level.WARNING, "Failed to stop build: " + this.build.getDisplayName(), e);
					}
				}

				InteractiveIO.detachBuild(this.buildId);
			}

			/**
			 * The null sentinel selects SYSTEM rights; any other user is impersonated through
			 * AuthUtils.
			 */
			private ACLContext responsibleUserContext() {
				if (this.responsibleUser == SYSTEM_USER_PLACEHOLDER) {
					return ACL.as2(ACL.SYSTEM2);
				} else {
					return AuthUtils.runAs(this.responsibleUser);
				}
			}
		}
	}

	// Returns JSON with jobId, the design when it is not blank, and a sheets array whose entries
	// have name, format and, when it is not blank, a description.
	@AiDescription("Retrieve the design of a job and the list of sheets it contains.")
	public static class ReadJobDesign implements Describable<ReadJobDesign>, Supplier<String> {
		public static final String id = "read-job-design";
		@AiDescription("ID of the job")
		public String jobId;

		@DataBoundConstructor
		public ReadJobDesign(String jobId) {
			this.jobId = jobId;
		}

		@Override
		public String get() {
			JSONObject jobJson = new JSONObject();
			jobJson.put("jobId", this.jobId);

			JobContent job = JobContent.get(this.jobId);
			String design = job.getDesign();
			if (StringUtils.isNotBlank(design)) {
				jobJson.put("design", design);
			}
			jobJson.put("sheets", new JSONArray());
			JSONArray sheets = jobJson.getJSONArray("sheets");
			job.forEachSheet((name, format) -> {
				var sheet = new JSONObject();
				sheet.put("name", name);
				sheet.put("format", format);
				String description = job.getSheetProperty(name, DataSheet::getDescription);
				if (StringUtils.isNotBlank(description)) {
					sheet.put("description", description);
				}
				sheets.add(sheet);
			});
			return jobJson.toString();
		}

		private static class Descriptor extends DescriptorForAi<ReadJobDesign> {}
	}

	// Returns the raw text of the named document sheet.
	@AiDescription("Read the contents of a document sheet.")
	public static class ReadDocument implements Describable<ReadDocument>, Supplier<String> {
		public static final String id = "read-document";
		@AiDescription("ID of the job containing the sheet")
		public String jobId;
		@AiDescription("Name of the document sheet to read")
		public String sheetName;

		@DataBoundConstructor
		public ReadDocument(String jobId, String sheetName) {
			this.jobId = jobId;
			this.sheetName = sheetName;
		}

		@Override
		public String get() {
			JobContent job = JobContent.get(this.jobId);
			return job.getTextSheetContent(this.sheetName);
		}

		private static class Descriptor extends DescriptorForAi<ReadDocument> {}
	}

	// Returns the sheet's structure in its string form, which the model reads before it writes SQL
	// for read-table-contents.
	@AiDescription("Retrieve the design and column structure of a table sheet.")
	public static class ReadTableDesign implements Describable<ReadTableDesign>, Supplier<String> {
		public static final String id = "read-table-design";
		@AiDescription("ID of the job containing the sheet")
		public String jobId;
		@AiDescription("Name of the table sheet to retrieve")
		public String sheetName;

		@DataBoundConstructor
		public ReadTableDesign(String jobId, String sheetName) {
			this.jobId = jobId;
			this.sheetName = sheetName;
		}

		@Override
		public String get() {
			JobContent job = JobContent.get(this.jobId);
			var table = job.getTableSheetStructure(this.sheetName);
			return table.toString();
		}

		private static class Descriptor extends DescriptorForAi<ReadTableDesign> {}
	}

	// Runs the SQL against the job's table sheets with no bound parameters and renders the rows
	// through arrayToString under the name "Results".
	@AiDescription("Read content from one or more table sheets using SQL.")
	public static class ReadTableContents implements Describable<ReadTableContents>, Supplier<String> {
		public static final String id = "read-table-contents";
		@AiDescription("ID of the job containing the tables to be read")
		public String jobId;
		@AiDescription("SQL query identifying the requested content")
		public String sqlQuery;

		@DataBoundConstructor
		public ReadTableContents(String jobId, String sqlQuery) {
			this.jobId = jobId;
			this.sqlQuery = sqlQuery;
		}

		@Override
		public String get() {
			JobContent job = JobContent.get(this.jobId);
			ObjectArray results = job.queryTableSheets(this.sqlQuery, Collections.emptyMap());
			return arrayToString(results, "Results");
		}

		private static class Descriptor extends DescriptorForAi<ReadTableContents> {}
	}

	// Runs the SQL against the output content and returns the structure of the resulting table.
	@AiDescription("Create a new output table using SQL.")
	public static class CreateOutputTable implements Describable<CreateOutputTable>, Supplier<String> {
		public static final String id = "create-output-table";
		@AiDescription("SQL statement to create a table")
		public String sqlQuery;

		@DataBoundConstructor
		public CreateOutputTable(String sqlQuery) {
			this.sqlQuery = sqlQuery;
		}

		@Override
		public String get() {
			JobContent output = JobContent.getOutput();
			var tableStructure = output.createOutputTableSheet(this.sqlQuery);
			return tableStructure.toString();
		}

		private static class Descriptor extends DescriptorForAi<CreateOutputTable> {}
	}

	// Returns the structure of every sheet in the output content. isNotEmpty decides in buildTools
	// whether this tool and the write tool are offered.
	@AiDescription("List the output tables that can be written to.")
	public static class ListOutputTables implements Describable<ListOutputTables>, Supplier<String> {
		public static final String id = "list-output-tables";

		@DataBoundConstructor
		public ListOutputTables() {
			// Do nothing
		}

		@Override
		public String get() {
			JSONArray tables = new JSONArray();
			JobContent output = JobContent.getOutput();
			output.forEachSheet((name, format) -> {
				tables.add(output.getTableSheetStructure(name));
			});
			return tables.toString();
		}

		public static boolean isNotEmpty() {
			JobContent output = JobContent.getOutput();
			return output.hasOutputTables();
		}

		private static class Descriptor extends DescriptorForAi<ListOutputTables> {}
	}

	// Returns the number of affected rows as {"rows": n}.
	@AiDescription("Write to an output table using SQL.")
	public static class WriteToOutputTable implements Describable<WriteToOutputTable>, Supplier<String> {
		public static final String id = "write-to-table";
		@AiDescription("SQL query to insert content into one of the output tables")
		public String sqlQuery;

		@DataBoundConstructor
		public WriteToOutputTable(String sqlQuery) {
			this.sqlQuery = sqlQuery;
		}

		@Override
		public String get() {
			JobContent output = JobContent.getOutput();
			int rows = output.updateTableSheets(this.sqlQuery, Collections.emptyMap(), true);
			var jsonResult = new JSONObject();
			jsonResult.put("rows", Integer.valueOf(rows));
			return jsonResult.toString();
		}

		private static class Descriptor extends DescriptorForAi<WriteToOutputTable> {}
	}

	// onCall returns false to veto a call, which is turned into an AbortException so that
	// processMessage returns null.
	public interface FunctionMonitor {
		boolean onCall(String id, JSONObject parameters);

		static void call(FunctionMonitor monitor, String id, JSONObject parameters) {
			if (monitor != null && !monitor.onCall(id, parameters)) {
				throw new ThreadRunner.AbortException();
			}
		}

		/**
		 * Job tools are reported under the fixed id "job-runner", with jobId added first; the
		 * model's arguments are merged after it, so an argument named jobId overwrites it.
		 */
		static void call(FunctionMonitor monitor, JobRunner runner, JSONObject parameters) {
			var extendedParms = new JSONObject();
			extendedParms.put("jobId", runner.job.getName());
			extendedParms.putAll(parameters);
			FunctionMonitor.call(monitor, "job-runner", extendedParms);
		}
	}

	// Unchecked, and its message is meant to be shown to the user.
	public static class ControllerException extends RuntimeException {
		private static final long serialVersionUID = -4125820821357604147L;

		ControllerException(String message) {
			super(message);
		}
	}
}
