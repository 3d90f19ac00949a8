package com.alneren.output;

import com.alneren.JUnitReport;
import com.alneren.JsonHelper;
import com.alneren.RunContext;
import com.alneren.TableManager;
import com.alneren.TableProgress;
import com.alneren.archives.ArchiveManager;
import com.alneren.charts.DependencyType;
import com.alneren.compiler.ValueCoercion;
import com.alneren.compiler.ValueExpression;

import hudson.model.AbstractProject;
import hudson.model.Describable;
import hudson.model.Result;
import hudson.model.Run;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

/**
 * Base of all output processors. Each output is opened up front and does its real work when the
 * container returned by open is closed.
 */
public abstract class Output implements Describable<Output> {

    public boolean disabled;

    protected Output(Boolean disabled) {
        // A null flag means enabled.
        this.disabled = Boolean.TRUE.equals(disabled);
    }

    public static Output fromJson(JSONObject json) {
        return JsonHelper.fromJson(json, Output.class);
    }

    /**
     * Opens and creates an array of outputs.
     *
     * @param outputs Output data to create the outputs.
     * @param archives The archives the outputs depend on
     * @param tables The tables the outputs depend on
     * @param variables A map of string variables for value expressions
     * @param report A report to collect metrics for each output processor
     * @param progress A progress tracker to collect metrics for each output processor
     * @return An auto-closable output container
     */
    public static Closeable open(
            List<Output> outputs, List<ArchiveManager> archives, List<TableManager> tables,
            Map<String, String> variables, JUnitReport report, TableProgress progress) {
        final List<JUnitReport> outputReports = new ArrayList<>();
        final List<AutoCloseable> outputRefs = new ArrayList<>();
        final List<TableProgress.Step> progressSteps = new ArrayList<>();
        // With no outputs, no "Outputs" report node is created and the container's close does
        // nothing.
        if (!outputs.isEmpty()) {
            Map<Object, TableManager> tableMap = TableManager.createMap(tables);
            Map<Object, ArchiveManager> archiveMap = ArchiveManager.createMap(archives);
            Map<String, ?> outputVariables = createVariables(variables);
            JUnitReport outputReportRoot = report.createChild("Outputs", "testsuite");
            for (Output output : outputs) {
                String outputName = output.getDescriptor().getDisplayName();
                JUnitReport outputReport = outputReportRoot.createChild(outputName, "testcase");
                TableProgress.Step progressStep = progress.addStep(outputName);
                try {
                    // Disabled outputs are never added to the lists below, so close does not run
                    // them.
                    if (output.disabled) {
                        outputReport.setSkipped();
                        progressStep.setState(TableProgress.State.SKIPPED);
                        continue;
                    }
                    final OutputDependencyManager dependencies = new OutputDependencyManager();
                    // The three adds happen together, so index i refers to the same output in
                    // outputRefs, outputReports and progressSteps. If open throws, nothing is
                    // added for that output.
                    outputRefs.add(output.open(dependencies, outputVariables,
                            outputReport, progressStep));
                    outputReports.add(outputReport);
                    progressSteps.add(progressStep);
                    // Runs after open so that dependencies registered during open are resolved.
                    dependencies.resolve(tableMap, archiveMap);
                } catch (Exception e) {
                    outputReport.reportError(e);
                    progressStep.setState(TableProgress.State.FAILED);
                }
            }
        }
        return new Closeable() {
            @Override
            public void close() {
                // Outputs run in the order given. A failure or skip in one does not stop the later
                // ones.
                for (int i = 0; i < outputRefs.size(); i++) {
                    // Make sure the thread has not been interrupted
                    if (Thread.currentThread().isInterrupted()) {
                        outputReports.get(i).setSkipped();
                    } else {
                        try {
                            progressSteps.get(i).setState(TableProgress.State.RUNNING);
                            outputRefs.get(i).close();
                            progressSteps.get(i).setState(TableProgress.State.DONE);
                        } catch (SkippedException e) {
                            outputReports.get(i).setSkipped();
                            progressSteps.get(i).setState(TableProgress.State.SKIPPED);
                        } catch (Exception e) {
                            outputReports.get(i).reportError(e);
                            progressSteps.get(i).setState(TableProgress.State.FAILED);
                        }
                    }
                }
            }
        };
    }

    /**
     * Initializes an output for writing to an output format. The actual outputting should
     * be executed when the AutoCloseable is closed.
     *
     * @param dependencies Table and archive dependencies to be shared between the outputs
     * @param variables A map of string variables for value expressions
     * @param report A report to collect metrics for the output processor
     * @param progressStep A progress step to collect metrics for the output processor
     * @return An AutoCloseable that executes the output when closed
     * @throws Exception Indicates that any expression or resource failed to initialize
     */
    public abstract AutoCloseable open(OutputDependencyManager dependencies,
            Map<String, ?> variables, JUnitReport report, TableProgress.Step progressStep)
            throws Exception;

    /**
     * Thrown when the output should be skipped.
     */
    protected static class SkippedException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Parses now and evaluates only when the supplier is called, so values reflect table data at
     * close time. A null parameter is parsed as an empty expression. An exception result is
     * rethrown with the parameter name. A blank result is rejected only when required. A null
     * result is returned as null.
     */
    protected static Supplier<String> evaluate(String parmName, String parmValue,
            OutputDependencyManager dependencies, Map<String, ?> variables, boolean required) {
        if (parmValue == null) {
            parmValue = "";
        }
        ValueExpression expression = new ValueExpression(parmValue, variables,
                dependencies.getTableDependencies(), null);
        return () -> {
            Object result = expression.evaluate();
            if (result instanceof Exception) {
                String errorName = ((Exception) result).getMessage();
                String errorMessage = String.format("Unable to evaluate %s: %s", parmName, errorName);
                throw new RuntimeException(errorMessage);
            }
            String resultString = result != null ? ValueCoercion.asOutputString(result) : null;
            if (required && (resultString == null || resultString.isEmpty())) {
                String errorMessage = String.format("The %s is blank", parmName);
                throw new RuntimeException(errorMessage);
            }
            return resultString;
        };
    }

    protected static Runnable initRule(String rule, OutputDependencyManager dependencies,
            Map<String, ?> variables) {
        // Check for empty rule
        if (StringUtils.isEmpty(rule)) {
            // Return an empty runnable
            return () -> {};
        }
        // Build the rule expression
        ValueExpression expression = new ValueExpression(rule, variables,
                dependencies.getTableDependencies(), null);
        // Create a runnable that will validate the rule
        return () -> {
            // Only Boolean.TRUE passes. False, null, a string "true" or an evaluation error all
            // skip the output.
            if (!Boolean.TRUE.equals(expression.evaluate())) {
                throw new SkippedException();
            }
        };
    }

    /**
     * The run is captured here, at open time, but BUILD_RESULT is read lazily. It therefore shows
     * the result at evaluation time, and SUCCESS while the run has no result yet.
     */
    private static Map<String, ?> createVariables(Map<String, String> variables) {
        final Run<?, ?> run = RunContext.getActiveRun();
        Map<String, Object> outputVariables = new HashMap<>();
        outputVariables.putAll(variables);
        // Overrides any caller variable of the same name.
        outputVariables.put("BUILD_RESULT", new Supplier<String>() {
            @Override
            public String get() {
                Result result = run.getResult();
                if (result == null) {
                    result = Result.SUCCESS;
                }
                return result.toString();
            }
        });
        return outputVariables;
    }

    public interface WithDependent {
        AbstractProject<?, ?> getDownstreamJob();
        DependencyType getDownstreamDependencyType();
    }
}
