/*
 * Manages the assistants held in the global Configuration and handles messages sent to one. The
 * static methods look up, create or replace, delete and list assistants by case-insensitive name
 * and concrete type, and every change saves the configuration. A message either goes to the
 * inherited model call with the session's thread history or, when a direct job is set, runs that
 * Jenkins job through InteractiveIO. InteractiveIO keeps a running job tied to the session so
 * later messages feed its input. Subclasses supply getConfig and reuse the shared fields.
 */
package com.alneren.ai;

import com.alneren.Configuration;
import com.alneren.JenkinsUtils;

import hudson.init.InitMilestone;
import hudson.init.Initializer;
import hudson.model.AbstractProject;
import hudson.model.FileParameterDefinition;
import hudson.model.ParametersDefinitionProperty;
import hudson.util.ListBoxModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.lang.StringUtils;

public abstract class Controller extends ControllerImpl<Controller> {
	private static final Logger LOGGER = Logger.getLogger(Controller.class.getName());
	protected String directJob;

	/**
	 * Returns the first controller of the given type whose name matches, ignoring case. It throws
	 * when none matches.
	 */
	public static <T extends Controller> T get(String name, Class<T> type) {
		return Configuration.get().getAiControllers().stream()
				.filter(c -> c.matches(name, type))
				.map(type::cast)
				.findFirst()
				.orElseThrow(() -> new RuntimeException("Assistant not found: " + name));
	}

	/**
	 * A null name gives a fresh instance from the no-argument constructor, which every subclass
	 * used here must have. Any other name goes through get, which throws if it is missing.
	 */
	public static <T extends Controller> T getOrEmpty(String name, Class<T> type) throws ReflectiveOperationException {
		if (name == null) {
			return type.getDeclaredConstructor().newInstance();
		} else {
			return get(name, type);
		}
	}

	/**
	 * The new controller is built from config by reflection first. It replaces the controller
	 * matching the old name in place, or is appended. The clash check uses the new name: renaming
	 * "Alpha" to "Beta" while another controller of the same type is called "beta" gives two
	 * matches and throws before anything is deleted or saved.
	 */
	public static void create(String name, Class<? extends Controller> type, JSONObject config) throws ReflectiveOperationException {
		List<Controller> controllers = new ArrayList<>(Configuration.get().getAiControllers());
		Controller newController = type.getDeclaredConstructor(JSONObject.class).newInstance(config);
		Controller replacedController = null;

		for (int i = 0; replacedController == null && i < controllers.size(); i++) {
			Controller controller = controllers.get(i);

			if (controller.matches(name, type)) {
				replacedController = controller;
				controllers.set(i, newController);
			}
		}

		if (replacedController == null) {
			controllers.add(newController);
		}

		// Reject the new assistant if its name clashes with another one
		String newName = newController.getName();
		long matches = controllers.stream().filter(r -> r.matches(newName, type)).count();

		if (matches > 1) {
			throw new RuntimeException("Duplicate assistant: " + newName);
		}

		// The replaced assistant is deleted only after the clash check passes, so a rejected
		// create leaves it intact.
		if (replacedController != null) {
			replacedController.deleteAssistant();
		}

		Configuration.get().setAiControllers(controllers);
		Configuration.get().save();
	}

	public static void delete(String name, Class<? extends Controller> type) {
		List<Controller> controllers = new ArrayList<>(Configuration.get().getAiControllers());

		for (int i = 0; i < controllers.size(); i++) {
			Controller controller = controllers.get(i);

			if (controller.matches(name, type)) {
				controller.deleteAssistant();
				// Only the first match is removed and saved before returning. Reaching the end of
				// the loop means no match, which throws.
				controllers.remove(i);

				Configuration.get().setAiControllers(controllers);
				Configuration.get().save();
				return;
			}
		}

		throw new RuntimeException("Assistant not found: " + name);
	}

