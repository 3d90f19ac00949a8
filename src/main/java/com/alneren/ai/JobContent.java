/*
 * Gives per-thread access to the data that a job's last stable build published as artifacts,
 * together with scratch output tables made during the same session. A caller first calls lock,
 * which installs a thread-local Cache. get and getOutput then return JobContent objects from it:
 * one per job id, or a new build-less one for an empty id, all sharing the cache's output-table
 * map. Sheets are found through the build's tab index and read as CSV, text or markup. CSV sheets
 * are summarized into a JSON structure with inferred column types, and SQL runs through
 * SqlExecutor, which sees build tables and output tables together. Read and update checks run as
 * the remote user when the cache was locked with checking on.
 */
package com.alneren.ai;

import com.alneren.CsvUtils;
import com.alneren.DataBuilder;
import com.alneren.DataSheet;
import com.alneren.ExcelDateTime;
import com.alneren.JenkinsUtils;
import com.alneren.TableConsumer;
import com.alneren.TableMaximumSizeException;
import com.alneren.compiler.ObjectArray;
import com.alneren.compiler.SqlExecutor;
import com.alneren.compiler.SqlExecutorForBuild;
import com.alneren.compiler.SqlExecutorInMemory;
import com.alneren.compiler.SqlExpression;
import com.alneren.remoting.RemoteUserContext;

