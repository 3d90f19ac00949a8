package com.alneren.web;

import com.alneren.CsvUtils;
import com.alneren.ErrorHandler;
import com.alneren.JenkinsUtils;
import com.alneren.TableConsumer;
import com.alneren.TableDependencyManager;
import com.alneren.TableManager;
import com.alneren.compiler.InlineVariables;
import com.alneren.compiler.ValueCoercion;
import com.alneren.compiler.ValueException;
import com.alneren.compiler.ValueExpression;

import hudson.FilePath;
import hudson.util.Secret;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import org.apache.commons.io.FilenameUtils;
import org.openqa.selenium.By;

/**
 * Container for web job state and variables.
 */
public class WebContext implements AutoCloseable {
    /**
     * Each part ends after a "/iframe" or ":iframe" step, its optional bracketed predicate and any
     * closing parentheses around it. For example, "//div/iframe[1]//a" splits into
     * "//div/iframe[1]" and "//a". The predicate cannot contain "]", so a nested bracket ends the
     * match early.
     */
    private static final Pattern IFRAME_PATTERN = Pattern.compile(
            "[/:]iframe\\)*(\\[[^\\]]+\\])?\\)*",
            Pattern.CASE_INSENSITIVE);

    /**
     * Actions run in the order they were registered. An exception from one action propagates and
     * skips the actions after it.
     */
    private final List<Runnable> closeActions = new ArrayList<>();
    private final WebVariables variables;
    private final Map<Object, TableManager> tableMap;

    private final Function<String, FilePath> artifacts;
    private final PrintStream logger;
    private final boolean preview;

    private WebDownloads downloads;

    /* The method used to iterate the child operations of the current branching operation */
    private Consumer<Runnable> branchIterator;
    /**
     * Grows by two spaces for each nested iterateBranch and is put in front of every logged line.
     */
    private String branchIndent = "";

    /**
     * The number of replayed operations still to skip. isApplied counts it down to zero.
     */
    private int appliedCount;
    private Iterator<Boolean> appliedBranches;

    private List<Integer> lastIndex;
    private Exception lastException;

    /**
     * Context for preview run
     */
    public WebContext(JSONObject parameters) {
        // Preview has no artifacts and no logger, so hasArtifacts is false and log does nothing.
        this.variables = new WebVariables(JenkinsUtils.decodePreviewVariables(parameters));
        this.tableMap = JenkinsUtils.initVariableTableMap(variables.parameterScope());
        this.artifacts = null;
        this.logger = null;
        this.preview = true;
    }

    /**
     * Context for job run
     */
    public WebContext(Map<String, Object> parameters, Function<String, FilePath> artifacts, PrintStream logger) {
        this.variables = new WebVariables(parameters);
        this.tableMap = JenkinsUtils.initVariableTableMap(parameters);
        this.artifacts = artifacts;
        this.logger = logger;
        this.preview = false;
    }

    /**
     * Registers an action to perform on close.
     */
    public void onClose(Runnable action) {
        closeActions.add(action);
    }

    @Override
    public void close() {
        closeActions.forEach(Runnable::run);
    }

    /**
     * Check if the job is running in preview mode.
     */
    public boolean isPreview() {
        return preview;
    }

    /**
     * Sets the downloads from this run.
     */
    public void setDownloads(WebDownloads downloads) {
        this.downloads = downloads;
    }

    /**
     * Gets the downloads from this run.
     */
    public WebDownloads getDownloads() {
        return downloads;
    }

    /**
     * Sets the operation index that this run finished at.
     */
    public void setLastIndex(List<Integer> lastIndex) {
        this.lastIndex = lastIndex;
    }

    /**
     * Gets the operation index that this run finished at.
     */
    public List<Integer> getLastIndex() {
        return lastIndex;
    }

    /**
     * Sets the last exception returned.
     */
    public void setLastException(Exception e) {
        this.lastException = e;
    }

    /**
     * Gets the last exception returned.
     */
    public Exception getLastException() {
        return lastException;
    }

    /**
     * Sets the specified variable within the global scope.
     */
    public void setVariable(String name, Object value) {
        variables.globalScope().put(name, value);
    }

