/*
 * Executes one parsed SQL statement against tables that a subclass reads through readSheet and
 * writes through writeSheet, and treats the first row of each table as its header. Every statement
 * runs through iterateSheet, a recursive nested-loop join in which each row of one table triggers
 * a full re-read of the next table, and a row of the last table that passes its filter reaches the
 * operation's onContentRow. An Operation subclass holds the state shared during a run: one Sheet
 * cursor per table, whose current row the Column references read and write, plus the header and
 * join-match flags. SELECT output passes through optional aggregation, DISTINCT, sorting and a
 * LIMIT wrapper before it reaches the caller's consumer. INSERT, UPDATE, DELETE and CREATE copy
 * rows into a TableWriter and save it at the end. The executor running on a thread is published in
 * a thread-local for the length of the outermost execute call.
 */
package com.alneren.compiler;

import com.alneren.TableConsumer;
import com.alneren.TableMaximumSizeException;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Performs SQL operations on spreadsheets.
 */
public abstract class SqlExecutor {
	/**
	 * Holds only the outermost executor running on each thread; nested executions leave it
	 * unchanged, and it is cleared when that outermost call finishes.
	 */
	private static ThreadLocal<SqlExecutor> activeExecutor = new ThreadLocal<>();

	private final SqlExpression expression;

	public SqlExecutor(SqlExpression expression) throws IOException {
		this.expression = expression;
	}

	/**
	 * Returns the executor whose execute call is in progress on the calling thread, or null when
	 * none is running.
	 */
	public static SqlExecutor get() {
		return activeExecutor.get();
	}

	/**
	 * Determine if the executor is able to build missing target tables.
	 */
	public boolean hasBuildTargets() {
		// The default answer is no; subclasses that can create absent tables override this.
		return false;
	}

	/**
	 * Executes the SQL SELECT expression specified at construction.
	 */
	public void executeSelect(TableConsumer consumer) throws IOException {
		// Registers this executor for the whole call; closing the handle removes it only if this
		// call was the one that set it.
		try (Closeable executor = setActiveExecutor()) {
			SqlExpression.Op op = this.expression.getOperation();
			if (op != SqlExpression.Op.SELECT) {
				throw new RuntimeException(String.format("Unexpected '%s' operation", op));
			}
			// All output reaches the consumer through the join iteration; the limit signal is
			// absorbed in selectFromSheet, and any other consumer failure propagates.
			selectFromSheet(new SelectOperation(this.expression, consumer));
		}
	}

	/**
	 * Executes the SQL INSERT, UPDATE, or DELETE expression specified at construction.
	 */
	public int executeUpdate(boolean persist) throws IOException, InterruptedException {
		try (Closeable executor = setActiveExecutor()) {
			SqlExpression.Op op = this.expression.getOperation();
			switch (op) {
			case INSERT:
				// Each write operation targets sheet 0, and try-with-resources closes the writer
				// after save returns the count or when an exception escapes.
				try (TableWriter writer = writeSheet(0, persist)) {
					return updateSheet(new InsertOperation(this.expression, writer));
				}
			case UPDATE:
				try (TableWriter writer = writeSheet(0, persist)) {
					return updateSheet(new UpdateOperation(this.expression, writer));
				}
			case DELETE:
				try (TableWriter writer = writeSheet(0, persist)) {
					return updateSheet(new DeleteOperation(this.expression, writer));
				}
			default:
				throw new RuntimeException(String.format("Unexpected '%s' operation", op));
			}
		}
	}

	/**
	 * Executes the SQL CREATE expression specified at construction.
	 */
	public void executeCreate() throws IOException, InterruptedException {
		try (Closeable executor = setActiveExecutor()) {
			SqlExpression.Op op = this.expression.getOperation();
			if (op != SqlExpression.Op.CREATE) {
				throw new RuntimeException(String.format("Unexpected '%s' operation", op));
			}
			
			// CREATE always opens its writer with persist false and reports no row count.
			try (TableWriter writer = writeSheet(0, false)) {
				updateSheet(new CreateOperation(this.expression, writer));
			}
		}
	}

	// Creates an SqlExecutor for a sub-expression.
	protected abstract SqlExecutor createWith(SqlExpression expression) throws IOException;

