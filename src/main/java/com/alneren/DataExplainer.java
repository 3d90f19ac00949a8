/*
 * Explains one cell of a CSV artifact written by a build whose project has a DataBuilder step.
 * When the builder names an assistant job, lookup runs that job with the cell's job, build, sheet,
 * column, column notes and row as parameters, waits for it and returns the text of its .txt
 * artifact. Otherwise it takes the column's formula, compiles it to collect the columns it
 * references in its own sheet and in other sheets, and reads each referenced value at the same row
 * from the build's artifacts. The sheet-name and artifact-path maps are loaded from Index.tabs at
 * construction and shared by every lookup.
 */
package com.alneren;

import com.alneren.compiler.ValueCoercion;
import com.alneren.compiler.ValueExpression;
import com.alneren.ops.OpAddColumn;
import com.alneren.remoting.RemoteUserContext;

import hudson.model.AbstractBuild;
import hudson.model.AbstractProject;
import hudson.model.Action;
import hudson.model.Cause;
import hudson.model.CauseAction;
import hudson.model.FileParameterDefinition;
import hudson.model.FileParameterValue;
import hudson.model.Job;
import hudson.model.ParameterDefinition;
import hudson.model.ParameterValue;
import hudson.model.ParametersAction;
import hudson.model.ParametersDefinitionProperty;
import hudson.model.Queue;
import hudson.model.Run;
import hudson.model.SimpleParameterDefinition;
import hudson.model.queue.QueueTaskFuture;
import hudson.util.LogTaskListener;

import jakarta.servlet.ServletException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import jenkins.model.ParameterizedJobMixIn;
import jenkins.util.VirtualFile;

import net.sf.json.JSONObject;

import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;

public class DataExplainer {
    private static final Logger LOGGER = Logger.getLogger(DataExplainer.class.getName());

    private final DataBuilder builder;
    private final Run<?, ?> run;
    private final String path;
    private final VirtualFile artifactsRoot;
    /**
     * Keyed by normalized sheet name, holding the artifact path given in Index.tabs; the empty key
     * always maps to this explainer's own path.
     */
    private final Map<String, String> sheetPaths = new HashMap<>();
    /**
     * Reverse of sheetPaths, keyed by the artifact path exactly as written in Index.tabs and
     * holding the raw sheet name.
     */
    private final Map<String, String> pathSheets = new HashMap<>();

    /**
     * Returns null unless the run is an AbstractBuild, the path's extension is csv in any case (so
     * "Sales.CSV" qualifies) and the project has a DataBuilder.
     */
    public static DataExplainer create(Run<?, ?> run, String path) throws IOException {
        String fileExt = FilenameUtils.getExtension(path);
        if (run instanceof AbstractBuild && fileExt.equalsIgnoreCase("csv")) {
            AbstractProject<?, ?> project = ((AbstractBuild<?, ?>) run).getProject();
            DataBuilder builder = JenkinsUtils.builderForJob(project, DataBuilder.class);
            if (builder != null) {
                return new DataExplainer(builder, run, path);
            }
        }
        return null;
    }

    public DataExplainer(DataBuilder builder, Run<?, ?> run, String path) throws IOException {
        this.builder = builder;
        this.run = run;
        this.path = path;
        // Every artifact read in this class, including the index and the referenced sheets, goes
        // through this root.
        this.artifactsRoot = run.pickArtifactManager().root();
        loadSheetPaths();
    }

    /**
     * rowNumber counts data rows from 0, with the header not counted. With no assistant job and no
     * formula column of that name, the result is an empty object.
     */
    public JSONObject lookup(String columnName, int rowNumber)
            throws IOException, InterruptedException, ExecutionException {
        JSONObject json = new JSONObject();
        DataSheet sheet = getSheetFromPath(path);
        AbstractProject<?, ?> assistantJob = getAssistantJob();
        if (assistantJob != null) {
            // When no column info is found, description and design are left out, so matching job
            // parameters receive "" through getOrDefault.
            JSONObject columnInfo = sheet != null ? sheet.getColumnInfoMap().get(columnName) : null;
            Map<String, Object> assistantParms = new HashMap<>();
            assistantParms.put("job", run.getParent().getName());
            assistantParms.put("build", run.getId());
            assistantParms.put("sheet", sheet != null ? sheet.getName() : "");
            assistantParms.put("column", columnName);
            if (columnInfo != null) {
                assistantParms.put("description", columnInfo.optString("description"));
                assistantParms.put("design", columnInfo.optString("design"));
            }
            // The RowFinder object itself is passed, so a file parameter gets the row as a CSV
            // table and a simple parameter gets its JSON text from toString. If the row could not
            // be read, that toString throws before the job is scheduled.
            assistantParms.put("row", RowFinder.read(rowNumber, path, artifactsRoot));
            json.put("assistantResponse", runAssistantJob(assistantJob, assistantParms));
        } else {
            String formula = getColumnFormula(sheet, columnName);
            if (formula != null) {
                List<Reference> references = gatherReferences(sheet, formula, rowNumber);
                lookupReferenceValues(references);
                json.put("source", formula);
                json.put("refs", references.stream().map(Reference::toJSON).collect(Collectors.toList()));
            }
        }
        return json;
    }

