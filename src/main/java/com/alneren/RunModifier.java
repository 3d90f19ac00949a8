package com.alneren;

import com.alneren.compiler.ValueExpressionSet;
import com.alneren.compiler.ValueFilterer;
import com.alneren.views.ViewForm;

import hudson.Extension;
import hudson.Functions;
import hudson.model.AbstractBuild;
import hudson.model.AbstractProject;
import hudson.model.Action;
import hudson.model.DirectoryBrowserSupport;
import hudson.model.Run;
import hudson.model.User;
import hudson.util.HttpResponses;
import hudson.util.LogTaskListener;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.ArtifactManager;
import jenkins.model.RunAction2;
import jenkins.model.TransientActionFactory;
import jenkins.util.VirtualFile;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;
import org.kohsuke.stapler.interceptor.RequirePOST;

/**
 * This action class allows updates to build artifacts.
 * It also provides other interactive actions, such as recalculating input forms.
 */
public class RunModifier implements RunAction2 {
    private static final Logger LOGGER = Logger.getLogger(RunModifier.class.getName());

    /**
     * Build on which the action is attached.
     */
    private final Run<?, ?> run;

    /**
     * Hidden constructor to ensure the use of the transient action factory.
     *
     * @param run Build on which the action is attached.
     */
    private RunModifier(Run<?, ?> run) {
        // Only Factory creates instances.
        this.run = run;
    }

    /**
     * Icon should not appear in the Jenkins UI.
     */
    @Override
    public String getIconFileName() {
        // A null icon keeps the action out of the side panel while its URL stays reachable.
        return null;
    }

    /**
     * Display name of this action.
     */
    @Override
    public String getDisplayName() {
        return "Alneren";
    }

    /**
     * URL location for this action.
     */
    @Override
    public String getUrlName() {
        return "alneren";
    }

    @Override
    public void onLoad(Run<?, ?> run) {
    }

    @Override
    public void onAttached(Run<?, ?> run) {
    }

    /**
     * Update form artifact values.
     *
     * @param path   File path to update.
     * @param values JSON object containing parameter values.
     * @return HTTP response to be sent from this request.
     */
    @RequirePOST
    public HttpResponse doUpdate(
            @QueryParameter String path,
            @QueryParameter String values) {
        // Permission failures are thrown inside this try as well, so they are logged and returned
        // through HttpResponses.error like any other failure.
        try {
            // Verify authorization to perform operation.
            run.checkPermission(Run.UPDATE);

            // Check that updates are for the expected type.
            if (!path.toLowerCase(Locale.ROOT).endsWith(".owf")) {
                throw new IllegalArgumentException("Unsupported file type");
            }

            updateFormValues(path, values);

            return HttpResponses.ok();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Artifact update failed", e);
            return HttpResponses.error(e);
        }
    }