	// Reads a sheet.
	protected abstract void readSheet(int index, TableConsumer consumer) throws IOException;

	// Opens a sheet so it can be written to.
	protected abstract TableWriter writeSheet(int index, boolean persist) throws IOException;

	// Finds the specified worksheet.
	protected abstract boolean resolveSheet(Object sheetId);

	// Resolves all tables in the FROM clause.
	protected void resolveTargetSheets() {
		// Each table name is normalized before lookup, and the first name that cannot be resolved
		// aborts with IllegalArgumentException.
		this.expression.getTargetTables().forEach(table -> {
			String sheetName = table.getName();
			Object sheetId = SqlExpression.normalize(sheetName);
			if (!resolveSheet(sheetId)) {
				throw new IllegalArgumentException("Sheet not found: " + sheetName);
			}
		});
	}

	// Retrieves required tables and executes a provided action with the table contents.
	private void selectFromSheet(SelectOperation op) throws IOException {
		// finish runs in the finally block, so buffered aggregate and sorted rows are still
		// emitted when the limit cuts reading short; because the catch encloses the finally, a
		// limit reached while finish emits those rows is absorbed too.
		try {
			try {
				iterateSheet(0, op);
			}
			finally {
				op.finish();
			}
		}
		catch (TableMaximumSizeException e) {
			// Row limit reached.
		}
	}

	// Retrieves required tables and executes a provided action with the table contents.
	// Returns the number of rows written/updated
	private int updateSheet(WritingOperation op) throws IOException, InterruptedException {
		// Existing rows are streamed to the writer first; save then adds any inserted rows and
		// flushes the writer.
		iterateSheet(0, op);
		return op.save();
	}

	// Read rows from a specified table, and process according to the operation.
	// If there's a match, proceed with next table.
	private void iterateSheet(int index, Operation op) throws IOException {
		// Each call re-reads the table at this index from its start, so with two tables of 3 and 4
		// data rows the second table is read once during the header pass and once more per data
		// row of the first. During the header pass the header of sheet 0 triggers a read of sheet
		// 1 to fetch its header, and so on until the last header sets gotHeader; the remaining
		// rows of that pass are skipped because sheet 0 is still on row 1.
		Sheet sheet = op.getSheet(index);
		// Resets the row counter and the match flag but not matchedRows, so right-join matches
		// accumulate across every re-read.
		sheet.reset();
		readSheet(index, row -> {
			sheet.addRow(row);
			if (!op.gotHeader) {
				if (op.addHeaderRow(sheet, row)) {
					iterateSheet(index + 1, op);
				}
			}
			else {
				// sheet.index > 1 skips this table's own header on each re-read, and inContentRow
				// skips rows seen while sheet 0 is still on its header.
				boolean contentRow = (sheet.index > 1) && op.inContentRow();
				if (contentRow && sheet.filter()) {
					iterateNextSheet(sheet, index, op);
				}
			}
		});
		// Runs after the table is exhausted, when it is known whether any row matched.
		iterateSheetLeftJoins(sheet, index, op);
		if (index == 0) {
			// Execute subsequent sheets in case sheet 0 is on the right.
			iterateSheetRightJoins(sheet, 1, op);
		}
	}

	// Execute the left side of a left join.
	private void iterateSheetLeftJoins(Sheet sheet, int index, Operation op) throws IOException {
		// Only fires while sheet 0 is on a data row, never during the header pass. reset makes the
		// current row an empty list, and Column.get returns null for every index past the end of a
		// row, which produces the null side of the join.
		if (sheet.isLeftJoin && !sheet.matchedAtLeastOnce && op.inContentRow()) {
			// No matches, so do the inner join with a row that is all nulls.
			sheet.reset();
			iterateNextSheet(sheet, index, op);
		}
	}