    /**
     * Resolves the job under the run's user context and requires the BUILD permission. Any
     * RuntimeException, such as an unknown job, is treated as "no assistant", so lookup falls back
     * to the formula explanation.
     */
    private AbstractProject<?, ?> getAssistantJob() throws IOException {
        String jobName = builder.getAssistantJob();
        if (StringUtils.isEmpty(jobName)) {
            return null;
        }
        try (Closeable context = RemoteUserContext.create(run)) {
            return JenkinsUtils.getJob(jobName, Job.BUILD);
        } catch (RuntimeException x) {
            return null;
        }
    }

    /**
     * Schedules the job with no quiet period and blocks until that build finishes. Parameter
     * definitions that are neither simple nor file parameters keep their default value, and
     * definitions whose default is null are not sent.
     */
    @SuppressWarnings("unchecked")
    private String runAssistantJob(AbstractProject<?, ?> job, Map<String, Object> parms)
            throws InterruptedException, ExecutionException, IOException {
        AbstractBuild<?, ?> buildInProgress = null;
        try {
            Cause cause = new Cause.UserIdCause();
            CauseAction causeAction = new CauseAction(cause);

            List<ParameterValue> parmValueList = new ArrayList<>();
            ParametersDefinitionProperty defs = job.getProperty(ParametersDefinitionProperty.class);
            if (defs != null) {
                for (ParameterDefinition def : defs.getParameterDefinitions()) {
                    // Parameters named "Files/<name>" are matched by <name>
                    String shortName = def.getName();
                    if (shortName.startsWith("Files/")) {
                        // Six is the length of "Files/", so a definition named "Files/row"
                        // receives the "row" entry as a file named "row.csv".
                        shortName = shortName.substring(6);
                    }
                    ParameterValue value = def.getDefaultParameterValue();
                    Object content = parms.getOrDefault(shortName, "");
                    if (def instanceof SimpleParameterDefinition) {
                        value = ((SimpleParameterDefinition) def).createValue(content.toString());
                    } else if (def instanceof FileParameterDefinition) {
                        FileItem<?> file = createFileItem(shortName, content);
                        value = new FileParameterValue(def.getName(), file);
                    }
                    if (value != null) {
                        parmValueList.add(value);
                    }
                }
            }

            ParametersAction parmValues = new ParametersAction(parmValueList);

            Queue.Item scheduleItem = ParameterizedJobMixIn.scheduleBuild2(
                    job, 0, new Action[]{parmValues, causeAction});
            if (scheduleItem == null) {
                throw new RuntimeException("Unable to schedule assistant job");
            }
            QueueTaskFuture<Queue.Executable> future = scheduleItem.getFuture();

            if (future.isCancelled()) {
                throw new RuntimeException("The assistant job has been cancelled");
            }

            // The started build is remembered so the finally block can stop it if get() throws or
            // the waiting thread is interrupted.
            Queue.Executable started = future.waitForStart();
            if (started instanceof AbstractBuild) {
                buildInProgress = (AbstractBuild<?, ?>) started;
            }

            Queue.Executable completed = future.get();
            // Cleared once the build has completed, so a finished build is never sent a stop
            // request.
            buildInProgress = null;

            if (completed instanceof AbstractBuild) {
                AbstractBuild<?, ?> buildCompleted = (AbstractBuild<?, ?>) completed;
                String responseFile = JenkinsUtils.findBuildArtifactPathOrNull(buildCompleted, null);
                // Only an artifact with a .txt extension counts as a response. A null path gives a
                // null extension, so that case falls through to the exception.
                if ("txt".equals(FilenameUtils.getExtension(responseFile))) {
                    try (InputStream stream = JenkinsUtils.getFoundBuildArtifact(buildCompleted, responseFile).open()) {
                        return IOUtils.toString(stream, StandardCharsets.UTF_8);
                    }
                }
            }
            throw new RuntimeException("No response from assistant job");

        } finally {
            // Stop a build that was started but did not complete normally
            try {
                if (buildInProgress != null) {
                    buildInProgress.doStop();
                }
            } catch (IOException | ServletException ignored) {}
        }
    }

