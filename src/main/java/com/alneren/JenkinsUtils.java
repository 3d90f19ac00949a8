/*
 * Static helpers for Jenkins code. They look up jobs by full name, optionally as SYSTEM or as the
 * remote user with permission checks, and derive a one-word job status. They gather a build's
 * variables from build variables, scheduling parameters and a few environment variables, pick an
 * agent computer by label, and encode variables to JSON for preview and back. They also locate,
 * read and archive build artifacts and format millisecond durations. The methods share no state;
 * the chains that matter are getBuildArtifact through findBuildArtifactPath to
 * findBuildArtifactPathOrNull and findBuildTabIndex, and the encode/decode pair, which must agree
 * on the type tags.
 */
package com.alneren;

import com.alneren.compiler.ObjectArray;
import com.alneren.compiler.ValueCoercion;
import com.alneren.compiler.ValueParser;
import com.alneren.remoting.RemoteUserContext;

import hudson.FilePath;
import hudson.model.AbstractBuild;
import hudson.model.AbstractProject;
import hudson.model.Build;
import hudson.model.Computer;
import hudson.model.FileParameterValue;
import hudson.model.Label;
import hudson.model.Node;
import hudson.model.ParameterValue;
import hudson.model.ParametersAction;
import hudson.model.PasswordParameterValue;
import hudson.model.Project;
import hudson.model.Result;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.remoting.Engine;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.security.Permission;
import hudson.util.Secret;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import jenkins.model.ArtifactManager;
import jenkins.model.Jenkins;
import jenkins.util.VirtualFile;

