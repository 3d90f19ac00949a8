/*
 * Turns one cell's input text into a tree of nodes and evaluates it. Text starting with "=" is a
 * formula, parsed by recursive descent from comparisons through concatenation, sums, products,
 * powers and signs down to literals, arrays, calls and references. Text starting with "'" is kept
 * as a string, and anything else goes through general value parsing. Bare names become variables
 * or column dependencies, whose positions are filled later by resolveDependencies. Table
 * references queue callbacks that run once parsing succeeds, and evaluation returns errors as
 * values.
 */
package com.alneren.compiler;

import com.alneren.RawDataConsumer;
import com.alneren.StringTokenizer;
import com.alneren.TableColumn;
import com.alneren.TableConsumer;
import com.alneren.TableDependencyManager;
import com.alneren.TableManager;
import com.alneren.TableReferenceHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;

public class ValueExpression implements TableColumn.Provider {
	private final Node root;
	private final Map<String,?> variables;
	private final TableDependencyManager dependencies;
	private final TableManager parentTable;
	private final TableReferenceHandler tableRefHandler;
	/**
	 * Normalized ids of the columns referenced; a column node keeps its position in this list, and
	 * resolvedColumns holds the matching column at the same position.
	 */
	private final List<Object> dependentColumns;
	private List<TableColumn> resolvedColumns;
	/**
	 * Table registrations that nodes queue while parsing; the constructor runs them and then sets
	 * this to null.
	 */
	private List<Runnable> postProcessors;
	/**
	 * True only while the second argument of a vlookup call is parsed, so that a bare name there
	 * becomes a whole-table node.
	 */
	private boolean expectingTableRef;

	public ValueExpression(String expression, final Map<String,?> variables, TableDependencyManager dependencies, TableManager parentTable) {
		this(expression, variables, dependencies, parentTable, null);
	}
	public ValueExpression(String expression, final Map<String,?> variables, TableDependencyManager dependencies, TableManager parentTable, TableReferenceHandler tableRefHandler) {
		this.variables = variables;
		this.dependencies = dependencies;
		this.parentTable = parentTable;
		this.tableRefHandler = tableRefHandler;
		this.dependentColumns = new ArrayList<>();
		this.postProcessors = new ArrayList<>();

		if (expression.startsWith("=")) {
			this.root = initCalculation(expression.substring(1));
		} else if (expression.startsWith("'")) {
			this.root = initString(expression.substring(1));
		} else {
			this.root = initOther(expression);
		}

		// A failed parse runs none of the queued registrations, so it registers nothing with table
		// handlers or the dependency manager.
		if (!(this.root instanceof NodeError)) {
			this.postProcessors.forEach(Runnable::run);
		}
		this.postProcessors = null;
	}

	@Override
	public Object evaluate() {
		return evaluate(false);
	}

	public Object evaluate(boolean allowArrays) {
		try {
			// A root that is a NodeArray comes back as a whole object array only when arrays are
			// allowed; otherwise it is read through asObject.
			if (allowArrays && this.root instanceof NodeArray) {
				return ((NodeArray)this.root).asObjectArray();
			} else {
				return this.root.asObject();
			}
		} catch (ValueException e) {
			return e;
		} catch (Exception e) {
			return new ValueException.UnexpectedValueException();
		}
	}

	public static Object evaluate(String expression, final Map<String,?> variables) {
		if (expression == null) {
			return null;
		} else {
			// With no dependency manager or parent table, a bare name not found in variables turns
			// into a #NAME? error.
			return new ValueExpression(expression, variables, null, null).evaluate();
		}
	}

	private Node initString(String expression) {
		return new NodeString(expression);
	}

	private Node initOther(String expression) {
		// Only null, Boolean and Number results get typed nodes; any other result keeps the raw
		// input text rather than the parsed object.
		Object o = ValueParser.parseGeneral(expression);
		if (o == null) {
			return NodeNull.INSTANCE;
		} else if (o instanceof Boolean) {
			return new NodeBoolean((Boolean)o);
		} else if (o instanceof Number) {
			return new NodeNumeric((Number)o);
		} else {
			return new NodeString(expression);
		}
	}