    /**
     * Gets the container for variables, split by owner.
     */
    public WebVariables getVariables() {
        return variables;
    }

    /**
     * Evaluates an expression into a list of XPath selectors.
     */
    public List<By> evaluateAsXPath(String expression) {
        String xpath = evaluateAsString(expression);
        List<By> xpathParts = new ArrayList<>();
        Matcher iframeMatch;

        /* Split the XPath string into parts that each end at an iframe step,
         * followed by any remaining part after the last iframe. */
        while (!xpath.isEmpty()) {
            // Each pass matches against the remainder only, so parts come out in source order.
            iframeMatch = IFRAME_PATTERN.matcher(xpath);
            if (!iframeMatch.find())
                break;

            xpathParts.add(By.xpath(xpath.substring(0, iframeMatch.end())));
            xpath = xpath.substring(iframeMatch.end());
        }

        // Holds the text after the last iframe, or the whole string if there is none. An empty
        // expression result gives an empty list.
        if (!xpath.isEmpty())
            xpathParts.add(By.xpath(xpath));

        return xpathParts;
    }

    /**
     * Evaluates an expression and expands the result into an output string.
     * Fails on expressions that evaluate to an error.
     */
    public String evaluateAsString(String expression) {
        Object value = evaluate(expression);
        return ValueCoercion.asOutputString(value);
    }

    /**
     * Evaluates an expression and coerces the result into a boolean.
     * Fails on expressions that evaluate to an error.
     */
    public boolean evaluateAsBoolean(String expression) {
        // noLiterals is true here, so text without a leading "=" is still parsed as a formula
        // rather than kept as a literal string.
        Object value = evaluate(expression, true, false, false);
        return ValueCoercion.asBoolean(value);
    }

    /**
     * Evaluates an expression and coerces the result into a number.
     * Fails on expressions that evaluate to an error.
     */
    public double evaluateAsNumber(String expression) {
        Object value = evaluate(expression);
        return ValueCoercion.asNumber(value);
    }

    /**
     * Evaluates an expression and returns the result.
     * Allows string literals and fails on expressions that evaluate to an error.
     */
    public Object evaluate(String expression) {
        return evaluate(expression, false, false, false);
    }

