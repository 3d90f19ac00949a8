package com.alneren.compiler;

import com.alneren.Dependency;
import com.alneren.TableCache;
import com.alneren.TableColumn;
import com.alneren.TableDependencyManager;
import com.alneren.TableManager;
import com.alneren.TableReferenceHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Full group of expressions to evaluate at once, possibly with dependencies.
 */
public class ValueExpressionSet implements AutoCloseable {

	private final TableManager manager;
	private final Map<String, String> variables;
	private final TableDependencyManager dependencies;
	/**
	 * Keys are exact expression strings; values are positions in evaluations. Adding the same text
	 * twice reuses one Evaluation.
	 */
	private final Map<String, Integer> expressionMap = new HashMap<>();
	private final List<TableColumn> namedItems = new ArrayList<>();
	private final List<Evaluation> evaluations = new ArrayList<>();
	private final List<Evaluation.TableReference> tableRefs = new ArrayList<>();

	/**
	 * Creates a new ExpressionSet
	 *
	 * @param variables System variables
	 * @param dependencies System dependencies
	 */
	public ValueExpressionSet(Map<String, String> variables, TableDependencyManager dependencies) {
		// Owned by this set and released in close().
		this.manager = new TableManager(0, "", null, null);
		this.variables = variables;
		this.dependencies = dependencies;
	}

	@Override
	public void close() {
		manager.close();
	}

	/**
	 * Adds a literal value to the ExpressionSet
	 *
	 * @param name The value name
	 * @param value The literal value
	 */
	public void addLiteral(String name, String value) {
		// Index -1 marks a literal. getResolvedDependencies() and getReferences() skip negative
		// indexes, so literals are never evaluated or followed.
		TableColumn namedItem = new TableColumn(-1, name);
		namedItem.value = value;
		namedItems.add(namedItem);
	}

	/**
	 * Adds a named expression to the ExpressionSet
	 *
	 * @param name The expression name
	 * @param expression The expression to evaluate
	 */
	public void addExpression(String name, String expression) {
		TableColumn namedItem = new TableColumn(addExpression(expression), name);
		// Placeholder until evaluate() stores the real result. A reader of the name before then
		// gets this error value.
		namedItem.value = new ValueException.InvalidReferenceException();
		namedItems.add(namedItem);
	}

	/**
	 * Adds an unnamed expression to the ExpressionSet
	 *
	 * @param expression The expression to evaluate
	 *
	 * @return The handle for this expression
	 */
	public int addExpression(String expression) {
		Integer index = expressionMap.get(expression);
		if (index == null) {
			Evaluation evaluation = new Evaluation(expression);
			index = evaluation.index;
			// The Evaluation constructor has already appended itself, so index equals its position
			// in evaluations.
			expressionMap.put(expression, index);
		}
		return index;
	}

	/**
	 * Evaluates the ExpressionSet
	 */
	public void evaluate() {
		Map<Object, TableColumn> nameMap = new HashMap<>();
		// Names are matched in normalized form. If two items normalize to the same name, the one
		// added later wins.
		namedItems.forEach(item -> nameMap.put(TableManager.normalize(item.name), item));
		evaluations.forEach(item -> item.resolveDependencies(nameMap));

		List<Evaluation> evaluationOrder = new ArrayList<>();
		// evaluationOrder is built from the dependency graph first, and values are computed only
		// in that list's order.
		evaluations.forEach(item -> item.orderDependencies(evaluationOrder, true));
		evaluationOrder.forEach(item -> item.evaluate());
	}

	/**
	 * After calling {@link #evaluate()}, gets the value of a previously added expression.
	 *
	 * @param expression The expression string
	 *
	 * @return The value
	 */
	public Object getValue(String expression) {
		Integer index = expressionMap.get(expression);
		if (index == null) {
			throw new IllegalArgumentException(expression);
		}
		// Returns null if evaluate() has not run yet.
		return evaluations.get(index).value;
	}

	/**
	 * Gets an expression's references
	 *
	 * @param expression The expression string
	 * @return The names the expression references, directly or indirectly
	 */
	public Set<String> getReferences(String expression) {
		Integer index = expressionMap.get(expression);
		if (index == null) {
			throw new IllegalArgumentException(expression);
		}
		return evaluations.get(index).getReferences();
	}

	/**
	 * An individual expression
	 */
	private class Evaluation extends Dependency<Evaluation> implements TableReferenceHandler {

		private final int index;
		private final ValueExpression expression;
		/**
		 * Re-entry guard. A cycle reached again returns an empty set instead of recursing forever.
		 */
		private boolean insideGetReferences = false;
		private Object value = null;

