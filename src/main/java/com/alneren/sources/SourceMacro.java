/*
 * Supplies table data by running a Jenkins job and converting a file taken from the resulting
 * build's artifacts. accept registers the file-path expression, the optional iteration sheet and,
 * outside preview, the parameter expressions with the table's dependency manager, and prepares one
 * supplier per job parameter. read then either runs the job once or, when ref is set, runs it once
 * for every row of the referenced table or every page of its PDF. In the repeated case, rows or
 * pages are pulled lazily through a chain of streams, so each element first updates the shared
 * paramVariables and default file and then triggers a build whose suppliers read those values.
 * Preview mode reuses the last successful build instead of scheduling one.
 */
package com.alneren.sources;

import com.alneren.CombinedInputStream;
import com.alneren.CsvUtils;
import com.alneren.ErrorHandler;
import com.alneren.FileItemInMemory;
import com.alneren.JenkinsUtils;
import com.alneren.PasswordUtils;
import com.alneren.RawDataCache;
import com.alneren.RawDataConsumer;
import com.alneren.RunContext;
import com.alneren.TableCache;
import com.alneren.TableConsumer;
import com.alneren.TableConverter;
import com.alneren.TableDependencyManager;
import com.alneren.TableManager;
import com.alneren.TemporaryFile;
import com.alneren.charts.DependencyType;
import com.alneren.compiler.ValueException;
import com.alneren.compiler.ValueExpression;
import com.alneren.encryption.Decrypter;

import hudson.Extension;
import hudson.model.AbstractBuild;
import hudson.model.AbstractProject;
import hudson.model.Cause;
import hudson.model.CauseAction;
import hudson.model.Describable;
import hudson.model.Descriptor;
import hudson.model.FileParameterDefinition;
import hudson.model.FileParameterValue;
import hudson.model.Job;
import hudson.model.ParameterDefinition;
import hudson.model.ParameterValue;
import hudson.model.ParametersAction;
import hudson.model.ParametersDefinitionProperty;
import hudson.model.Queue;
import hudson.model.Result;
import hudson.model.SimpleParameterDefinition;
import hudson.model.queue.QueueTaskFuture;
import hudson.util.ListBoxModel;

import jakarta.servlet.ServletException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jenkins.model.ParameterizedJobMixIn;
import jenkins.util.VirtualFile;

import net.sf.json.JSONObject;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

public class SourceMacro extends Source.WithRawData implements Source.WithDependent {
    public static final String id = "macro";

    /**
     * Name of the job to run, looked up through JenkinsUtils for scheduling and for the downstream
     * dependency.
     */
    public String job;
    /**
     * Expression text for the artifact path, registered in accept and evaluated in read through
     * fileIndex.
     */
    public String file;
    /**
     * Optional reference to a sheet; when non-empty, the job is repeated for each of that sheet's
     * data rows or PDF pages.
     */
    public String ref;
    /**
     * Job parameter name mapped to expression text; a parameter missing from this map gets the
     * definition's default value, or the shared default file for file parameters.
     */
    public Map<String, String> params;
    /**
     * One supplier per job parameter definition, in definition order; all are invoked each time a
     * build is scheduled, so they see the variables of the current row.
     */
    private transient List<Supplier<ParameterValue>> paramSuppliers;
    /**
     * Copy of the table variables plus, during iteration, the current row's cells keyed by header
     * name; parameter expressions look names up here at evaluation time.
     */
    private transient Map<String, Object> paramVariables;
    /**
     * Shared by every file parameter without an expression and refilled with the current row or
     * page before each build; null when no such parameter exists.
     */
    private transient DefaultFileSupplier paramDefaultFile;
    private transient int fileIndex, refIndex;
    /**
     * Failure from preparing parameters in accept, held back and thrown at the start of read.
     */
    private transient Exception paramError;

    @DataBoundConstructor
    public SourceMacro(String job, String file, String ref, Map<String, String> params,
                       String sheet, Boolean hasHeader, Boolean typeDetect, String separator, String passwordId)
    {
        super(sheet, hasHeader, typeDetect, separator, passwordId);
        this.job = job;
        this.file = file;
        this.ref = ref;
        this.params = params;
    }

    /**
     * Duplicate names keep the value of the last entry, as done by Parameter.mapFromList.
     */
    @DataBoundSetter public void setParamsAsList(List<Parameter> params) {
        this.params = Parameter.mapFromList(params);
    }