	private Node initCalculation(String expression) {
		StringTokenizer tokenizer = new StringTokenizer(expression);
		// A quoted token's type is its quote character and its text is in sval; double quotes mark
		// string literals and single quotes mark quoted names.
		tokenizer.quoteChar('\"');
		tokenizer.quoteChar('\'');
		// Each listed character comes back as its own one-character token, so "<=" arrives as '<'
		// then '='.
		tokenizer.ordinaryChar('(', ')', '{', '}', ',', ';');
		tokenizer.ordinaryChar('+', '-', '*', '/', '^');
		tokenizer.ordinaryChar('!', '&', '=', '>', '<');
		try {
			Node res = parseExpression(tokenizer);
			// Leftover input after a complete expression, as in "1 2", turns the whole formula
			// into an error.
			if (tokenizer.nextToken() != StringTokenizer.TT_EOF) {
				return new NodeError();
			} else {
				return res.asNonNullNode();
			}
		} catch (ValueException e) {
			return new NodeError(e);
		} catch (IOException|RuntimeException e) {
			return new NodeError();
		}
	}

	private static boolean nextTokenOneOf(StringTokenizer tokenizer, int... expectedTypes) throws IOException {
		// Always consumes one token; when it returns false the caller must pushBack so that the
		// next level sees the token.
		Integer actualType = tokenizer.nextToken();
		return Arrays.stream(expectedTypes).anyMatch(actualType::equals);
	}

	private Node parseExpression(StringTokenizer tokenizer) throws IOException {
		Node res = parseConcatenation(tokenizer);
		// Comparisons have the lowest precedence and group from the left, so "1<2=TRUE" builds
		// (1<2)=TRUE.
		while (nextTokenOneOf(tokenizer, '<', '>', '=')) {
			int op1 = tokenizer.ttype;
			int op2 = tokenizer.nextToken();
			// Two-character operators arrive as two tokens and are joined here into <=, >= and <>.
			if ((op1 == '<' || op1 == '>') && op2 == '=') {
				res = ValueFunctions.create(op1, op2, res, parseConcatenation(tokenizer));
			} else if (op1 == '<' && op2 == '>') {
				res = ValueFunctions.create(op1, op2, res, parseConcatenation(tokenizer));
			} else {
				// The second token belongs to the right operand: in "a<3" the 3 is pushed back
				// before the right side is parsed.
				tokenizer.pushBack();
				res = ValueFunctions.create(op1, res, parseConcatenation(tokenizer));
			}
		}
		// Hands back the token that ended the loop, so the level above can read it, for example
		// parseParentheses checking for ')'.
		tokenizer.pushBack();
		return res;
	}

	private Node parseConcatenation(StringTokenizer tokenizer) throws IOException {
		Node res = parseArithmetic(tokenizer);
		// '&' binds more loosely than + and -, so "1+2&3" builds '&' over (1+2) and 3.
		while (tokenizer.nextToken() == '&') {
			res = ValueFunctions.create('&', res, parseArithmetic(tokenizer));
		}
		tokenizer.pushBack();
		return res;
	}

	private Node parseArithmetic(StringTokenizer tokenizer) throws IOException {
		Node res = parseTerm(tokenizer);
		while (nextTokenOneOf(tokenizer, '+', '-')) {
			res = ValueFunctions.create(tokenizer.ttype, res, parseTerm(tokenizer));
		}
		tokenizer.pushBack();
		return res;
	}

	private Node parseTerm(StringTokenizer tokenizer) throws IOException {
		Node res = parseFactor(tokenizer);
		while (nextTokenOneOf(tokenizer, '*', '/')) {
			res = ValueFunctions.create(tokenizer.ttype, res, parseFactor(tokenizer));
		}
		tokenizer.pushBack();
		return res;
	}

