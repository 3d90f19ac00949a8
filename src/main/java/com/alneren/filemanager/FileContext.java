package com.alneren.filemanager;

import com.alneren.FileVariable;
import com.alneren.JenkinsUtils;
import com.alneren.TableDependencyManager;
import com.alneren.TableManager;
import com.alneren.compiler.InlineVariables;
import com.alneren.compiler.ValueCoercion;
import com.alneren.compiler.ValueException;
import com.alneren.compiler.ValueExpression;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import hudson.FilePath;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

/**
 * Container for file manager job state and variables.
 */
@SuppressFBWarnings("DMI_HARDCODED_ABSOLUTE_FILENAME")
public class FileContext implements AutoCloseable {
    private static final Path ROOT = Path.of("/");

    private final Map<String, Object> variables;
    private final Map<Object, TableManager> tableMap;

    private final Function<String, FilePath> artifacts;
    private final PrintStream logger;
    private final boolean preview;

    /* Drivers opened by this run, by type and name, so that returning to a server reuses its driver */
    private final Map<String, FileDriver> drivers = new LinkedHashMap<>();
    private final FileParameter.Driver fileParameters = new FileParameter.Driver();

    private FileDriver driver;
    private String directory = "";
    private Path directoryPath;

    private FileSelection selection;
    private boolean selectionForMove;

    /* The method used to iterate the child operations of the current branching operation */
    private Consumer<Runnable> branchIterator;
    private String branchIndent = "";

    private FileOp lastAttemptedOp;

    /**
     * Context for preview run, which applies operations to virtual drivers.
     */
    public FileContext(JSONObject parameters) {
        this.variables = JenkinsUtils.decodePreviewVariables(parameters);
        this.tableMap = JenkinsUtils.initVariableTableMap(variables);
        this.artifacts = null;
        this.logger = null;
        this.preview = true;
    }

    /**
     * Context for job run
     */
    public FileContext(Map<String, Object> parameters, Function<String, FilePath> artifacts, PrintStream logger) {
        this.variables = new LinkedHashMap<>(parameters);
        this.tableMap = JenkinsUtils.initVariableTableMap(parameters);
        this.artifacts = artifacts;
        this.logger = logger;
        this.preview = false;
    }

    @Override
    public void close() throws IOException {
        for (FileDriver openDriver : drivers.values()) {
            openDriver.close();
        }
    }

    public void setLastAttemptedOp(FileOp op) {
        this.lastAttemptedOp = op;
    }

    public FileOp getLastAttemptedOp() {
        return lastAttemptedOp;
    }

    /**
     * Selects the file server that next operations apply to, starting at its root directory.
     */
    public void setDriver(String type, String name) throws Exception {
        String key = type + ":" + name;
        FileDriver selectedDriver = drivers.get(key);

        if (selectedDriver == null) {
            selectedDriver = preview ? FileDriver.createVirtual(type, name) : FileDriver.create(type, name);
            drivers.put(key, selectedDriver);
        }

        this.driver = selectedDriver;
        setDirectory("/");
    }

    public FileDriver getDriver() {
        if (driver == null) {
            throw new IllegalStateException("No file server has been selected");
        }
        return driver;
    }

    /**
     * Gets the current directory, relative to the root of the file server.
     */
    public String getDirectory() {
        return directory;
    }

    public Path getDirectoryPath() {
        return directoryPath;
    }

    /**
     * Changes the current directory like Unix "cd": relative to the current directory,
     * or to the root of the file server when the path starts with a slash.
     */
    public void setDirectory(String path) throws Exception {
        String newDirectory = relativeToRoot(path);
        this.directoryPath = getDriver().resolveDirectoryPath(newDirectory);
        this.directory = newDirectory;
    }

    /**
     * Resolves a file name against the current directory into a path on the file server.
     */
    public Path resolve(String name) throws Exception {
        return getDriver().resolveDirectoryPath(relativeToRoot(name));
    }

    /* Keeps paths within the root of the file server */
    private String relativeToRoot(String path) {
        return ROOT.relativize(ROOT.resolve(directory).resolve(path).normalize()).toString();
    }

    public FileSelection getSelection() {
        return selection;
    }