    /**
     * Produces an in-memory upload whose name is the parameter's short name plus an extension. A
     * RowFinder becomes a two-line CSV of header and row; any other value becomes UTF-8 text.
     */
    private static FileItem<?> createFileItem(String name, Object content) {
        if (content instanceof RowFinder) {
            byte[] bytes = ((RowFinder) content).asCsvTable();
            return new FileItemInMemory(bytes, "text/csv", name + ".csv");
        }
        byte[] bytes = content.toString().getBytes(StandardCharsets.UTF_8);
        return new FileItemInMemory(bytes, "text/plain", name + ".txt");
    }

    /**
     * Index.csv has no entry in Index.tabs, so it stands for the first sheet that is never hidden.
     * Any other path not listed in Index.tabs finds no sheet name, and the result is null.
     */
    private DataSheet getSheetFromPath(String path) throws IOException {
        List<DataSheet> sheets = builder.getSheets();
        if (path.equals("Index.csv")) {
            return sheets.stream()
                    .filter(DataSheet::isNeverHidden)
                    .findFirst()
                    .orElse(null);
        }
        String sheetName = pathSheets.get(path);
        return sheets.stream()
                .filter(s -> s.getName().equals(sheetName))
                .findFirst()
                .orElse(null);
    }

    /**
     * Takes the first add-column operation whose name matches exactly and case-sensitively. A
     * match that is not a formula column yields null, just as no match does.
     */
    private String getColumnFormula(DataSheet sheet, String columnName) {
        if (sheet != null && sheet.getOps() != null) {
            OpAddColumn columnOp = sheet.getOps().stream()
                    .filter(op -> op instanceof OpAddColumn)
                    .map(op -> OpAddColumn.class.cast(op))
                    .filter(op -> op.name.equals(columnName))
                    .findFirst()
                    .orElse(null);
            if (columnOp != null && columnOp.isFormulaColumn()) {
                return columnOp.getSingleValue();
            }
        }
        return null;
    }

    /**
     * Builds the sheet's table with the run's build variables so the formula compiles as it did in
     * the build. The expression object is built only for the references it reports while
     * compiling. A reference's id is its normalized sheet and column joined by a tab, so repeats
     * are dropped and the list keeps first-seen compile order.
     */
    private List<Reference> gatherReferences(DataSheet sheet, String formula, int rowNumber)
            throws IOException, InterruptedException {
        try (LogTaskListener listener = new LogTaskListener(LOGGER, Level.INFO)) {
            Map<String, String> variables = JenkinsUtils.getBuildVariables(run, listener);
            try (TableManager table = sheet.createTable(0, null, null, variables, null)) {
                List<Reference> references = new ArrayList<>();
                Set<String> usedIds = new HashSet<>();
                Consumer<Reference> addReference = ref -> {
                    if (!usedIds.contains(ref.id)) {
                        usedIds.add(ref.id);
                        references.add(ref);
                    }
                };
                // Compiling the expression reports its references to other sheets and local columns
                new ValueExpression(formula, variables, null, table, (sheetName, columnName, unused) -> {
                    // Gives null when the referenced sheet is not listed in Index.tabs; an empty
                    // sheet name resolves to this explainer's own path.
                    String artifact = sheetPaths.get(normalize(sheetName));
                    addReference.accept(new Reference(artifact, sheetName, columnName, rowNumber, false));
                }) {
                    @Override
                    public int addDependency(Object columnId, int[] columnLocation) {
                        addReference.accept(new Reference(DataExplainer.this.path,
                                sheet.getName(), columnId.toString(), rowNumber, true));
                        return super.addDependency(columnId, columnLocation);
                    }
                };
                return references;
            }
        }
    }