	private Node parseFactor(StringTokenizer tokenizer) throws IOException {
		Node res = parseExponent(tokenizer);
		// Powers bind more tightly than * and / and group from the left, so "2^3^2" builds
		// (2^3)^2.
		while (tokenizer.nextToken() == '^') {
			res = ValueFunctions.create('^', res, parseExponent(tokenizer));
		}
		tokenizer.pushBack();
		return res;
	}

	private Node parseExponent(StringTokenizer tokenizer) throws IOException {
		// A sign binds more tightly than ^, so "-2^2" builds (-2)^2. Only one sign is taken, and
		// "--1" fails because the second '-' is not an operand.
		if (nextTokenOneOf(tokenizer, '+', '-')) {
			return ValueFunctions.create(tokenizer.ttype, parseUnaryFactor(tokenizer));
		} else {
			tokenizer.pushBack();
			return parseUnaryFactor(tokenizer);
		}
	}

	private Node parseUnaryFactor(StringTokenizer tokenizer) throws IOException {
		// sval is saved before any lookahead, because a later nextToken replaces it.
		int ttype = tokenizer.nextToken();
		String sval = tokenizer.sval;

		if (ttype == '(') {
			return parseParentheses(tokenizer);
		} else if (ttype == '{') {
			return parseArray(tokenizer);
		} else if (ttype == '\"') {
			return new NodeString(sval);
		} else if (ttype == '\'') {
			return parseReference(sval, tokenizer);
		} else if (ttype != StringTokenizer.TT_WORD) {
			throw new ValueException.UnexpectedValueException();
		}

		// Keywords are tested before numbers and case is ignored, so "True" and "FALSE" are both
		// booleans.
		if (sval.equalsIgnoreCase("true")) {
			return new NodeBoolean(true);
		} else if (sval.equalsIgnoreCase("false")) {
			return new NodeBoolean(false);
		}

		try {
			// Any word that Double.parseDouble accepts is a number, so "1E3" gives 1000.0.
			return new NodeNumeric(Double.parseDouble(sval));
		} catch (NumberFormatException e) {}

		// A name directly followed by '(' is a function call; otherwise the lookahead is pushed
		// back and the name is a reference.
		if (tokenizer.nextToken() == '(') {
			return parseFunction(sval, tokenizer);
		} else {
			tokenizer.pushBack();
			return parseReference(sval, tokenizer);
		}
	}

	private Node parseParentheses(StringTokenizer tokenizer) throws IOException {
		Node res = parseExpression(tokenizer);
		if (tokenizer.nextToken() != ')') {
			throw new ValueException.UnexpectedValueException();
		} else {
			return res;
		}
	}

	private Node parseArray(StringTokenizer tokenizer) throws IOException {
		List<Node> arrayValues = new ArrayList<>();
		Integer columnCount = null;
		do {
			// Elements must be literal-type nodes; a reference passes only when it yields one,
			// such as a variable, so a column reference is rejected.
			Node value = parseArrayLiteral(tokenizer);
			if (value instanceof NodeString || value instanceof NodeNumeric || value instanceof NodeBoolean || value instanceof NodeError || value instanceof NodeNull) {
				arrayValues.add(value);
			} else {
				throw new ValueException.UnexpectedValueException();
			}

			// A ',' continues the current row. Any other token ends the row and is read again
			// below, so the loop condition can test it for ';'.
			if (tokenizer.nextToken() != ',') {
				tokenizer.pushBack();
				// The first row fixes the width, and each later row end only checks that the total
				// count is a multiple of it. In {1,2;3,4} the width is 2 and the totals 2 and 4
				// pass, while {1,2;3} fails at a total of 3.
				if (columnCount == null) {
					columnCount = arrayValues.size();
				} else if (arrayValues.size() % columnCount != 0) {
					throw new ValueException.UnexpectedValueException();
				}
				tokenizer.nextToken();
			}
		} while (tokenizer.ttype == ',' || tokenizer.ttype == ';');

		// The array must close with '}'; fromNodes receives the flat list in row order together
		// with the first row's width.
		if (tokenizer.ttype == '}') {
			return NodeArray.fromNodes(arrayValues, columnCount);
		} else {
			throw new ValueException.UnexpectedValueException();
		}
	}

