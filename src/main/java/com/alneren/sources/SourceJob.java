/*
 * Reads a table from a file artifact of another job's last stable build, and can also act as an
 * upstream dependency that triggers this job. `accept` registers the job and file parameters, and
 * `read` later evaluates them through the stored indexes. `read` then converts either the single
 * artifact or, in history mode, the same CSV artifact concatenated across successive successful
 * builds by `BuildEnumeration`. Optionally it copies the source build's other artifacts into the
 * active build's workspace and archives them there.
 */
package com.alneren.sources;

import com.alneren.CsvUtils;
import com.alneren.JenkinsUtils;
import com.alneren.PasswordUtils;
import com.alneren.RunContext;
import com.alneren.TableManager;
import com.alneren.TableMaximumSizeException;
import com.alneren.charts.DependencyType;

import hudson.Extension;
import hudson.FilePath;
import hudson.model.AbstractBuild;
import hudson.model.AbstractProject;
import hudson.model.Descriptor;
import hudson.model.Job;
import hudson.model.Result;
import hudson.model.Run;
import hudson.util.ListBoxModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import jenkins.model.ArtifactManager;
import jenkins.util.VirtualFile;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.kohsuke.stapler.DataBoundConstructor;

public class SourceJob extends Source.WithRawData
        implements Source.WithDependency {
    public final String job;
    public final String file;
    public final Boolean autorun;
    public final Boolean history;
    public final Boolean artifacts;

    public static final String id = "job";

    @DataBoundConstructor
    public SourceJob(String job, String file, Boolean autorun, Boolean history, Boolean artifacts, String sheet,
                     Boolean hasHeader, Boolean typeDetect, String separator, String passwordId) {
        super(sheet, hasHeader, typeDetect, separator, passwordId);
        this.job = job;
        this.file = file;
        // Each flag holds a value only when it differs from its default and is null otherwise. The
        // getters map null back to the default: autorun true, history and artifacts false.
        this.autorun = Boolean.FALSE.equals(autorun) ? Boolean.FALSE : null;
        this.history = Boolean.TRUE.equals(history) ? Boolean.TRUE : null;
        this.artifacts = Boolean.TRUE.equals(artifacts) ? Boolean.TRUE : null;
    }

    public boolean getAutorun() {
        return autorun==null ? true : autorun;
    }

    public boolean getHistory() {
        return history==null ? false : history;
    }

    public boolean getArtifacts() {
        return artifacts==null ? false : artifacts;
    }

    @Extension
    public static class SourceDescriptor extends Descriptor<Source> {
        @Override
        public String getDisplayName() {
            return "Another Job";
        }

        public ListBoxModel doFillPasswordIdItems() {
            return PasswordUtils.fillPasswordIdItems();
        }
    }

    @Override
    public AbstractProject<?,?> getUpstreamJob() {
        // A name beginning with "=" is not looked up, so such a source reports no upstream job.
        return !job.startsWith("=") ? JenkinsUtils.getJobOrNull(job) : null;
    }

    @Override
    public DependencyType getUpstreamDependencyType() {
        return getAutorun() ? DependencyType.AUTOMATIC : DependencyType.PASSIVE;
    }

    @Override
    public boolean shouldTriggerBuild(AbstractBuild<?,?> upstreamBuild) {
        Result result = upstreamBuild.getResult();
        // A trigger needs all of these: a finished upstream build that is at least SUCCESS,
        // autorun enabled, and a file path not beginning with "=".
        if (result==null || !result.isBetterOrEqualTo(Result.SUCCESS) || !getAutorun() || (file != null && file.startsWith("="))) return false;
        try {
            VirtualFile artifact = JenkinsUtils.getBuildArtifact(upstreamBuild, file);
            try (InputStream stream = artifact.open()) {
                String fileExt = FilenameUtils.getExtension(artifact.getName());
                if (fileExt.equalsIgnoreCase("csv")) {
                    // The counter is an array so the lambda can change it. Throwing on the second
                    // row stops reading early and lands in the catch that returns true. So an
                    // empty or header-only CSV returns false, and a CSV with two or more rows
                    // returns true.
                    int[] rowCount = {0};
                    CsvUtils.readFromCsv(stream, row ->
                    {
                        if (++rowCount[0] == 2) throw new TableMaximumSizeException();
                    });
                    return false;
                }
                // Any non-CSV artifact triggers as long as it holds at least one byte.
                return stream.read() >= 0;
            }
        } catch (TableMaximumSizeException e) {
            return true;
        } catch (Exception e) {
            // Any other failure, such as a missing artifact, suppresses the trigger.
            return false;
        }
    }

    /**
     * These indexes are set by `accept` and consumed by `read`, so `accept` must run first on the
     * same instance.
     */
    private transient int jobIndex, fileIndex;

    @Override
    public void accept(TableManager table) {
        jobIndex = registerParameter(job, table);
        fileIndex = registerParameter(file, table);
    }

    @Override
    public void read(TableManager table) throws Exception {
        String job = evaluate("job name", jobIndex, table, true);
        String file = evaluate("file path", fileIndex, table, false);
        AbstractProject<?, ?> project = JenkinsUtils.getJob(job, Job.READ);
        // Only the last stable build is used. Its absence is an error rather than an empty table.
        AbstractBuild<?,?> build = project.getLastStableBuild();
        if (build==null) {
            throw new RuntimeException("Build not found for job: " + job);
        }
        // The extension is taken from the resolved artifact path, not from the configured pattern.
        file = JenkinsUtils.findBuildArtifactPath(build, file);
        String fileExt = FilenameUtils.getExtension(file);
        if (!getHistory()) {
            VirtualFile artifact = JenkinsUtils.getFoundBuildArtifact(build, file);
            try (InputStream stream = artifact.open()) {
                // Styles come from a sidecar artifact named after the file plus ".metadata", and
                // they are loaded before the rows are converted.
                readStyles(table, build, file);
                convert(stream, artifact.length(), table, fileExt, "");
            }
        } else if (fileExt.equalsIgnoreCase("csv")) {
            try (InputStream stream = new BuildEnumeration(build, file).asStream()) {
                // The combined stream has no known total length, so 0 is passed.
                convert(stream, 0L, table, fileExt, "");
            }
        } else {
            throw new RuntimeException("Combining output is only supported for CSV files");
        }
        // Imported artifacts are skipped in preview and get the sheet name plus a dot as prefix.
        // For example, sheet "Sales" and artifact "img/a.png" give "Sales.img/a.png".
        if (getArtifacts() && !table.isPreview()) {
            String prefix = table.sheetName + ".";
            importArtifacts(build, prefix, file);
        }
    }

    private static void readStyles(TableManager table, AbstractBuild<?, ?> build, String file) {
        try (InputStream stream = JenkinsUtils.getBuildArtifact(build, file + ".metadata").open())
        {
            JSONObject metadata = JSONObject.fromObject(IOUtils.toString(stream,
                    StandardCharsets.UTF_8));
            // Errors from a missing or malformed metadata file are swallowed, so they never stop
            // the data import.
            JSONArray styles = (JSONArray) metadata.getOrDefault("styles", null);
            table.styles()
                    .createStyles(styles)
                    .withExistingRows();
        } catch (IOException | RuntimeException ignored) { }
    }

    private static void importArtifacts(AbstractBuild<?,?> sourceBuild, String targetPrefix, String excludeFile)
            throws IOException, InterruptedException
    {
        // The destination is the workspace of the active run, which must be an `AbstractBuild`.
        AbstractBuild<?,?> targetBuild = (AbstractBuild<?,?>) RunContext.getActiveRun();
        FilePath targetRoot = targetBuild.getWorkspace();
        VirtualFile sourceRoot = sourceBuild.getArtifactManager().root();
        Map<String,String> importedArtifacts = new LinkedHashMap<>();
        try {
            IOException accumulatedExceptions = null;
            for (Run.Artifact artifact : sourceBuild.getArtifacts())
            {
                String sourcePath = artifact.relativePath;
                String targetPath = targetPrefix + sourcePath;
                // The data file itself is excluded, and the comparison ignores case.
                if (!sourcePath.equalsIgnoreCase(excludeFile)) {
                    VirtualFile sourceFile = sourceRoot.child(sourcePath);
                    FilePath targetFile = targetRoot.child(targetPath);
                    try (InputStream sourceStream = sourceFile.open();
                         OutputStream targetStream = targetFile.write())
                    {
                        IOUtils.copy(sourceStream, targetStream);
                    } catch (IOException e) {
                        // The first copy failure is kept and later ones are attached as
                        // suppressed, so every artifact is still attempted before the error is
                        // rethrown.
                        if (accumulatedExceptions == null) {
                            accumulatedExceptions = e;
                        } else {
                            accumulatedExceptions.addSuppressed(e);
                        }
                    }
                    // The path is recorded even when its copy failed.
                    importedArtifacts.put(targetPath, targetPath);
                }
            }
            if (accumulatedExceptions != null) {
                throw accumulatedExceptions;
            }
        } finally {
            // archive the collected files through the target build's artifact manager, even after copy failures
            ArtifactManager artifactManager = targetBuild.pickArtifactManager();
            // Each map entry pairs a path with itself, so an artifact is archived under the same
            // relative name it has in the workspace.
            artifactManager.archive(targetRoot, null, null, importedArtifacts);
        }
    }

    /**
     * Yields one stream per build, starting at the given build and stepping back through previous
     * successful builds. Only the first stream keeps its CSV header. The sequence ends at the
     * first build that is null, lacks the artifact, or has an unreadable header.
     */
    private static class BuildEnumeration implements Enumeration<InputStream> {
        private AbstractBuild<?,?> build;
        private final String file;
        private InputStream fileStream;

        public BuildEnumeration(AbstractBuild<?,?> build, String file) {
            this.build = build;
            this.file = file;
            fileStream = getFileStream(build, file, true);
        }

        public InputStream asStream() {
            return new SequenceInputStream(this);
        }

        @Override
        public boolean hasMoreElements() {
            return fileStream!=null;
        }

        @Override
        public InputStream nextElement() {
            InputStream currentFileStream = fileStream;
            // The next stream is opened eagerly so that `hasMoreElements` can answer before the
            // current stream is consumed.
            build = build.getPreviousSuccessfulBuild();
            fileStream = getFileStream(build, file, false);
            return currentFileStream;
        }

        private static InputStream getFileStream(AbstractBuild<?,?> build, String file, boolean first)
        {
            try {
                if (build == null) return null;
                InputStream fileStream = JenkinsUtils.getBuildArtifact(build, file).open();
                if (!first) fileStream = skipCsvHeader(fileStream);
                return fileStream;
            } catch (IOException | RuntimeException ignored) {
                return null;
            }
        }

        /**
         * Consumes exactly one CSV record, handling a leading UTF-8 byte order mark. It leaves the
         * stream at the start of the second record, or returns null after closing the stream if
         * the header is malformed.
         */
        private static InputStream skipCsvHeader(InputStream stream) throws IOException {
            try {
                int ch;
                if ((ch = stream.read()) == 0xEF
                    && (ch = stream.read()) == 0xBB
                    && (ch = stream.read()) == 0xBF)
                {
                    ch = stream.read(); //BOM handled only in the first line
                }
                for (;;) {
                    //skip quoted value their commas, escaped quotes, and line breaks
                    if (ch=='"') {
                        // The loop stops on end of input or on a quote followed by a non-quote,
                        // leaving that following character in `ch`. For `"a""b",c`, the doubled
                        // quote is read as an escaped quote and scanning stops at the comma.
                        while ((ch = stream.read()) != -1
                            && (ch != '"' || (ch = stream.read()) == '"'))
                        {}
                    }
                    //skip unquoted value their commas and line breaks
                    while (ch!=',' && ch!='\r' && ch!='\n' && ch!=-1)
                        ch = stream.read();
                    // Reaching a line break or end of input ends the header. A comma starts the
                    // next field instead.
                    if (ch!=',') {
                        //a carriage return must be followed by a line feed
                        if (ch=='\r' && stream.read()!='\n') throw new RuntimeException();
                        return stream; //should be past the end of the header line
                    }
                    ch = stream.read(); //skip past unquoted delimiter
                }
            } catch (IOException | RuntimeException ignored) {
                stream.close();
                return null;
            }
        }
    }
}