    /**
     * Groups references by normalized sheet so each artifact is scanned once. Values are stored
     * into the Reference objects in place, which is what lookup then serializes.
     */
    private void lookupReferenceValues(List<Reference> references) throws IOException {
        Map<String, SheetReader> readers = new HashMap<>();
        for (Reference ref : references) {
            SheetReader reader = readers.get(ref.sheetId());
            if (reader != null) {
                reader.add(ref);
            } else {
                reader = new SheetReader(ref, sheetPaths, artifactsRoot);
                readers.put(ref.sheetId(), reader);
            }
        }
        for (SheetReader reader : readers.values()) {
            reader.lookupReferenceValues();
        }
    }

    /**
     * Index.tabs holds a JSON object mapping sheet names to artifact paths. When it is absent,
     * only the empty-name entry exists, so only references to this explainer's own sheet can be
     * resolved.
     */
    private void loadSheetPaths() throws IOException {
        VirtualFile tabsFile = artifactsRoot.child("Index.tabs");
        if (tabsFile.exists()) {
            try (InputStream tabsStream = tabsFile.open()) {
                String tabs = IOUtils.toString(tabsStream, StandardCharsets.UTF_8);
                for (Object entry : JSONObject.fromObject(tabs).entrySet()) {
                    Map.Entry<?, ?> mapEntry = (Map.Entry<?, ?>) entry;
                    sheetPaths.put(normalize(mapEntry.getKey()), mapEntry.getValue().toString());
                    pathSheets.put(mapEntry.getValue().toString(), mapEntry.getKey().toString());
                }
            }
        }
        // Written after the loop, so an Index.tabs key that normalizes to "" cannot replace the
        // current path.
        sheetPaths.put("", path);
    }

    /**
     * All sheet and column names are compared through this normalization, so lookups match names
     * the same way the table code does.
     */
    private static final String normalize(Object s) {
        return TableManager.normalize(s).toString();
    }

    /**
     * Holds the header and one data row of an artifact; rowNumber is counted down while reading,
     * so each instance reads a table once.
     */
    private static class RowFinder {
        private List<Object> columnNames = null;
        private List<Object> rowValues = null;
        private int rowNumber;

        public static RowFinder read(int rowNumber, String artifactPath, VirtualFile artifactsRoot) {
            RowFinder rowFinder = new RowFinder(rowNumber);
            rowFinder.loadTable(artifactPath, artifactsRoot);
            return rowFinder;
        }

        public RowFinder(int rowNumber) {
            this.rowNumber = rowNumber;
        }

        @Override
        public String toString() {
            return JsonHelper.toString(createRowMap());
        }

        /**
         * Write errors are dropped, so the result holds whatever bytes were written before the
         * failure.
         */
        public byte[] asCsvTable() {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try (TableConsumer table = CsvUtils.writeToCsv(stream)) {
                table.accept(columnNames);
                table.accept(rowValues);
            } catch (IOException ignored) {}
            return stream.toByteArray();
        }

        /**
         * Any read or parse error is swallowed and leaves rowValues null. For example, with
         * rowNumber 2 the header is stored, the next two rows count it down to 0, and the
         * following row is captured.
         */
        private void loadTable(String artifactPath, VirtualFile artifactsRoot) {
            try {
                final VirtualFile artifact = artifactsRoot.child(artifactPath);
                if (artifact.exists()) {
                    try (InputStream stream = artifact.open()) {
                        CsvUtils.readFromCsv(stream, row -> {
                            if (columnNames == null) {
                                columnNames = row;
                            }
                            else if (rowNumber <= 0) {
                                rowValues = row;
                                // Stop reading once the wanted row is found
                                throw new RuntimeException();
                            }
                            else {
                                rowNumber--;
                            }
                        });
                    }
                }
            } catch (IOException | RuntimeException ignored) {}
        }

        /**
         * Header names are paired with cells by position. Missing trailing cells become null, and
         * cells beyond the header are dropped.
         */
        private JSONObject createRowMap() {
            if (rowValues == null) {
                throw new RuntimeException("Row values could not be retrieved");
            }
            JSONObject rowMap = new JSONObject();
            for (int i = 0; i < columnNames.size(); i++) {
                Object name = columnNames.get(i);
                Object value = (i < rowValues.size()) ? rowValues.get(i) : null;
                rowMap.put(ValueCoercion.asOutputString(name), ValueCoercion.asOutputString(value));
            }
            return rowMap;
        }
    }