    /**
     * Recalculate form values (e.g. list of available choices).
     *
     * <p>The input parameters provide values, choices, and readonly
     * expressions in a JSON format. The returned JSON object
     * will contain a sub-object corresponding to the formula type
     * with each formula label mapped to the resulting value.
     *
     * @param values   JSON object mapping object labels to
     *                 literal values or expressions.
     *                 Values are only computed for the expression.
     * @param choices  JSON object mapping labels to choice expressions.
     *                 Choices are only returned for the expressions.
     * @param readonly JSON object mapping labels to readonly expressions.
     *                 The final values are returned for the expressions.
     * @return JSON response to be sent as a string from this request.
     */
    @SuppressWarnings("unused")
    @RequirePOST
    public HttpResponse doRecalculate(
            @QueryParameter String values,
            @QueryParameter String choices,
            @QueryParameter String readonly) {
        try {
            // Verify authorization to perform operation.
            if (Functions.isArtifactsPermissionEnabled()) {
                run.checkPermission(Run.ARTIFACTS);
            }

            // Build response.
            return new HttpResponse() {
                @Override
                public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) throws IOException {
                    rsp.setContentType("application/json");

                    try (OutputStream outputStream = rsp.getOutputStream()) {
                        // Recalculate response fields.
                        JSONObject outputFields = recalculateFormFields(values, choices, readonly);

                        // Write response.
                        IOUtils.write(outputFields.toString(), outputStream, StandardCharsets.UTF_8);
                    } catch (InterruptedException e) {
                        // generateResponse may only throw IOException here, so an interruption is
                        // wrapped.
                        throw new IOException(e);
                    }
                }
            };
        } catch (Exception e) {
            return HttpResponses.error(e);
        }
    }

    /**
     * Explains the value of a table cell.
     *
     * @param path   File path to explain.
     * @param column Column to explain.
     * @param row    Row to explain.
     * @return HTTP response to be sent from this request.
     */
    @SuppressWarnings("unused")
    public HttpResponse doExplainCell(
            @QueryParameter String path,
            @QueryParameter String column,
            @QueryParameter String row) {
        // Check authorization for artifact permissions.
        if (Functions.isArtifactsPermissionEnabled()) {
            // This check sits outside the try, so a permission failure propagates instead of
            // becoming an error response.
            run.checkPermission(Run.ARTIFACTS);
        }

        // Explain the cell.
        try {
            DataExplainer explainer = DataExplainer.create(run, path);
            // The lookup runs now, before the response is built. A bad path or a non-numeric row
            // (NumberFormatException) ends up in the catch below.
            JSONObject json = explainer.lookup(column, Integer.parseInt(row));

            // Build response.
            return new HttpResponse() {
                @Override
                public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) throws IOException {
                    rsp.setContentType("application/json");

                    try (OutputStream stream = rsp.getOutputStream()) {
                        IOUtils.write(json.toString(), stream, StandardCharsets.UTF_8);
                    }
                }
            };
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Explanation failed", e);
            return HttpResponses.error(e);
        }
    }

    /**
     * Updates a note associated with table cells.
     *
     * @param path      File path to update.
     * @param addresses Addresses to annotate.
     * @param note      Note to apply.
     * @return HTTP response to be sent from this request.
     */
    @SuppressWarnings("unused")
    @RequirePOST
    public HttpResponse doNote(
            @QueryParameter String path,
            @QueryParameter String addresses,
            @QueryParameter String note) {
        try {
            // Verify authorization to perform operation.
            run.checkPermission(Run.UPDATE);

            // Check that updates are for the expected type.
            if (!path.toLowerCase(Locale.ROOT).endsWith(".csv")) {
                throw new IllegalArgumentException("Unsupported file type");
            }

            // String.split drops trailing empty pieces, so "A1;B2;" yields two addresses. An empty
            // addresses string yields one empty address.
            updateNote(path, addresses.split(";"), note);

            return HttpResponses.ok();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Artifact update failed", e);
            return HttpResponses.error(e);
        }
    }

    /**
     * Returns the directory of artifacts for the build, or a file from the directories.
     * If viewing a CSV file, this method may also apply a view filter.
     *
     * @return URL response to be sent from this request.
     */
    @SuppressWarnings("unused")
    public HttpResponse doArtifact() {
        // Check authorization for artifact permissions.
        if (Functions.isArtifactsPermissionEnabled()) {
            run.checkPermission(Run.ARTIFACTS);
        }

        // Build the response.
        return new HttpResponse() {
            @Override
            public void generateResponse(
                    StaplerRequest2 req, StaplerResponse2 rsp, Object node) throws IOException, ServletException {
                // Access the root artifact.
                VirtualFile root = run.getArtifactManager().root();

                // Determine if this is an eligible file for handling by this viewer.
                TableArtifactViewer viewer = new TableArtifactViewer(req, root, getMaxArtifactSize());
                // Plain GET requests always go to the directory browser, so only other methods
                // reach the table viewer and its filters.
                boolean downloadRequest = req.getMethod().equals("GET");

                if (viewer.isFileEligible() && !downloadRequest) {
                    viewer.generateResponse(rsp);
                } else {
                    // Otherwise, use a default browser handler.
                    String name = "Artifacts of " + run.getFullDisplayName();
                    // The directory browser serves downloads and listings for everything the table
                    // viewer does not handle.
                    DirectoryBrowserSupport dbs = new DirectoryBrowserSupport(run, root, name, "package.png", true);

                    dbs.generateResponse(req, rsp, node);
                }
            }
        };
    }

    /**
     * Returns the number of bytes to send when returning artifacts.
     *
     * @return Artifact size in bytes.
     */
    private long getMaxArtifactSize() {
        long maxArtifactSize = Long.MAX_VALUE;

        if (run instanceof AbstractBuild) {
            AbstractBuild<?, ?> build = (AbstractBuild<?, ?>) run;
            AbstractProject<?, ?> project = build.getProject();

            RunModifierProperty runModifierProperty = project.getProperty(RunModifierProperty.class);
            if (runModifierProperty != null) {
                // The property is in units of 1024 bytes, so a setting of 512 gives 524288 bytes.
                // Without an AbstractBuild or the property, the limit stays at Long.MAX_VALUE and
                // nothing is cut.
                maxArtifactSize = runModifierProperty.getMaxArtifactSize() * 1024L;
            }
        }

        return maxArtifactSize;
    }

    /**
     * Load an artifact as a string.
     *
     * @param path File path in the 'openable' space to be loaded.
     * @return Contents of the artifact.
     * @throws IOException If unable to read the artifact.
     */
    private String loadArtifact(String path) throws IOException {
        ArtifactManager artifactManager = run.pickArtifactManager();
        VirtualFile root = artifactManager.root();
        VirtualFile child = root.child(path);

        try (InputStream stream = child.open()) {
            return IOUtils.toString(stream, StandardCharsets.UTF_8);
        }
    }

    /**
     * Updates an OWF form artifact.
     *
     * @param path   File path in the 'openable' space to update.
     * @param values JSON parameter values.
     * @throws IOException          If unable to read or update the artifact.
     * @throws InterruptedException If the method is aborted during processing.
     */
    private void updateFormValues(String path, String values) throws IOException, InterruptedException {
        // Serialize access to the run for updates.
        synchronized (run) {
            // Load the existing form contents
            JSONArray jsonForm = JSONArray.fromObject(loadArtifact(path));

            // Load the submitted form values.
            JSONObject jsonValue = JSONObject.fromObject(values);

            // Update the form values.
            jsonForm.forEach(field -> {
                // Ignore non-objects.
                if (!(field instanceof JSONObject)) {
                    // Entries that are not objects stay in the form and are written back as they
                    // were.
                    return;
                }

                JSONObject jsonField = (JSONObject) field;

                // Process only CSV fields
                String type = jsonField.optString("type");
                if (type.equals("csv")) {
                    JSONObject audit = jsonField.optJSONObject("audit");
                    String parameter = jsonField.optString("parameter");

                    // A csv field whose parameter is missing from the submission keeps its current
                    // rows.
                    JSONArray newRows = jsonValue.optJSONArray(parameter);
                    if (newRows != null) {
                        JSONArray oldRows = jsonField.optJSONArray("rows");

                        // Rows are kept either inline in the form field or, when the field has no
                        // "rows", in a separate artifact named after the form plus ".csv", for
                        // example "input.owf.csv".
                        if (oldRows != null) {
                            // Apply inline audit
                            if (audit != null) {
                                // The audit runs before the rows are replaced so it still compares
                                // against the old contents. If it throws, the remaining fields and
                                // the form save are skipped, but audit files and CSV artifacts
                                // already written for earlier fields stay written.
                                updateAuditTrail(oldRows, newRows, audit);
                            }

                            // Update row contents
                            jsonField.put("rows", newRows);
                        } else {
                            // Apply file audit
                            if (audit != null) {
                                // The CSV artifact is read here before it is overwritten below;
                                // this order keeps the old values available to the audit.
                                updateAuditTrail(readCsvArtifact(path + ".csv"), newRows, audit);
                            }

                            // Update artifact
                            updateCsvArtifact(path + ".csv", newRows);
                        }
                    }
                }
            });

            // Save the updated form.
            JenkinsUtils.saveBuildArtifact(
                    run, path, stream -> OwfUtils.writeToOwf(stream, jsonForm));
        }
    }

    /**
     * Recalculates form field attributes such as choices and readonly.
     *
     * @param values   Formula values to evaluate.
     * @param choices  Formula choices to evaluate.
     * @param readonly Formula readonly states to evaluate.
     * @return Form fields as a filled out JSON object.
     * @throws IOException          If unable to read, calculate, or update the data.
     * @throws InterruptedException If the method is aborted during processing.
     */
    private JSONObject recalculateFormFields(
            String values,
            String choices,
            String readonly) throws IOException, InterruptedException {
        // Serialize access to the build for reads and updates.
        synchronized (run) {
            // Prepare build variables and dependencies for evaluation.
            try (LogTaskListener listener = new LogTaskListener(LOGGER, Level.INFO);
                 ArtifactDependencyManager dependencies = new ArtifactDependencyManager(run)) {
                Map<String, String> variables = JenkinsUtils.getBuildVariables(run, listener);
                // Resources close in reverse order: the expression set first, then the dependency
                // manager and its tables, then the listener.
                try (ValueExpressionSet expressions = new ValueExpressionSet(variables, dependencies)) {
                    // Load and convert the value, choices, and readonly form definitions.
                    Map<String, Object> inputValues = JSONObject.fromObject(values);
                    Map<String, Object> inputChoices = JSONObject.fromObject(choices);
                    Map<String, Object> inputReadonly = JSONObject.fromObject(readonly);
                    Map<String, Object> outputValues = new JSONObject();
                    Map<String, Object> outputChoices = new JSONObject();
                    Map<String, Object> outputReadonly = new JSONObject();

                    inputValues.entrySet().forEach(entry -> {
                        String name = entry.getKey();
                        // A value beginning with "=" is an expression. Anything else is added as a
                        // literal and is not echoed back in the response.
                        String value = entry.getValue().toString();

                        // Check for literal value.
                        if (!value.startsWith("=")) {
                            expressions.addLiteral(name, value);
                        } else {
                            expressions.addExpression(name, value);
                            // The expression text is stored as a placeholder. After evaluation it
                            // is replaced by the computed value, and until then it serves as the
                            // lookup key.
                            outputValues.put(name, value);
                        }
                    });
                    // Choice and readonly expressions are added without a name and are later
                    // looked up by their own text.
                    inputChoices.values().forEach(value -> expressions.addExpression(value.toString()));
                    inputReadonly.values().forEach(value -> expressions.addExpression(value.toString()));
                    // Sheet references are resolved after every expression has been added, so
                    // dependencies from all three inputs are known. This must also happen before
                    // evaluate, which needs the loaded tables.
                    dependencies.resolveSheetReferences();
                    expressions.evaluate();

                    // Assign value results.
                    outputValues.keySet().forEach(name -> {
                        // Only existing keys are overwritten, so the key set does not change while
                        // it is being walked.
                        String expression = outputValues.get(name).toString();
                        Object outputValue = expressions.getValue(expression);
                        outputValues.put(name, ViewForm.fieldValueAsString(outputValue));
                    });

                    // Assign choice results.
                    inputChoices.entrySet().forEach(entry -> {
                        String name = entry.getKey();
                        Object outputChoice = expressions.getValue(entry.getValue().toString());
                        // This is null when the field with the same name was a literal or absent,
                        // because only expression values are in outputValues.
                        Object outputValue = outputValues.get(name);
                        outputChoices.put(name, ViewForm.choicesAsList(outputChoice, outputValue));
                    });

                    // Assign readonly results.
                    inputReadonly.entrySet().forEach(entry -> {
                        String name = entry.getKey();
                        Object outputValue = expressions.getValue(entry.getValue().toString());
                        outputReadonly.put(name, ViewForm.readonlyAsBoolean(outputValue));
                    });

                    // Build output JSON object.
                    JSONObject output = new JSONObject();
                    output.put("values", outputValues);
                    output.put("choices", outputChoices);
                    output.put("readonly", outputReadonly);

                    return output;
                }
            }
        }
    }

    /**
     * Updates audit trail.
     *
     * @param oldRows    Old rows to be compared.
     * @param newRows    New rows to be compared
     * @param audit      Audit configuration.
     * @throws RuntimeException Thrown if somethings goes wrong in the data.
     */
    private void updateAuditTrail(List<?> oldRows, List<?> newRows, JSONObject audit) {
        String auditKey = audit.optString("key", "");
        String auditPath = audit.optString("path", "");

        // Both tables need at least a header row; data rows are optional.
        if (newRows.size() < 1) {
            throw new RuntimeException("Missing submission table");
        } else if (oldRows.size() < 1) {
            throw new RuntimeException("Missing target table");
        }

        // Make sure the new rows are comparable with the existing rows.
        List<?> newHeader = (List<?>) newRows.get(0);
        List<?> oldHeader = (List<?>) oldRows.get(0);

        // Headers must match in length and at every position, so a reordered header is rejected
        // even when it holds the same names.
        if (newHeader.size() != oldHeader.size()) {
            throw new RuntimeException("Submitted table is the wrong size");
        }

        int auditKeyPos = -1;

        for (int i = 0; i < oldHeader.size(); i++) {
            // Make sure headers are the same.
            if (!Objects.equals(newHeader.get(i), oldHeader.get(i))) {
                throw new RuntimeException("Submitted table header is incorrect");
            }

            // Track key column before starting to process rows.
            if (auditKey.equals(oldHeader.get(i))) {
                // If the key name appears in more than one column, the last one is used.
                auditKeyPos = i;
            }
        }

        if (auditKeyPos == -1) {
            throw new RuntimeException("Key column doesn't exist");
        }

        // Load the original table for comparison.
        Map<String, Integer> oldRowMap = new HashMap<>();

        for (int i = 1; i < oldRows.size(); i++) {
            List<?> oldRow = (List<?>) oldRows.get(i);

            if (oldRow.size() != oldHeader.size()) {
                throw new RuntimeException("Target table row is incorrect size");
            }

            String key = oldRow.get(auditKeyPos).toString();

            // put returns the earlier row number when a key repeats, which marks the duplicate.
            if (oldRowMap.put(key, i) != null) {
                throw new RuntimeException("Duplicate key in target table");
            }
        }

        // Read the existing audit entries.
        List<List<Object>> auditValues = readCsvArtifact(auditPath);

        // All entries from one submission share one timestamp and user id. "anonymous" is used
        // when there is no current user.
        String timestamp = Instant.now().toString();

        User user = User.current();
        String userId = (user != null) ? user.getId() : "anonymous";

        // Compare all current values from the new rows.
        Set<String> seenKeys = new HashSet<>();

        for (int i = 1; i < newRows.size(); i++) {
            List<?> newRow = (List<?>) newRows.get(i);

            if (newRow.size() != newHeader.size()) {
                throw new RuntimeException("Submitted table row is incorrect size");
            }

            String key = newRow.get(auditKeyPos).toString();

            // Prevent duplicate keys.
            if (seenKeys.contains(key)) {
                throw new RuntimeException("Duplicate key in form submission");
            }

            seenKeys.add(key);

            Integer oldRowNum = oldRowMap.get(key);

            // Check for new rows or updates to existing rows.
            if (oldRowNum == null) {
                // Record adds for each column
                for (int j = 0; j < newRow.size(); j++) {
                    Object newValue = newRow.get(j);
                    Object column = newHeader.get(j);

                    // Audit rows hold timestamp, user, key, column, old value and new value. A
                    // null old value marks an added row, and every column of it is recorded.
                    auditValues.add(Arrays.asList(timestamp, userId, key, column, null, newValue));
                }
            } else {
                List<?> oldRow = (List<?>) oldRows.get(oldRowNum);

                // Check current values against old values.
                for (int j = 0; j < newRow.size(); j++) {
                    Object newValue = newRow.get(j);
                    Object oldValue = oldRow.get(j);

                    // New values that aren't equal have changed.
                    if (!Objects.equals(newValue, oldValue)) {
                        Object column = newHeader.get(j);

                        // Unchanged cells produce no entry. Cells are compared with
                        // Objects.equals, so values of different types count as changed.
                        auditValues.add(Arrays.asList(timestamp, userId, key, column, oldValue, newValue));
                    }
                }
            }
        }

        // Process deletions.
        for (int i = 1; i < oldRows.size(); i++) {
            List<?> oldRow = (List<?>) oldRows.get(i);
            String key = oldRow.get(auditKeyPos).toString();

            if (!seenKeys.contains(key)) {
                // Record removes for all columns
                for (int j = 0; j < oldRow.size(); j++) {
                    Object oldValue = oldRow.get(j);
                    Object column = oldHeader.get(j);

                    // A null new value marks a removed row. Removals are appended after all
                    // additions and changes, in target-table order.
                    auditValues.add(Arrays.asList(timestamp, userId, key, column, oldValue, null));
                }
            }
        }

        // Update the audit file with new contents.
        updateCsvArtifact(auditPath, auditValues);
    }

    /**
     * Read CSV artifact.
     *
     * @param path Path of CSV file to read.
     * @return Table of results.
     */
    private List<List<Object>> readCsvArtifact(String path) {
        try {
            ArtifactManager artifactManager = run.pickArtifactManager();
            VirtualFile root = artifactManager.root();
            VirtualFile child = root.child(path);

            List<List<Object>> rows = new ArrayList<>();

            try (InputStream stream = child.open()) {
                CsvUtils.readFromCsv(stream, rows::add, null, ',', false);
            }

            return rows;
        } catch (IOException e) {
            // Read failures are rethrown unchecked so they can pass out of the forEach lambda in
            // updateFormValues.
            throw new RuntimeException(e);
        }
    }

    /**
     * Update CSV artifact.
     *
     * @param path Path of artifact to update.
     * @param rows Rows to write in the artifact.
     */
    private void updateCsvArtifact(String path, List<?> rows) {
        try {
            JenkinsUtils.saveBuildArtifact(
                    run,
                    path,
                    stream -> {
                        try (TableConsumer csvWriter = CsvUtils.writeToCsv(stream, CsvUtils.WriteOption.QUOTE_STRINGS)) {
                            for (Object row : rows) {
                                if (row instanceof List) {
                                    csvWriter.accept((List<Object>) row);
                                } else {
                                    // Entries that are not lists are written as empty rows, so the
                                    // row count is preserved.
                                    csvWriter.accept(Collections.emptyList());
                                }
                            }
                        }
                    });
        } catch (IOException | InterruptedException e) {
            // Rethrown unchecked so that callers inside lambdas can use this method.
            throw new RuntimeException(e);
        }
    }

    /**
     * Updates a note associated with table cells.
     *
     * @param path      File path to update.
     * @param addresses Addresses to annotate.
     * @param note      Note to apply.
     * @throws IOException          If unable to read or update the artifact.
     * @throws InterruptedException If the method is aborted during processing.
     */
    private void updateNote(String path, String[] addresses, String note) throws IOException, InterruptedException {
        // Serialize access to the run for reads and updates.
        synchronized (run) {
            // Notes live in a sibling artifact, so notes for "data.csv" are stored in
            // "data.csv.metadata". The .csv check in doNote applies to the name before this suffix
            // is added.
            path += ".metadata";

            // Load the existing notes contents
            JSONObject metadata = JSONObject.fromObject(loadArtifact(path));
            // getJSONObject throws when "notes" is absent, so nothing is saved for a metadata file
            // without that key.
            JSONObject notes = metadata.getJSONObject("notes");

            // Apply updates.
            if (note != null && !note.isEmpty()) {
                // Set the note for each address.
                for (String address : addresses) {
                    notes.put(address, note);
                }
            } else {
                // Remove notes when no note is given.
                for (String address : addresses) {
                    // A null or empty note lands here and removes the addresses. Removing an
                    // address that has no note leaves the object unchanged.
                    notes.remove(address);
                }
            }

            // Save the updated file.
            JenkinsUtils.saveBuildArtifact(
                    run,
                    path,
                    stream -> {
                        try (OutputStreamWriter writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8)) {
                            metadata.write(writer);
                        }
                    });
        }
    }

    /**
     * Artifact loader for dependency management.
     */
    private static class ArtifactDependencyManager extends TableDependencyManager implements AutoCloseable {
        /**
         * Build being loaded.
         */
        private final AbstractBuild<?, ?> build;

        /**
         * Map of sheet ids to loaded tables.
         */
        private final Map<Object, TableManager> tableCache = new HashMap<>();

        /**
         * Creates a new artifact dependency manager.
         *
         * @param run Build run.
         */
        public ArtifactDependencyManager(Run<?, ?> run) {
            // For other run types build is null, so no tab index is read and no tables are loaded.
            this.build = (run instanceof AbstractBuild) ? (AbstractBuild<?, ?>) run : null;
        }


        /**
         * Resolves cross-sheet references contained in the dependencies.
         *
         * @throws IOException If unable to load dependent sheets.
         */
        public void resolveSheetReferences() throws IOException {
            Map<Object, String> artifactNames = new HashMap<>();

            // Check for a tab file.
            if (build != null) {
                JSONObject index = JenkinsUtils.findBuildTabIndex(build);

                if (index != null) {
                    // Preserve entries and normalize sheet names.
                    index.forEach((sheetName, artifactName) -> {
                        // Names are normalized so that lookups by normalized sheet id find the
                        // artifact.
                        Object sheetId = TableManager.normalize(sheetName);
                        artifactNames.put(sheetId, artifactName.toString());
                    });
                }
            }

            // Resolve dependencies with a getter that creates tables as they are requested.
            resolve(new AbstractMap<Object, TableManager>() {
                @Override
                public TableManager get(Object sheetId) {
                    TableManager table = tableCache.get(sheetId);
                    if (table == null) {
                        // Attempt to retrieve the table artifact.
                        String artifactName = artifactNames.get(sheetId);
                        if (artifactName != null) {
                            // The new table's id is the cache size before insertion, so tables are
                            // numbered 0, 1, 2 in the order they are first requested. Sheets
                            // missing from the tab index return null and are not cached.
                            table = new TableManager(tableCache.size(), artifactName, null, null);
                            // Dependency tables are loaded without a size cap.
                            table.setMaximumSize(Integer.MAX_VALUE);
                            tableCache.put(sheetId, table);
                        }
                    }

                    return table;
                }

                @Override
                public Set<Entry<Object, TableManager>> entrySet() {
                    throw new UnsupportedOperationException();
                }
            });

            // Order artifacts and load their content for analysis.
            List<TableManager> order = new ArrayList<>();
            // orderDependencies fills one shared list for all resolved tables. Null entries are
            // skipped below.
            this.getResolved().forEach(table -> table.orderDependencies(order, false));
            order.forEach(table -> {
                if (table == null || build == null) {
                    return;
                }

                VirtualFile artifact = JenkinsUtils.getFoundBuildArtifact(build, table.sheetName);
                String fileExt = FilenameUtils.getExtension(table.sheetName);
                TableConverter converter = TableConverter.create(table, fileExt, "", null, true, true, ",", null);

                try (InputStream stream = artifact.open()) {
                    converter.parse(stream, -1);
                } catch (Exception e) {
                    // A sheet that fails to load is logged and left empty, and evaluation still
                    // goes ahead.
                    LOGGER.log(Level.WARNING, "Failed to load artifact", e);
                }
            });
        }


        /**
         * Release resources and temporary files.
         */
        @Override
        public void close() {
            // Only tables that were actually requested were created, so only those are closed.
            tableCache.forEach((sheetId, table) -> table.close());
        }
    }


    /**
     * Table class to support dynamic filtering when generating CSV responses.
     */
    private static class TableArtifactViewer {

        /**
         * Maximum number of bytes to send in each iteration.
         */
        private static int BUFFER_SIZE = 100 * 1024;

        /**
         * Maximum size of file to send.
         */
        private final long maxFileSize;

        /**
         * File being read.
         */
        private final VirtualFile file;

        /**
         * Metadata file being read.
         */
        private final VirtualFile metadataFile;

        /**
         * Content type being sent in the response.
         */
        private final String contentType;

        /**
         * Distinct column to process into a value list.
         */
        private final Integer distinctColumn;

        /**
         * Row filters from specified columns.
         */
        private final List<Function<List<Object>, Boolean>> filters = new ArrayList<>();

        /**
         * Metadata associated with a table.
         */
        private JSONObject metadata;

        /**
         * Lookup for styles associated with each cell.
         */
        private TableStyles.Lookup<String> styleLookup;

        /**
         * Lookup for notes associated with each cell.
         */
        private TableNotes.Lookup notesLookup;

        /**
         * Create a new filtered table.
         *
         * @param req         Stapler request.
         * @param root        File root from current run.
         * @param maxFileSize Maximum file size to allow.
         */
        public TableArtifactViewer(StaplerRequest2 req, VirtualFile root, long maxFileSize) {
            this.maxFileSize = maxFileSize;
            this.file = root.child(req.getRestOfPath());
            this.metadataFile = root.child(req.getRestOfPath() + ".metadata");
            this.contentType = TableConverter.getContentType(file.getName());

            // Parse any supplied filters.
            distinctColumn = integerParameter(req, "distinctColumn");
            JSONObject filterColumns = JSONObject.fromObject(req.getParameter("filterColumns"));

            for (Object key : filterColumns.keySet()) {
                // Every key must be a column number. A non-numeric key throws
                // NumberFormatException from this constructor.
                int column = Integer.parseInt(key.toString());
                String expression = filterColumns.getString(key.toString());

                // Process specific types of filters.
                String[] opValue = ValueFilterer.splitFilterExpression(expression);

                if (ValueFilterer.isStyleFilter(opValue[0])) {
                    Function<Integer, Boolean> func = ValueFilterer.createStyleFilter(opValue[0], opValue[1], initStyles());
                    // The row argument is unused here. The result depends on the row that
                    // RowTracker last prepared on the style lookup.
                    filters.add((row) -> func.apply(column));
                } else if (ValueFilterer.isNotesFilter(opValue[0])) {
                    Function<Integer, Boolean> func = ValueFilterer.createNotesFilter(opValue[0], opValue[1], initNotes());
                    // As with style filters, the result depends on the row last prepared on the
                    // notes lookup, not on the row passed in.
                    filters.add((row) -> func.apply(column));
                } else {
                    Function<Object, Boolean> func = ValueFilterer.createFilter(opValue[0], opValue[1]);
                    // A column past the end of a short row is passed to the filter as null.
                    filters.add((row) -> func.apply((column < row.size()) ? row.get(column) : null));
                }
            }
        }

        /**
         * Check if the file should be handled by the table artifact viewer.
         * It must be an existing file and have a text or XML content type.
         *
         * @return True if the file exists and is a text or XML file.
         */
        public boolean isFileEligible() throws IOException {
            boolean isTextFile = contentType.startsWith("text/") || contentType.endsWith("/xml");

            return file.exists() && file.isFile() && isTextFile;
        }

        /**
         * Generates a response for this request.
         *
         * @param rsp Stapler response.
         */
        public void generateResponse(StaplerResponse2 rsp) {
            try (InputStream input = file.open()) {
                // Filters take precedence over distinctColumn, and both apply only to text/csv.
                // Other eligible files are sent whole, up to the size limit.
                if (!filters.isEmpty() && contentType.equals("text/csv")) {
                    generateFilteredResponse(input, rsp);
                } else if (distinctColumn != null && contentType.equals("text/csv")) {
                    generateDistinctColumnResponse(input, rsp);
                } else {
                    generateFullResponse(input, rsp);
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Artifact read failed", e);

                // Read failures are logged and reported as status 400.
                rsp.setStatus(400);
            }
        }

        /**
         * Generate a full response to the provided request.
         *
         * @param input Input stream to read.
         * @param rsp   Stapler response.
         * @throws IOException On input/output errors.
         */
        private void generateFullResponse(InputStream input, StaplerResponse2 rsp) throws IOException {
            rsp.setContentType(contentType);

            // Always copy input to output.
            try (OutputStream output = rsp.getOutputStream()) {
                byte[] buffer = new byte[BUFFER_SIZE];
                long spaceRemaining = maxFileSize;

                do {
                    // The cast stays within int range because the minimum never exceeds the buffer
                    // length. With no limit every read asks for the full 102400 bytes. With a
                    // limit of 0 the read asks for zero bytes, nothing is written and the loop
                    // ends.
                    int read = input.read(buffer, 0, (int) Math.min(buffer.length, spaceRemaining));

                    // Terminate response when input is done.
                    if (read < 0) {
                        break;
                    }

                    // Reduce space remaining to avoid too much data being returned.
                    spaceRemaining -= read;

                    // Avoid partial rows unless the artifact is completely filled.
                    if (spaceRemaining <= 0) {
                        // Trim back to the last newline in this read so that a cut-off response
                        // ends on a whole row. For example, 100 bytes read with the final newline
                        // at index 79 gives eol 80, and 80 bytes are sent.
                        int eol = read;

                        while (eol > 0 && buffer[eol - 1] != '\n') {
                            --eol;
                        }

                        // If eol is 0, then the buffer is filled with one long line.
                        // In this case, send everything read so that a partial result is returned.
                        read = (eol > 0) ? eol : read;
                    }

                    output.write(buffer, 0, read);
                } while (spaceRemaining > 0);
            }
        }

        /**
         * Generate a filtered response to the provided request.
         *
         * @param input Input stream to read.
         * @param rsp   Stapler response.
         * @throws IOException On input/output errors.
         */
        private void generateFilteredResponse(InputStream input, StaplerResponse2 rsp) throws IOException {
            // The response has two parts: the filtered CSV under "root", followed by the row
            // offsets.
            rsp.setContentType(MultipartOutput.CONTENT_TYPE);

            try (MultipartOutput.Writer writer = new MultipartOutput(rsp.getOutputStream()).asWriter()) {
                RowTracker rowTracker = new RowTracker();

                // Copy input to output with filters applied.
                writer.newPart("root", "text/csv;charset=UTF-8");

                try (BufferedStreamReader reader = new BufferedStreamReader(input, StandardCharsets.UTF_8)) {
                    // A single-element array lets the lambda update the remaining budget.
                    long[] spaceRemaining = new long[]{maxFileSize};

                    CsvUtils.readFromCsv(reader, (row) -> {
                        if (rowTracker.isRowAcceptable(row)) {
                            // The raw bytes of the accepted row are copied unchanged and the limit
                            // is checked only afterwards. The row that crosses the limit is still
                            // sent whole and is already counted in the row offsets.
                            spaceRemaining[0] -= reader.copyFromMark(writer);

                            if (spaceRemaining[0] <= 0) {
                                throw new TableMaximumSizeException();
                            }
                        }

                        // The mark moves after every row, accepted or not. The next copyFromMark
                        // then copies only the bytes of the following row, so rejected rows are
                        // skipped.
                        reader.mark();
                    }, null, ',', true);
                } catch (TableMaximumSizeException e) {
                    // Stop copying once the maximum size is reached.
                }

                // After a size stop this part is still written, covering only the rows that were
                // copied.
                writer.newPart("row-offsets", RowTracker.CONTENT_TYPE);
                rowTracker.save(writer);
            }
        }

        /**
         * Generate a JSON list of the distinct values in a column.
         *
         * @param input Input stream to read.
         * @param rsp   Stapler response.
         * @throws IOException On input/output errors.
         */
        private void generateDistinctColumnResponse(InputStream input, StaplerResponse2 rsp) throws IOException {
            Set<String> values = new HashSet<>();

            // Collect the distinct values of the column.
            try (BufferedStreamReader reader = new BufferedStreamReader(input, StandardCharsets.UTF_8)) {
                boolean[] gotHeader = new boolean[]{false};

                CsvUtils.readFromCsv(reader, (row) -> {
                    // The first row is the header and is not collected. Rows too short for the
                    // column are ignored.
                    if (!gotHeader[0]) {
                        gotHeader[0] = true;
                    } else if (distinctColumn < row.size()) {
                        values.add(row.get(distinctColumn).toString());

                        // More than 100 distinct values end the scan. The set is then cleared
                        // below and an empty array is returned.
                        if (values.size() > 100) {
                            throw new TableMaximumSizeException();
                        }
                    }
                }, null, ',', false);
            } catch (TableMaximumSizeException e) {
                values.clear();
            }

            // Send back a JSON object with sorted values in a case-insensitive format.
            rsp.setContentType("application/json");

            try (OutputStream output = rsp.getOutputStream()) {
                Collator collator = Collator.getInstance(Locale.ROOT);

                // SECONDARY strength ignores case but not accents when sorting, so "apple" and
                // "Apple" sort together. Both stay in the list because the set compares strings
                // exactly.
                collator.setStrength(Collator.SECONDARY);

                List<String> sortedValues = new ArrayList<>(values);

                sortedValues.sort(collator);

                JSONArray json = JSONArray.fromObject(sortedValues);

                IOUtils.write(json.toString(), output, StandardCharsets.UTF_8);
            }
        }

        /**
         * Initializes the style lookup.
         *
         * @return Style lookup function.
         */
        private TableStyles.Lookup<String> initStyles() {
            if (styleLookup == null) {
                TableStyles styles = new TableStyles();

                // Without a "styles" key, null is passed to createStyles.
                styles.createStyles((JSONArray) initMetadata().getOrDefault("styles", null));

                styleLookup = styles.createLookup(TableStyles.Instance::getCss, false);
            }

            return styleLookup;
        }

        /**
         * Initializes the notes lookup.
         *
         * @return Notes lookup function.
         */
        private TableNotes.Lookup initNotes() {
            if (notesLookup == null) {
                TableNotes notes = new TableNotes((JSONObject) initMetadata().getOrDefault("notes", null));

                notesLookup = notes.createLookup();
            }

            return notesLookup;
        }

        /**
         * Gets the contents of a metadata file.
         *
         * @return Metadata JSON.
         */
        private JSONObject initMetadata() {
            if (metadata == null) {
                // Metadata is read once, on first use. A missing or unparsable file becomes an
                // empty object, so style and notes filters then see no styles or notes.
                try (InputStream stream = metadataFile.open()) {
                    metadata = JSONObject.fromObject(IOUtils.toString(stream, StandardCharsets.UTF_8));
                } catch (IOException | RuntimeException e) {
                    metadata = new JSONObject();
                }
            }

            return metadata;
        }

        /**
         * Retrieves an integer parameter.
         *
         * @param req  Stapler request.
         * @param name Parameter name.
         * @return Stored parameter as an integer or null.
         */
        private static Integer integerParameter(StaplerRequest2 req, String name) {
            String value = req.getParameter(name);

            try {
                // A negative or non-numeric value such as "-1" or "abc" throws here and yields
                // null, so the option is treated as absent.
                return (value != null) ? Integer.parseUnsignedInt(value) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /**
         * Tracks row offsets and metadata.
         */
        private class RowTracker {
            /**
             * Content type used for the row offset part.
             */
            public static final String CONTENT_TYPE = "application/json";

            private boolean gotHeader = false;

            private int nextRowNumber = 0;

            private final List<Integer> rowOffsets = new ArrayList<>();

            private int rowBase = 0;

            /**
             * Processes row information to determine if it can be added to the table.
             *
             * @param row Row being considered.
             * @return True if the row is acceptable to be added.
             */
            private boolean isRowAcceptable(List<Object> row) {
                // Every row read is numbered, header included, so the header is 0 and the first
                // data row is 1. trackRow gets rowNumber minus 1 so that data rows are zero-based.
                int rowNumber = nextRowNumber++;

                // Always accept the header and record column style information.
                if (!gotHeader) {
                    // The column count comes from the header. The lookup exists only when a style
                    // filter has created it.
                    if (styleLookup != null) {
                        styleLookup.setMaxColumns(row.size());
                    }

                    gotHeader = true;

                    return true;
                }

                // Prepare all note and style information prior to checking acceptance.
                if (styleLookup != null) {
                    styleLookup.prepareRow(rowNumber);
                }

                if (notesLookup != null) {
                    notesLookup.prepareRow(rowNumber);
                }

                // Accept rows based on the filter.
                for (Function<List<Object>, Boolean> filter : filters) {
                    if (!filter.apply(row)) {
                        return false;
                    }
                }

                // Track row offset information, with each row offset representing its own span.
                trackRow(rowNumber - 1);

                return true;
            }

            /**
             * Saves the list of rows as a JSON list of offsets.
             *
             * @param writer Output writer.
             * @throws IOException Input/output error with the writer.
             */
            public void save(Writer writer) throws IOException {
                writer.write('[');

                boolean first = true;

                for (Integer rowOffset : rowOffsets) {
                    if (!first) {
                        writer.write(',');
                    }

                    writer.write(rowOffset.toString());
                    first = false;
                }

                writer.write(']');
            }

            /**
             * Add a row to the tracker.
             *
             * @param row Row number to add.
             */
            private void trackRow(int row) {
                // Each offset counts the rows skipped since the previous accepted data row, so
                // accepted rows 0, 3 and 4 are saved as [0,2,0]. rowBase is the index just past
                // the last accepted row.
                rowOffsets.add(row - rowBase);
                rowBase = row + 1;
            }
        }
    }

    /**
     * Factory class for handling artifacts.
     */
    @SuppressWarnings("unused")
    @Extension
    public static class Factory extends TransientActionFactory<Run> {
        /**
         * {@inheritDoc}
         */
        @Override
        public Class<Run> type() {
            return Run.class;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Collection<? extends Action> createFor(Run target) {
            // A new action is created each time actions are listed and nothing is saved with the
            // build, which is why onLoad and onAttached do nothing.
            return Collections.singleton(new RunModifier(target));
        }
    }
}