	private Node parseArrayLiteral(StringTokenizer tokenizer) throws IOException {
		int ttype = tokenizer.nextToken();
		String sval = tokenizer.sval;
		if (ttype == '\"') {
			return new NodeString(sval);
		} else if (ttype == '\'') {
			return parseReference(sval, tokenizer);
		} else if (ttype == '-' || ttype == '+') {
			// Signs apply recursively and only to numbers, so "--1" gives 1 and "-TRUE" fails.
			Node value = parseArrayLiteral(tokenizer);
			if (value instanceof NodeNumeric) {
				return ttype == '-' ? new NodeNumeric(-value.asNumber()) : value;
			} else {
				throw new ValueException.UnexpectedValueException();
			}
		} else if (ttype != StringTokenizer.TT_WORD) {
			throw new ValueException.UnexpectedValueException();
		}
		if (sval.equalsIgnoreCase("true")) {
			return new NodeBoolean(true);
		} else if (sval.equalsIgnoreCase("false")) {
			return new NodeBoolean(false);
		}
		try {
			return new NodeNumeric(Double.parseDouble(sval));
		} catch (NumberFormatException e) {}
		return parseReference(sval, tokenizer);
	}

	private Node parseFunction(String name, StringTokenizer tokenizer) throws IOException {
		List<Node> args = new ArrayList<>();
		boolean expectingParm = true;
		boolean vlookup = name.toLowerCase(Locale.ROOT).equals("vlookup");
		while (tokenizer.nextToken() != ')') {
			// Reset for each token, so that only the second argument, while args.size() is 1,
			// turns bare names into tables.
			this.expectingTableRef = vlookup && args.size() == 1;
			// A comma only opens the next argument slot, so two arguments with no comma between
			// them, as in "F(1 2)", fail.
			if (tokenizer.ttype == ',') {
				expectingParm = true;
			} else if (expectingParm) {
				tokenizer.pushBack();
				args.add(parseExpression(tokenizer));
				expectingParm = false;
			} else {
				throw new ValueException.UnexpectedValueException();
			}
			this.expectingTableRef = false;
		}
		// A call with no arguments, such as "F()", passes an empty array.
		return ValueFunctions.create(name, args.toArray(Node[]::new));
	}

	private Node parseReference(String name, StringTokenizer tokenizer) throws IOException {
		// The name's location is taken before '!' is read, while the tokenizer still points at the
		// name.
		int[] nameLocation = tokenLocation(tokenizer);
		if (tokenizer.nextToken() == '!') {
			// "Table!Column" or "Table!'Column name'" refers to a column of another table, and
			// "Table!" alone refers to the whole table.
			if (nextTokenOneOf(tokenizer, StringTokenizer.TT_WORD, '\'')) {
				int[] columnLocation = tokenLocation(tokenizer);
				return new NodeTableReference(this, name, nameLocation, tokenizer.sval, columnLocation);
			} else {
				tokenizer.pushBack();
				return new NodeTable(this, name, nameLocation);
			}
		} else if (this.expectingTableRef) {
			tokenizer.pushBack();
			return new NodeTable(this, name, nameLocation);
		}
		tokenizer.pushBack();
		// containsKey is used, so a variable that is mapped to null still shadows a column of the
		// same name.
		if (this.variables.containsKey(name)) {
			Object value = this.variables.get(name);
			return Node.fromObject(value);
		} else {
			try {
				return new NodeColumn(this, name, nameLocation);
			} catch (ValueException ex) {
				return new NodeError(ex);
			}
		}
	}

