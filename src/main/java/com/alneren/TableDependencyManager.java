package com.alneren;

import com.alneren.compiler.ValueExpression;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Collects table and parameter references by index before the tables exist, then resolves them in
 * one step. Indices handed out stay valid after resolve, because resolvedTables is built in the
 * same order as dependentTables.
 */
public class TableDependencyManager {

    private final List<Integer> dependentsNeedingCache = new ArrayList<>();
    private final Map<TableConsumer, Integer> dependentConsumers = new HashMap<>();
    private final List<Object> dependentTables = new ArrayList<>();
    private final List<ValueExpression> dependentParameters = new ArrayList<>();
    private List<TableManager> resolvedTables;

    /**
     * A null value returns -1, which getResolvedParameter maps back to null. Parameters are not
     * deduplicated, unlike tables.
     */
    public int addParameter(String parmValue, Map<String, ?> variables) {
        if (parmValue == null) {
            return -1;
        }

        int index = dependentParameters.size();
        dependentParameters.add(new ValueExpression(parmValue, variables, this, null));
        return index;
    }

    public ValueExpression getResolvedParameter(int parmIndex, String parmName, boolean required) {
        if (parmIndex == -1) {
            // No parameter was referenced.
            return null;
        }
        return dependentParameters.get(parmIndex);
    }


    /**
     * Adds a dependent table identifier to the list.
     * In addition, adds the table to the list of dependency tables requiring table cache generation.
     * @param tableId the sheet index or name of the table
     */
    public int add(Object tableId) {
        int index = addTable(tableId);
        dependentsNeedingCache.add(index);
        return index;
    }

    /**
     * A null consumer only registers the table. The map is keyed by consumer, so adding the same
     * consumer again replaces its earlier table index.
     */
    public int add(Object tableId, TableConsumer consumer) {
        int index = addTable(tableId);
        if (consumer != null) {
            dependentConsumers.put(consumer, index);
        }
        return index;
    }

    public void resolve(Map<Object, TableManager> tableMap) {

        // Resolve tables
        resolvedTables = dependentTables.stream().map(tableId -> tableMap.get(tableId)).collect(Collectors.toList());

        // Prepare dependent tables
        dependentsNeedingCache.forEach(tableIndex -> {
            TableManager resolvedTable = resolvedTables.get(tableIndex);
            if (resolvedTable != null) {
                resolvedTable.generateTableCache();
            }
        });

        dependentConsumers.forEach((tableConsumer, tableIndex) -> {
            TableManager resolvedTable = resolvedTables.get(tableIndex);
            if (resolvedTable != null) {
                resolvedTable.onRowOutput(tableConsumer);
                if (tableConsumer instanceof RawDataConsumer) {
                    resolvedTable.onRawData((RawDataConsumer)tableConsumer);
                }
            }
        });

    }

    /**
     * Null until resolve has run.
     */
    public List<TableManager> getResolved() {
        return resolvedTables;
    }

    public TableManager getResolved(int tableIndex, Object tableId) {
        return getResolved(tableIndex, tableId, true);
    }

    /**
     * Gets the resolved table at the specified dependency index.
     * @param tableIndex the index returned when the table was added
     * @param tableId the table identifier used in error messages
     * @param checkIfEmpty whether a table without data that may fail is rejected
     * @return the resolved table
     * @throws RuntimeException if the table is missing, invalid or failed
     */
    public TableManager getResolved(int tableIndex, Object tableId, boolean checkIfEmpty) {

        // Requires resolve to have run. Checks go in order: missing, then invalid, then empty. A
        // table marked noFail passes even without data.
        TableManager resolvedTable = resolvedTables.get(tableIndex);
        if (resolvedTable == null) {
            throw new RuntimeException(String.format("%s not found.", tableId));
        }
        if (!resolvedTable.isValid()) {
            throw new RuntimeException(String.format("%s is not a valid source.", tableId));
        }
        if ((checkIfEmpty) && !resolvedTable.hasData() && !resolvedTable.noFail()) {
            throw new RuntimeException(String.format("%s failed", tableId));
        }
        return resolvedTable;
    }

    /**
     * Loads the file variables of the resolved tables into those tables.
     * @param variables reference table variables from which data is retrieved
     */
    public void loadResolvedTableVariables(Map<String, Object> variables) {
        resolvedTables.forEach(table -> {
            if (table != null) {
                // Variables are looked up by sheet name, and only FileVariable values are loaded.
                Object source = variables.get(table.sheetName);
                if (source instanceof FileVariable) {
                    FileVariable file = (FileVariable)source;
                    String contentType = file.getContentType();
                    // The content type must equal "text/csv" exactly. A table with both row and
                    // raw data consumers reads the file twice, each time through a new stream.
                    if (table.hasRowOutputConsumers() && contentType.equals("text/csv")) {
                        try (InputStream stream = file.read()) {
                            // The size limit is lifted before loading.
                            table.setMaximumSize(Integer.MAX_VALUE);
                            CsvUtils.readFromCsv(stream, table::addRow);
                        } catch (IOException | InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    if (table.hasRawDataConsumers()) {
                        try (InputStream stream = file.read()) {
                            String fileExt = file.getFileExt();
                            Charset charset = StandardCharsets.UTF_8;
                            table.setMaximumSize(Integer.MAX_VALUE);
                            table.setRawData(stream, fileExt, contentType, charset);
                        } catch (IOException | InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Does nothing before resolve.
     */
    public void closeResolvedTables() {
        if (resolvedTables != null) {
            resolvedTables.forEach(table -> {
                if (table != null) {
                    table.close();
                }
            });
        }
    }

    /**
     * Adds a table identifier
     * @param tableId a sheet index specifier or a sheet name
     * @return the zero-based index of the reference
     */
    private int addTable(Object tableId) {
        // Normalizing first lets equivalent identifiers share one index.
        tableId = TableManager.normalize(tableId);
        int index = dependentTables.indexOf(tableId);
        if (index == -1) {
            // Adds a table identifier
            index = dependentTables.size();
            dependentTables.add(tableId);
        }
        return index;
    }
}
