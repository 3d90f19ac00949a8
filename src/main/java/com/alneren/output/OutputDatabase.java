/*
 * Writes the rows of a table dependency into a database table in one transaction. open evaluates
 * the table and schema expressions, prepares the rule check and registers the reference, then
 * returns an AutoCloseable that does the work. On close it records report properties, runs the
 * rule, rejects raw data and opens a connection with auto-commit off. A Writer maps the first
 * row's header names to the table's columns and builds a parameterised INSERT. Rows are batched,
 * and the transaction is rolled back on any error and committed otherwise.
 */
package com.alneren.output;

import com.alneren.DbUtils;
import com.alneren.JUnitReport;
import com.alneren.TableCache;
import com.alneren.TableProgress;
import com.alneren.compiler.ValueCoercion;
import com.alneren.compiler.ValueException;
import com.alneren.resources.DatabaseResource;
import com.alneren.resources.Resource;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import hudson.Extension;
import hudson.model.Descriptor;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jenkinsci.plugins.database.Database;
import org.kohsuke.stapler.DataBoundConstructor;

public class OutputDatabase extends Output {

    public static final String id = "db";

    public String instance;
    public String table;
    public String schema;
    public String ref;
    public String rule;

    @DataBoundConstructor
    public OutputDatabase(String instance, String table, String schema,
                          String ref, String rule, Boolean disabled) {
        super(disabled);
        this.instance = instance;
        this.table = table;
        this.schema = schema;
        this.ref = ref;
        this.rule = rule;
    }

    @Override
    public AutoCloseable open(OutputDependencyManager dependencies, Map<String, ?> variables,
            JUnitReport report, TableProgress.Step progressStep) throws Exception {
        Supplier<String> tableSupplier =
                evaluate("database table", table, dependencies, variables, true);
        Supplier<String> tableSchemaSupplier =
                evaluate("database table schema", schema, dependencies, variables, false);
        Runnable ruleCheck = initRule(rule, dependencies, variables);
        // Registers the reference now; it is resolved only when the output is closed.
        int refIndex = dependencies.add(ref);
        return new AutoCloseable() {
            @Override
            public void close() throws Exception {
                try (Closeable timer = report.measureTimeElapsed()) {
                    String table = tableSupplier.get();
                    String tableSchema = tableSchemaSupplier.get();
                    report.setProperty("Database", instance);
                    report.setProperty("Table", table);
                    if (StringUtils.isNotEmpty(tableSchema)) {
                        report.setProperty("Table Schema", tableSchema);
                    }
                    report.setProperty("Sheet", ref);
                    // Throws SkippedException when the rule is not true, before any database
                    // access.
                    ruleCheck.run();
                    OutputDependency dependency = dependencies.getResolved(refIndex, ref);
                    if (dependency.hasRawData()) {
                        throw new RuntimeException(String.format(
                                "%s does not contain table data.", ref));
                    }
                    DatabaseResource dbRes = Resource.get(instance, DatabaseResource.class);
                    Database db = dbRes.getDatabase();
                    try (Connection connection = db.getDataSource().getConnection();
                            TableCache.Reader reader = dependency.getTableReader()) {
                        progressStep.setSupplier(reader::progress, "%");
                        // All inserts share one transaction, so a failure in any row leaves the
                        // target table unchanged.
                        connection.setAutoCommit(false);
                        try (Writer writer = new Writer(
                                connection, table, tableSchema, reader.readRow())) {
                            reader.forEachRow(row -> writer.write(row), true);
                        } catch (Exception e) {
                            // The writer has already been closed here, flushing any pending batch,
                            // so the rollback undoes everything written.
                            connection.rollback();
                            throw e;
                        }
                        // Commits only after the writer closed without error.
                        connection.commit();
                    }
                }
            }
        };
    }

    public static class Writer implements AutoCloseable {

        private static final int MAX_BATCH_SIZE = 500;

        private final List<String> columnNames = new ArrayList<>();
        private final List<ColumnWriter> columnWriters = new ArrayList<>();
        private final PreparedStatement statement;
        private final boolean batchSupported;
        /**
         * Rows added to the current batch since the last executeBatch.
         */
        private int batchSize = 0;