	private int[] tokenLocation(StringTokenizer tokenizer) {
		int[] location = tokenizer.tokenLocation();
		// Both coordinates are raised by one, so [0,4] becomes [1,5].
		location[0]++;
		location[1]++;
		return location;
	}

	public void addTableReference(String tableName, int[] tableLocation, String columnName, int[] columnLocation, Consumer<Supplier<Object>> tableOutput) {
		// With no handler nothing is registered, so the reference keeps its default supplier and
		// evaluates to #NAME?.
		if (this.tableRefHandler != null) {
			this.tableRefHandler.addTableReference(tableName, columnName, tableOutput);
		}
	}

	public int addDependency(Object columnId, int[] columnLocation) {
		if (this.parentTable == null) {
			throw new ValueException.UnknownNameException();
		}
		// Ids are normalized first, so names that normalize to the same key share one slot;
		// registering a, b, a returns 0, 1, 0.
		columnId = TableManager.normalize(columnId);
		int index = this.dependentColumns.indexOf(columnId);
		if (index == -1) {
			index = this.dependentColumns.size();
			this.dependentColumns.add(columnId);
		}
		return index;
	}

	@Override
	public void resolveDependencies(Map<Object,TableColumn> columnMap) {
		// Positions stay aligned with dependentColumns; an id missing from the map becomes a null
		// entry, which column nodes report as #NAME?.
		this.resolvedColumns = this.dependentColumns.stream().map(columnId -> columnMap.get(columnId)).collect(Collectors.toList());
	}

	@Override
	public List<TableColumn> getResolvedDependencies() {
		return this.resolvedColumns;
	}

	static class NodeColumn extends Node {
		private final ValueExpression expression;
		private final int index;
		public NodeColumn(ValueExpression expression, String name, int[] location) {
			this.expression = expression;
			// The index is fixed at parse time and looked up in resolvedColumns on each
			// evaluation.
			this.index = expression.addDependency(name, location);
		}
		public TableManager getTable() {
			return this.expression.parentTable;
		}
		@Override public double asNumber() { return ValueCoercion.asNumber(asObject()); }
		@Override public boolean asBoolean() { return ValueCoercion.asBoolean(asObject()); }
		@Override public String asString() { return ValueCoercion.asString(asObject()); }

		@Override
		public Object asObject() {
			TableColumn column = this.expression.resolvedColumns.get(this.index);
			if (column == null) {
				throw new ValueException.UnknownNameException();
			} else {
				Object value = column.value;
				// An error stored in the referenced column is rethrown, so it carries through into
				// this expression's result.
				if (value instanceof ValueException) {
					throw (ValueException)value;
				} else {
					return value;
				}
			}
		}

		@Override public Node asNonNullNode() { return new NodeNonNull(this::asObject); }
	}

	static class NodeTableReference extends NodeObjectOp {
		/**
		 * Lets callers reject any node that is not a table column reference, with #REF!.
		 */
		public static NodeTableReference cast(Node node) {
			if (node instanceof NodeTableReference) {
				return (NodeTableReference)node;
			} else {
				throw new ValueException.InvalidReferenceException();
			}
		}

		private final String tableName;
		private final String columnName;
		private final TableDependencyManager dependencies;
		private boolean usedForAggregation = false;

		public NodeTableReference(ValueExpression expression, String tableName, int[] tableLocation, String columnName, int[] columnLocation) {
			this(tableName, columnName, expression.dependencies);

			// Registration waits until parsing ends, so a reference that aggregate has already
			// consumed is not registered with the handler as well.
			expression.postProcessors.add(() -> {
				if (!NodeTableReference.this.usedForAggregation) {
					expression.addTableReference(tableName, tableLocation, columnName, columnLocation, supplier -> this.supplier = supplier);
				}
			});
		}
		private NodeTableReference(String tableName, String columnName, TableDependencyManager dependencies) {
			// Until a handler or an aggregation installs a supplier, evaluating this node throws
			// #NAME?.
			super(() -> { throw new ValueException.UnknownNameException(); });
			this.tableName = tableName;
			this.columnName = columnName;
			this.dependencies = dependencies;
		}