	// Execute the right side of a right join.
	private void iterateSheetRightJoins(Sheet parent, int index, Operation op) throws IOException {
		// Walks sheets 1, 2 and onward after the main join. A right-side row is emitted when its
		// row number never passed the filter in any earlier pass, and filter is not evaluated
		// again here.
		Sheet sheet = op.getSheet(index);
		if (sheet != null) {
			// Execute the left side of the join with a row that is all nulls.
			parent.addRow(Collections.emptyList());
			if (sheet.isRightJoin) {
				// Execute all non-matching rows from the right side.
				sheet.reset();
				readSheet(index, row -> {
					sheet.addRow(row);
					if (sheet.index > 1) {
						// These row numbers line up with the ones recorded in Sheet.filter because
						// both count from 1 after reset, header included.
						if (!sheet.matchedRows.contains(sheet.index)) {
							iterateNextSheet(sheet, index, op);
						}
					}
				});
			}
			// Execute subsequent sheets in case sheet 0 is on the right.
			iterateSheetRightJoins(sheet, index + 1, op);
		}
	}

	private void iterateNextSheet(Sheet sheet, int index, Operation op) throws IOException {
		// Reaching the last table means a complete joined row; otherwise the join descends one
		// table deeper.
		if (sheet == op.lastSheet) {
			op.onContentRow();
		}
		else {
			iterateSheet(index + 1, op);
		}
	}

	// Associate the currently executing executor with the current thread.
	private Closeable setActiveExecutor() {
		// Only the first caller on a thread claims the slot; nested calls get a no-op handle so
		// they don't clear the outer executor.
		if (activeExecutor.get() == null) {
			activeExecutor.set(this);
			return () -> activeExecutor.remove();
		}
		else {
			return () -> {
			};
		}
	}

	/**
	 * Consumer that allows a table to be written.
	 */
	protected static interface TableWriter extends TableConsumer {
		/**
		 * Called once per write operation, after every row, inserts included, has been accepted.
		 */
		void save() throws IOException, InterruptedException;
	}

	/**
	 * Represents the state of a worksheet being processed.
	 */
	private static class Sheet {
		private final String correlationName;
		private final Supplier<Boolean> filter;
		private final boolean isLeftJoin;
		private final boolean isRightJoin;
		/**
		 * Current row, read and written by Column; null before the first reset and an empty list
		 * right after one.
		 */
		private List<Object> row = null;
		/**
		 * 1-based position of the current row within the current pass, so 1 means the header row.
		 */
		private int index = 0;
		private boolean matchedAtLeastOnce = false;
		/**
		 * Row numbers that passed the filter; filled only for right-join sheets and never cleared
		 * by reset.
		 */
		private Set<Integer> matchedRows = new HashSet<>();

		public Sheet(SqlExpression.TableReference table) {
			this.correlationName = table.getCorrelationName();
			this.filter = table.getFilter();
			this.isLeftJoin = table.isLeftJoin();
			this.isRightJoin = table.isRightJoin();
		}

		public void reset() {
			this.row = Collections.emptyList();
			this.index = 0;
			this.matchedAtLeastOnce = false;
		}

		public void addRow(List<Object> row) {
			this.row = row;
			this.index++;
		}

		/**
		 * Records any match for the left-join check and, on right-join sheets, the matching row
		 * number before returning the result.
		 */
		public boolean filter() {
			boolean matched = this.filter.get();
			this.matchedAtLeastOnce = this.matchedAtLeastOnce || matched;
			if (this.isRightJoin && matched) {
				this.matchedRows.add(this.index);
			}
			return matched;
		}
	}

	/**
	 * Represents the state of a column being processed.
	 */
	private static class Column implements SqlExpression.ColumnReference {
		private final String name;
		private final Object id;
		private final int index;
		private final Sheet sheet;

		public Column(Object name, int index, Sheet sheet) {
			// A null header cell gets an empty display name, while the id is still taken from the
			// raw value.
			this.name = name != null ? name.toString() : "";
			this.id = SqlExpression.normalize(name);
			this.index = index;
			this.sheet = sheet;
		}

		@Override
		public Object get() {
			// Cells beyond the end of a short row, and every cell of an empty reset row, read as
			// null.
			return index < sheet.row.size() ? sheet.row.get(index) : null;
		}

		@Override
		public void accept(Object value) {
			// Pads a short row with nulls before setting the cell, so the row list must allow add
			// and set.
			while (this.index >= sheet.row.size()) {
				this.sheet.row.add(null);
			}
			sheet.row.set(this.index, value);
		}

		@Override
		public String getName() {
			return name;
		}
	}