    public List<Parameter> getParamsAsList() {
        return Parameter.mapToList(params);
    }

    @Override
    public AbstractProject<?, ?> getDownstreamJob() {
        return JenkinsUtils.getJobOrNull(job);
    }

    /**
     * Repeated dependency when a reference sheet makes the job run once per element, otherwise a
     * single direct run.
     */
    @Override
    public DependencyType getDownstreamDependencyType() {
        return StringUtils.isEmpty(ref) ? DependencyType.DIRECT : DependencyType.DIRECT_REPEAT;
    }

    /**
     * Must run before read: it records the dependency indexes and builds the suppliers that read
     * and runJob consume.
     */
    @Override
    public void accept(TableManager table) {
        fileIndex = registerParameter(file, table);
        if (!StringUtils.isEmpty(ref)) {
            refIndex = table.getDependencies().add(ref);
        }
        try {
            // Initialize parameters eagerly so that variable references are registered
            paramDefaultFile = null;
            paramError = null;
            // A separate map is needed because iteration writes row cells into paramVariables and
            // must not alter the table's own variables.
            paramVariables = new HashMap<>(table.getVariables());
            paramSuppliers = initParamSuppliers(table);
        } catch (Exception e) {
            // On failure, fall back to empty parameter structures and report the error when read
            paramError = e;
            paramVariables = Collections.emptyMap();
            paramSuppliers = Collections.emptyList();
        }
    }

    @Override
    public void read(TableManager table) throws Exception {
        try {
            // A preparation failure from accept surfaces here, so it is reported while reading the
            // table.
            if (paramError != null) throw paramError;
            if (StringUtils.isEmpty(ref)) {
                // Run the job once and convert its output file
                String file = evaluate("file path", fileIndex, table, false);
                VirtualFile artifact = getBuildArtifact(job, file, table.isPreview());
                if (artifact == null) {
                    // An empty path is reported as a non-failure (the job produced no output)
                    // rather than as a missing file.
                    if (StringUtils.isEmpty(file))
                        throw new ErrorHandler.NonFailureException("The script returned no output.");
                    else
                        throw new RuntimeException("File not found: " + file);
                }
                try (InputStream stream = artifact.open()) {
                    String fileExt = FilenameUtils.getExtension(artifact.getName());
                    convert(stream, artifact.length(), table, fileExt, "");
                }
            } else {
                // Repeat job for each row in the sheet
                String file = evaluate("file path", fileIndex, table, true);
                String fileExt = FilenameUtils.getExtension(file);
                TableManager refSheet = table.getDependencies().getResolved(refIndex, ref);
                // Artifact streams of all builds are combined, together with the progress
                // supplier, into one input parsed by a single converter whose type is chosen from
                // the file path.
                repeatJobForEachSheetElement(job, file, refSheet, (results, progress) -> {
                    TableConverter converter = createConverter(table, fileExt, "");
                    TableConverter.Type type = converter.getType(file, p -> false);
                    Decrypter decrypter = table.getDecrypter();
                    try (InputStream stream = CombinedInputStream.create(results, progress, type, decrypter)) {
                        converter.parse(stream, type);
                    }
                });
            }
        } finally {
            // Per-read state is dropped here, so accept must run again before the next read.
            paramVariables = null;
            paramSuppliers = null;
            paramDefaultFile = null;
        }
    }