    /**
     * Evaluates an expression and returns the result.
     */
    public Object evaluate(String expression, boolean noLiterals, boolean noFail, boolean allowArrays) {
        /* Treat the source expression as a formula rather than a string literal */
        if (noLiterals && !expression.startsWith("="))
            expression = "=" + expression;

        // A new dependency manager is made for every evaluation. The finally block closes its
        // resolved tables even when construction, resolution or evaluation throws.
        TableDependencyManager dependencies = new TableDependencyManager();
        try {
            /* Resolve line expression */
            ValueExpression evaluator = new ValueExpression(expression, variables, dependencies, null);

            /* Load table variables */
            dependencies.resolve(tableMap);
            // Dependencies are resolved after the evaluator is built with them and before evaluate
            // runs. This puts the referenced table variables into the parameter scope before
            // values are read.
            dependencies.loadResolvedTableVariables(variables.parameterScope());

            Object value = evaluator.evaluate(allowArrays);

            // An error comes back as a ValueException value, not a thrown exception. With noFail
            // that value is returned for the caller to inspect.
            if (value instanceof ValueException && !noFail) {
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
        // artifacts is null in preview, so callers must check hasArtifacts first.
        return artifacts.apply(name).write();
    }

    /**
     * Prints the specified message to the job log.
     * Expands any variables defined in the message.
     */
    public void log(String description) {
        // Nothing is expanded or printed without a logger.
        if (logger != null) {
            InlineVariables variables = new InlineVariables(this.variables, true);
            eachLineWithBranchIndent(variables.expand(description), logger::println);
        }
    }

    /**
     * Prints the specified exception to the job log.
     */
    public void log(Exception error) {
        if (logger != null) {
            String errorMessage = "ERROR: " + ErrorHandler.messageFromException(error);
            eachLineWithBranchIndent(errorMessage, logger::println);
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
        // The iterator is cleared after use, so isBranching is false for the next operation. If
        // the iterator throws, neither the clearing nor the indent restore runs.
        branchIndent += "  ";
        branchIterator.accept(branch);
        branchIterator = null;
        branchIndent = branchIndent.substring(2);
    }

    /**
     * Adjusts any multiline text to include the indentation of the current branch.
     * @param text The text to run through the consumer
     * @param consumer An action that will receive each adjusted line of text
     */
    public void eachLineWithBranchIndent(String text, Consumer<String> consumer) {
        // split drops trailing empty lines, and stripTrailing removes the "\r" of "\r\n" endings.
        // Empty text still yields one line containing only the indent.
        for (String line : text.split("\n"))
            consumer.accept(branchIndent + line.stripTrailing());
    }

    /**
     * Checks if the context hasn't applied any operations.
     */
    public boolean isFreshInstance() {
        return appliedCount == 0;
    }

    /**
     * Gets the number of applied operations that are skipped when the context is applying new operations.
     */
    public int getAppliedCount() {
        return appliedCount;
    }

    /**
     * Sets the number of applied operations, the flags for each applied branch
     * from depth-first iteration, and optionally the previous variables state.
     */
    public void setAppliedState(int appliedCount, Iterator<Boolean> appliedBranches, WebVariables appliedVariables) {
        this.appliedCount = appliedCount;
        this.appliedBranches = appliedBranches;

        // With no previous state the current scopes are kept. Otherwise the previous values
        // overwrite any entries with the same name.
        if (appliedVariables != null) {
            variables.parameterScope().putAll(appliedVariables.parameterScope());
            variables.globalScope().putAll(appliedVariables.globalScope());
        }
    }

    /**
     * Checks if an operation is being skipped, and updates the context to traverse an applied operation.
     */
    public boolean isApplied(WebOp op) {
        // A replayed operation is not run. Its recorded branch flag restores the child iterator,
        // so children are replayed only if they ran before. For a try operation, a placeholder
        // exception marks an untaken branch as failed.
        if (appliedCount <= 0)
            return false;

        appliedCount--;

        if (op.hasChildren()) {
            boolean appliedBranch = appliedBranches.next();
            setBranchIterator(appliedBranch ? op.getChildIterator(this) : null);

            if (op instanceof WebOpTry)
                setLastException(appliedBranch ? null : new Exception());
        }

        return true;
    }

    /**
     * Saves any global variables for this run.
     */
    public void saveVariables() {
        // Nothing is written when there are no global variables or nowhere to write artifacts.
        if (!variables.globalScope().isEmpty() && hasArtifacts()) {
            try (OutputStream stream = createArtifact("Variables.csv");
                 TableConsumer writer = CsvUtils.writeToCsv(stream)) {

                writer.accept(Arrays.asList("Name", "Value"));

                for (Map.Entry<String, Object> entry : variables.globalScope().entrySet()) {
                    String name = entry.getKey();
                    Object value = entry.getValue();
                    // Secret values are written masked, never as their content.
                    if (value instanceof Secret)
                        value = "*****";

                    writer.accept(Arrays.asList(name, value));
                }
            } catch (IOException | InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Saves any browser downloads for this run.
     */
    public void saveDownloads() {
        if (downloads != null && hasArtifacts()) {
            try {
                // Files are numbered from 1 in modification order, for example "Download 1.pdf"
                // and "Download 2.csv". A file without an extension gets a name ending in ".",
                // such as "Download 3.".
                AtomicInteger counter = new AtomicInteger();
                AtomicBoolean failed = new AtomicBoolean();

                downloads.forEachOrderedByTime(path -> {
                    String ext = FilenameUtils.getExtension(path.toString());
                    String name = String.format("Download %d.%s", counter.incrementAndGet(), ext);

                    try (OutputStream stream = createArtifact(name)) {
                        Files.copy(path, stream);
                    } catch (IOException | InterruptedException e) {
                        // One failed copy does not stop the rest. A single error is raised after
                        // every file has been tried.
                        failed.set(true);
                    }
                });

                if (failed.get())
                    throw new RuntimeException("Some downloads could not be saved");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
