/*
 * Runs an approved Groovy script as a freestyle build step and archives what it returns. When the
 * script declares a main method, a sandboxed compile reads its parameter names and types once and
 * caches them. Those drive both the job parameter definitions, built when the item is created or
 * saved, and the arguments converted from build parameters at run time. A returned String is
 * written to Index.txt and a returned Iterator of rows to Index.csv in the workspace, then
 * archived. Script errors mark the build FAILURE rather than aborting it.
 */
package com.alneren;

import com.alneren.compiler.ValueParser;

import groovy.lang.GroovyClassLoader;
import groovy.lang.MetaClass;
import groovy.lang.MetaMethod;
import groovy.lang.Script;

import hudson.AbortException;
import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.XmlFile;
import hudson.model.AbstractBuild;
import hudson.model.AbstractProject;
import hudson.model.BooleanParameterDefinition;
import hudson.model.BuildListener;
import hudson.model.FileParameterDefinition;
import hudson.model.FileParameterValue;
import hudson.model.Item;
import hudson.model.ParameterDefinition;
import hudson.model.ParameterValue;
import hudson.model.ParametersAction;
import hudson.model.ParametersDefinitionProperty;
import hudson.model.Project;
import hudson.model.Result;
import hudson.model.Run;
import hudson.model.Saveable;
import hudson.model.StringParameterDefinition;
import hudson.model.TaskListener;
import hudson.model.listeners.ItemListener;
import hudson.model.listeners.SaveableListener;
import hudson.tasks.BuildStep;
import hudson.tasks.BuildStepDescriptor;
import hudson.tasks.Builder;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.ArtifactManager;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ClassUtils;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.Phases;
import org.jenkinsci.plugins.scriptsecurity.sandbox.groovy.GroovySandbox;
import org.jenkinsci.plugins.scriptsecurity.sandbox.groovy.SecureGroovyScript;
import org.jenkinsci.plugins.scriptsecurity.scripts.ApprovalContext;
import org.jenkinsci.plugins.scriptsecurity.scripts.ScriptApproval;
import org.jenkinsci.plugins.scriptsecurity.scripts.languages.GroovyLanguage;
import org.kohsuke.stapler.DataBoundConstructor;

public class GroovyBuilder extends RestrictToMasterBuilder implements BuildStep {
    private static final Logger LOGGER = Logger.getLogger(GroovyBuilder.class.getName());

    /**
     * Persisted script; after every load, readResolve configures it again with an approval
     * context.
     */
    private SecureGroovyScript script;

    /**
     * Transient, so it is empty after deserialization and the first lookupMainMethod call fills it
     * again. Nothing else clears it, so a changed script is only inspected again by a new builder
     * instance.
     */
    private transient MainMethod mainMethodCache;
    /**
     * Set before any work so the project.save done while generating, which fires onChange again,
     * does not recurse; it also limits generation to once per instance.
     */
    private transient boolean parameterDefinitionsGenerated;

    @DataBoundConstructor
    public GroovyBuilder(SecureGroovyScript script) {
        GroovyUtils.allowAdminApproval(_void -> this.script = script.configuringWithNonKeyItem());
    }

    /**
     * Runs after the builder is read back from XML; it applies configuring with a fresh
     * ApprovalContext, inside the same allowAdminApproval wrapper the constructor uses.
     */
    protected Object readResolve() throws ObjectStreamException {
        GroovyUtils.allowAdminApproval(_void ->
            script = script.configuring(ApprovalContext.create())
        );
        return this;
    }

    public SecureGroovyScript getScript() {
        return script;
    }

    @Override
    public boolean perform(AbstractBuild<?, ?> run, Launcher launcher, BuildListener listener) throws InterruptedException, IOException {
        FilePath workspace = run.getWorkspace();
        if (workspace == null)
            throw new AbortException("no workspace for " + run);

        // The handle from RunContext.startRun is closed when the step ends, whether the script
        // succeeds or throws.
        try (var _closeable = RunContext.startRun(run)) {
            // Maps archive path to workspace path; the save helpers add Index.csv or Index.txt,
            // and nothing is archived for other result types.
            Map<String, String> artifacts = new LinkedHashMap<>();
            Object result = executeScript(run, workspace, listener);
            saveResult(result, workspace, artifacts);

            if (!artifacts.isEmpty()) {
                ArtifactManager artifactManager = run.pickArtifactManager();
                artifactManager.archive(workspace, launcher, listener, artifacts);
            }
        } catch (InterruptedException ex) {
            // Interruption is rethrown so an aborted build stops; every other exception only
            // reports its message and marks the run FAILURE.
            throw ex;
        } catch (Exception ex) {
            listener.error("%s", ex.getMessage());
            run.setResult(Result.FAILURE);
        }
        // Returns true even after a failure, so the outcome is carried by the run result set
        // above.
        return true;
    }