    /**
     * Builds a supplier for each parameter definition of the job; expressions are compiled now so
     * their references are registered, but values are computed only when a build is scheduled.
     */
    private List<Supplier<ParameterValue>> initParamSuppliers(TableManager table) {
        // Initializes value and file suppliers for each parameter
        AbstractProject<?, ?> project = JenkinsUtils.getJob(job, Job.BUILD);
        ParametersDefinitionProperty defs = project.getProperty(ParametersDefinitionProperty.class);
        // With no parameter definitions, or in preview where no build is scheduled, builds get no
        // parameter values and no references are registered.
        if (defs == null || table.isPreview()) return Collections.emptyList();

        List<Supplier<ParameterValue>> suppliers = new ArrayList<>();
        for (ParameterDefinition def : defs.getParameterDefinitions()) {
            String name = def.getName();
            String rawValue = params != null ? params.get(name) : null;
            if (def instanceof SimpleParameterDefinition) {
                // String, boolean, or choice parameter value
                Supplier<String> valueSupplier = createParamValueSupplier(name, rawValue, table);
                suppliers.add(() -> {
                    String value = valueSupplier.get();
                    // An absent expression or a null result falls back to the definition's default
                    // value.
                    if (value == null) return def.getDefaultParameterValue();
                    return ((SimpleParameterDefinition)def).createValue(value);
                });
            } else if (def instanceof FileParameterDefinition) {
                // If a file is referenced, its data (such as a sheet) is loaded for the build;
                // if not, a default file is filled from the current row or page
                String value = createParamValueSupplier(name, rawValue, table).get();
                if (value == null) {
                    // A single DefaultFileSupplier is shared by all file parameters without a
                    // value, so each receives the same bytes under its own name.
                    if (paramDefaultFile == null) paramDefaultFile = new DefaultFileSupplier();
                    suppliers.add(() -> paramDefaultFile.create(name));
                } else {
                    // Registering the FileContent makes the referenced sheet's rows or raw data
                    // stream into it; the same file item is then supplied to every build.
                    FileContent sourceContent = new FileContent(table, value);
                    suppliers.add(() -> {
                        FileItem<?> sourceFile = sourceContent.getFileItem();
                        FileParameterValue fileParamValue = new FileParameterValue(name, sourceFile);
                        fileParamValue.setDescription(def.getDescription());
                        return fileParamValue;
                    });
                }
            } else {
                // Other parameter types use their default value
                ParameterValue paramValue = def.getDefaultParameterValue();
                suppliers.add(() -> paramValue);
            }
        }
        return suppliers;
    }

    /**
     * Returns a supplier that evaluates the parameter expression anew on each call, or yields null
     * when there is no expression.
     */
    private Supplier<String> createParamValueSupplier(String name, String rawValue, TableManager table) {
        if (rawValue == null) return () -> null;

        // Computes value of a script parameter; uses dependency manager to track references
        Map<String, Object> variables = new AbstractMap<String, Object>() {
            @Override public boolean containsKey(Object key) { return true; }
            @Override public Object get(Object key) {
                if (paramVariables.containsKey(key)) return paramVariables.get(key);
                return new Supplier<Object>() { // return a delayed lookup for a variable not yet known
                    @Override public Object get() {
                        if (paramVariables.containsKey(key)) return paramVariables.get(key);
                        throw new ValueException.UnknownNameException();
                    }
                };
            }
            // Only keyed lookups are supported; enumerating variables is refused.
            @Override public Set<Entry<String, Object>> entrySet() { throw new UnsupportedOperationException(); }
        };
        ValueExpression expression = new ValueExpression(rawValue, variables, table.getDependencies(), null);
        // The text passed as the second argument names this parameter in conversion errors.
        return () -> evaluationToString(expression.evaluate(), name + " parameter");
    }

    /**
     * Uses the reference sheet's table cache when it has no raw data, or splits its raw data into
     * pages when that data is a PDF; any other raw data type is rejected.
     */
    private void repeatJobForEachSheetElement(String job, String file, TableManager refSheet,
                                              StreamConsumer resultConsumer) throws Exception
    {
        // Execute the job for each sheet row or PDF page, passing a lazily produced result stream
        // to the converter
        boolean isPreview = refSheet.isPreview();
        RawDataCache refData = refSheet.getRawData();
        if (refData == null) {
            refSheet.verifyHasTableData();
            try (TableCache.Reader rowSource = refSheet.getTableCache()) {
                List<Function<Object, Object>> formatters = refSheet.formatters();
                // Both streams are lazy: each element pulled by the consumer reads one row, writes
                // its cells into paramVariables, and then runs one build, so builds run one at a
                // time in row order.
                try (Stream<Boolean> paramStream = initParamsForTable(rowSource, formatters);
                     Stream<InputStream> resultStream = executeJob(job, file, isPreview, paramStream))
                {
                    resultConsumer.accept(resultStream, rowSource::progress);
                }
            }
        } else {
            if (!refData.getMimeType().equals("application/pdf")) {
                String error = "Only tables and PDFs are supported for iteration";
                throw new RuntimeException(error);
            }
            try (InputStream pdfStream = refData.getStream();
                 TemporaryFile pdfFile = new TemporaryFile())
            {
                // The PDF stream is copied to a temporary file because the document is loaded from
                // a file; the file and document stay open until all pages have been processed.
                pdfFile.copyFromStream(pdfStream);
                try (PDDocument pdfDocument = PDDocument.load(pdfFile.toFile())) {
                    AtomicInteger progress = new AtomicInteger(0);
                    try (Stream<Boolean> paramStream = initParamsForPdf(pdfDocument, progress);
                         Stream<InputStream> resultStream = executeJob(job, file, isPreview, paramStream))
                    {
                        resultConsumer.accept(resultStream, progress::get);
                    }
                }
            }
        }
    }