	/**
	 * Implements identifying columns and matching rows.
	 */
	private static abstract class Operation {
		/**
		 * One Sheet per target table, in the order the expression lists them; the list must not be
		 * empty, since lastSheet reads its final element.
		 */
		protected final Sheet[] sheets;
		protected final Sheet lastSheet;
		protected final SqlExpression expression;
		/**
		 * Columns of all tables, appended one header at a time; the index of each Column is its
		 * position within its own table.
		 */
		protected final List<Column> sourceColumns = new ArrayList<>();
		private boolean gotHeader = false;

		public Operation(SqlExpression expression) {
			this.sheets = expression.getTargetTables().stream().map(Sheet::new).toArray(Sheet[]::new);
			this.lastSheet = this.sheets[this.sheets.length - 1];
			this.expression = expression;
			// Called before any header is added, so column resolution starts fresh for this
			// operation.
			expression.resetDependencies();
		}

		public Sheet getSheet(int index) {
			return index < this.sheets.length ? this.sheets[index] : null;
		}

		public boolean addHeaderRow(Sheet sheet, List<Object> row) throws IOException {
			// Column positions are relative to the current table: if earlier tables added 3
			// columns and this header is [a, b], base is 3 and a and b get indices 0 and 1. Each
			// table's columns are resolved under its correlation name, and once the last header
			// arrives all columns are resolved with no name. Returning true tells iterateSheet to
			// fetch the next table's header.
			int baseColumnIndex = this.sourceColumns.size();
			row.forEach(o -> {
				int columnIndex = this.sourceColumns.size() - baseColumnIndex;
				this.sourceColumns.add(new Column(o, columnIndex, sheet));
			});
			List<Column> activeSheetColumns = this.sourceColumns.subList(baseColumnIndex, this.sourceColumns.size());
			expression.resolveDependencies(sheet.correlationName, activeSheetColumns);
			if (sheet == this.lastSheet) {
				this.gotHeader = true;
				expression.resolveDependencies(null, this.sourceColumns);
				onHeaderRow();
				return false;
			}
			return true;
		}

		public boolean inContentRow() {
			// Sheet 0 past its header means the outer loop is on a data row.
			return this.sheets[0].index > 1;
		}

		protected abstract void onHeaderRow() throws IOException;

		protected abstract void onContentRow() throws IOException;
	}

	/** Performs a SELECT. */
	private static class SelectOperation extends Operation {
		private final TableConsumer consumer;
		private final Node filter;
		private final Aggregator aggregator;
		private final Sorter sorter;
		private final List<Node> outputNodes = new ArrayList<>();
		/**
		 * Holds whole output rows; List equality makes two rows duplicates when every position
		 * holds equal values.
		 */
		private final Set<List<?>> distinctSet;

		public SelectOperation(SqlExpression expression, TableConsumer consumer) {
			super(expression);
			// Rows pass through the sorter, if any, before the limit, so LIMIT counts rows in
			// sorted order.
			TableConsumer limitConsumer = createLimitConsumer(expression, consumer);			
			this.aggregator = createAggregator(expression);
			this.sorter = createSorter(expression, limitConsumer);
			this.consumer = this.sorter != null ? this.sorter : limitConsumer;
			this.filter = expression.getSearchCondition();
			this.distinctSet = expression.isDistinct() ? new HashSet<>() : null;
		}

		public void finish() throws IOException {
			// Resetting leaves every sheet with an empty current row, so a plain column read while
			// a simple aggregate row is emitted yields null; grouped aggregates restore each
			// group's rows first.
			if (this.aggregator != null) {
				for (Sheet sheet : this.sheets) {
					sheet.reset();
				}
				this.aggregator.finish();
			}
			if (this.sorter != null) {
				// Sorting happens only here, after every row, aggregate rows included, has been
				// buffered.
				this.sorter.finish();
			}
		}

		@Override
		protected void onHeaderRow() throws IOException {
			List<Object> header = new ArrayList<>();
			this.outputNodes.clear();
			expression.getSelectNodes().forEach(node -> {
				this.outputNodes.add(node);
				String columnName = SqlExpression.getNodeName(node);
				if (columnName == null) {
					// Unnamed nodes are numbered by their 1-based position, so an unnamed third
					// node is named C3.
					columnName = String.format("C%s", this.outputNodes.size());
				}
				header.add(columnName);
			});
			this.consumer.accept(header);
		}