import net.sf.json.JSONObject;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class JenkinsUtils
{
    /**
     * Throws a RuntimeException when the name is null, no Jenkins instance exists, or nothing with
     * that full name resolves to an AbstractProject; the lookup runs in whatever security context
     * the caller has set.
     */
    public static AbstractProject<?, ?>  getJob (String jobName)
    {
        if (jobName == null) throw new RuntimeException("Job not specified.");
        Jenkins jenkins = Jenkins.getInstanceOrNull();
        if (jenkins == null) throw new RuntimeException("Unable to obtain Jenkins instance.");

        AbstractProject<?, ?> job = jenkins.getItemByFullName(jobName, AbstractProject.class);
        if (job == null) throw new RuntimeException("Job not found: " + jobName);

        return job;
    }

    /**
     * Same lookup as getJob, but every failure case, including a null name, yields null instead of
     * an exception.
     */
    public static AbstractProject<?, ?>  getJobOrNull (String jobName)
    {
        if (jobName == null) return null;

        Jenkins jenkins = Jenkins.getInstanceOrNull();
        if (jenkins == null) return null;

        return jenkins.getItemByFullName(jobName, AbstractProject.class);
    }

    public static AbstractProject<?, ?>  getJobAsSYSTEM (String jobName)
    {
        // Closing the ACL context when the try block exits, including by exception, restores the
        // caller's previous authentication.
        try (ACLContext acl = ACL.as2(ACL.SYSTEM2))
        {
            return getJob(jobName);
        }
    }

    /**
     * Looks the job up and then checks each permission in turn as the user from RemoteUserContext,
     * so an unknown job reports 'Job not found' before any permission is tested; checkPermission
     * throws on the first missing permission, and an empty list means only the lookup is done.
     */
    public static AbstractProject<?, ?>  getJob (String jobName, Permission ... permissions)
    {
        try (ACLContext acl = RemoteUserContext.runAsUser())
        {
            AbstractProject<?, ?> job = getJob(jobName);
            for (Permission permission : permissions) job.checkPermission(permission);
            return job;
        }
    }

    /**
     * Checks run in a fixed precedence: a disabled job reports 'disabled' even if queued or
     * running, then the OnDemandProperty, the queue, no builds, and a build in progress; otherwise
     * the last build's result is lowercased, e.g. Result.SUCCESS gives 'success', and a finished
     * build without a result gives an empty string.
     */
    public static String statusForJob (AbstractProject<?, ?> job)
    {
        if (!job.isBuildable()) return "disabled";
        if (job.getProperty(OnDemandProperty.class) != null) return "ondemand";
        if (job.isInQueue()) return "queued";

        AbstractBuild<?, ?> build = job.getLastBuild();
        if (build == null) return "new";
        if (build.isBuilding()) return "running";

        Result result = build.getResult();
        return result == null ? "" : result.toExportedObject().toLowerCase();
    }

    /**
     * Only Project jobs have a builder list here; any other job type, or no builder of the
     * requested class, gives null, and with several matches the first in configured order wins.
     */
    public static <T> T builderForJob (AbstractProject<?, ?> job, Class<T> builderClass)
    {
        if (job instanceof Project)
        {
            Project<?, ?> project = (Project<?, ?>) job;
            return project.getBuilders().stream()
                    .filter(builderClass::isInstance)
                    .map(builderClass::cast)
                    .findFirst()
                    .orElse(null);
        }

        return null;
    }

    /**
     * String variant: password parameters are left out because String is not assignable from
     * Secret, and file parameters are removed.
     */
    public static Map<String, String> getBuildVariables (Run<?, ?> build, TaskListener listener)
        throws IOException, InterruptedException
    {
        return getBuildVariables(build, listener, String.class, false);
    }

    /**
     * Object-valued variant that also keeps password parameters as Secret and turns file
     * parameters with an original file name into FileVariable entries.
     */
    public static Map<String, Object> getBuildVariablesWithFiles (Run<?, ?> build, TaskListener listener)
            throws IOException, InterruptedException
    {
        return getBuildVariables(build, listener, Object.class, true);
    }

    /**
     * Only Build runs are handled; any other Run yields an empty immutable map. Later sources
     * overwrite earlier ones with the same key, so the order build variables, then parameters,
     * then the listed environment variables decides precedence, while the LinkedHashMap keeps each
     * key where it was first inserted. returnType.cast throws ClassCastException if a value does
     * not fit the requested type.
     */
    private static <T> Map<String, T> getBuildVariables (Run<?, ?> run, TaskListener listener, Class<T> returnType, boolean includeFiles)
            throws IOException, InterruptedException
    {
        if (run instanceof Build<?, ?>)
        {
            Build<?, ?> build = (Build) run;
            Map<String, T> VariablesMap = new LinkedHashMap<>();

            // Start with the build variables of the run
            build.getBuildVariables().forEach((k, v) -> VariablesMap.put(k, returnType.cast(v)));

            // Look at the parameters provided when scheduling the build
            ParametersAction parameters = build.getAction(ParametersAction.class);
            if (parameters != null)
            {
                for (ParameterValue parameter : parameters)
                {
                    if (parameter instanceof FileParameterValue)
                    {
                        String parameterName = parameter.getName();

                        // File parameters are replaced by file variables, or dropped when files aren't wanted
                        VariablesMap.remove(parameterName);

                        FileParameterValue fileValue = (FileParameterValue) parameter;
                        // A file parameter with an empty original file name is dropped even when
                        // files are wanted.
                        if (includeFiles && (!StringUtils.isEmpty(fileValue.getOriginalFileName())))
                        {
                            // The prefix is stripped only after the original name was removed, so
                            // 'Files/data.csv' is stored as 'data.csv' and the prefixed key does
                            // not remain.
                            if (parameterName.startsWith("Files/")) parameterName = parameterName.substring(6);
                            FileVariable fileVariable = FileVariable.fromParameter(fileValue, build.getWorkspace());
                            VariablesMap.put(parameterName, returnType.cast(fileVariable));
                        }
                    }

                    // Secret is assignable only to an Object or Secret return type, so password
                    // values are added only by the with-files variant and skipped for String maps.
                    if ((parameter instanceof PasswordParameterValue) && (returnType.isAssignableFrom(Secret.class)))
                    {
                        String parameterName = parameter.getName();
                        VariablesMap.put(parameterName, returnType.cast(((PasswordParameterValue)parameter).getValue()));
                    }
                }
            }

            // Add selected environment variables that are injected by Jenkins into the run environment
            Set<String> environmentVariables = Set.of("JOB_NAME", "BUILD_ID", "BUILD_USER", "BUILD_USER_ID",
                    "BUILD_USER_FIRST_NAME", "BUILD_USER_LAST_NAME", "BUILD_USER_EMAIL");

            // Only the seven names above are copied, and they replace any build variable or
            // parameter of the same name.
            build.getEnvironment(listener).forEach((k, v) -> { if (environmentVariables.contains(k)) VariablesMap.put(k, returnType.cast(v)); });

            return VariablesMap;
        }

        return Collections.emptyMap();
    }

    public static Path getWorkDirectory ()
    {
        Engine engine = Engine.current ();
        if (engine != null)
        {
            // When inside an agent JVM, use the agent's configured work directory
            return engine.workDir;
        }
        else
        {
            // Otherwise use the Jenkins root directory
            return Jenkins.get().root.toPath();
        }
    }

    /**
     * Lazily walks the built-in node first and then the configured nodes, keeping those whose
     * assigned labels contain the label parsed from targetLabel. The first online computer is
     * returned at once; if none is online the first matching one is returned, and null if no node
     * matches.
     */
    public static Computer getComputer (String targetLabel)
    {
        // Jenkins could be running with one or more agents configured to run with the
        // target label. So look for agents with the given target label.
        Jenkins jenkins = Jenkins.get();

        Label label = jenkins.getLabel(targetLabel);
        Stream<Computer> nodeComputers = Stream.concat(Stream.of(jenkins), jenkins.getNodes().stream()) // jenkins itself is a Node
                .filter(n -> n.getAssignedLabels().contains(label))
                .map(Node::toComputer);

        Computer other = null;
        for (Computer c : (Iterable<Computer>) nodeComputers::iterator) {
            if (c.isOnline())
                return c;
            if (other == null)
                other = c;
        }
        return other;
    }

    /**
     * Builds a lookup-only map from normalized variable name to a TableManager for each
     * FileVariable in variables; if two names normalize to the same key, the one met later in
     * iteration wins.
     */
    public static Map<Object, TableManager> initVariableTableMap (Map<String, ?> variables)
    {
        Map<Object, String> tableIds = new HashMap<>();
        variables.forEach((k, v) -> { if (v instanceof FileVariable) tableIds.put(TableManager.normalize(k), k); });
        return new AbstractMap<Object, TableManager>()
        {
            @Override
            public TableManager get(Object key)
            {
                String name = tableIds.get(key);
                // Each get creates a new TableManager carrying the original variable name, so
                // callers never share an instance; keys of non-file or unknown variables give
                // null.
                return name != null ? new TableManager(0, name, null, null) : null;
            }

            @Override
            public Set<Entry<Object, TableManager>> entrySet()
            {
                // Only get works: size, iteration and AbstractMap's containsKey all go through
                // entrySet and therefore throw.
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Strings and null pass through unchanged; any other value becomes an object holding its text
     * from ValueCoercion.asOutputString and its simple class name, e.g. an Integer is tagged
     * 'Integer'.
     */
    public static Object encodePreviewVariable (Object value)
    {
        if (value instanceof String || value == null) return value;

        // Wrap non-string values together with their type name, so that
        // decodePreviewVariable() can restore the original type.
        JSONObject object = new JSONObject();
        object.put("str", ValueCoercion.asOutputString(value));
        object.put("type", value.getClass().getSimpleName());
        return object;
    }

    public static JSONObject encodePreviewVariables (Map<String, Object> variables)
    {
        JSONObject object = new JSONObject();
        variables.keySet().stream()
                .sorted() // Show variables in a definite order
                .forEach(k -> {
                        Object value = variables.get(k);
                        object.put(k, encodePreviewVariable(value));
                });

        return object;
    }

    /**
     * Reverses encodePreviewVariable; non-JSON values are returned as they are. The 'str' text
     * replaces the value before the switch, so an unrecognised type tag yields that plain string
     * rather than a typed value.
     */
    public static Object decodePreviewVariable (Object value)
    {
        if (value instanceof JSONObject)
        {
            JSONObject object = (JSONObject) value;

            value = object.getString("str");
            switch (object.getString("type"))
            {
                case "Double" :
                    value = ValueCoercion.asNumber(value);
                    break;
                case "Boolean" :
                    value = ValueCoercion.asBoolean(value);
                    break;
                case "ExcelDateTime" :
                    value = ValueCoercion.asDateTime(value);
                    break;
                case "Integer" :
                    // Integers are parsed as a general number and then truncated with intValue;
                    // text that does not parse leaves null.
                    value = ValueParser.parseNumeric(value.toString());
                    if (value != null) value = ((Number) value).intValue();
                    break;
                case "Secret" :
                    value = Secret.fromString(value.toString());
                    break;
                case "FileVariable" :
                    value = FileVariable.fromString(value.toString());
                    break;
                case "ObjectArray" :
                    value = ObjectArray.fromString(value.toString());
                    break;
            }
        }

        return value;
    }

    public static Map<String, Object> decodePreviewVariables (JSONObject object)
    {
        Map<String, Object> variables = new LinkedHashMap<>();
        object.forEach((k, v) -> variables.put(k, decodePreviewVariable(v)));
        return variables;
    }

    /**
     * Resolves the given path, or a default artifact when the path is empty, and throws if none is
     * found; the result is a handle inside the build's artifact manager.
     */
    public static VirtualFile getBuildArtifact (AbstractBuild<?, ?> build, String filePath)
            throws IOException
    {
        String foundPath = findBuildArtifactPath(build, filePath);
        return getFoundBuildArtifact(build, foundPath);
    }

    /**
     * No existence check is made here, so the path is expected to come from findBuildArtifactPath
     * or the build's artifact list.
     */
    public static VirtualFile getFoundBuildArtifact (AbstractBuild<?, ?> build, String filePath)
    {
        ArtifactManager artifactManager = build.getArtifactManager();
        VirtualFile artifactRoot = artifactManager.root();
        return artifactRoot.child(filePath);
    }

    public static String findBuildArtifactPath (AbstractBuild<?, ?> build, String filePath)
            throws IOException
    {
        String parsedArtifactName = findBuildArtifactPathOrNull(build, filePath);
        if (parsedArtifactName != null) return parsedArtifactName;

        // The message names the path only when one was given; an empty path means no default
        // artifact could be chosen either.
        if (StringUtils.isNotEmpty(filePath)) throw new RuntimeException("File not found: " + filePath);
        else throw new RuntimeException("File not found");
    }

    /**
     * Resolution order: a non-empty path must equal some artifact's relative path ignoring case,
     * and the stored spelling is returned, e.g. 'Out/Report.CSV' matches 'out/report.csv'. With no
     * path, the first value in index.tabs decides, then an artifact whose file name starts with
     * 'index' and has a known table type, then any artifact with a known table type, else null.
     */
    public static String findBuildArtifactPathOrNull (AbstractBuild<?, ?> build, String filePath)
            throws IOException
    {
        // A given path must match an artifact path, ignoring case
        if (StringUtils.isNotEmpty(filePath))
        {
            for (Run.Artifact artifact : build.getArtifacts())
            {
                if (artifact.relativePath.equalsIgnoreCase(filePath))
                    return artifact.relativePath;
            }

            return null;
        }

        // First look for a build tab named index.tabs
        JSONObject tabData = findBuildTabIndex(build);
        if (tabData != null)
        {
            // The loop returns on its first pass, so only the first value of the tab index is
            // used, and findBuildArtifactPath throws if it names no artifact; an empty index
            // object falls through to the file-name search.
            for (Object artifactPath : tabData.values())
                return findBuildArtifactPath(build, artifactPath.toString());
        }

        // Otherwise look for any file that starts with "index" and prefer any file with an extension
        // which is viewable:
        for (Run.Artifact artifact : build.getArtifacts())
        {
            if (artifact.getFileName().toLowerCase().startsWith("index"))
            {
                String extension = FilenameUtils.getExtension(artifact.getFileName());
                // Files starting with 'index' whose extension maps to UNKNOWN are passed over here
                // and are passed over again by the next loop.
                if (TableConverter.Type.fromExtContentType(extension, null) != TableConverter.Type.UNKNOWN)
                    return artifact.relativePath;
            }
        }

        for (Run.Artifact artifact : build.getArtifacts())
        {
            String extension = FilenameUtils.getExtension(artifact.getFileName());
            if (TableConverter.Type.fromExtContentType(extension, null) != TableConverter.Type.UNKNOWN)
                return artifact.relativePath;
        }

        return null;
    }

    /**
     * Returns the first artifact named index.tabs, ignoring case, read as UTF-8 and parsed as a
     * JSON object, or null when there is none; the stream is closed before returning.
     */
    public static JSONObject findBuildTabIndex (AbstractBuild<?, ?> build)
            throws IOException
    {
        for (Run.Artifact artifact : build.getArtifacts())
        {
            if (artifact.getFileName().equalsIgnoreCase("index.tabs"))
            {
                try (InputStream stream
                             = getFoundBuildArtifact(build, artifact.relativePath).open())
                {
                    String text = IOUtils.toString(stream, StandardCharsets.UTF_8);
                    return JSONObject.fromObject(text);
                }
            }
        }
        return null;
    }

    /**
     * Unlike java.util.function.Consumer, this lets the writer throw IOException straight through
     * saveBuildArtifact.
     */
    @FunctionalInterface
    public interface OutputStreamConsumer { void accept (OutputStream output) throws IOException; }
    /**
     * The callback writes the whole content to a temporary file, which is then archived under
     * fileName by mapping that artifact path to the temporary file's name relative to its parent
     * directory, using the artifact manager picked for the run.
     */
    public static void saveBuildArtifact (Run<?, ?> build, String fileName, OutputStreamConsumer writeFile)
            throws IOException, InterruptedException
    {
        // The temporary file is removed when the block exits, whether or not archiving succeeded
        try (TemporaryFile tempFile = new TemporaryFile())
        {
            Path workDirectory = tempFile.getParent();
            if (workDirectory == null) throw new RuntimeException("Temporary directory is not valid");

            FilePath filePath = new FilePath(workDirectory.toFile());
            writeFile.accept(tempFile.toOutputStream());

            // Map the artifact path to the temporary file's name inside its directory
            Map<String, String> artifacts = new HashMap<>();
            artifacts.put(fileName, tempFile.getName());
            ArtifactManager artifactManager = build.pickArtifactManager();
            artifactManager.archive(filePath, null, null, artifacts);
        }
    }

    /**
     * Shows at most the two largest non-zero units, e.g. 90,061,000 ms (1 day, 1 hour, 1 minute, 1
     * second) gives '1d 1h', and 3,601,000 ms gives '1h 1s' because zero units are skipped rather
     * than counted; under one second gives an empty string.
     */
    public static String describeDuration (long duration)
    {
        String[] durationNames = new String[] { "d", "h", "m", "s" };
        return formatDuration(duration, 2, durationNames, null);
    }

    /**
     * A time of 0 gives an empty string. Subtracting duration measures from the end of the run,
     * then one unit is shown: 90 seconds gives 'a min ago', 2.5 hours gives '2 hrs ago', and
     * anything under a second, or a negative interval, gives 'now'.
     */
    public static String describeTime (long time, long duration)
    {
        if (time == 0L) return "";

        String[] durationNames = new String[] { " days", " hrs", " mins", " secs" };
        String[] singleNames = new String[] { "a day", "an hr", "a min", "a sec" };

        long interval = new Date().getTime() - time;
        // Adjust the interval for the duration so that time since completion is displayed, not time since start
        interval -= duration;
        String ago = formatDuration(interval, 1, durationNames, singleNames);

        return !ago.isEmpty() ? ago + " ago" : "now";
    }

    /**
     * Walks the units from days to seconds, emitting each unit the remaining milliseconds reach
     * and keeping only the remainder; precision counts emitted parts, not unit positions.
     * singleNames replaces the text only when a unit's value is exactly 1, and milliseconds below
     * a second are dropped.
     */
    private static String formatDuration (long duration, int precision, String[] durationNames, String[] singleNames)
    {
        final int[] durations = new int[] { 24 * 60 * 60 * 1000, 60 * 60 * 1000, 60 * 1000, 1000 };

        String interval = "";
        int parts = 0;

        for (int i = 0; i < durations.length; i++)
        {
            if (duration >= durations[i])
            {
                final long value = Math.floorDiv(duration, durations[i]);
                duration %= durations[i];

                // A space goes before every part except the first.
                interval += (parts++ > 0) ? " " : "";
                interval += ((value == 1L) && (singleNames != null)) ? singleNames[i] : (value + durationNames[i]);
                if (parts == precision) break;
            }
        }

        return interval;
    }
}