    /**
     * Produces one single-page document per page until the page count is reached, then null ends
     * the stream; progress is set before each page, so with 4 pages it reads 0, 25, 50 and 75.
     */
    private Stream<Boolean> initParamsForPdf(PDDocument pdfDocument, AtomicInteger progress) throws IOException {
        // Extract page from uploaded PDF for each iteration
        return Stream.generate(new Supplier<PDDocument>() {
            private final int pageCount = pdfDocument.getNumberOfPages();
            private int page = 0;
            @Override public PDDocument get() {
                if (page >= pageCount) return null;
                progress.set(page * 100 / pageCount);
                PDDocument pageDocument = new PDDocument();
                pageDocument.addPage(pdfDocument.getPage(page++));
                return pageDocument;
            }
        })
        .takeWhile(Objects::nonNull)
        .map(page -> {
            try {
                if (paramDefaultFile != null) // if sourcing param file from document, augment default with page
                    paramDefaultFile.fillWithPdf(page);
                return true; // execute build
            } catch (IOException e) {
                return false; // skip build
            }
        });
    }

    /**
     * Reads the header row immediately, then lazily yields one flag per data row after storing
     * that row's cells in paramVariables under the header names.
     */
    private Stream<Boolean> initParamsForTable(TableCache.Reader rowSource,
                                               List<Function<Object, Object>> formatters) throws IOException
    {
        // Compute parameter values for each row in the table
        List<Object> header = rowSource.readRow();
        return Stream.generate(() -> {
            // readRow declares IOException, which a Supplier cannot throw, so it is wrapped
            // unchecked.
            try { return rowSource.readRow(); } catch (IOException e) { throw new RuntimeException(e); }
        })
        .takeWhile(Objects::nonNull)
        .map(row -> {
            try {
                for (int i = 0; i < header.size(); i++) {
                    // A null header cell becomes the empty name, and cells beyond the row's length
                    // are stored as null, so a row shorter than the header clears the later names.
                    String name = header.get(i) != null ? header.get(i).toString() : "";
                    Object value = i < row.size() ? row.get(i) : null;
                    paramVariables.put(name, value);
                }
                if (paramDefaultFile != null) // if sourcing param file from document, augment default with sheet row
                    paramDefaultFile.fillWithTable(header, row, formatters);
                return true; // execute build
            } catch (IOException e) {
                return false; // skip build
            }
        });
    }

    /**
     * Maps each flag to an opened artifact stream, dropping skipped rows and failed builds so the
     * remaining outputs stay in order.
     */
    private Stream<InputStream> executeJob(String job, String file, boolean isPreview,
                                           Stream<Boolean> paramStream)
    {
        return paramStream
            .map(ok -> {
                if (!ok) return null;
                // A build without the artifact also ends up skipped, since opening a null result
                // raises a NullPointerException caught below as a RuntimeException.
                try { return getBuildArtifact(job, file, isPreview).open(); }
                catch (InterruptedException e) { throw new RuntimeException(e); } // if user cancels execution entirely
                catch (ErrorHandler.NonFailureException e) { throw e; } // if build was not executed, raise error eagerly
                catch (IOException | ExecutionException | RuntimeException e) { return null; } // skip build
            })
            .filter(Objects::nonNull);
    }

    /**
     * Any result other than SUCCESS, for example UNSTABLE, counts as a failed build; a missing
     * artifact gives null rather than an error.
     */
    private VirtualFile getBuildArtifact(String job, String file, boolean isPreview)
        throws InterruptedException, ExecutionException, IOException
    {
        // Execute job and return a referenced artifact file, if any
        AbstractBuild<?, ?> build = runJob(job, isPreview);
        Result buildResult = build.getResult();
        if (buildResult == null || buildResult.isWorseThan(Result.SUCCESS)) {
            throw new RuntimeException("Build was unsuccessful on job: " + build.getFullDisplayName());
        }
        String foundPath = JenkinsUtils.findBuildArtifactPathOrNull(build, file);
        return foundPath != null ? JenkinsUtils.getFoundBuildArtifact(build, foundPath) : null;
    }

