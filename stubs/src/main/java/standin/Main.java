// The stand-in host's launcher (no Jenkins class): the program's start. Over a Jenkins home folder,
//   build HOME JOB [NAME=VALUE | NAME=@FILE]...   runs one build of the job, prints its log and its archived
//                                                 files, and exits with 1 unless the build succeeded.
package standin;

import hudson.model.AbstractProject;
import hudson.model.Action;
import hudson.model.Cause;
import hudson.model.CauseAction;
import hudson.model.FileParameterValue;
import hudson.model.ParameterDefinition;
import hudson.model.ParameterValue;
import hudson.model.ParametersAction;
import hudson.model.ParametersDefinitionProperty;
import hudson.model.Result;
import hudson.model.Run;
import hudson.model.SimpleParameterDefinition;
import hudson.model.StringParameterValue;
import hudson.security.ACL;
import hudson.security.ACLContext;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jenkins.model.Jenkins;

import org.apache.commons.fileupload2.core.DiskFileItem;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        System.exit(run(args, System.out));
    }

    /** Runs a command, writing to out; gives the exit status. */
    public static int run(String[] args, PrintStream out) throws Exception {
        if (args.length >= 3 && args[0].equals("build")) {
            return build(new File(args[1]), args[2], List.of(args).subList(3, args.length), out);
        }
        out.println("Usage: build HOME JOB [NAME=VALUE | NAME=@FILE]...");
        return 2;
    }

    private static int build(File home, String jobName, List<String> parameters, PrintStream out) throws Exception {
        Jenkins jenkins = new Jenkins(home);
        try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
            AbstractProject<?, ?> job = jenkins.getItemByFullName(jobName, AbstractProject.class);
            if (job == null) {
                out.println("No such job: " + jobName);
                return 2;
            }
            List<Action> actions = new ArrayList<>();
            actions.add(new CauseAction(new Cause.UserIdCause()));
            Map<String, ParameterValue> values = parseParameters(job, parameters);
            if (!values.isEmpty()) actions.add(new ParametersAction(new ArrayList<>(values.values())));
            Run<?, ?> build = (Run<?, ?>) job.scheduleBuild2(0, actions.toArray(new Action[0])).get();
            out.print(build.getLog());
            for (Run<?, ?>.Artifact a : build.getArtifacts()) {
                out.println("Archived: " + new File(build.getArtifactsDir(), a.relativePath) + " (" + a.getFileSize() + " bytes)");
            }
            return build.getResult() == Result.SUCCESS ? 0 : 1;
        } finally {
            jenkins.cleanUp();
        }
    }

    /** NAME=VALUE gives a string value (or the job's parameter definition's), NAME=@FILE a file; defaults fill the rest. */
    private static Map<String, ParameterValue> parseParameters(AbstractProject<?, ?> job, List<String> parameters) throws IOException {
        ParametersDefinitionProperty defs = job.getProperty(ParametersDefinitionProperty.class);
        Map<String, ParameterValue> values = new LinkedHashMap<>();
        for (String p : parameters) {
            int eq = p.indexOf('=');
            if (eq <= 0) throw new IllegalArgumentException("Parameter is not NAME=VALUE: " + p);
            String name = p.substring(0, eq);
            String value = p.substring(eq + 1);
            ParameterDefinition def = defs != null ? defs.getParameterDefinition(name) : null;
            if (value.startsWith("@")) {
                File file = new File(value.substring(1));
                DiskFileItem item = DiskFileItem.builder().setFieldName(name).setFileName(file.getName())
                        .setContentType(URLConnection.guessContentTypeFromName(file.getName())).get();
                try (OutputStream stream = item.getOutputStream()) {
                    Files.copy(file.toPath(), stream);
                }
                values.put(name, new FileParameterValue(name, item));
            } else if (def instanceof SimpleParameterDefinition) {
                values.put(name, ((SimpleParameterDefinition) def).createValue(value));
            } else {
                values.put(name, new StringParameterValue(name, value));
            }
        }
        if (defs != null) {
            for (ParameterDefinition def : defs.getParameterDefinitions()) {
                ParameterValue v = values.containsKey(def.getName()) ? null : def.getDefaultParameterValue();
                if (v != null) values.put(def.getName(), v);
            }
        }
        return values;
    }
}