    public void setSelection(FileSelection selection, boolean forMove) {
        this.selection = selection;
        this.selectionForMove = forMove;
    }

    public boolean isSelectionForMove() {
        return selectionForMove;
    }

    /**
     * Sets the specified variable.
     */
    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    /**
     * Evaluates an expression and expands the result into an output string.
     * Fails on expressions that evaluate to an error.
     */
    public String evaluateAsString(String expression) {
        Object value = evaluate(expression, false, false);
        return ValueCoercion.asOutputString(value);
    }

    /**
     * Evaluates an expression and coerces the result into a boolean.
     * Fails on expressions that evaluate to an error.
     */
    public boolean evaluateAsBoolean(String expression) {
        Object value = evaluate(expression, true, false);
        return ValueCoercion.asBoolean(value);
    }

    /**
     * Evaluates file names in the current directory into a selection.
     * @param names A list of names, each a name or formula, or a single formula giving one or more names
     * @param allowFileParameters Whether a formula giving a file parameter selects that uploaded file
     */
    public FileSelection evaluateAsFileSelection(Object names, boolean allowFileParameters) {
        List<Object> values = new ArrayList<>();

        if (names instanceof List) {
            for (Object name : (List<?>) names) {
                addValues(evaluate(String.valueOf(name), false, true), values);
            }
        } else {
            addValues(evaluate(names.toString(), false, true), values);
        }

        if (allowFileParameters && values.size() == 1 && values.get(0) instanceof FileVariable) {
            return new FileSelection(FileParameter.create(values.get(0), fileParameters));
        }

        List<String> fileNames = new ArrayList<>();
        for (Object value : values) {
            String fileName = ValueCoercion.asOutputString(value);
            if (!StringUtils.isBlank(fileName)) {
                fileNames.add(fileName);
            }
        }

        return new FileSelection(this, fileNames);
    }

    /* Flattens arrays of values */
    private static void addValues(Object value, List<Object> values) {
        if (value instanceof List) {
            ((List<?>) value).forEach(item -> addValues(item, values));
        } else if (value != null) {
            values.add(value);
        }
    }

    private Object evaluate(String expression, boolean noLiterals, boolean allowArrays) {
        /* Treat the source expression as a formula rather than a string literal */
        if (noLiterals && !expression.startsWith("=")) {
            expression = "=" + expression;
        }

        TableDependencyManager dependencies = new TableDependencyManager();
        try {
            /* Resolve line expression */
            ValueExpression evaluator = new ValueExpression(expression, variables, dependencies, null);

            /* Load table variables */
            dependencies.resolve(tableMap);
            dependencies.loadResolvedTableVariables(variables);

            Object value = evaluator.evaluate(allowArrays);

            if (value instanceof ValueException) {
                String error = String.format("Expression evaluation failed: %s", value);
                throw new RuntimeException(error);
            }

            return value;
        } finally {
            dependencies.closeResolvedTables();
        }
    }

    /**
     * Checks if the context is configured to open {@link #createArtifact(String)} streams.
     */
    public boolean hasArtifacts() {
        return artifacts != null;
    }

    /**
     * Opens an output stream directed to the specified job artifact path.
     * @param name The artifact path
     */
    public OutputStream createArtifact(String name) throws IOException, InterruptedException {
        return artifacts.apply(name).write();
    }

    /**
     * Prints the specified message to the job log.
     * Expands any variables defined in the message.
     */
    public void log(String description) {
        if (logger != null) {
            String message = new InlineVariables(variables, true).expand(description);
            for (String line : message.split("\n")) {
                logger.println(branchIndent + line.stripTrailing());
            }
        }
    }

    /**
     * Sets the method to iterate child operations for a branching operation.
     */
    public void setBranchIterator(Consumer<Runnable> branchIterator) {
        this.branchIterator = branchIterator;
    }

    /**
     * Checks if the current operation uses a branching method to iterate child operations.
     */
    public boolean isBranching() {
        return branchIterator != null;
    }

    /**
     * Runs the specified method for each branch in the current branching operation.
     */
    public void iterateBranch(Runnable branch) {
        branchIndent += "  ";
        branchIterator.accept(branch);
        branchIterator = null;
        branchIndent = branchIndent.substring(2);
    }
}