    /**
     * Scheduling evaluates every parameter supplier at that moment, which is why iteration must
     * update paramVariables and the default file before calling this.
     */
    private AbstractBuild<?, ?> runJob(String job, boolean isPreview)
        throws InterruptedException, ExecutionException
    {
        // Schedule a new build with the macro cause action and parameter values, or use the last successful
        // build in preview; returns build
        AbstractProject<?, ?> project = JenkinsUtils.getJob(job, Job.BUILD);
        // Preview never schedules a build and uses the last successful one, failing when there is
        // none.
        if (isPreview) {
            AbstractBuild<?, ?> build = project.getLastSuccessfulBuild();
            if (build == null) {
                throw new RuntimeException("Build not found for job: " + project.getFullDisplayName());
            }
            return build;
        }
        // The loop body returns or throws on its first pass, so it never repeats; it gives
        // buildInProgress a scope the finally block can see.
        for (AbstractBuild<?, ?> buildInProgress = null;;) {
            try {
                CauseAction causeAction = new MacroCauseAction();
                List<ParameterValue> paramValues = paramSuppliers.stream().map(Supplier::get).collect(Collectors.toList());
                // The build is queued with no quiet period, carrying the evaluated parameters and
                // the upstream cause.
                Queue.Item scheduleItem = ParameterizedJobMixIn.scheduleBuild2(project, 0, new ParametersAction(paramValues), causeAction);
                if (scheduleItem == null) {
                    throw new RuntimeException("Unable to schedule job: " + project.getFullDisplayName());
                }
                QueueTaskFuture<Queue.Executable> future = scheduleItem.getFuture();
                if (future.isCancelled()) { // possibly job is disabled
                    throw new ErrorHandler.NonFailureException("The script has not yet been executed.");
                }
                // The started build is remembered so it can be stopped if waiting for completion
                // is interrupted or fails.
                Queue.Executable started = future.waitForStart();
                if (started instanceof AbstractBuild) {
                    buildInProgress = (AbstractBuild<?, ?>)started;
                }
                Queue.Executable completed = future.get();
                // Cleared once the build completes so the finally block does not stop a finished
                // build.
                buildInProgress = null;
                if (!(completed instanceof AbstractBuild<?, ?>)) {
                    throw new RuntimeException("Build not found for job: " + project.getFullDisplayName());
                }
                return (AbstractBuild<?, ?>)completed;
            } finally {
                try {
                    // Runs only when get did not return, such as when the user cancels while the
                    // build is still running.
                    if (buildInProgress != null) {
                        buildInProgress.doStop();
                    }
                } catch (IOException|ServletException e) {
                    // Failure to stop the build is only logged
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Receives the stream of artifact streams and a progress supplier, and may throw any checked
     * exception from parsing.
     */
    private interface StreamConsumer {
        void accept(Stream<InputStream> stream, Supplier<Integer> progress) throws Exception;
    }

    /**
     * Holds the bytes, content type and extension of the latest row or page, overwritten before
     * each build.
     */
    private static class DefaultFileSupplier {
        /**
         * Empty until filled; in the single-run case it is never filled, so file parameters get
         * empty content.
         */
        private byte[] bytes = new byte[0];
        private String contentType;
        private String ext;

        public void fillWithPdf(PDDocument page) throws IOException {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            page.save(stream);
            bytes = stream.toByteArray();
            contentType = "application/pdf";
            ext = ".pdf";
        }

        public void fillWithTable(List<Object> header, List<Object> row,
                                  List<Function<Object, Object>> formatters) throws IOException
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try (TableConsumer csvWriter = CsvUtils.writeToCsv(stream, formatters, CsvUtils.WriteOption.QUOTE_STRINGS)) {
                csvWriter.accept(header);
                csvWriter.accept(row);
            }
            bytes = stream.toByteArray();
            contentType = "text/csv";
            ext = ".csv";
        }

        public FileParameterValue create(String name) {
            // An empty filename marks the unfilled case; otherwise the name is the parameter name
            // plus the extension, such as "data.csv" for a parameter named data.
            String filename = bytes.length == 0 ? "" : name + ext;
            FileItem<?> file = new FileItemInMemory(bytes, contentType, filename);
            return new FileParameterValue(name, file);
        }
    }

    /**
     * Collects the referenced sheet as a file for a file parameter, either as CSV written from its
     * rows or as a copy of its raw data; errors are stored and rethrown when the file is
     * requested.
     */
    private static class FileContent implements TableConsumer, RawDataConsumer {
        private final TableDependencyManager dependencies;
        private final String ref;
        private final int refIndex;
        private DiskFileItem fileItem;
        private TableConsumer csvWriter;
        private RuntimeException writeError;

        public FileContent(TableManager table, String ref) {
            dependencies = table.getDependencies();
            this.ref = ref;
            // The dependency manager delivers the referenced sheet's rows or raw data to this
            // object through its accept methods.
            refIndex = dependencies.add(ref, this);
        }

        public DiskFileItem getFileItem() {
            // Resolving the reference first guarantees the content has been written, so an error
            // recorded during writing is thrown here.
            dependencies.getResolved(refIndex, ref); // ensures the accept methods have been called
            if (writeError != null) throw writeError;
            return fileItem;
        }

        @Override
        public void accept(List<Object> row) {
            // After the first error, further rows are ignored so the recorded error is the one
            // reported.
            if (writeError != null) return;
            try {
                // The file item and CSV writer are created on the first row, using the referenced
                // table's formatters; the buffer size is 1048576 bytes, that is 1 MiB.
                if (fileItem == null) {
                    TableManager refTable = dependencies.getResolved(refIndex, ref);
                    fileItem = DiskFileItem.builder()
                        .setContentType("text/csv")
                        .setCharset(StandardCharsets.UTF_8)
                        .setFileName("index.csv")
                        .setBufferSize(1048576)
                        .get();
                    csvWriter = CsvUtils.writeToCsv(fileItem.getOutputStream(), refTable.formatters());
                }
                csvWriter.accept(row);
            } catch (IOException e) {
                writeError = new RuntimeException(e);
            } catch (RuntimeException e) {
                writeError = e;
            }
        }

        @Override
        public void accept(InputStream dataStream, String fileExt, String mimeType, Charset charset,
                           JSONObject metadata) throws IOException
        {
            // Raw data is ignored once an error is recorded or rows have already started the file,
            // so only one source fills it.
            if (writeError != null || fileItem != null) return;
            try {
                String contentType = TableConverter.createContentType(mimeType, charset);
                fileItem = DiskFileItem.builder()
                    .setContentType(contentType)
                    .setCharset(charset)
                    .setFileName("index." + fileExt)
                    .setBufferSize(1048576)
                    .get();
                IOUtils.copy(dataStream, fileItem.getOutputStream(), 1048576);
            } catch (IOException e) {
                writeError = new RuntimeException(e);
            } catch (RuntimeException e) {
                writeError = e;
            }
        }

        /**
         * Closing the CSV writer completes the written file; a failure is recorded and thrown
         * later from getFileItem.
         */
        @Override
        public void close() {
            try {
                if (csvWriter != null) csvWriter.close();
            } catch (IOException e) {
                writeError = new RuntimeException(e);
            } catch (RuntimeException e) {
                writeError = e;
            }
        }
    }

    /**
     * A parameter name and its expression text, the list form of the params map used by the
     * configuration form.
     */
    public static class Parameter implements Describable<Parameter> {
        public final String name;
        public final String value;

        @DataBoundConstructor
        public Parameter(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public static List<Parameter> mapToList(Map<String, String> map) {
            if (map == null) return null;
            return map.entrySet().stream()
                .map(e -> new Parameter(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
        }

        /**
         * Keeps the position of a name's first occurrence and the value of its last: [a=1, b=2,
         * a=3] becomes {a=3, b=2}; a null list gives a null map.
         */
        public static Map<String, String> mapFromList(List<Parameter> list) {
            if (list == null) return null;
            return list.stream()
                .collect(Collectors.toMap(p -> p.name, p -> p.value, (p1, p2) -> p2, LinkedHashMap::new));
        }

        @Extension
        public static class ParameterDescriptor extends Descriptor<Parameter> {}
    }

    /**
     * Marks builds started here as caused by the run returned from RunContext.getActiveRun.
     */
    public static class MacroCauseAction extends CauseAction {
        public MacroCauseAction() {
            super(new Cause.UpstreamCause(RunContext.getActiveRun()));
        }
    }

    /**
     * Registers this source under the display name "Script Execution" and fills the password
     * choices.
     */
    @Extension
    public static class SourceDescriptor extends Descriptor<Source> {
        @Override
        public String getDisplayName() {
            return "Script Execution";
        }

        public ListBoxModel doFillPasswordIdItems() {
            return PasswordUtils.fillPasswordIdItems();
        }
    }
}