    private Object executeScript(Run<?, ?> run, FilePath workspace, TaskListener listener) throws Exception {
        // The text is passed through ScriptApproval.using before it is parsed; lookupMainMethod
        // reads the raw text only to inspect main's signature.
        String scriptText = ScriptApproval.get().using(script.getScript(), GroovyLanguage.get());
        // The job name plus .groovy becomes the source name, e.g. job Report parses as
        // Report.groovy.
        String scriptName = run.getParent().getName() + ".groovy";

        MainMethod mainMethod = lookupMainMethod();
        Object[] mainArguments = initArguments(run, workspace, mainMethod);

        try (var binding = new GroovyUtils.GroovyBinding(listener)) {
            binding.addEnv(run.getEnvironment(listener));
            return GroovyUtils.createShell(binding, shell -> {
                Script script = shell.parse(scriptText, scriptName);
                // Without a usable main the script body runs top to bottom; otherwise main is
                // found by the cached parameter types and called with the converted arguments.
                if (mainMethod == null) {
                    return script.run();
                } else {
                    MetaClass metaClass = script.getMetaClass();
                    MetaMethod metaMethod = metaClass.getMetaMethod("main", mainMethod.parameterTypes);
                    return metaMethod.invoke(script, mainArguments);
                }
            });
        } finally {
            // Closes arguments such as InputStreams opened from file parameters, whether the
            // script returned or threw.
            closeArguments(mainArguments);
        }
    }

    /**
     * Builds one argument per main parameter, in declaration order, and returns null when there is
     * no main.
     */
    private Object[] initArguments(Run<?, ?> run, FilePath workspace, MainMethod mainMethod) throws IOException, InterruptedException {
        if (mainMethod == null)
            return null;

        Object[] arguments = new Object[mainMethod.parameterNames.length];
        try {
            ParametersAction action = run.getAction(ParametersAction.class);
            // When the run has no ParametersAction, every argument stays null and no conversion or
            // type check happens.
            if (action != null) {
                for (int i = 0; i < mainMethod.parameterNames.length; i++) {
                    String name = mainMethod.parameterNames[i];
                    Class<?> type = mainMethod.parameterTypes[i];

                    ParameterValue parameter = action.getParameter(name);
                    // generateParameterDefinitions defines file parameters under a Files/ prefix,
                    // so a parameter named data is looked up as data, then as Files/data.
                    if (parameter == null)
                        parameter = action.getParameter("Files/" + name);

                    arguments[i] = initArgument(workspace, name, parameter, type);
                }
            }
            return arguments;
        } catch (Exception ex) {
            // Closes the streams opened for earlier arguments before rethrowing, because
            // executeScript's finally block is not reached when this method fails.
            closeArguments(arguments);
            throw ex;
        }
    }

    private static void closeArguments(Object[] arguments) {
        if (arguments != null) {
            for (Object argument : arguments) {
                // Each close is attempted on its own, so one failure does not leave the remaining
                // arguments open; failures are only logged.
                try {
                    if (argument instanceof Closeable c) {
                        c.close();
                    }
                } catch (IOException ex) {
                    LOGGER.log(Level.WARNING, "Failed to close argument", ex);
                }
            }
        }
    }