		@Override
		protected void onContentRow() throws IOException {
			// Rows failing the search condition are neither aggregated nor output.
			if (this.filter.asBoolean()) {
				if (this.aggregator != null) {
					this.aggregator.accumulate();
				}
				else {
					outputRow();
				}
			}
		}

		private void outputRow() throws IOException {
			List<Object> content = new ArrayList<>();
			this.outputNodes.forEach(node -> content.add(node.asObject()));
			// DISTINCT is applied before sorting and limiting, so LIMIT counts distinct rows.
			if (this.distinctSet == null || distinctSet.add(content)) {
				this.consumer.accept(content);
			}
		}

		private TableConsumer createLimitConsumer(SqlExpression expression, TableConsumer consumer) {
			Optional<Integer> limit = expression.getLimit();
			if (limit.isPresent()) {
				return new TableConsumer() {
					// Adds one for the header, which passes through here too: with LIMIT 2 the
					// third accept (header plus two rows) throws after delivering its row, and
					// LIMIT 0 throws right after the header.
					private final int expectedRows = limit.get() + 1;
					private int receivedRows = 0;

					@Override
					public void accept(List<Object> row) throws IOException {
						consumer.accept(row);
						if (++this.receivedRows >= this.expectedRows) {
							throw new TableMaximumSizeException();
						}
					}
				};
			}
			else {
				return consumer;
			}
		}

		private Sorter createSorter(SqlExpression expression, TableConsumer consumer) {
			if (!expression.getSortNodes().isEmpty()) {
				return new Sorter(expression, consumer);
			}
			return null;
		}

		private Aggregator createAggregator(SqlExpression expression) {
			// Grouping takes precedence; aggregations without grouping nodes give a single-row
			// aggregator, and with neither, rows are output directly.
			if (!expression.getGroupingNodes().isEmpty()) {
				return new GroupedAggregator(expression);
			}
			else if (!expression.getAggregations().isEmpty()) {
				return new SimpleAggregator(expression);
			}
			else {
				return null;
			}
		}
		
		private static interface Aggregator {
			void accumulate();
			void finish() throws IOException;
		}

		private class SimpleAggregator implements Aggregator {
			private final List<SqlFunctions.Aggregation.Instance> aggregations;

			private SimpleAggregator(SqlExpression expression) {
				// Creates fresh instances for each aggregator, so each group keeps its own totals.
				this.aggregations = expression.getAggregations().stream().map(SqlFunctions.Aggregation::instantiate).collect(Collectors.toList());
			}

			@Override
			public void accumulate() {
				this.aggregations.forEach(SqlFunctions.Aggregation.Instance::accumulate);
			}

			@Override
			public void finish() throws IOException {
				// Emits exactly one row even when nothing was accumulated.
				this.aggregations.forEach(SqlFunctions.Aggregation.Instance::finish);
				SelectOperation.this.outputRow();
			}
		}

		private class GroupedAggregator implements Aggregator {			
			private final SqlExpression expression;
			private final List<Node> groupingNodes;
			/**
			 * LinkedHashMap keeps groups in the order their first rows arrived, which is the
			 * output order unless a sort follows.
			 */
			private final Map<Object, Group> groups = new LinkedHashMap<>();

			public GroupedAggregator(SqlExpression expression) {
				this.expression = expression;
				this.groupingNodes = expression.getGroupingNodes();
			}

			@Override
			public void accumulate() {
				Object key = generateKey();
				Group group = this.groups.get(key);
				if (group == null) {
					group = new Group(this.expression);
					this.groups.put(key, group);
				}
				group.accumulate();
			}

			@Override
			public void finish() throws IOException {
				for (Group group : this.groups.values()) {
					group.finish();
				}
			}
			
			private Object generateKey() {
				// A single grouping value is its own key; several values become a List, whose
				// equality compares element by element.
				if (this.groupingNodes.size() == 1) {
					return this.groupingNodes.get(0).asObject();
				}
				return this.groupingNodes.stream().map(Node::asObject).collect(Collectors.toList());
			}

			private class Group extends SimpleAggregator {
				private final List<List<Object>> rowData;

				public Group(SqlExpression expression) {
					super(expression);
					// Captures the current row list of each sheet at the group's first row, so
					// finish can make column reads see that row again.
					this.rowData = Stream.of(sheets).map(s -> s.row).collect(Collectors.toList());
				}

