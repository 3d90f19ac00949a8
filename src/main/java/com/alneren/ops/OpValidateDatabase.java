/*
 * Adds a "VALID" column to a table, and for each row it is true only if every cell matched to a
 * database column passes a check built from that column's JDBC metadata. Resolving dependencies
 * gives every other column a style keyed by its index. The first evaluation reads the metadata
 * once, builds the checks and swaps in a supplier that just runs them, so later rows reuse them.
 * Failing cells are highlighted per row, and columns with no matching database column get the
 * unmatched style.
 */
package com.alneren.ops;

import com.alneren.DbUtils;
import com.alneren.TableColumn;
import com.alneren.TableManager;
import com.alneren.TableStyles;
import com.alneren.resources.DatabaseResource;
import com.alneren.resources.Resource;

import hudson.Extension;
import hudson.model.Descriptor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.jenkinsci.plugins.database.Database;
import org.kohsuke.stapler.DataBoundConstructor;

public class OpValidateDatabase extends Op {

    private static final Logger LOGGER = Logger.getLogger(OpValidateDatabase.class.getName());
    public static final String id = "validate-db";

    public String instance;
    public String table;
    public String schema;

    /**
     * Stapler binds these values from the job configuration; the schema may be empty and is
     * normalised inside ValidationManager.
     */
    @DataBoundConstructor
    public OpValidateDatabase(String instance, String table, String schema) {
        this.instance = instance;
        this.table = table;
        this.schema = schema;
    }

    @Override
    public void accept(TableManager tableManager) {
        tableManager.addColumn("VALID",
                new ValidationManager(tableManager, instance, table, schema));
    }

    /**
     * Provides the "VALID" column value; resolveDependencies must run before the first evaluate,
     * because validators look up styles created there.
     */
    private static class ValidationManager implements TableColumn.Provider {

        private static final String INVALID_STYLE = "background:#FFE699";
        private static final String UNMATCHED_STYLE = "background:#F0F0F0";

        private final TableManager tableManager;
        private final String dbInstance;
        private final String dbTable;
        private final String dbTableSchema;
        /**
         * One style per non-VALID column, keyed by column index; matched columns later get the
         * invalid CSS, the rest the unmatched CSS.
         */
        private final Map<Integer, TableStyles.Instance> styleMap = new HashMap<>();
        private final List<TableColumn> dependencies = new ArrayList<>();

        private final List<BooleanSupplier> validators = new ArrayList<>();
        /**
         * Starts as the one-time builder and is replaced by the built validator chain on the first
         * evaluate.
         */
        private BooleanSupplier resultSupplier;

        ValidationManager(TableManager tableManager, String dbInstance, String dbTable,
                          String dbTableSchema) {
            this.tableManager = tableManager;
            this.dbInstance = dbInstance;
            this.dbTable = dbTable;
            // An empty schema becomes null, because JDBC getColumns treats null as "do not filter
            // by schema" while "" means "only tables without a schema".
            this.dbTableSchema = StringUtils.isNotEmpty(dbTableSchema) ? dbTableSchema : null;
            this.resultSupplier = this::createResultSupplier;
        }

        @Override
        public void resolveDependencies(Map<Object, TableColumn> columnMap) {
            columnMap.values().forEach(column -> {
                // The provider's own column is only flagged; every other column becomes a
                // dependency and gets a style limited to its column index.
                if (column.valueProvider == this) {
                    column.referencedExternally = true;
                } else {
                    styleMap.put(column.index,
                            tableManager.styles().createStyle("").withSelectiveColumns(column.index));
                    dependencies.add(column);
                }
            });
        }

        @Override
        public List<TableColumn> getResolvedDependencies() {
            return dependencies;
        }

        @Override
        public Object evaluate() {
            return resultSupplier.getAsBoolean();
        }

        private boolean createResultSupplier() {
            // Indexes of table columns that already have a validator, so a name listed twice in
            // the metadata (possible when no schema narrows the search) is checked once.
            final Set<Integer> used = new HashSet<>();
            final Database db = Resource.get(dbInstance, DatabaseResource.class).getDatabase();
            try (Connection connection = db.getDataSource().getConnection()) {
                final DatabaseMetaData metadata = connection.getMetaData();
                // Null catalog and null column pattern list all columns of the table.
                try (ResultSet resultSet = metadata.getColumns(null, dbTableSchema, dbTable, null)) {
                    while (resultSet.next()) {
                        String name = resultSet.getString("COLUMN_NAME");
                        Function<Object, Boolean> validator = createValidator(resultSet);
                        // Matches by exact, case-sensitive name against the first non-hidden table
                        // column.
                        TableColumn column = tableManager.columns()
                                .filter(c -> !c.hidden && c.name.equals(name))
                                .findFirst().orElse(null);
                        if (validator != null && column != null && !used.contains(column.index)) {
                            TableStyles.Instance style =
                                    styleMap.get(column.index).withCss(INVALID_STYLE).withSelectiveRows();
                            // Reads column.value when called, so it checks the current row's cell
                            // and marks that row in the column's style when it fails.
                            validators.add(() -> {
                                if (validator.apply(column.value)) {
                                    return true;
                                } else {
                                    style.addRow(tableManager.getCurrentRowNumber());
                                    return false;
                                }
                            });
                            used.add(column.index);
                        }
                    }
                }
            } catch (SQLException e) {
                // Validators built before the error are kept; if none were built, every row
                // evaluates to true.
                LOGGER.log(Level.WARNING, "Error reading column metadata", e);
            }

            styleMap.forEach((index, style) -> {
                if (!used.contains(index)) {
                    style.withCss(UNMATCHED_STYLE);
                }
            });

            // All validators run for each row, with no short-circuit, so every failing cell is
            // marked; an empty list reduces to true.
            resultSupplier = () -> validators.stream()
                    .map(BooleanSupplier::getAsBoolean)
                    .reduce(true, Boolean::logicalAnd);

            // The row that triggered the build is validated with the new supplier too.
            return resultSupplier.getAsBoolean();
        }
    }

    /**
     * Returns null when DbUtils gives no validator for the column's type, which leaves that column
     * unchecked. For a column with IS_NULLABLE "YES", null passes; for "NO" or a missing value,
     * null goes to the underlying validator.
     */
    public static Function<Object, Boolean> createValidator(ResultSet columnMetadata)
            throws SQLException {
        Function<Object, Boolean> validator = DbUtils.createColumnValidator(columnMetadata);
        boolean isNullable = "YES".equals(columnMetadata.getString("IS_NULLABLE"));
        return (validator != null && isNullable) ? (v) -> v == null ? Boolean.TRUE : validator.apply(v)
                : validator;
    }

    @Extension
    public static class OpDescriptor extends Descriptor<Op> {

        @Override
        public String getDisplayName() {
            return "Validate against Database";
        }
    }
}