    private <T> T initArgument(FilePath workspace, String name, ParameterValue parameter, Class<T> type) throws IOException, InterruptedException {
        // Primitive types are compared through their wrappers, so a main(int n) parameter accepts
        // an Integer value.
        Class<?> wrapperType = ClassUtils.primitiveToWrapper(type);

        Object value = null;
        if (parameter instanceof FileParameterValue file) {
            // Checked before List, so a parameter typed Object receives the raw stream. Iterable,
            // Collection or List receive the file parsed as CSV and turned into a map list, and
            // any other type leaves the value null.
            if (wrapperType.isAssignableFrom(InputStream.class)) {
                value = FileParameterHelper.read(file, workspace);
            } else if (wrapperType.isAssignableFrom(List.class)) {
                List<List<Object>> table = new ArrayList<>();
                try (var stream = FileParameterHelper.read(file, workspace)) {
                    CsvUtils.readFromCsv(stream, table::add);
                }
                value = GroovyUtils.tableAsMapList(table);
            }
        } else if (parameter != null) {
            value = parameter.getValue();
            // Only String values with a numeric target are converted. A target of Number itself
            // matches the Double branch first. Byte or BigDecimal match no branch, so they keep
            // the String and fail the check below.
            if (Number.class.isAssignableFrom(wrapperType) && value instanceof String s) {
                Number numberValue = ValueParser.parseNumeric(s);
                // Text that parseNumeric cannot read stays a String and then fails the type check.
                if (numberValue != null) {
                    if (wrapperType.isAssignableFrom(Double.class)) {
                        value = numberValue.doubleValue();
                    } else if (wrapperType.isAssignableFrom(Float.class)) {
                        value = numberValue.floatValue();
                    } else if (wrapperType.isAssignableFrom(Long.class)) {
                        value = numberValue.longValue();
                    } else if (wrapperType.isAssignableFrom(Integer.class)) {
                        value = numberValue.intValue();
                    } else if (wrapperType.isAssignableFrom(Short.class)) {
                        value = numberValue.shortValue();
                    }
                }
            }
        }

        // Rejects a missing parameter (null value), an unhandled file target or an unconverted
        // value; perform reports the message and fails the build.
        if (!wrapperType.isInstance(value)) {
            String msg = String.format("Parameter %s cannot be converted to %s", name, type.getSimpleName());
            throw new IllegalArgumentException(msg);
        }

        // The unchecked cast is covered by the isInstance check just above.
        return safeCast(value, type);
    }

    @SuppressWarnings("unchecked")
    private <T> T safeCast(Object value, Class<T> type) {
        return (T)value;
    }

    private void saveResult(Object result, FilePath workspace, Map<String, String> artifacts) throws Exception {
        // Any other result, including null, produces no file.
        if (result instanceof Iterator iter) {
            saveTableResult(iter, workspace, artifacts);
        } else if (result instanceof String str) {
            saveTextResult(str, workspace, artifacts);
        }
    }

    private void saveTableResult(Iterator<?> result, FilePath workspace,
                                 Map<String, String> artifacts) throws Exception {
        // A fixed name, so each run overwrites the Index.csv left in the workspace before
        // archiving it.
        String filename = "Index.csv";
        artifacts.put(filename, filename);

        try (var stream = workspace.child(filename).write()) {
            try (TableConsumer csvWriter = CsvUtils.writeToCsv(stream)) {
                while (result.hasNext()) {
                    @SuppressWarnings("unchecked")
                    List<Object> resultRow = (List<Object>)result.next();
                    csvWriter.accept(resultRow);
                }
            }
        }
    }

    private void saveTextResult(String result, FilePath workspace, Map<String, String> artifacts) throws Exception {
        String filename = "Index.txt";
        artifacts.put(filename, filename);

        try (var stream = workspace.child(filename).write()) {
            // Written as UTF-8 regardless of the node's default charset.
            IOUtils.write(result, stream, StandardCharsets.UTF_8);
        }
    }

    @Extension
    public static final class Descriptor extends BuildStepDescriptor<Builder> {
        public String getDisplayName() {
            return Messages.GroovyBuilder_DisplayName();
        }

        @Override
        public boolean isApplicable(Class<? extends AbstractProject> aClass) {
            return true;
        }
    }

    @Extension
    public static final class CreateListener extends ItemListener {
        @Override
        public void onCreated(Item item) {
            generateParameterDefinitions(item);
        }
    }

    @Extension
    public static final class ChangeListener extends SaveableListener {
        @Override
        public void onChange(Saveable o, XmlFile file) {
            generateParameterDefinitions(o);
        }
    }

    /**
     * Only Projects are handled, and only the first GroovyBuilder in each drives its parameters;
     * the return skips any later ones.
     */
    private static void generateParameterDefinitions(Saveable saveable) {
        if (saveable instanceof Project<?, ?> project) {
            for (Builder builder : project.getBuilders()) {
                if (builder instanceof GroovyBuilder groovy) {
                    groovy.generateParameterDefinitions(project);
                    return;
                }
            }
        }
    }