				@Override
				public void finish() throws IOException {
					for (int i = 0; i < sheets.length; i++) {
						// Restores the captured rows before the aggregations finish and the output
						// nodes are evaluated.
						sheets[i].addRow(this.rowData.get(i));
					}
					super.finish();
				}
			}
		}

		private static class Sorter implements TableConsumer {
			private final List<Node> keys;
			private final List<Boolean> reversedKeys;
			private final int[] nullOrders;
			private final TableConsumer consumer;
			private final List<Row> dataRows = new ArrayList<>();
			private boolean processedHeader;
			
			public Sorter(SqlExpression expression, TableConsumer consumer) {
				this.keys = expression.getSortNodes();
				this.reversedKeys = expression.getSortReversals();
				// One value per key, chosen only by its direction and passed to
				// ValueComparison.create with the key's value.
				this.nullOrders = this.reversedKeys.stream().mapToInt(reversed -> reversed ? 999 : 0).toArray();
				this.consumer = consumer;
			}

			@Override
			public void accept(List<Object> row) throws IOException {
				if (!this.processedHeader) {
					this.processedHeader = true;
					// The first row is the header and goes straight through; all later rows are
					// buffered until finish.
					this.consumer.accept(row);
				}
				else {				
					// Sort keys are evaluated now, while the source rows behind this output row
					// are still current.
					dataRows.add(Row.create(row, this.keys, this.nullOrders));
				}
			}

			public void finish() throws IOException {
				// Keys are chained in order, each later key breaking ties left by the earlier
				// ones.
				Comparator<Row> comparator = IntStream.range(0, this.reversedKeys.size())
					.mapToObj(i -> Row.comparator(i, this.reversedKeys.get(i)))
					.reduce((c1, c2) -> c1.thenComparing(c2))
					.orElse(null);
				this.dataRows.sort(comparator);
				for (Row row : this.dataRows) {
					this.consumer.accept(row.content);
				}
			}

			private static class Row {
				private final List<Object> content;
				private final ValueComparison[] keyComparisons;
	
				public Row(List<Object> content, ValueComparison[] keyComparisons) {
					this.content = content;
					this.keyComparisons = keyComparisons;
				}

				public static Row create(List<Object> content, List<Node> keys, int[] nullOrders) {
					ValueComparison[] keyComparisons = new ValueComparison[nullOrders.length];
					for (int i = 0; i < keyComparisons.length; i++) {					
						// Evaluates only as many keys as there are reversal flags.
						keyComparisons[i] = ValueComparison.create(keys.get(i).asObject(), nullOrders[i], true);
					}
					return new Row(content, keyComparisons);
				}

				private static Comparator<Row> comparator(int i, boolean reversed) {
					if (reversed) {
						// A descending key swaps the operands.
						return (x, y) -> y.keyComparisons[i].compareTo(x.keyComparisons[i]);
					}
					else {
						return (x, y) -> x.keyComparisons[i].compareTo(y.keyComparisons[i]);
					}
				}
			}
		}
	}

	/** Performs an INSERT, UPDATE or DELETE. */
	private static abstract class WritingOperation extends Operation {
		protected final TableWriter writer;
		protected int updateCount = 0;
		
		public WritingOperation(SqlExpression expression, TableWriter writer) throws IOException {
			super(expression);
			this.writer = writer;
		}

		@Override
		protected void onHeaderRow() throws IOException {
			List<Object> header = new ArrayList<>();
			// The header lists every source column, in table order, under its original name.
			this.sourceColumns.forEach(item -> header.add(item.getName()));
			this.writer.accept(header);
		}

		@Override
		protected void onContentRow() throws IOException {
			List<Object> content = new ArrayList<>();
			// Copies the current values, so a row changed by an update action is written with its
			// new values.
			this.sourceColumns.forEach(item -> content.add(item.get()));
			this.writer.accept(content);
		}

		public int save() throws IOException, InterruptedException {
			// Inserted rows reach the writer before this call, after all existing rows.
			this.writer.save();
			return this.updateCount;
		}
	}

	private static class InsertOperation extends WritingOperation {		
		public InsertOperation(SqlExpression expression, TableWriter writer) throws IOException {
			super(expression, writer);
		}