	public static ListBoxModel fillItems() {
		ListBoxModel items = new ListBoxModel();
		// The placeholder with an empty value stays first, and the names follow in
		// case-insensitive order.
		items.add("- none -", "");

		Configuration.get().getAiControllers().stream()
				.map(Controller::getName)
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.forEach(items::add);

		return items;
	}

	public Controller() {
		this.directJob = "";
	}

	public Controller(JSONObject config) {
		super(config);
		this.directJob = config.optString("directJob", "");
	}

	public Controller(String name, String assistantId, String instructions, List<Object> sourceJobs,
			List<Object> runnableJobs, List<Object> vectorStores, boolean allowNewTables, String directJob) {
		super(name, assistantId, instructions, sourceJobs, runnableJobs, vectorStores, allowNewTables);
		this.directJob = directJob;
	}

	public Map<String, Object> getInfo() {
		Map<String, Object> info = new HashMap<>();
		info.put("name", name);
		info.put("type", getTypeId());
		info.put("attachments", canHasAttachment());
		// The order is the code point of the type id's first character, so an id starting with "a"
		// gives 97.
		info.put("order", info.get("type").toString().codePointAt(0));
		return info;
	}

	public String getTypeId() {
		// The suffix is tested after lowercasing, so ChatController becomes "chatcontroller" and
		// then "chat". A class without the suffix keeps its whole lowercased name.
		String id = getClass().getSimpleName().toLowerCase();
		if (id.endsWith("controller")) {
			id = id.substring(0, id.length() - "controller".length());
		}
		return id;
	}

	/**
	 * True only when the direct job declares at least one file parameter. Any RuntimeException
	 * while loading the job gives false.
	 */
	public boolean canHasAttachment() {
		if (StringUtils.isEmpty(directJob)) {
			return false;
		}
		try {
			AbstractProject<?, ?> job = JenkinsUtils.getJobAsSYSTEM(directJob);
			ParametersDefinitionProperty defs = job.getProperty(ParametersDefinitionProperty.class);
			if (defs == null) {
				return false;
			}
			Class<?> fileParameterType = FileParameterDefinition.class;
			return defs.getParameterDefinitions().stream().anyMatch(fileParameterType::isInstance);
		} catch (RuntimeException ex) {
			return false;
		}
	}

	public String getDirectJob() {
		return directJob;
	}

	public abstract JSONObject getConfig();

	/**
	 * The callback runs after "name" and before the shared fields, so a subclass can add its own
	 * keys. A key it shares with a shared field is overwritten by the later put.
	 */
	public JSONObject getConfig(Consumer<JSONObject> callback) {
		JSONObject config = new JSONObject();
		config.put("name", name);

		callback.accept(config);

		config.put("assistantId", assistantId);
		config.put("instructions", instructions);
		config.put("sourceJobs", getSourceJobsAsString());
		config.put("runnableJobs", getRunnableJobsAsString());
		config.put("vectorStores", getVectorStoresAsString());
		config.put("allowNewTables", allowNewTables);
		config.put("directJob", directJob);

		return config;
	}

	/**
	 * Runs after jobs are loaded and lets each descriptor that implements Refreshable refresh
	 * against the configuration. It is skipped when no configuration exists.
	 */
	@Initializer(after = InitMilestone.JOB_LOADED)
	public static void refresh() {
		Configuration configuration = Configuration.get();

		if (configuration != null) {
			configuration.getAiControllerDescriptors().forEach(descriptor -> {
				if (descriptor instanceof Refreshable) {
					((Refreshable)descriptor).refresh(configuration);
				}
			});
		}
	}

	public interface Refreshable {
		void refresh(Configuration configuration);
	}

	/**
	 * Runs without a session, so no history is kept. Each output is joined by a blank line, so "A"
	 * then "B" gives "A\n\nB".
	 */
	public String processMessage(String query) throws ControllerImpl.ControllerException {
		StringBuilder combinedOutput = new StringBuilder();
		processMessage(
				query,
				null,
				outputText -> {
					if (!combinedOutput.isEmpty()) {
						combinedOutput.append("\n\n");
					}
					combinedOutput.append(outputText);
				});
		return combinedOutput.toString();
	}