    /**
     * Rebuilds the job's parameters from main's signature. List-compatible collections and
     * InputStream become Files/ file parameters, boolean becomes a false-default checkbox, and
     * anything else a string with empty default. For example, main(List rows, boolean dry, Object
     * x) yields Files/rows, dry and x.
     */
    private void generateParameterDefinitions(AbstractProject<?, ?> project) {
        if (!parameterDefinitionsGenerated) {
            parameterDefinitionsGenerated = true;
            try {
                ParametersDefinitionProperty property = project
                    .getProperty(ParametersDefinitionProperty.class);

                List<ParameterDefinition> definitions = new ArrayList<>();
                var mainMethod = lookupMainMethod();
                if (mainMethod != null) {
                    for (int i = 0; i < mainMethod.parameterNames.length; i++) {
                        String name = mainMethod.parameterNames[i];
                        Class<?> type = mainMethod.parameterTypes[i];
                        if (Iterable.class.isAssignableFrom(type) && type.isAssignableFrom(List.class)) {
                            definitions.add(new FileParameterDefinition("Files/" + name, ""));
                        } else if (type == InputStream.class) {
                            definitions.add(new FileParameterDefinition("Files/" + name, ""));
                        } else if (type == boolean.class || type == Boolean.class) {
                            definitions.add(new BooleanParameterDefinition(name, false, null));
                        } else {
                            definitions.add(new StringParameterDefinition(name, "", null));
                        }
                    }
                }

                // No main parameters removes an existing property, and new definitions add one. An
                // existing property is refilled in place and the project saved. With no
                // definitions and no property, nothing changes.
                if (definitions.isEmpty() && property != null) {
                    project.removeProperty(property);
                } else if (!definitions.isEmpty() && property == null) {
                    property = new ParametersDefinitionProperty(new ArrayList<>(definitions));
                    project.addProperty(property);
                } else if (!definitions.isEmpty() && property != null) {
                    // Parameters already on the job are discarded, since the list is cleared
                    // before the generated ones are added.
                    property.getParameterDefinitions().clear();
                    property.getParameterDefinitions().addAll(definitions);
                    project.save();
                }

            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, "Error updating parameter definitions", ex);
            }
        }
    }

    /**
     * Synchronized because build threads and the save listeners share the one cache.
     */
    private synchronized MainMethod lookupMainMethod() {
        if (mainMethodCache == null) {
            mainMethodCache = new MainMethod();

            String scriptText = script.getScript();
            if (scriptText != null && !scriptText.isEmpty()) {
                try {
                    // Compiles only up to semantic analysis with the sandbox configuration, so no
                    // script code runs; the first class node then gives main's parameters with
                    // their resolved types.
                    CompilerConfiguration configuration = GroovySandbox.createSecureCompilerConfiguration();
                    var loader = new GroovyClassLoader(getClass().getClassLoader(), configuration);
                    var compilationUnit = new CompilationUnit(configuration, null, loader);
                    compilationUnit.addSource("script", scriptText);
                    compilationUnit.compile(Phases.SEMANTIC_ANALYSIS);

                    var classNode = compilationUnit.getFirstClassNode();
                    for (var method : classNode.getMethods("main")) {
                        // Skips main methods without a source position; if several remain, the
                        // last one visited overwrites the others.
                        if (method.getLineNumber() < 0)
                            continue;
                        Parameter[] parameters = method.getParameters();
                        mainMethodCache.exists = true;
                        mainMethodCache.parameterNames = new String[parameters.length];
                        mainMethodCache.parameterTypes = new Class[parameters.length];
                        for (int i = 0; i < parameters.length; i++) {
                            mainMethodCache.parameterNames[i] = parameters[i].getName();
                            mainMethodCache.parameterTypes[i] = parameters[i].getType().getTypeClass();
                        }
                    }
                } catch (RuntimeException ignored) {
                    // A script that fails to compile counts as having no main, so it runs as a
                    // plain script and gets no parameters.
                    mainMethodCache.exists = false;
                }
            }
        }
        // An empty script or one without a main also yields null, and that answer stays cached.
        return mainMethodCache.exists ? mainMethodCache : null;
    }

    /**
     * parameterNames and parameterTypes are parallel arrays of equal length, filled only when
     * exists is true.
     */
    private static class MainMethod {
        public boolean exists;
        public String[] parameterNames;
        public Class<?>[] parameterTypes;
    }
}