		/**
		 * Creates a new instance
		 *
		 * @param expression The expression to evaluate
		 */
		public Evaluation(String expression) {
			// Index is taken before the add, so evaluations.get(index) is this instance.
			this.index = evaluations.size();
			this.expression = new ValueExpression(expression, ValueExpressionSet.this.variables,
					ValueExpressionSet.this.dependencies, ValueExpressionSet.this.manager, this);
			evaluations.add(this);
		}

		@Override
		public void addTableReference(String tableName, String columnName, Consumer<Supplier<Object>> tableOutput) {
			int tableIndex = dependencies.add(tableName);
			Object columnId = TableManager.normalize(columnName);
			// References are shared across expressions by table index and normalized column, so
			// each column is loaded once per set.
			TableReference tableRef = tableRefs.stream()
					.filter(t -> t.tableIndex == tableIndex && t.columnId.equals(columnId)).findFirst().orElse(null);
			if (tableRef == null) {
				tableRef = new TableReference(tableIndex, columnId, dependencies);
				tableRefs.add(tableRef);
			}
			// Hands out a supplier rather than data, so the table is read only when a value is
			// first needed.
			tableOutput.accept(tableRef::getContent);
		}

		/**
		 * Resolves this instance's dependencies
		 *
		 * @param nameMap Map of named items to resolve against
		 */
		public void resolveDependencies(Map<Object, TableColumn> nameMap) {
			expression.resolveDependencies(nameMap);
		}

		@Override
		public List<Evaluation> getResolvedDependencies() {
			// Drops unresolved names (null) and literals (index -1), leaving only expressions that
			// must be evaluated first.
			return expression.getResolvedDependencies().stream().filter(Objects::nonNull).filter(item -> item.index >= 0)
					.map(item -> evaluations.get(item.index)).collect(Collectors.toList());
		}

		/**
		 * @return The expressions this instance references
		 */
		public Set<String> getReferences() {
			if (insideGetReferences || expression.getResolvedDependencies().isEmpty()) {
				return Collections.emptySet();
			}
			Set<String> itemRefs = new HashSet<>();
			insideGetReferences = true;
			expression.getResolvedDependencies().forEach(item -> {
				if (item != null) {
					itemRefs.add(item.name);
					if (item.index >= 0) {
						itemRefs.addAll(evaluations.get(item.index).getReferences());
					}
				}
			});
			insideGetReferences = false;
			return itemRefs;
		}

		/**
		 * Evaluates this instance
		 */
		public void evaluate() {
			value = expression.evaluate(true);
			namedItems.forEach(item -> {
				// Several names can share one expression index; each of them receives the value.
				if (item.index == index) {
					item.value = value;
				}
			});
		}

		/** Refers to an external table column */
		private static class TableReference {
			private final int tableIndex;
			private final Object columnId;
			private final TableDependencyManager dependencies;
			private Supplier<ObjectArray> supplier;

			public TableReference(int tableIndex, Object columnId, TableDependencyManager dependencies) {
				this.tableIndex = tableIndex;
				this.columnId = columnId;
				this.dependencies = dependencies;
				// Starts as the loader. After the first call it is replaced by a cached result or
				// a thrower, so loading is tried at most once.
				this.supplier = this::loadContent;
			}

			public ObjectArray getContent() {
				return supplier.get();
			}

			private ObjectArray loadContent() {
				try {
					TableManager table = dependencies.getResolved(tableIndex, "");
					// A table with no rows has no header and is treated like a missing column.
					if (table.size() == 0) {
						throw new IllegalArgumentException();
					}
					try (TableCache.Reader reader = table.getTableCache()) {
						List<Object> header = reader.readRow();
						int columnIndex = 0;
						// The first row is the header. The first header whose normalized text
						// equals columnId is used.
						while (columnIndex < header.size() && !columnId.equals(TableManager.normalize(header.get(columnIndex)))) {
							columnIndex++;
						}
						if (columnIndex >= header.size()) {
							throw new IllegalArgumentException();
						}
						List<Object> values = new ArrayList<>();
						List<Object> row = reader.readRow();
						while (row != null) {
							// Rows shorter than the header yield null, keeping one value per data
							// row.
							if (columnIndex < row.size()) {
								values.add(row.get(columnIndex));
							} else {
								values.add(null);
							}
							row = reader.readRow();
						}
						ObjectArray content = ObjectArray.fromList(values);
						supplier = () -> content;
					}
				} catch (IOException | RuntimeException e) {
					// IO or runtime failures are cached as a supplier that throws
					// InvalidReferenceException on every call. They are not retried.
					supplier = () -> { throw new ValueException.InvalidReferenceException(); };
				}
				// Goes through the replaced supplier so the first call returns or throws exactly
				// as later calls do.
				return getContent();
			}

		}

	}

}
