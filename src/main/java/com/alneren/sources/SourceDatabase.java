/*
 * Runs a configured query against a named database resource and feeds the result rows into the
 * table, first a row of column labels and then one row per record. Each result is stored in a
 * cache entry keyed by the resource and the final query text, and a later read with a cached table
 * replays it without touching the database. In preview with no query set, it instead lists the
 * database's tables as an HTML page. `accept` must run before `read`, because it records the
 * parameter slot that `read` evaluates.
 */
package com.alneren.sources;

import com.alneren.TableCache;
import com.alneren.TableConsumer;
import com.alneren.TableManager;
import com.alneren.cache.CacheEntry;
import com.alneren.cache.CacheManager;
import com.alneren.cache.CacheUsage;
import com.alneren.compiler.ValueCoercion;
import com.alneren.resources.DatabaseResource;
import com.alneren.resources.Resource;

import hudson.Extension;
import hudson.model.Descriptor;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.jenkinsci.plugins.database.Database;
import org.kohsuke.stapler.DataBoundConstructor;

public class SourceDatabase extends Source {
	public static final String id = "db";
	/**
	 * Parameter slot for the query, set by `accept` and read back by `evaluate` in `read`;
	 * transient, so it is rebuilt on each run rather than persisted.
	 */
	private transient int queryIndex;
	public final String instance;
	public final String query;

	@DataBoundConstructor
	public SourceDatabase(String instance, String query) {
		this.instance = instance;
		this.query = query;
	}

	@Override
	public void accept(TableManager table) {
		queryIndex = registerParameter(query, table);
	}

	@Override
	public void read(TableManager table) throws Exception {
		// Preview with no query shows the table browser instead of running anything.
		if (table.isPreview() && query == null) {
			listAvailableTables(table);
			return;
		}

		String query = evaluate("database query", queryIndex, table, true);
		DatabaseResource resource = Resource.get(instance, DatabaseResource.class);
		CacheUsage cacheUsage = table.cacheUsage();
		// The key uses the evaluated query text, so different parameter values get separate cache
		// entries.
		try (CacheEntry cache = CacheManager.getEntry(cacheUsage, resource, query)) {
			try (TableCache.Reader cacheReader = cache.readTable()) {
				if (cacheReader != null) {
					// use the table cache
					cacheReader.forEachRow(table::addRow, true);
					return;
				}
				// The check runs only on a cache miss, so replaying a cached result never throws
				// here.
				abortIfNotSafe(query, table);

				Database db = resource.getDatabase();
				try (Connection connection = db.getDataSource().getConnection();
					 Statement statement = connection.createStatement()) {
					// Rows given to `writer` go into the cache entry, which was handed
					// `table::addRow` as its downstream consumer.
					try (ResultSet results = statement.executeQuery(query);
						 TableConsumer writer = cache.writeTable(table::addRow)) {

						// send column names to row consumers
						writer.accept(columnLabelsFromResultSet(results));

						// for each row returned, normalize the values and push to consumers
						ResultSupplier[] resultSuppliers = createResultSuppliers(results);
						while (results.next()) {
							writer.accept(rowValuesFromResultSet(resultSuppliers));
						}
					}
				}
			}
		}
	}

	/**
	 * Produce an HTML list of the available tables as the raw data.
	 */
	private void listAvailableTables(TableManager table) throws Exception {
		StringBuilder tableList = new StringBuilder();

		Database db = Resource.get(instance, DatabaseResource.class).getDatabase();
		try (Connection connection = db.getDataSource().getConnection()) {
			DatabaseMetaData metadata = connection.getMetaData();
			// Any schema and any table type are requested; in the JDBC result, column 3 is the
			// table name and column 4 the table type.
			try (ResultSet results = metadata.getTables(connection.getCatalog(), null, "%", null)) {
				while (results.next()) {
					// Keeps only plain tables, so views and system tables are left out.
					if ("TABLE".equals(results.getString(4))) {
						String tableName = StringEscapeUtils.escapeHtml(results.getString(3));
						tableList.append(String.format("<li>%s</li>", tableName));
					}
				}
			}
		}

		String htmlTemplate = "<div><h2>%s Tables</h2><ul>%s</ul></div><style>%s</style>";
		String htmlStyle = "body{display:flex;flex-direction:column;align-items:center;font-family:'Segoe UI',Arial}ul{padding:0;list-style:none}";
		// The instance name is escaped like the table names, since both are placed into HTML.
		String html = String.format(htmlTemplate, StringEscapeUtils.escapeHtml(instance), tableList, htmlStyle);
		try (InputStream stream = IOUtils.toInputStream(html, StandardCharsets.UTF_8)) {
			table.setMaximumSize(Integer.MAX_VALUE);
			table.setRawData(stream, "html", "text/html", StandardCharsets.UTF_8);
		}
	}