        @SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
        public Writer(Connection connection, String table, String tableSchema,
                List<Object> header) throws SQLException {
            List<String> headerNames = header.stream()
                    .map(ValueCoercion::asString)
                    .collect(Collectors.toList());
            DatabaseMetaData metadata = connection.getMetaData();
            if (StringUtils.isEmpty(tableSchema)) {
                tableSchema = null;
            }
            // targetIndex counts only columns with a writer, so placeholder positions follow
            // columnNames; for example, columns A, B (no converter) and C give A=1 and C=2.
            try (ResultSet resultSet = metadata.getColumns(null, tableSchema, table, null)) {
                int targetIndex = 1;
                while (resultSet.next()) {
                    String columnName = resultSet.getString("COLUMN_NAME");
                    // Case-sensitive lookup; -1 means the header lacks this column.
                    int sourceIndex = headerNames.indexOf(columnName);
                    ColumnWriter columnWriter = ColumnWriter.create(resultSet, sourceIndex, targetIndex);
                    if (columnWriter != null) {
                        columnNames.add(columnName);
                        columnWriters.add(columnWriter);
                        targetIndex++;
                    }
                }
            }
            String quoteString = metadata.getIdentifierQuoteString();
            // JDBC reports " " when identifier quoting is not supported; otherwise names are
            // wrapped and embedded quotes are doubled, so a"b becomes "a""b".
            Function<String, String> quote = quoteString.equals(" ") ? (s -> s)
                    : (s -> quoteString + s.replace(quoteString, quoteString + quoteString) + quoteString);
            String names = columnNames.stream().map(c -> quote.apply(c)).collect(Collectors.joining(","));
            String values = columnNames.stream().map(c -> "?").collect(Collectors.joining(","));
            String tableId = quote.apply(table);
            if (StringUtils.isNotEmpty(tableSchema)) {
                tableId = quote.apply(tableSchema) + "." + tableId;
            }
            // For schema s, table t and columns A and C with quote ", this gives INSERT INTO
            // "s"."t" ("A","C") VALUES (?,?).
            String sql = String.format("INSERT INTO %s (%s) VALUES (%s)", tableId, names, values);
            statement = connection.prepareStatement(sql);
            batchSupported = metadata.supportsBatchUpdates();
        }

        public void write(List<Object> row) throws IOException {
            // Counts the column writers that succeeded, so a conversion failure is reported by the
            // failing column's name.
            int index = 0;
            try {
                for (ColumnWriter writer : columnWriters) {
                    writer.write(statement, row);
                    index++;
                }
                if (batchSupported) {
                    statement.addBatch();
                    // Sends the batch every 500 rows; the remainder is sent in close.
                    if (++batchSize >= MAX_BATCH_SIZE) {
                        batchSize = 0;
                        statement.executeBatch();
                    }
                } else {
                    statement.execute();
                }
            } catch (ValueException e) {
                // Resets the counter so close does not send a batch after a failed row.
                batchSize = 0;
                throw new IOException(String.format(
                        "Invalid value in column %s", columnNames.get(index)));
            } catch (SQLException e) {
                batchSize = 0;
                throw new IOException(e);
            }
        }

        @Override
        public void close() throws SQLException {
            try {
                if (batchSize > 0) {
                    statement.executeBatch();
                }
            } finally {
                statement.close();
            }
        }

        private interface ColumnWriter {
            void write(PreparedStatement statement, List<Object> row) throws SQLException;

            /**
             * Returns null when no converter exists for the column's type, which leaves the column
             * out of the INSERT. Columns missing from the header get NULL if nullable, or else the
             * converter's result for null, computed once.
             */
            static ColumnWriter create(ResultSet columnMetadata,
                    int sourceIndex, int targetIndex) throws SQLException {
                Function<Object, Object> converter = DbUtils.createColumnConverter(columnMetadata);
                if (converter == null) {
                    return null;
                }
                int type = columnMetadata.getInt("DATA_TYPE");
                boolean isNullable = "YES".equals(columnMetadata.getString("IS_NULLABLE"));
                if (sourceIndex < 0) {
                    Object nullValue = converter.apply(null);
                    if (isNullable) {
                        return (statement, row) -> statement.setNull(targetIndex, type);
                    } else {
                        return (statement, row) -> statement.setObject(targetIndex, nullValue, type);
                    }
                }
                return (statement, row) -> {
                    // Rows shorter than the header give null for the missing cells.
                    Object value = sourceIndex < row.size() ? row.get(sourceIndex) : null;
                    // Null in a nullable column is sent as SQL NULL; any other value goes through
                    // the converter.
                    if (value == null && isNullable) {
                        statement.setNull(targetIndex, type);
                    } else {
                        statement.setObject(targetIndex, converter.apply(value), type);
                    }
                };
            }
        }
    }

    @Extension
    public static class OutputDescriptor extends Descriptor<Output> {

        @Override
        public String getDisplayName() {
            return "Write to Database";
        }
    }
}
