package com.alneren;

import com.alneren.sources.Source;
import com.alneren.sources.SourceGroovy;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import hudson.model.Project;
import hudson.model.TaskListener;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import jenkins.model.Jenkins;

import net.sf.json.JSONArray;

import org.apache.commons.lang.StringUtils;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.jenkinsci.plugins.scriptsecurity.scripts.ApprovalContext;
import org.jenkinsci.plugins.scriptsecurity.scripts.ScriptApproval;
import org.jenkinsci.plugins.scriptsecurity.scripts.languages.GroovyLanguage;

/**
 * Groovy scripts of sheets and build steps: their approval through script-security's ScriptApproval, and the
 * shell and binding they run with.
 */
public class GroovyUtils {

    /** The scripts an administrator trusts while a configuration submitted by them is read. */
    private static final ThreadLocal<Set<String>> ADMIN_TRUSTED_SCRIPTS = ThreadLocal.withInitial(Collections::emptySet);

    /**
     * Marks the scripts of a JSON array of script texts as trusted by the administrator, until closed;
     * nothing is marked unless the current user is an administrator.
     */
    public static Closeable registerAdminTrustedScripts(String trusted) {
        Set<String> previous = ADMIN_TRUSTED_SCRIPTS.get();
        if (StringUtils.isNotBlank(trusted) && Jenkins.get().hasPermission(Jenkins.ADMINISTER)) {
            Set<String> scripts = new HashSet<>(previous);
            JSONArray.fromObject(trusted).forEach(script -> scripts.add(script.toString()));
            ADMIN_TRUSTED_SCRIPTS.set(scripts);
        }
        return () -> ADMIN_TRUSTED_SCRIPTS.set(previous);
    }

    public static boolean isScriptTrustedByAdmin(String script) {
        return ADMIN_TRUSTED_SCRIPTS.get().contains(script);
    }

    public static boolean isScriptApproved(String script) {
        return ScriptApproval.get().isScriptApproved(script, GroovyLanguage.get());
    }

    /**
     * Asks for approval of the project's Groovy sources that the filter accepts: they become pending,
     * or approved at once when an administrator configures them.
     */
    public static void requestScriptApproval(Project<?, ?> project, Predicate<Source> filter) {
        DataBuilder builder = JenkinsUtils.builderForJob(project, DataBuilder.class);
        if (builder != null) {
            ApprovalContext context = ApprovalContext.create().withCurrentUser().withItem(project);
            builder.getSources(SourceGroovy.class).filter(filter).forEach(source ->
                    ScriptApproval.get().configuring(source.script, GroovyLanguage.get(), context, true));
        }
    }

    /** Runs the action with scripts configured by an administrator approved at once. */
    public static void allowAdminApproval(Consumer<Void> action) {
        try (ScriptApproval.Scope ignored = ScriptApproval.allowAdminApproval()) {
            action.accept(null);
        }
    }

    public static Object createShell(GroovyBinding binding, Function<GroovyShell, Object> body) {
        return createShell(binding, new CompilerConfiguration(), body);
    }

    public static Object createShell(GroovyBinding binding, CompilerConfiguration configuration, Function<GroovyShell, Object> body) {
        return body.apply(new GroovyShell(GroovyUtils.class.getClassLoader(), binding, configuration));
    }

    /** The data rows of a table (its first row the header) as maps from column name to value. */
    public static List<Map<String, Object>> tableAsMapList(List<List<Object>> table) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (!table.isEmpty()) {
            List<Object> header = table.get(0);
            for (List<Object> row : table.subList(1, table.size())) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (int i = 0; i < header.size(); i++) {
                    map.put(String.valueOf(header.get(i)), i < row.size() ? row.get(i) : null);
                }
                rows.add(map);
            }
        }
        return rows;
    }

    /** The variables of a script: environment variables and parameters, "out" (the log) and "preview". */
    public static class GroovyBinding extends Binding implements AutoCloseable {
        private final TaskListener listener;

        public GroovyBinding(TaskListener listener) {
            this.listener = listener;
            if (listener != null) {
                setVariable("out", listener.getLogger());
            }
            setPreview(false);
        }

        public void addEnv(Map<String, ?> env) {
            env.forEach(this::setVariable);
        }

        public void setPreview(boolean preview) {
            setVariable("preview", preview);
        }

        @Override
        public void close() {
            if (listener != null) {
                listener.getLogger().flush();
            }
        }
    }
}
