// The stand-in host's launcher (no Jenkins class): the program's start. Over a Jenkins home folder,
//   build HOME JOB [NAME=VALUE | NAME=@FILE]...   runs one build of the job, prints its log and its archived
//                                                 files, and exits with 1 unless the build succeeded;
//   serve HOME PORT                               serves the web front on the port, with triggers running;
//   user HOME NAME PASSWORD [admin]               makes (or updates) a user of Jenkins' own user database, who
//                                                 gets the global role "user", and "admin" if asked.
package standin;

import com.michelin.cio.hudson.plugins.rolestrategy.PermissionEntry;
import com.michelin.cio.hudson.plugins.rolestrategy.Role;
import com.michelin.cio.hudson.plugins.rolestrategy.RoleBasedAuthorizationStrategy;
import com.michelin.cio.hudson.plugins.rolestrategy.RoleMap;
import com.synopsys.arc.jenkins.plugins.rolestrategy.RoleType;

import hudson.model.AbstractProject;
import hudson.model.Action;
import hudson.model.Cause;
import hudson.model.CauseAction;
import hudson.model.FileParameterValue;
import hudson.model.Item;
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
import hudson.security.HudsonPrivateSecurityRealm;
import hudson.triggers.Trigger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import jenkins.model.Jenkins;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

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
        if (args.length == 3 && args[0].equals("serve")) {
            serve(new File(args[1]), Integer.parseInt(args[2]), out).join();
            return 0;
        }
        if ((args.length == 4 || args.length == 5) && args[0].equals("user")) {
            return user(new File(args[1]), args[2], args[3], args.length == 5 && args[4].equals("admin"), out);
        }
        out.println("Usage: build HOME JOB [NAME=VALUE | NAME=@FILE]... | serve HOME PORT | user HOME NAME PASSWORD [admin]");
        return 2;
    }

    /** Starts Jenkins and its web front (port 0: a free one), with a check of the triggers' schedules each minute. */
    public static Server serve(File home, int port, PrintStream out) throws Exception {
        Jenkins jenkins = new Jenkins(home);
        Server server = WebFront.start(port);
        String url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
        jenkins.setRootUrl(url);
        ScheduledExecutorService cron = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Trigger cron");
            t.setDaemon(true);
            return t;
        });
        long toNextMinute = 60_000 - System.currentTimeMillis() % 60_000;
        cron.scheduleAtFixedRate(() -> {
            try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
                Calendar now = Calendar.getInstance();
                for (AbstractProject<?, ?> p : jenkins.getAllItems(AbstractProject.class)) {
                    for (Trigger<?> t : p.getTriggersList()) t.checkSchedule(now);
                }
            }
        }, toNextMinute, 60_000, TimeUnit.MILLISECONDS);
        out.println("Serving " + home + " at " + url);
        return server;
    }

    private static int user(File home, String name, String password, boolean admin, PrintStream out) throws Exception {
        Jenkins jenkins = new Jenkins(home);
        try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
            if (!(jenkins.getSecurityRealm() instanceof HudsonPrivateSecurityRealm)) {
                jenkins.setSecurityRealm(new HudsonPrivateSecurityRealm(false));
            }
            ((HudsonPrivateSecurityRealm) jenkins.getSecurityRealm()).createAccount(name, password);
            if (RoleBasedAuthorizationStrategy.getInstance() == null) {
                RoleBasedAuthorizationStrategy roles = new RoleBasedAuthorizationStrategy();
                RoleMap global = roles.getRoleMap(RoleType.Global);
                global.addRole(new Role("admin", Pattern.compile(".*"), Set.of(Jenkins.ADMINISTER), "Administrators"), new HashSet<>());
                global.addRole(new Role("user", Pattern.compile(".*"), Set.of(Jenkins.READ, Item.READ, Item.BUILD), "Users"),
                        new HashSet<>(Set.of(PermissionEntry.group("authenticated"))));
                jenkins.setAuthorizationStrategy(roles);
            }
            if (admin) {
                RoleMap global = RoleBasedAuthorizationStrategy.getInstance().getRoleMap(RoleType.Global);
                global.assignRole(global.getRole("admin"), PermissionEntry.user(name));
            }
            jenkins.save();
            out.println((admin ? "Administrator " : "User ") + name + " can log in");
            return 0;
        } finally {
            jenkins.cleanUp();
        }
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