		@Override
		public int save() throws IOException, InterruptedException {
			// Filled from the first row that getInsertRows supplies, which names the target
			// columns; an empty first row means all columns in table order. For columns [id, name,
			// age], a first row [name] gives indices [1], and a value row [x] is written as [null,
			// x, null].
			List<Integer> columnIndices = new ArrayList<>();
			getInsertRows(row -> {
				if (columnIndices.isEmpty()) {
					if (row.isEmpty()) {
						for (int index = 0; index < this.sourceColumns.size(); index++) {
							columnIndices.add(index);
						}
					}
					else {
						row.forEach(o -> {
							Object id = SqlExpression.normalize(o);
							// Looks up the column by normalized id and stores its position within
							// its own table.
							columnIndices.add(this.sourceColumns
								.stream()
								.filter(item -> id.equals(item.id))
								.map(item -> item.index)
								.findFirst()
								.orElseThrow(() -> new RuntimeException("Unknown column name: " + o)));
						});						
					}
				}
				else {
					// Every value row must have as many values as the column list has names.
					if (row.size() != columnIndices.size()) {
						throw new RuntimeException("Incorrect number of values");
					}
					List<Object> insertRow = new ArrayList<>(Collections.nCopies(this.sourceColumns.size(), null));
					for (int i = 0; i < row.size(); i++) {
						int columnIndex = columnIndices.get(i);
						insertRow.set(columnIndex, row.get(i));
					}
					this.writer.accept(insertRow);
					this.updateCount++;
				}
			});
			// The count covers only inserted rows, not the existing rows copied earlier.
			return super.save();
		}
		
		protected void getInsertRows(TableConsumer consumer) throws IOException {
			this.expression.getInsertRows(consumer);
		}
	}

	private static class UpdateOperation extends WritingOperation {
		private final Node filter;
		private final List<Runnable> updateActions = new ArrayList<>();

		public UpdateOperation(SqlExpression expression, TableWriter writer) throws IOException {
			super(expression, writer);
			this.filter = expression.getSearchCondition();
		}

		@Override
		protected void onHeaderRow() throws IOException {
			this.updateActions.clear();
			this.expression.getUpdateNodes().forEach(node -> {
				String columnName = SqlExpression.getNodeName(node);
				Object id = SqlExpression.normalize(columnName);
				Column column = this.sourceColumns.stream().filter(item -> id.equals(item.id)).findFirst().orElseThrow(() -> new RuntimeException("Unknown column name: " + columnName));
				// Each assignment is bound to its Column once per header, while its node is
				// evaluated afresh for each row; actions run in the listed order, so a later
				// assignment that reads an earlier-assigned column sees the new value.
				this.updateActions.add(() -> column.accept(node.asObject()));
			});
			super.onHeaderRow();
		}

		@Override
		protected void onContentRow() throws IOException {
			if (this.filter.asBoolean()) {
				// Matched rows are changed in place and counted; every row, changed or not, is
				// then written.
				this.updateActions.forEach(Runnable::run);
				updateCount++;
			}
			super.onContentRow();
		}
	}

	private static class DeleteOperation extends WritingOperation {
		private final Node filter;

		public DeleteOperation(SqlExpression expression, TableWriter writer) throws IOException {
			super(expression, writer);
			this.filter = expression.getSearchCondition();
		}
		
		@Override
		protected void onContentRow() throws IOException {
			// Matching rows are counted and not copied, so they are absent from what the writer
			// saves.
			if (this.filter.asBoolean()) {
				updateCount++;
			}
			else {
				super.onContentRow();
			}
		}
	}
	
	private static class CreateOperation extends InsertOperation {
		public CreateOperation(SqlExpression expression, TableWriter writer) throws IOException {
			super(expression, writer);
		}
		
		@Override
		protected void getInsertRows(TableConsumer consumer) throws IOException {
			super.getInsertRows(row -> {
				// When the target supplied no header, the first row from getInsertRows becomes the
				// header of sheet 0 and defines its columns; it is still passed on so that
				// InsertOperation builds its column list from it.
				if (this.sourceColumns.isEmpty()) {
					Sheet sheet = getSheet(0);
					addHeaderRow(sheet, row);
				}
				consumer.accept(row);
			});
		}
	}
}