		@Override
		public Node asNonNullNode() {
			return new NodeNonNull(this::asObject);
		}

		public Node aggregate(AggregateFunctions.Accumulator accumulator) {
			// A second aggregation over the same reference gets a fresh copy with its own consumer
			// and supplier, and the copy is what gets returned.
			if (this.usedForAggregation) {
				NodeTableReference clone = new NodeTableReference(this.tableName, this.columnName, this.dependencies);
				return clone.aggregate(accumulator);
			}
			if (this.dependencies != null) {
				this.dependencies.add(this.tableName, new TableConsumer() {
					private Integer columnIndex;
					private AggregateFunctions.Accumulator activeAccumulator = accumulator;
					@Override
					public void accept(List<Object> row) throws IOException {
						if (this.columnIndex == null) {
							this.columnIndex = findColumnIndex(NodeTableReference.this.columnName, row);
							if (this.columnIndex >= 0) {
								// The supplier reads activeAccumulator only when it is called, so
								// it sees every row added after this point.
								NodeTableReference.this.supplier = () -> this.activeAccumulator.result();
							}
						} else if (this.columnIndex >= 0) {
							Object cell = this.columnIndex < row.size() ? row.get(this.columnIndex) : null;
							// The accumulator that addNoThrow returns is the one used for the next
							// row.
							this.activeAccumulator = this.activeAccumulator.addNoThrow(cell);
						}
					}
				});
			}
			// Set even when there is no dependency manager, which still stops the queued handler
			// registration.
			this.usedForAggregation = true;
			return this;
		}

		private static int findColumnIndex(String columnName, List<Object> columnHeaders) {
			Object columnId = TableManager.normalize(columnName);
			for (int i = 0; i < columnHeaders.size(); i++) {
				// Returns the first header whose normalized form equals the normalized name; a
				// result of -1 makes the consumer ignore all rows and leaves the reference at
				// #NAME?.
				if (columnId.equals(TableManager.normalize(columnHeaders.get(i)))) {
					return i;
				}
			}
			return -1;
		}
	}

	static class NodeTable extends NodeStringOp {
		private final TableDependencyManager dependencies;
		private final String name;
		private boolean usedByConsumer = false;

		public NodeTable(ValueExpression expression, String name, int[] location) {
			// Until raw text arrives, reading this node throws #VALUE!.
			super(() -> { throw new ValueException.UnexpectedValueException(); });
			if (expression.dependencies == null) {
				throw new ValueException.UnknownNameException();
			}
			this.dependencies = expression.dependencies;
			this.name = name;

			// If no function attached its own consumer during parsing, the table is registered to
			// supply its raw text instead.
			expression.postProcessors.add(() -> {
				if (!NodeTable.this.usedByConsumer) {
					addDependency(new TextSheetConsumer());
				}
			});
		}

		public int addDependency(TableConsumer consumer) {
			// Marks the table as used, so the queued text consumer is not added as well, and
			// returns whatever the dependency manager's add returns.
			this.usedByConsumer = true;
			return this.dependencies.add(this.name, consumer);
		}

		private class TextSheetConsumer implements TableConsumer, RawDataConsumer {
			@Override public void accept(InputStream dataStream, String fileExt, String mimeType, Charset charset, JSONObject metadata) throws IOException {
				String text = IOUtils.toString(dataStream, charset);
				// Only plain-text data or an empty body replaces the supplier; any other type
				// keeps the #VALUE! default.
				if (mimeType.equals("text/plain") || text.isEmpty()) {
					NodeTable.this.supplier = () -> text;
				}
			}
			/**
			 * Parsed rows are ignored; only the raw stream is used.
			 */
			@Override public void accept(List<Object> row) throws IOException {}
		}
	}
}