import hudson.model.AbstractBuild;
import hudson.model.AbstractProject;
import hudson.model.Job;
import hudson.model.Run;
import hudson.security.ACLContext;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class JobContent {
    /**
     * Each thread has its own cache, so the JobContent objects and output tables it holds belong
     * to the thread that called lock.
     */
    private static ThreadLocal<Cache> cache = new ThreadLocal<>();

    private final AbstractBuild<?, ?> build;
    private final DataBuilder builder;
    /**
     * Tab name to artifact path; when null, the build has a single output artifact found with a
     * null path.
     */
    private final JSONObject tabIndex;
    /**
     * Tables parsed from this build's CSV artifacts, filled lazily by getSheetTable and kept for
     * the life of the lock.
     */
    private final Map<String, Table> buildTables;
    /**
     * The same map object as the owning Cache, so a table created through one JobContent is
     * visible to every other JobContent of that cache.
     */
    private final Map<String, Table> outputTables;
    private final boolean checkPermissions;

    /**
     * Only one lock per thread; a second call before closing throws. The returned Closeable
     * removes the thread's cache, and get or getOutput called without a lock throw
     * NullPointerException on the missing cache.
     */
    public static Closeable lock(boolean checkPermissions) {
        if (cache.get() != null) {
            throw new IllegalStateException("JobContent cache already locked");
        }
        cache.set(new Cache(checkPermissions));
        return cache::remove;
    }

    public static JobContent get(String jobId) {
        return cache.get().get(jobId);
    }

    public static JobContent getOutput() {
        return cache.get().get(null);
    }

    /**
     * Build-less instance with no builder, an empty tab index and permission checks off; it
     * reaches only output tables, and its SQL runs in memory.
     */
    private JobContent(Cache parentCache) {
        this.build = null;
        this.builder = null;
        this.tabIndex = new JSONObject();
        this.buildTables = new HashMap<>();
        this.outputTables = parentCache.outputTables;
        this.checkPermissions = false;
    }

    private JobContent(AbstractBuild<?, ?> build, boolean checkPermissions, Cache parentCache) {
        try {
            this.build = build;
            // IOException is wrapped so Cache.get can build instances without checked exceptions.
            this.builder = JenkinsUtils.builderForJob(build.getParent(), DataBuilder.class);
            this.tabIndex = JenkinsUtils.findBuildTabIndex(build);
            this.buildTables = new HashMap<>();
            this.outputTables = parentCache.outputTables;
            this.checkPermissions = checkPermissions;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public String getDesign() {
        checkReadPermission();
        return builder != null ? builder.getDesign() : null;
    }

    public boolean hasOutputTables() {
        return !outputTables.isEmpty();
    }

    public void forEachSheet(BiConsumer<String, String> consumer) {
        checkReadPermission();

        if (this.build != null) {
            // Without a tab index the single artifact is reported under the name "Output".
            if (this.tabIndex == null) {
                String filename = getSheetFile(null);
                String format = getSheetFormat(filename);
                if (format != null) {
                    consumer.accept("Output", format);
                }
            } else {
                // Tabs whose artifact is missing or has an unsupported extension are skipped,
                // because getSheetFormat returns null for them.
                for (Object key : this.tabIndex.keySet()) {
                    String filename = getSheetFile(key);
                    String format = getSheetFormat(filename);
                    if (format != null) {
                        consumer.accept(key.toString(), format);
                    }
                }
            }
        }
        // Output tables are listed after the build sheets, always with format "table".
        this.outputTables.forEach((key, _value) -> consumer.accept(key, "table"));
    }

    public <T> T getSheetProperty(String sheetName, Function<DataSheet, T> callback) {
        checkReadPermission();

        if (this.builder != null) {
            // Without a tab index, sheetName is ignored and the first sheet marked never hidden is
            // used.
            if (this.tabIndex == null) {
                DataSheet sheet = this.builder.getSheets().stream()
                        .filter(s -> s.isNeverHidden())
                        .findFirst().orElse(null);
                if (sheet != null) {
                    return callback.apply(sheet);
                }
            } else {
                DataSheet sheet = this.builder.getSheets().stream()
                        .filter(s -> s.getName().equals(sheetName))
                        .findFirst().orElse(null);
                if (sheet != null) {
                    return callback.apply(sheet);
                }
            }
        }
        return null;
    }

    public String getTextSheetContent(String sheetName) {
        checkReadPermission();

        // getSheetStream accepts only a .txt artifact, so CSV or HTML sheets throw here.
        try (InputStream stream = getSheetStream(sheetName, "txt")) {
            return IOUtils.toString(stream, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public JSONObject getTableSheetStructure(String sheetName) {
        checkReadPermission();
        // getSheetTable looks in output tables first, then in cached build tables, and otherwise
        // parses the CSV artifact and caches the result.
        return this.getSheetTable(sheetName).structure;
    }

    public ObjectArray queryTableSheets(
            String query,
            Map<String, ?> variables) {

        checkReadPermission();

        // The result is taken with asObjectArray before try-with-resources closes the table
        // builder.
        try (Utils.TableBuilder tableBuilder = new Utils.TableBuilder()) {
            SqlExpression expression = new SqlExpression(query, variables);
            SqlExecutor executor = createSqlExecutor(expression);
            executor.executeSelect(tableBuilder);
            return tableBuilder.asObjectArray();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void createOutputTableSheet(String sheetName, String sheetDescription, List<List<Object>> rows) {
        // A clash with an output table, or with a build table already loaded by this instance,
        // throws before the rows are read.
        if (this.buildTables.containsKey(sheetName) || this.outputTables.containsKey(sheetName)) {
            throw new IllegalArgumentException("Table already exists: " + sheetName);
        }
        try {
            Table table = new Table(sheetName, sheetDescription, Collections.emptyList(), rows);
            this.outputTables.put(sheetName, table);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public JSONObject createOutputTableSheet(String query) {
        checkReadPermission();

        try {
            SqlExpression expression = new SqlExpression(query, Collections.emptyMap());
            // Existing output tables keyed by normalized name, so the query can read them as
            // sources.
            Map<Object, List<List<Object>>> tableMap = createOutputTableMap();
            String sheetName = expression.getTargetTableName();

            // An empty list is registered under the target name and passed to the executor through
            // tableMap; the same list then becomes the new table, whose first row is taken as
            // column names.
            List<List<Object>> rows = createOutputTableMapEntry(sheetName, tableMap);

            SqlExecutor executor = createSqlExecutor(expression, tableMap);
            executor.executeCreate();

            // The table is registered only after executeCreate returns, so a failed query leaves
            // nothing behind; a taken name throws here, after the query ran.
            createOutputTableSheet(sheetName, "", rows);
            return getTableSheetStructure(sheetName);
        } catch (IOException | InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    public int updateTableSheets(String query, Map<String, ?> variables, boolean persist) {
        // Update permission is checked whatever the statement targets, unlike
        // operateOnTableSheets.
        checkUpdatePermission();

        try {
            SqlExpression expression = new SqlExpression(query, variables);
            SqlExecutor executor = createSqlExecutor(expression);
            return executor.executeUpdate(persist);
        } catch (IOException | InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    public Object operateOnTableSheets(
            String query,
            Map<String, ?> variables,
            boolean readonly,
            boolean persist) {

        try {
            SqlExpression expression = new SqlExpression(query, variables);
            // The operation type decides which permission check runs.
            switch (expression.getOperation()) {
                case CREATE: {
                    checkReadPermission();
                    Map<Object, List<List<Object>>> tableMap = createOutputTableMap();
                    String sheetName = expression.getTargetTableName();

                    List<List<Object>> rows = createOutputTableMapEntry(sheetName, tableMap);

                    SqlExecutor executor = createSqlExecutor(expression, tableMap);
                    executor.executeCreate();

                    createOutputTableSheet(sheetName, "", rows);
                    return getTableSheetStructure(sheetName);
                }
                case SELECT: {
                    checkReadPermission();
                    try (Utils.TableBuilder tableBuilder = new Utils.TableBuilder()) {
                        SqlExecutor executor = createSqlExecutor(expression);
                        executor.executeSelect(tableBuilder);
                        return tableBuilder.asObjectArrayOrSingleValue();
                    }
                }
                default: {
                    SqlExecutor executor = createSqlExecutor(expression);
                    // Statements that touch only output tables need read permission; statements on
                    // build tables need update permission and are refused outright when readonly
                    // is true.
                    if (!executor.hasBuildTargets()) {
                        checkReadPermission();
                    } else {
                        if (readonly) {
                            throw new RuntimeException("Update operations are not permitted");
                        }
                        checkUpdatePermission();
                    }
                    return executor.executeUpdate(persist);
                }
            }
        } catch (IOException | InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Passes each stored row, header first as given, to the consumer; an unknown name gives
     * NullPointerException and a table with null rows passes nothing.
     */
    public void saveOutputTableSheet(String sheetName, TableConsumer consumer) {
        try {
            Table table = this.outputTables.get(sheetName);
            if (table.inMemoryRows != null) {
                for (List<Object> row : table.inMemoryRows) {
                    consumer.accept(row);
                }
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    private SqlExecutor createSqlExecutor(SqlExpression expression) throws IOException {
        return createSqlExecutor(expression, createOutputTableMap());
    }

    private SqlExecutor createSqlExecutor(SqlExpression expression, Map<Object, List<List<Object>>> outputTableMap) throws IOException {
        // With a build, the executor can reach build sheets as well as output tables; without one,
        // only output tables exist.
        if (this.build != null) {
            return SqlExecutorForBuild.create(expression, this.build, outputTableMap);
        } else {
            return SqlExecutorInMemory.create(expression, outputTableMap);
        }
    }

    private Map<Object, List<List<Object>>> createOutputTableMap() {
        // Collectors.toMap throws IllegalStateException if two table names normalize to the same
        // key.
        return this.outputTables.entrySet().stream()
                .collect(Collectors.toMap(
                        entry -> SqlExpression.normalize(entry.getKey()),
                        entry -> entry.getValue().inMemoryRows));
    }

    private List<List<Object>> createOutputTableMapEntry(String sheetName, Map<Object, List<List<Object>>> tableMap) {
        // Normalized the same way as the keys in createOutputTableMap, so the query's target name
        // finds this entry.
        Object sheetId = SqlExpression.normalize(sheetName);
        List<List<Object>> rows = new ArrayList<>();
        tableMap.put(sheetId, rows);
        return rows;
    }

    private Table getSheetTable(String sheetName) {
        Table table = this.outputTables.get(sheetName);
        // Because output tables are checked first, an output table hides a build sheet of the same
        // name.
        if (table == null) {
            table = this.buildTables.get(sheetName);
        }
        if (table == null) {
            try (InputStream stream = getSheetStream(sheetName, "csv")) {
                // The sheet's design from the job's DataBuilder is stored in the structure under
                // "design".
                String sheetDesign = this.getSheetProperty(sheetName, DataSheet::getDesign);
                table = new Table(sheetName, sheetDesign, Collections.emptyList(), stream);
                this.buildTables.put(sheetName, table);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
        return table;
    }

    private InputStream getSheetStream(String sheetName, String expectedFileExt) throws IOException {
        // A build-less instance has no sheet artifacts at all.
        if (this.build == null) throw new RuntimeException("Sheet not found: " + sheetName);

        String file = getSheetFile(sheetName);
        if (file == null) throw new RuntimeException("Sheet not found: " + sheetName);

        String fileExt = FilenameUtils.getExtension(file);
        // The comparison is case-sensitive, so "data.CSV" is rejected when "csv" is expected.
        if (!fileExt.equals(expectedFileExt)) throw new RuntimeException("Unsupported file type: " + fileExt);

        return JenkinsUtils.getFoundBuildArtifact(this.build, file).open();
    }

    public String getSheetFile(Object tabName) {
        try {
            if (this.tabIndex == null) {
                return JenkinsUtils.findBuildArtifactPathOrNull(this.build, null);
            }
            // Tab names missing from the index give null, which callers report as "Sheet not
            // found".
            String tabPath = this.tabIndex.optString(tabName.toString(), null);
            if (tabPath == null) return null;
            return JenkinsUtils.findBuildArtifactPathOrNull(this.build, tabPath);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * For example, "report.html" gives "markup" and "data.csv" gives "table"; a null name or any
     * other extension gives null, so the sheet is left out.
     */
    public static String getSheetFormat(String filename) {
        if (filename == null) return null;
        String fileExt = FilenameUtils.getExtension(filename);
        switch (fileExt) {
            case "csv":
                return "table";
            case "txt":
                return "document";
            case "htm":
            case "html":
                return "markup";
            default:
                return null;
        }
    }

    /**
     * Runs as the remote user from RemoteUserContext; a refused check throws from checkPermission.
     * Build-less instances and caches locked with checking off skip it.
     */
    private void checkReadPermission() {
        if (this.checkPermissions && this.build != null) {
            try (ACLContext context = RemoteUserContext.runAsUser()) {
                this.build.getParent().checkPermission(Job.READ);
            }
        }
    }

    /**
     * Updates need Run.UPDATE on the build itself, while reads need Job.READ on its job.
     */
    private void checkUpdatePermission() {
        if (this.checkPermissions && this.build != null) {
            try (ACLContext context = RemoteUserContext.runAsUser()) {
                this.build.checkPermission(Run.UPDATE);
            }
        }
    }

    private static class Table {
        /**
         * JSON summary from Utils.TableSummary; inMemoryRows holds every row for output tables and
         * is null for CSV-backed tables.
         */
        private final JSONObject structure;
        private final List<List<Object>> inMemoryRows;

        public Table(
                String sheetName,
                String sheetDescription,
                List<String> importantColumns,
                List<List<Object>> rows)
                throws IOException {
            TypeTracker types = new TypeTracker();
            try (Utils.TableSummary summary = new Utils.TableSummary(sheetName, importantColumns)) {
                // The first row holds the column names; an empty list throws
                // IndexOutOfBoundsException.
                List<Object> columnNames = rows.get(0);
                types.accept(columnNames);
                summary.accept(columnNames);

                this.structure = summary.getStructure(false);
                if (StringUtils.isNotBlank(sheetDescription)) {
                    this.structure.put("description", sheetDescription);
                }
                // The outer list is copied, so later additions to the caller's list do not change
                // the table, but the row lists themselves are shared.
                this.inMemoryRows = new ArrayList<>(rows);
            }
        }

        public Table(
                String sheetName,
                String sheetDesign,
                List<String> importantColumns,
                InputStream stream)
                throws IOException {
            TypeTracker types = new TypeTracker();
            try (Utils.TableSummary summary = new Utils.TableSummary(sheetName, importantColumns)) {
                try {
                    // At most 100 data rows are sampled, or 1000 when important columns are given.
                    // The post-increment check throws on the header plus the 100th data row, after
                    // that row was already counted into the types and summary.
                    int maxRowsNeeded = importantColumns.isEmpty() ? 100 : 1000;
                    int[] rowCount = new int[] { 0 };
                    CsvUtils.readFromCsv(stream, row -> {
                        types.accept(row);
                        summary.accept(row);
                        if (rowCount[0]++ == maxRowsNeeded) {
                            // Throwing is the only way to stop readFromCsv early; it is caught
                            // just below, and the partial summary is kept.
                            throw new TableMaximumSizeException();
                        }
                    });
                } catch (TableMaximumSizeException ex) {
                    // Ignore and proceed
                }
                this.structure = summary.getStructure(true);
                if (StringUtils.isNotBlank(sheetDesign)) {
                    this.structure.put("design", sheetDesign);
                }
                // Column types are matched to the structure's columns by position.
                types.addToTableStructure(this.structure);
                this.inMemoryRows = null;
            }
        }

        private static class TypeTracker {
            private List<String> columnNames;
            private Type[] types;

            /**
             * The first row records the column names, and each later row can narrow each column's
             * type.
             */
            public void accept(List<Object> row) {
                if (this.columnNames == null || this.types == null) {
                    // First row is assumed to be column names
                    this.columnNames = row.stream().map(Object::toString).collect(Collectors.toList());

                    this.types = new Type[row.size()];
                    Arrays.fill(this.types, Type.UNKNOWN);
                } else {
                    // Cells beyond the header width are ignored, and short rows leave the
                    // remaining columns unchanged.
                    for (int i = 0; i < row.size() && i < this.types.length; i++) {
                        Type newType = Type.fromValue(row.get(i));
                        // Lower specificity wins: a column with true then 2.5 goes BOOLEAN to
                        // DOUBLE, and a later "x" makes it STRING. Blank cells give UNKNOWN, which
                        // never replaces a type, so an all-blank column stays UNKNOWN and is
                        // defined as VARCHAR(255).
                        if (newType.specificity < this.types[i].specificity) {
                            this.types[i] = newType;
                        }
                    }
                }
            }

            public void addToTableStructure(JSONObject structure) {
                JSONArray columns = structure.getJSONArray("columns");
                for (int i = 0; i < columns.size(); i++) {
                    JSONObject column = columns.getJSONObject(i);
                    String type = this.types[i].definition;
                    column.put("type", type);
                }
            }

            private static enum Type {
                STRING(0, "VARCHAR(255)"),
                DOUBLE(1, "DOUBLE"),
                BOOLEAN(2, "BOOLEAN"),
                UNKNOWN(3, "VARCHAR(255)");

                final int specificity;
                final String definition;

                private Type(int score, String definition) {
                    this.specificity = score;
                    this.definition = definition;
                }

                static Type fromValue(Object value) {
                    if (value instanceof Boolean)
                        return BOOLEAN;
                    // Checked before Double, so date-time cells make the column STRING.
                    if (value instanceof ExcelDateTime)
                        return STRING;
                    if (value instanceof Double)
                        return DOUBLE;
                    if (value == null || StringUtils.isEmpty(value.toString()))
                        return UNKNOWN;
                    return STRING;
                }
            }
        }
    }

    /**
     * Holds, for one thread, the JobContent per job id and the output tables they all share.
     */
    private static class Cache {
        private final Map<String, JobContent> jobs;
        private final Map<String, Table> outputTables;
        private final boolean checkPermissions;

        public Cache(boolean checkPermissions) {
            this.jobs = new HashMap<>();
            this.outputTables = new HashMap<>();
            this.checkPermissions = checkPermissions;
        }

        public JobContent get(String jobId) {
            // A null or empty id gives a new build-less instance each time, never stored, but it
            // still shares outputTables.
            if (StringUtils.isEmpty(jobId)) {
                return new JobContent(this);
            }
            JobContent job = this.jobs.get(jobId);
            if (job == null) {
                // The build is fixed at the first lookup: later calls for the same id reuse this
                // instance even if a newer stable build appears.
                job = new JobContent(getLastStableBuild(jobId), this.checkPermissions, this);
                this.jobs.put(jobId, job);
            }
            return job;
        }

        private static AbstractBuild<?, ?> getLastStableBuild(String jobId) {
            // The job is looked up as SYSTEM, and user permissions are checked later, when its
            // content is accessed.
            AbstractProject<?, ?> project = JenkinsUtils.getJobAsSYSTEM(jobId);
            AbstractBuild<?, ?> build = project.getLastStableBuild();
            // A job with no stable build throws, so Cache.get fails for that id.
            if (build == null) throw new RuntimeException("Build not found for job: " + project.getName());
            return build;
        }
    }
}