	/**
	 * JDBC columns are numbered from 1. The label is the `AS` alias when one is given, otherwise
	 * the column name.
	 */
	private List<Object> columnLabelsFromResultSet(ResultSet results) throws SQLException {
		ResultSetMetaData metadata = results.getMetaData();
		int columnCount = metadata.getColumnCount();
		List<Object> columnLabels = new ArrayList<>(columnCount);
		for (int index=1; index <= columnCount; index++) {
			columnLabels.add(metadata.getColumnLabel(index));
		}
		return columnLabels;
	}

	/**
	 * Values come out in column order, one per supplier, each passed through
	 * `ValueCoercion.normalize`.
	 */
	private List<Object> rowValuesFromResultSet(ResultSupplier[] resultSuppliers) throws SQLException {
		List<Object> rowValues = new ArrayList<>(resultSuppliers.length);
		for (int index=0; index < resultSuppliers.length; index++) {
			rowValues.add(ValueCoercion.normalize(resultSuppliers[index].get()));
		}
		return rowValues;
	}

	/**
	 * Array slot `index-1` holds the reader for JDBC column `index`.
	 */
	private static ResultSupplier[] createResultSuppliers(ResultSet results) throws SQLException {
		ResultSetMetaData metadata = results.getMetaData();
		int columnCount = metadata.getColumnCount();
		ResultSupplier[] suppliers = new ResultSupplier[columnCount];
		for (int index=1; index <= columnCount; index++) {
			suppliers[index-1] = createResultSupplier(results, index, metadata.getColumnTypeName(index));
		}
		return suppliers;
	}

	/**
	 * Timestamp types are read with `getTimestamp` so they arrive as `java.sql.Timestamp`, and
	 * every other type goes through `getObject`. The type name is matched exactly as the driver
	 * reports it.
	 */
	private static ResultSupplier createResultSupplier(ResultSet results, int index, String type) throws SQLException {
		switch (type) {
			case "TIMESTAMP":
			case "TIMESTAMP WITH TIME ZONE":
			case "TIMESTAMP WITH LOCAL TIME ZONE":
				return () -> results.getTimestamp(index);
			default:
				return () -> results.getObject(index);
		}
	}

	/**
	 * Matches a trimmed query that begins with SELECT and whitespace and holds no semicolon except
	 * an optional final one: "select * from t;" matches, "SELECT 1; DELETE FROM t" does not.
	 */
	private static final Pattern SAFE_PATTERN = Pattern.compile("^SELECT\\s[^;]*;?$", Pattern.CASE_INSENSITIVE);

	/** Throws an {@link UnsafeException} exception if the query may modify the database. */
	private static void abortIfNotSafe(String query, TableManager table) {
		boolean safeOp = SAFE_PATTERN.matcher(query.trim()).matches();
		// Throws only in preview for a query outside the pattern without a forced refresh; outside
		// preview, any query runs.
		if (table.isPreview() && !safeOp && !table.isForcedRefresh()) {
			final String reason = "This sheet depends on a database operation which may be destructive.";
			throw new UnsafeException(reason);
		}
	}

	/**
	 * Unlike `java.util.function.Supplier`, this lets the column readers throw `SQLException`.
	 */
	private interface ResultSupplier {
		Object get() throws SQLException;
	}

	@Extension
	public static class SourceDescriptor extends Descriptor<Source> {
		@Override
		public String getDisplayName() {
			return "Database Query";
		}
	}
}