	public void processMessage(String query, ControllerSession session, Consumer<String> outputConsumer) throws ControllerImpl.ControllerException {
		processMessage(query, null, null, session, outputConsumer);
	}

	/**
	 * A non-empty direct job takes the job path. On the model path, the history passed is the one
	 * from before this exchange. The query and answer are added only after the answer arrives, so
	 * a failure leaves the thread unchanged.
	 */
	public void processMessage(String query, FileItem<?> attachment, JSONObject args, ControllerSession session, Consumer<String> outputConsumer) throws ControllerImpl.ControllerException {
		if (StringUtils.isNotEmpty(directJob)) {
			processJobMessage(query, attachment, args, session, outputConsumer);
		} else {
			JSONArray threadMessages = session != null ? session.getThreadMessages() : null;
			String answer = super.processMessage(query, attachment, threadMessages, null);

			if (session != null) {
				session.addMessageToThread(query, "user");
				session.addMessageToThread(answer,"assistant");
			}

			outputConsumer.accept(answer);
		}
	}

	private void processJobMessage(String query, FileItem<?> attachment, JSONObject args, ControllerSession session, Consumer<String> outputConsumer) throws ControllerImpl.ControllerException {
		try {
			InteractiveIO existingIo = InteractiveIO.get(session);

			if (existingIo != null) {
				// The job is already running and is attempting to read from input
				existingIo.setOutputConsumer(outputConsumer);
				existingIo.addToInputQueue(query, attachment);
				session.flushOutputOnExit(false);
			} else {
				// We need to start up a new job and run it to completion
				ControllerImpl.JobRunner runner = ControllerImpl.JobRunner.createAsSYSTEM(directJob);
				// Parameter names come from the job's tool schema. The first name not starting
				// with "Files/" takes the query, and the first starting with it takes the
				// attachment. orElseThrow fails when the job has only file parameters.
				Map<String, Object> parameterMap = runner.getTool()
						.getJSONObject("function")
						.getJSONObject("parameters")
						.getJSONObject("properties");
				String queryParameter = parameterMap.keySet().stream()
						.filter(name -> !name.startsWith("Files/"))
						.findFirst()
						.orElseThrow();
				String attachmentParameter = parameterMap.keySet().stream()
						.filter(name -> name.startsWith("Files/"))
						.findFirst()
						.orElse(null);
				Map<String, Object> parameters = new HashMap<>();
				parameters.put(queryParameter, query);
				if (attachmentParameter != null) {
					parameters.put(attachmentParameter, attachment);
				}
				// Extra args may fill only other declared parameters. Naming the query or
				// attachment parameter throws, and undeclared names are dropped.
				if (args != null) {
					args.forEach((name, value) -> {
						if (name.equals(queryParameter) || name.equals(attachmentParameter)) {
							throw new IllegalArgumentException("Illegal argument: " + name);
						} else if (parameterMap.containsKey(name)) {
							parameters.put(name, value);
						}
					});
				}
				try (InteractiveIO io = InteractiveIO.create(runner, parameters, session, outputConsumer)) {
					// A false result from the job produces a fixed reply instead of job output.
					if (!io.waitForJobCompletion()) {
						outputConsumer.accept("I can't answer that.");
					}
				}
			}
		} catch (Exception e) {
			// Every failure, including the IllegalArgumentException from args, is logged with its
			// details and replaced by a generic ControllerException.
			LOGGER.log(Level.SEVERE, "Unexpected error", e);
			throw new ControllerImpl.ControllerException("There was an error processing your request.");
		}
	}

	/**
	 * Requires both the concrete type and a case-insensitive name match. A null name never
	 * matches.
	 */
	private boolean matches(String name, Class<? extends Controller> type) {
		return type.isInstance(this) && getName().equalsIgnoreCase(name);
	}
}