    /**
     * Reads one sheet's artifact for all references grouped under it; the artifact path comes from
     * the first reference added.
     */
    private static class SheetReader {

        private final String artifactPath;
        private final VirtualFile artifactsRoot;
        private final List<Reference> refs = new ArrayList<>();
        private final Set<Integer> rowNumbers = new HashSet<>();
        /**
         * Tracks the highest referenced row so reading can stop there instead of scanning the
         * whole file.
         */
        private int maxRowNumber = -1;
        private int rowNumber = -1;

        public SheetReader(Reference ref, Map<String, String> sheetPaths, VirtualFile artifactsRoot) {
            this.artifactPath = ref.artifactPath;
            this.artifactsRoot = artifactsRoot;
            add(ref);
        }

        public void add(Reference ref) {
            refs.add(ref);
            rowNumbers.add(ref.rowNumber);
            maxRowNumber = Math.max(maxRowNumber, ref.rowNumber);
        }

        /**
         * The header row is counted as -1 and data rows are counted from 0, matching lookup's row
         * numbering. For example, with refs only at row 3, the scan reads the header and rows 0 to
         * 2, fills values at row 3, and then throws to stop.
         */
        public void lookupReferenceValues() {
            try {
                VirtualFile artifact = artifactsRoot.child(artifactPath);
                if (artifact.exists()) {
                    try (InputStream stream = artifact.open()) {
                        final Map<String, Integer> columnMap = new HashMap<>();
                        // Reset before each scan, because the row callback uses this field to know
                        // which line it is on.
                        rowNumber = -1;
                        CsvUtils.readFromCsv(stream, row -> {
                            if (rowNumber == -1) {
                                for (int columnNumber = 0; columnNumber < row.size(); columnNumber++) {
                                    // Maps each normalized header name to its column index so
                                    // references find their cell regardless of how the name was
                                    // written.
                                    columnMap.put(normalize(row.get(columnNumber)), columnNumber);
                                }
                            } else if (rowNumbers.contains(rowNumber)) {
                                refs.forEach(ref -> {
                                    if (ref.rowNumber == rowNumber) {
                                        ref.setValue(row, columnMap);
                                    }
                                });
                            }
                            // Stop reading after the last referenced row
                            if (rowNumber >= maxRowNumber) {
                                throw new RuntimeException();
                            }
                            rowNumber++;
                        });
                    }
                }
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    /**
     * One referenced cell. local is true for columns of the explained sheet, and value is filled
     * only after a SheetReader finds the cell.
     */
    private static class Reference {
        private final String artifactPath;
        private final String sheetName;
        private final String columnName;
        private final int rowNumber;
        private final boolean local;
        private final String id;
        private String value;

        public Reference(String artifactPath, String sheetName, String columnName, int rowNumber, boolean local) {
            this.artifactPath = artifactPath;
            this.sheetName = sheetName;
            this.columnName = columnName;
            this.rowNumber = rowNumber;
            this.local = local;
            // Two references to the same column of the same sheet, spelled differently, get the
            // same id because both parts are normalized.
            id = sheetId() + "\t" + DataExplainer.normalize(columnName);
        }

        /**
         * A null sheet name maps to "", which is also the sheetPaths key for the current artifact.
         */
        public String sheetId() {
            if (sheetName == null) {
                return "";
            }
            return DataExplainer.normalize(sheetName);
        }

        /**
         * Leaves value unset when the column is not in the header or the row is shorter than the
         * column's index.
         */
        public void setValue(List<Object> row, Map<String, Integer> columnMap) {
            Integer columnNumber = columnMap.get(DataExplainer.normalize(columnName));
            if (columnNumber != null && columnNumber < row.size()) {
                value = ValueCoercion.asOutputString(row.get(columnNumber));
            }
        }

        /**
         * The "value" key is written only when a value was found, so an unread cell is simply
         * absent from the JSON.
         */
        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            json.put("artifact", artifactPath);
            json.put("sheet", sheetName);
            json.put("column", columnName);
            json.put("row", rowNumber);
            json.put("local", local);
            if (value != null) {
                json.put("value", value);
            }
            return json;
        }
    }
}
