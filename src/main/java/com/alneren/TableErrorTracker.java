/*
 * Counts error values per column and occurrences of registered conditions for one sheet, and logs
 * a warning for each nonzero count when closed. The first row received is taken as the header: it
 * fixes the column names and the size of the count array. Each later row adds one for every cell
 * holding a `ValueException`. `registerCondition` returns a `Runnable` that the caller runs on
 * each occurrence. `close` logs only if some row arrived and an active run exists.
 */
package com.alneren;

import com.alneren.compiler.ValueCoercion;
import com.alneren.compiler.ValueException;
import com.alneren.views.ViewChart;

import hudson.model.Run;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class TableErrorTracker implements TableConsumerEx {

    private static final Logger LOGGER = Logger.getLogger(TableErrorTracker.class.getName());

    private final String sheetName;
    private final List<String> conditions = new ArrayList<>();
    private final List<Integer> conditionErrorCounts = new ArrayList<>();
    private List<Object> columnNames;
    private int[] columnErrorCounts;

    /**
     * Returns null in preview or for chart views, so callers must handle a missing tracker.
     */
    public static TableErrorTracker create(TableManager table, DataSheet sheet) {
        return !table.isPreview() && !(sheet.getView() instanceof ViewChart)
                ? new TableErrorTracker(sheet.getName())
                : null;
    }

    private TableErrorTracker(String sheetName) {
        this.sheetName = sheetName;

    }

    public Runnable registerCondition(String condition) {
        // A leading "=" is dropped, so "=A>1" is logged as "A>1".
        if (condition.startsWith("=")) condition = condition.substring(1);
        int index = conditions.size();
        conditions.add(condition);
        conditionErrorCounts.add(0);
        // The lambda captures the index fixed at registration, so each returned `Runnable`
        // increments only its own condition's count.
        return () -> conditionErrorCounts.set(index, conditionErrorCounts.get(index) + 1);
    }

    @Override
    public void accept(List<Object> row, int rowNumber) {
        if (columnErrorCounts == null) {
            columnErrorCounts = new int[row.size()];
            columnNames = row;
        } else {
            // Bounded by both lengths: cells beyond the header width are ignored, and a short row
            // counts only the cells it has.
            for (int i = 0; i < columnErrorCounts.length && i < row.size(); i++) {
                columnErrorCounts[i] += row.get(i) instanceof ValueException ? 1 : 0;
            }
        }
    }

    @Override
    public void close() {
        if (columnErrorCounts != null) {
            Run<?, ?> run = RunContext.getActiveRun();
            if (run != null) {

                String runName = run.getFullDisplayName();
                for (int i = 0; i < columnErrorCounts.length; i++) {
                    String columnName = ValueCoercion.asOutputString(columnNames.get(i));
                    logColumnWarning(runName, sheetName, columnName, columnErrorCounts[i]);
                }
                for (int i = 0; i < conditionErrorCounts.size(); i++) {
                    String condition = conditions.get(i);
                    logConditionWarning(runName, sheetName, condition, conditionErrorCounts.get(i));
                }
            }
        }
    }

    private static void logColumnWarning(String runName, String sheetName, String columnName, int errorCount) {

        // A zero count produces no log line; a count of one uses the singular wording.
        if (errorCount > 1) {
            LOGGER.warning(String.format("%s had %d error values in column %s of %s",
                    runName, errorCount, columnName, sheetName));
        } else if (errorCount == 1) {
            LOGGER.warning(String.format("%s had 1 error value in column %s of %s",
                    runName, columnName, sheetName));
        }
    }

    private static void logConditionWarning(String runName, String sheetName, String condition, int errorCount) {

        if (errorCount > 1) {
            LOGGER.warning(String.format("%s had %d occurrences of %s in %s",
                    runName, errorCount, condition, sheetName));
        } else if (errorCount == 1) {
            LOGGER.warning(String.format("%s had 1 occurrence of %s in %s",
                    runName, condition, sheetName));
        }
    }
}
