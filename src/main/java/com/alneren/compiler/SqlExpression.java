/*
 * Parses one SQL statement (SELECT, INSERT, UPDATE, DELETE or CREATE TABLE) with a
 * recursive-descent parser into Node trees. It also fills fields for the target tables, the
 * select, update, grouping and sort lists, the search condition, DISTINCT and LIMIT. Column
 * references are not bound while parsing: each NodeColumn reserves a slot through addDependency,
 * and resolveDependencies must fill those slots (and expand '*' items) before such nodes are
 * evaluated or getSelectNodes is called. INSERT and CREATE store a RowGenerator that hands a
 * consumer a header row of column names followed by data rows. Parse errors are thrown as the
 * nested unchecked Exception, with a line:column position.
 */
package com.alneren.compiler;

import com.alneren.StringTokenizer;
import com.alneren.TableConsumer;
import com.alneren.TableManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import static com.alneren.StringTokenizer.TT_EOF;
import static com.alneren.StringTokenizer.TT_WORD;

public class SqlExpression {

    /**
     * Both the keys of dependentColumns and NodeColumnSet qualifiers go through this, so every
     * lookup side must normalize the same way.
     */
    public static Object normalize(Object name) {
        return TableManager.normalize(name);
    }

    /**
     * Returns null for nodes that are not Named, such as a select expression without AS.
     */
    public static String getNodeName(Node node) {
        return node instanceof Named ? ((Named) node).getName() : null;
    }

    /**
     * True only for a bare '*', which parsePrimary builds as NodeColumnSet(null); 't.*' has a
     * qualifier and gives false.
     */
    public static boolean isStar(Node node) {
        return node instanceof NodeColumnSet && ((NodeColumnSet) node).qualifier == null;
    }

    public enum Op {
        SELECT, INSERT, UPDATE, DELETE, CREATE
    }

    /**
     * A bound column: it has a name, get yields its current value and accept receives a value. A
     * resolved NodeColumn delegates its value to one of these.
     */
    public interface ColumnReference extends Named, Supplier<Object>, Consumer<Object> {

    }

    private final Map<String, ?> variables;
    private final Op operation;
    private final List<TableReference> targetTables = new ArrayList<>();
    private final List<SqlFunctions.Aggregation> aggregations = new ArrayList<>();
    private final List<Node> selectNodes = new ArrayList<>();
    private final List<Node> updateNodes = new ArrayList<>();
    private final List<Node> groupingNodes = new ArrayList<>();
    private final List<Node> sortNodes = new ArrayList<>();
    /**
     * Kept parallel to sortNodes: entry i is true only when sort key i was followed by DESC.
     */
    private final List<Boolean> sortReversals = new ArrayList<>();
    /**
     * Assigned only by parseInsert and parseCreate.
     */
    private RowGenerator insertRowGenerator;
    private Node searchCondition;
    private boolean distinct;
    private Optional<Integer> limit = Optional.empty();
    /**
     * Normalized qualifier, then normalized column name, then index into resolvedColumns;
     * unqualified names sit under normalize(null). Every NodeColumn with the same qualifier and
     * name shares one index.
     */
    private final Map<Object, Map<Object, Integer>> dependentColumns = new HashMap<>();
    /**
     * One slot per dependency index, null until resolveDependencies binds a column to it.
     */
    private final List<ColumnReference> resolvedColumns = new ArrayList<>();

    /**
     * Parses a complete statement from text; the whole input must be consumed.
     */
    public SqlExpression(String expression, Map<String, ?> variables) {
        this.variables = variables;
        this.operation = init(expression);
    }

    /**
     * Used for nested SELECTs: it shares the caller's tokenizer, parses one statement and stops,
     * leaving tokens such as a closing ')' for the caller. The nested expression keeps its own
     * dependency slots.
     */
    public SqlExpression(StringTokenizer tokenizer, Map<String, ?> variables) {
        this.variables = variables;
        this.operation = parseStatement(tokenizer);
    }

    public Op getOperation() {
        return operation;
    }

    public List<TableReference> getTargetTables() {
        return targetTables;
    }

    public String getTargetTableName() {
        // Index 0 is the first FROM item, or the sole target of INSERT, UPDATE, DELETE or CREATE.
        return targetTables.get(0).getName();
    }

    public List<SqlFunctions.Aggregation> getAggregations() {
        return aggregations;
    }

    /**
     * Builds a new list on every call, replacing each '*' or 't.*' item with its expansion.
     * Example: 'SELECT a, *' over a table bound with columns x and y gives [a, x, y]. getNodes
     * throws if no resolveDependencies call matched that qualifier.
     */
    public List<Node> getSelectNodes() {
        List<Node> expandedSelectNodes = new ArrayList<>();
        selectNodes.forEach(node -> {
            if (node instanceof NodeColumnSet) {
                expandedSelectNodes.addAll(((NodeColumnSet) node).getNodes());
            } else {
                expandedSelectNodes.add(node);
            }
        });
        return expandedSelectNodes;
    }

    public List<Node> getUpdateNodes() {
        return updateNodes;
    }

    public List<Node> getGroupingNodes() {
        return groupingNodes;
    }

    public List<Node> getSortNodes() {
        return sortNodes;
    }

    public List<Boolean> getSortReversals() {
        return sortReversals;
    }

    public void getInsertRows(TableConsumer consumer) throws IOException {
        // The consumer gets the column-name header list first, then each row.
        insertRowGenerator.run(consumer);
    }

    public Node getSearchCondition() {
        // Without WHERE a constant true node is returned, so callers can always evaluate the
        // condition.
        if (searchCondition == null) {
            return new NodeBoolean(true);
        }
        return searchCondition;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public Optional<Integer> getLimit() {
        return limit;
    }

    private Op init(String expression) {
        StringTokenizer tokenizer = new StringTokenizer(expression);

        // Double quotes and square brackets make quoted identifier tokens ('[' text is handled as
        // a variable in parsePrimary), and single quotes make string literals.
        tokenizer.quoteChar('"');
        tokenizer.quoteChar('\'');
        tokenizer.quoteCharPair('[', ']');
        // Punctuation and operators are ordinary single-character tokens; the parser rebuilds
        // '<=', '>=', '<>' and '||' from consecutive tokens.
        tokenizer.ordinaryChar('(', ')', ',', '.', ';');
        tokenizer.ordinaryChar('+', '-', '*', '/');
        tokenizer.ordinaryChar('=', '>', '<');
        tokenizer.ordinaryChar('|');
        tokenizer.ordinaryChar('@');

        Op type = parseStatement(tokenizer);
        // The trailing ';' is optional because nextTokenEquals pushes back any other token.
        nextTokenEquals(tokenizer, ';');
        // Anything after the statement and its optional ';' is rejected.
        if (tokenizer.nextToken() != TT_EOF) {
            throw new Exception("Unexpected token", tokenizer);
        }

        return type;
    }

    private Op parseStatement(StringTokenizer tokenizer) {
        // The command word is matched case-insensitively; each parse method fills this object's
        // fields and returns its Op.
        int ttype = tokenizer.nextToken();
        if (ttype != TT_WORD) {
            throw new Exception("Expected command name", tokenizer);
        }
        String command = tokenizer.sval.toUpperCase();
        switch (command) {
            case "SELECT":
                return parseSelect(tokenizer);
            case "INSERT":
                return parseInsert(tokenizer);
            case "UPDATE":
                return parseUpdate(tokenizer);
            case "DELETE":
                return parseDelete(tokenizer);
            case "CREATE":
                return parseCreate(tokenizer);
            default:
                throw new Exception("Unknown command " + command, tokenizer);
        }
    }

    /*
     SELECT [DISTINCT] <expression> [AS <name>] [, <expression> [AS <name>]] FROM <source> [WHERE <expression>]
     [GROUP BY <name> [, <name>]] [ORDER BY <name> [ASC|DESC] [, <name> [ASC|DESC]]] [LIMIT <limit>]
     */
    private Op parseSelect(StringTokenizer tokenizer) {
        // nextTokenEquals consumes DISTINCT only when present, so its absence costs nothing.
        distinct = nextTokenEquals(tokenizer, "DISTINCT");
        do {
            Node node = parseExpression(tokenizer);
            if (nextTokenEquals(tokenizer, "AS")) {
                String name = parseIdentifier(tokenizer);
                // With AS the expression is wrapped so getNodeName returns the alias.
                node = new NodeWithName(node, name);
            }
            selectNodes.add(node);
        } while (nextTokenEquals(tokenizer, ','));
        expectTokenEquals(tokenizer, "FROM");
        do {
            // Every FROM item and every join after it becomes one flat entry in targetTables, in
            // source order; joins carry their join type and ON filter.
            targetTables.add(parseTableReference(tokenizer, true));
            while (nextTokenOneOf(tokenizer, "INNER", "LEFT", "RIGHT", "FULL", "JOIN")) {
                // tokenizer.sval still holds the join keyword nextTokenOneOf just matched.
                targetTables.add(parseTableJoin(tokenizer.sval, tokenizer));
            }
        } while (nextTokenEquals(tokenizer, ','));
        if (nextTokenEquals(tokenizer, "WHERE")) {
            searchCondition = parseExpression(tokenizer);
        }
        if (nextTokenEquals(tokenizer, "GROUP")) {
            expectTokenEquals(tokenizer, "BY");
            do {
                // GROUP BY and ORDER BY accept only column references, optionally qualified, not
                // general expressions.
                groupingNodes.add(parseReference(parseIdentifier(tokenizer), tokenizer));
            } while (nextTokenEquals(tokenizer, ','));
        }
        if (nextTokenEquals(tokenizer, "ORDER")) {
            expectTokenEquals(tokenizer, "BY");
            do {
                sortNodes.add(parseReference(parseIdentifier(tokenizer), tokenizer));
                // When neither ASC nor DESC follows, nextTokenOneOf pushes the token back and the
                // && short-circuits to false, so the default is ascending.
                sortReversals.add(nextTokenOneOf(tokenizer, "ASC", "DESC") && tokenizer.sval.equalsIgnoreCase("DESC"));
            } while (nextTokenEquals(tokenizer, ','));
        }
        if (nextTokenEquals(tokenizer, "LIMIT")) {
            // Only an unsigned decimal word is accepted here.
            limit = Optional.of(parseInteger(tokenizer));
        }
        return Op.SELECT;
    }

    private Op parseInsert(StringTokenizer tokenizer) {
        expectTokenEquals(tokenizer, "INTO");
        targetTables.add(parseTableReference(tokenizer, false));
        // Stays empty when no column list is given; the header row handed to the consumer is then
        // empty too.
        List<Object> columnNames = new ArrayList<>();
        if (nextTokenEquals(tokenizer, '(')) {
            do {
                columnNames.add(parseIdentifier(tokenizer));
            } while (nextTokenEquals(tokenizer, ','));
            expectTokenEquals(tokenizer, ')');
        }
        if (nextTokenEquals(tokenizer, "SELECT")) {
            // Pushed back so the nested parser reads SELECT as its own command word.
            tokenizer.pushBack();
            SqlExpression select = new SqlExpression(tokenizer, variables);
            // The nested select runs each time getInsertRows is called, not at parse time. Its
            // first row is its header and is replaced by columnNames; every later row passes
            // through unchanged.
            insertRowGenerator = consumer -> {
                SqlExecutor selectExecutor = SqlExecutor.get().createWith(select);
                boolean[] gotHeader = {false};
                selectExecutor.executeSelect(row -> {
                    if (gotHeader[0]) {
                        consumer.accept(row);
                    } else {
                        consumer.accept(columnNames);
                        gotHeader[0] = true;
                    }
                });
            };
        } else {
            List<List<Node>> values = new ArrayList<>();
            expectTokenEquals(tokenizer, "VALUES");
            do {
                expectTokenEquals(tokenizer, '(');
                List<Node> row = new ArrayList<>();
                do {
                    row.add(parseExpression(tokenizer));
                } while (nextTokenEquals(tokenizer, ','));
                values.add(row);
                // Each VALUES row must match the column list length when a list exists; e.g. (a,
                // b) with VALUES (1, 2, 3) fails. Without a list any length is accepted.
                if (!columnNames.isEmpty() && columnNames.size() != row.size()) {
                    throw new Exception("Incorrect number of values", tokenizer);
                }
                expectTokenEquals(tokenizer, ')');
            } while (nextTokenEquals(tokenizer, ','));
            insertRowGenerator = consumer -> {
                consumer.accept(columnNames);
                for (List<Node> valueRow : values) {
                    // Cell expressions are evaluated only when the generator runs, each turned
                    // into a plain object by asObject.
                    consumer.accept(valueRow.stream().map(cell -> cell.asObject()).collect(Collectors.toList()));
                }
            };
        }
        return Op.INSERT;
    }

    /*
     UPDATE <table name> SET <column name> = <expression> [, <column name> = <expression>] [WHERE <expression>]
     */
    private Op parseUpdate(StringTokenizer tokenizer) {
        // UPDATE, DELETE and CREATE targets take no correlation name.
        targetTables.add(parseTableReference(tokenizer, false));
        expectTokenEquals(tokenizer, "SET");
        do {
            String columnName = parseIdentifier(tokenizer);
            expectTokenEquals(tokenizer, '=');
            Node node = parseExpression(tokenizer);
            // Each assignment is kept as a node named after the target column whose value is the
            // right-hand expression.
            updateNodes.add(new NodeWithName(node, columnName));
        } while (nextTokenEquals(tokenizer, ','));
        if (nextTokenEquals(tokenizer, "WHERE")) {
            searchCondition = parseExpression(tokenizer);
        }
        return Op.UPDATE;
    }

    /*
     DELETE FROM <table name> [WHERE <expression>]
     */
    private Op parseDelete(StringTokenizer tokenizer) {
        expectTokenEquals(tokenizer, "FROM");
        targetTables.add(parseTableReference(tokenizer, false));
        if (nextTokenEquals(tokenizer, "WHERE")) {
            searchCondition = parseExpression(tokenizer);
        }
        return Op.DELETE;
    }

    /*
     CREATE TABLE <table name> [(<column name> [<data type>] [, <column name> [<data type>]]...)] [AS <select>]
     */
    private Op parseCreate(StringTokenizer tokenizer) {
        expectTokenEquals(tokenizer, "TABLE");
        targetTables.add(parseTableReference(tokenizer, false));
        List<Object> columnNames = new ArrayList<>();
        boolean columnNamesHaveDataTypes = false;
        if (nextTokenEquals(tokenizer, '(')) {
            do {
                columnNames.add(parseIdentifier(tokenizer));
                // After a column name, every following word counts as part of a data type, e.g. 'x
                // DOUBLE PRECISION'. A parenthesized integer list after a type word, as in
                // VARCHAR(20) or DECIMAL(10,2), is checked and discarded. The first non-word token
                // ends the loop and is pushed back.
                while (tokenizer.nextToken() == TT_WORD) {
                    columnNamesHaveDataTypes = true;
                    if (nextTokenEquals(tokenizer, '(')) {
                        do {
                            parseInteger(tokenizer);
                        } while (nextTokenEquals(tokenizer, ','));
                        expectTokenEquals(tokenizer, ')');
                    }
                }
                tokenizer.pushBack();
            } while (nextTokenEquals(tokenizer, ','));
            expectTokenEquals(tokenizer, ')');
        }
        if (nextTokenEquals(tokenizer, "AS")) {
            // Typed column lists cannot be combined with AS; only a bare name list can rename the
            // select's columns.
            if (columnNamesHaveDataTypes) {
                throw new Exception("Unexpected token", tokenizer);
            }
            SqlExpression select = new SqlExpression(tokenizer, variables);
            insertRowGenerator = consumer -> {
                SqlExecutor selectExecutor = SqlExecutor.get().createWith(select);
                // With no column list gotHeader starts true, so the select's own header passes
                // through; otherwise that first row is replaced by columnNames.
                boolean[] gotHeader = {columnNames.isEmpty()};
                selectExecutor.executeSelect(row -> {
                    if (gotHeader[0]) {
                        consumer.accept(row);
                    } else {
                        consumer.accept(columnNames);
                        gotHeader[0] = true;
                    }
                });
            };
        } else {
            // Without AS only the header row is emitted, so the table gets its columns and no
            // rows.
            insertRowGenerator = consumer -> consumer.accept(columnNames);
        }
        return Op.CREATE;
    }

    /*
     <term> {OR <term>}
     */
    private Node parseExpression(StringTokenizer tokenizer) {
        // A single term is returned unwrapped; 'a OR b OR c' becomes one n-ary '|' node over [a,
        // b, c], not nested binary nodes.
        Node term = parseBooleanTerm(tokenizer);
        if (!nextTokenEquals(tokenizer, "OR")) {
            return term;
        }
        List<Node> terms = new ArrayList<>();
        terms.add(term);
        do {
            terms.add(parseBooleanTerm(tokenizer));
        } while (nextTokenEquals(tokenizer, "OR"));
        return SqlFunctions.create('|', terms.toArray(Node[]::new));
    }

    /*
     <factor> {AND <factor>}
     */
    private Node parseBooleanTerm(StringTokenizer tokenizer) {
        // Same flattening as OR, with '&' as the operator.
        Node factor = parseBooleanFactor(tokenizer);
        if (!nextTokenEquals(tokenizer, "AND")) {
            return factor;
        }
        List<Node> factors = new ArrayList<>();
        factors.add(factor);
        do {
            factors.add(parseBooleanFactor(tokenizer));
        } while (nextTokenEquals(tokenizer, "AND"));
        return SqlFunctions.create('&', factors.toArray(Node[]::new));
    }

    /*
     [NOT] <test>
     */
    private Node parseBooleanFactor(StringTokenizer tokenizer) {
        // Consumes at most one NOT before the test.
        if (!nextTokenEquals(tokenizer, "NOT")) {
            return parseBooleanTest(tokenizer);
        }
        Node test = parseBooleanTest(tokenizer);
        return SqlFunctions.create('!', test);
    }

    /*
     <primary> IS [NOT] (TRUE|FALSE)
     */
    private Node parseBooleanTest(StringTokenizer tokenizer) {
        Node primary = parseBooleanPrimary(tokenizer);
        if (!nextTokenEquals(tokenizer, "IS")) {
            return primary;
        }
        if (nextTokenEquals(tokenizer, "NOT")) {
            // IS NOT maps to the two-character '<','>' operator and IS to '=', both comparing
            // against TRUE or FALSE.
            return SqlFunctions.create('<', '>', primary, parseTruthValue(tokenizer));
        }
        return SqlFunctions.create('=', primary, parseTruthValue(tokenizer));
    }

    /*
     <arith> {<comp> <arith>}
     | <arith> [NOT] (LIKE|IN) ...
     | <arith> IS [NOT] NULL
     */
    private Node parseBooleanPrimary(StringTokenizer tokenizer) {
        // Order matters: LIKE/IN first, then NOT (which must lead to LIKE or IN), then IS, then
        // comparison operators.
        Node res = parseArithmetic(tokenizer);
        if (nextTokenOneOf(tokenizer, "LIKE", "IN")) {
            return parseLikeInPredicate(res, tokenizer);
        }
        if (nextTokenEquals(tokenizer, "NOT")) {
            // The word after NOT is read without a check; parseLikeInPredicate then throws unless
            // it is LIKE or IN.
            tokenizer.nextToken();
            return SqlFunctions.create('!', parseLikeInPredicate(res, tokenizer));
        }
        if (nextTokenEquals(tokenizer, "IS")) {
            boolean notNull = nextTokenEquals(tokenizer, "NOT");
            // IS [NOT] NULL compares against a NodeNull; any other word must be TRUE or FALSE.
            Node value = nextTokenEquals(tokenizer, "NULL") ? new NodeNull() : parseTruthValue(tokenizer);
            if (notNull) {
                return SqlFunctions.create('<', '>', res, value);
            }
            return SqlFunctions.create('=', res, value);
        }
        // Each comparison arrives as single-character tokens, and the second token decides the
        // operator: '<=', '>=' and '<>' use both, otherwise the second is pushed back. Example: 'a
        // <> 3' gives create('<', '>', a, 3). The loop makes chains left-associative, so 'a < b =
        // c' is ((a < b) = c).
        while (nextTokenOneOf(tokenizer, '<', '>', '=')) {
            int op1 = tokenizer.ttype;
            int op2 = tokenizer.nextToken();
            if ((op1 == '<' || op1 == '>') && op2 == '=') {
                res = SqlFunctions.create(op1, op2, res, parseArithmetic(tokenizer));
            } else if (op1 == '<' && op2 == '>') {
                res = SqlFunctions.create(op1, op2, res, parseArithmetic(tokenizer));
            } else {
                tokenizer.pushBack();
                res = SqlFunctions.create(op1, res, parseArithmetic(tokenizer));
            }
        }
        tokenizer.pushBack();
        return res;
    }

    /*
     LIKE <expression>
     IN (<expression>|<select>)
     */
    private Node parseLikeInPredicate(Node lhs, StringTokenizer tokenizer) {
        // Expects the LIKE or IN word to be the current token.
        if (tokenizer.ttype == TT_WORD) {
            if (tokenizer.sval.equalsIgnoreCase("LIKE")) {
                // The pattern is parsed as an arithmetic expression, so concatenation is allowed
                // but boolean operators are not.
                return SqlFunctions.create("LIKE", lhs, parseArithmetic(tokenizer));
            }
            if (tokenizer.sval.equalsIgnoreCase("IN")) {
                return parseInPredicate(lhs, tokenizer);
            }
        }
        throw new Exception("Unexpected token", tokenizer);
    }

    /*
     IN (<expression> {, <expression>})
     | IN (<select>)
     */
    private Node parseInPredicate(Node lhs, StringTokenizer tokenizer) {
        expectTokenEquals(tokenizer, '(');
        Node res;
        if (nextTokenEquals(tokenizer, "SELECT")) {
            tokenizer.pushBack();
            // The nested select stops at its own end, leaving the ')' for the check below.
            SqlExpression rhs = new SqlExpression(tokenizer, variables);
            res = new NodeSelectMatcher(lhs, rhs);
        } else {
            List<Node> rhs = new ArrayList<>();
            do {
                rhs.add(parseExpression(tokenizer));
            } while (nextTokenEquals(tokenizer, ','));
            // Evaluated lazily per row: the left side is computed once and compared with
            // Objects.equals to each list value until the first match, so null matches null here.
            res = new NodeBooleanOp(() -> {
                Object lhsValue = lhs.asObject();
                return rhs.stream().map(Node::asObject).anyMatch(value -> Objects.equals(lhsValue, value));
            });
        }
        expectTokenEquals(tokenizer, ')');
        return res;
    }

    private Node parseTruthValue(StringTokenizer tokenizer) {
        if (tokenizer.nextToken() == TT_WORD) {
            // TRUE and FALSE are matched case-insensitively.
            if (tokenizer.sval.equalsIgnoreCase("true")) {
                return new NodeBoolean(true);
            }
            if (tokenizer.sval.equalsIgnoreCase("false")) {
                return new NodeBoolean(false);
            }
        }
        throw new Exception("Expected truth value", tokenizer);
    }

    /*
     <term> {('+' | '-' | '||') <term>}
     */
    private Node parseArithmetic(StringTokenizer tokenizer) {
        Node res = parseTerm(tokenizer);
        // '||' arrives as two '|' tokens and the second is required, so a lone '|' is an error.
        // The two-argument char form builds concatenation, unlike OR's single '|' form. All
        // operators here are left-associative: 'a - b - c' is ((a - b) - c).
        while (nextTokenOneOf(tokenizer, '+', '-', '|')) {
            if (tokenizer.ttype == '|') {
                expectTokenEquals(tokenizer, '|');
                res = SqlFunctions.create('|', '|', res, parseTerm(tokenizer));
            } else {
                res = SqlFunctions.create(tokenizer.ttype, res, parseTerm(tokenizer));
            }
        }
        return res;
    }

    /*
     <factor> {('*' | '/') <factor>}
     */
    private Node parseTerm(StringTokenizer tokenizer) {
        Node res = parseFactor(tokenizer);
        // Left-associative as well: 'a / b * c' is ((a / b) * c).
        while (nextTokenOneOf(tokenizer, '*', '/')) {
            res = SqlFunctions.create(tokenizer.ttype, res, parseFactor(tokenizer));
        }
        return res;
    }

    /*
     [('+' | '-')] <primary>
     | <primary>
     */
    private Node parseFactor(StringTokenizer tokenizer) {
        if (nextTokenOneOf(tokenizer, '+', '-')) {
            // A sign binds to the primary alone, so '-a * b' parses as ((-a) * b).
            return SqlFunctions.create(tokenizer.ttype, parsePrimary(tokenizer));
        }
        return parsePrimary(tokenizer);
    }

    /*
     <identifier>
     | <identifier>'(' [<expression>] [, <expression>] ')'
     | <identifier>'.'<identifier>
     | <variable>
     | <number>
     | '('<expression>')'
     */
    private Node parsePrimary(StringTokenizer tokenizer) {
        int ttype = tokenizer.nextToken();
        // sval is saved before any lookahead overwrites it.
        String sval = tokenizer.sval;
        if (ttype == '(') {
            return parseParentheses(tokenizer);
        }
        if (ttype == '[') {
            return parseVariable(sval, tokenizer);
        }
        if (ttype == '@') {
            return parseVariable(parseIdentifier(tokenizer), tokenizer);
        }
        if (ttype == '"') {
            // A double-quoted word is always a column reference, never a function call or keyword;
            // '"true"' names a column.
            return parseReference(sval, tokenizer);
        }
        if (ttype == '\'') {
            return new NodeString(sval);
        }
        if (ttype == '*') {
            // A bare '*' becomes an unqualified column set, expanded later by resolveDependencies.
            return new NodeColumnSet(null);
        }
        if (ttype == '.') {
            // Handles numbers that start with a point, such as '.5'.
            return parseNumber(tokenizer, "", true);
        }
        if (ttype != TT_WORD) {
            throw new Exception("Expected identifier", tokenizer);
        }
        if (sval.equalsIgnoreCase("true")) {
            return new NodeBoolean(true);
        }
        if (sval.equalsIgnoreCase("false")) {
            return new NodeBoolean(false);
        }
        if (sval.equalsIgnoreCase("unknown")) {
            return new NodeNull();
        }
        // Numbers come as words starting with a digit, and because '.' is ordinary, '3.14' arrives
        // as '3', '.', '14' and parseNumber joins them.
        if (sval.charAt(0) >= '0' && sval.charAt(0) <= '9') {
            return parseNumber(tokenizer, sval, nextTokenEquals(tokenizer, '.'));
        }
        // A word directly followed by '(' is a function call.
        if (nextTokenEquals(tokenizer, '(')) {
            return parseFunction(sval, tokenizer);
        }
        return parseReference(sval, tokenizer);
    }

    private Node parseParentheses(StringTokenizer tokenizer) {
        Node res = parseExpression(tokenizer);
        expectTokenEquals(tokenizer, ')');
        return res;
    }

    private Node parseNumber(StringTokenizer tokenizer, String integerPart, boolean hasDecimal) {
        // Every number becomes a double. The tokenizer splits on '+' and '-', so an exponent is
        // rejoined. Example: '1.5E+3' arrives as '1', '.', '5E', '+', '3'; this builds '1.5E',
        // then '1.5E+3', giving 1500.0. Only an uppercase trailing E triggers the join. '3.' with
        // no fraction becomes 3.0.
        String fullNumber = integerPart;
        if (hasDecimal) {
            fullNumber += ".";
            if (tokenizer.nextToken() == TT_WORD) {
                fullNumber += tokenizer.sval;
            } else {
                tokenizer.pushBack();
            }
        }
        if (fullNumber.endsWith("E") && nextTokenOneOf(tokenizer, '+', '-')) {
            fullNumber += (char) tokenizer.ttype;
            if (tokenizer.nextToken() == TT_WORD) {
                fullNumber += tokenizer.sval;
            } else {
                tokenizer.pushBack();
            }
        }
        return new NodeNumeric(Double.parseDouble(fullNumber));
    }

    private Node parseFunction(String name, StringTokenizer tokenizer) {
        List<Node> args = new ArrayList<>();
        boolean expectingParm = true;
        // A comma re-arms expectingParm; two expressions with no comma between them throw
        // "Expected ')'". f() yields an empty argument list.
        while (tokenizer.nextToken() != ')') {
            if (tokenizer.ttype == ',') {
                expectingParm = true;
                continue;
            }
            if (!expectingParm) {
                throw new Exception("Expected ')'", tokenizer);
            }
            tokenizer.pushBack();
            args.add(parseExpression(tokenizer));
            expectingParm = false;
        }
        // SqlFunctions.create resolves the name. Every Aggregation result is recorded, including
        // ones nested inside larger expressions.
        Node res = SqlFunctions.create(name, args.toArray(Node[]::new));
        if (res instanceof SqlFunctions.Aggregation) {
            aggregations.add((SqlFunctions.Aggregation) res);
        }
        return res;
    }

    private Node parseVariable(String name, StringTokenizer tokenizer) {
        // The value is looked up once here and baked in as a constant node via Node.fromObject, so
        // later changes to the map do not reach this expression.
        if (!variables.containsKey(name)) {
            throw new Exception(String.format("Unknown variable name '%s'", name), tokenizer);
        }
        Object value = variables.get(name);
        return Node.fromObject(value);
    }

    private Node parseReference(String name, StringTokenizer tokenizer) {
        // The name was already read by the caller. Example: 't.x' gives NodeColumn(this, "x", "t")
        // and 't.*' gives NodeColumnSet("t").
        if (!nextTokenEquals(tokenizer, '.')) {
            return new NodeColumn(this, name, null);
        }
        int ttype = tokenizer.nextToken();
        if (ttype == '"' || ttype == TT_WORD) {
            return new NodeColumn(this, tokenizer.sval, name);
        }
        if (ttype == '*') {
            return new NodeColumnSet(name);
        }
        throw new Exception("Expected identifier", tokenizer);
    }

    /*
     <join type> <reference> [[AS] <correlation name>] ON <expression>
     */
    private TableReference parseTableJoin(String joinType, StringTokenizer tokenizer) {
        // A bare JOIN means INNER, LEFT/RIGHT/FULL may take OUTER, and each form must reach JOIN.
        // The join word is later upper-cased for JoinType.valueOf.
        if (joinType.equalsIgnoreCase("JOIN")) {
            joinType = "INNER";
        } else {
            if (!joinType.equalsIgnoreCase("INNER")) {
                nextTokenEquals(tokenizer, "OUTER");
            }
            expectTokenEquals(tokenizer, "JOIN");
        }
        TableReference childTable = parseTableReference(tokenizer, true);
        expectTokenEquals(tokenizer, "ON");
        // The ON condition is stored on the joined table's reference, not on the statement's
        // search condition.
        childTable.setFilter(joinType, parseExpression(tokenizer));
        return childTable;
    }

    /*
     <identifier> [[AS] <correlation name>]
     */
    private TableReference parseTableReference(StringTokenizer tokenizer, boolean withCorrelationName) {
        String name = parseIdentifier(tokenizer);
        String correlationName = name;
        if (withCorrelationName) {
            // Reserved words end alias detection, so in 'FROM t WHERE ...' WHERE is not taken as
            // an alias. Example: 'people p' and 'people AS p' give correlation name p; 'people
            // JOIN ...' keeps 'people'.
            Set<String> reserved = Set.of("JOIN", "INNER", "LEFT", "RIGHT", "FULL", "ON", "USING", "WHERE", "GROUP", "ORDER",
                    "LIMIT");
            int ttype = tokenizer.nextToken();
            if (ttype == TT_WORD && reserved.contains(tokenizer.sval.toUpperCase())) {
                tokenizer.pushBack();
            } else {
                if (ttype == TT_WORD && tokenizer.sval.equalsIgnoreCase("AS")) {
                    ttype = tokenizer.nextToken();
                }
                if (ttype == TT_WORD || ttype == '"') {
                    correlationName = tokenizer.sval;
                } else {
                    // A non-word token such as ',' or ';' is pushed back, and the table name
                    // serves as its own correlation name.
                    tokenizer.pushBack();
                }
            }
        }
        return new TableReference(name, correlationName);
    }

    private String parseIdentifier(StringTokenizer tokenizer) {
        // Accepts a bare word or a double-quoted identifier and returns it as written;
        // normalization happens only where keys are built.
        int ttype = tokenizer.nextToken();
        if (ttype != '"' && ttype != TT_WORD) {
            throw new Exception("Expected identifier", tokenizer);
        }
        return tokenizer.sval;
    }

    private int parseInteger(StringTokenizer tokenizer) {
        if (tokenizer.nextToken() != TT_WORD) {
            throw new Exception("Expected integer", tokenizer);
        }
        try {
            // A NumberFormatException is rethrown as a parse error carrying the token location.
            return Integer.parseUnsignedInt(tokenizer.sval);
        } catch (NumberFormatException e) {
            throw new Exception("Expected integer", tokenizer);
        }
    }

    /**
     * Returns a stable slot index; repeated references share it. Example: 'x', then 't.x', then
     * 'x' get slots 0, 1, 0. A new slot holds null until bound.
     */
    private int addDependency(Object columnId, Object qualifierId) {
        Map<Object, Integer> qualifiedColumnSet = dependentColumns.get(qualifierId);
        if (qualifiedColumnSet == null) {
            qualifiedColumnSet = new HashMap<>();
            dependentColumns.put(qualifierId, qualifiedColumnSet);
        }
        Integer index = qualifiedColumnSet.get(columnId);
        if (index == null) {
            index = resolvedColumns.size();
            resolvedColumns.add(null);
            qualifiedColumnSet.put(columnId, index);
        }
        return index;
    }

    /**
     * Empties the bindings but keeps the slots, so indexes held by NodeColumns stay valid. A
     * NodeColumn that has already resolved keeps the column it captured.
     */
    public void resetDependencies() {
        Collections.fill(resolvedColumns, null);
    }

    /**
     * Call once per table with its correlation name and columns. Matching star items are expanded
     * first, then dependency slots are filled, and a slot already bound is not overwritten, so the
     * first match wins. Unqualified columns and a bare '*' are keyed by normalize(null), so only a
     * call whose correlation name normalizes to that key binds them.
     */
    public void resolveDependencies(String correlationName, List<? extends ColumnReference> columns) {
        Object correlationId = normalize(correlationName);
        selectNodes.forEach(node -> {
            if (node instanceof NodeColumnSet) {
                ((NodeColumnSet) node).expand(correlationId, columns);
            }
        });
        Map<Object, Integer> qualifiedColumnSet = dependentColumns.get(correlationId);
        if (qualifiedColumnSet != null) {
            columns.forEach(column -> {
                Integer index = qualifiedColumnSet.get(normalize(column.getName()));
                if (index != null && resolvedColumns.get(index) == null) {
                    resolvedColumns.set(index, column);
                }
            });
        }
    }

    /**
     * The expect helpers consume one token and throw if it does not match; word checks are
     * case-insensitive.
     */
    private static void expectTokenEquals(StringTokenizer tokenizer, String word) {
        if (tokenizer.nextToken() != TT_WORD || !tokenizer.sval.equalsIgnoreCase(word)) {
            throw new Exception(String.format("Expected '%s'", word), tokenizer);
        }
    }

    private static void expectTokenEquals(StringTokenizer tokenizer, char c) {
        if (tokenizer.nextToken() != c) {
            throw new Exception(String.format("Expected '%c'", c), tokenizer);
        }
    }

    /**
     * The next-token helpers consume the token only on a match and push it back otherwise, acting
     * as one-token lookahead.
     */
    private static boolean nextTokenEquals(StringTokenizer tokenizer, String word) {
        if (tokenizer.nextToken() == TT_WORD && tokenizer.sval.equalsIgnoreCase(word)) {
            return true;
        }
        tokenizer.pushBack();
        return false;
    }

    private static boolean nextTokenOneOf(StringTokenizer tokenizer, String... expectedWords) {
        if (tokenizer.nextToken() == TT_WORD && Arrays.stream(expectedWords).anyMatch(tokenizer.sval::equalsIgnoreCase)) {
            return true;
        }
        tokenizer.pushBack();
        return false;
    }

    private static boolean nextTokenEquals(StringTokenizer tokenizer, char c) {
        if (tokenizer.nextToken() == c) {
            return true;
        }
        tokenizer.pushBack();
        return false;
    }

    private static boolean nextTokenOneOf(StringTokenizer tokenizer, int... expectedTypes) {
        // Boxed so actualType::equals can compare against each expected int, which the stream
        // boxes too.
        Integer actualType = tokenizer.nextToken();
        if (Arrays.stream(expectedTypes).anyMatch(actualType::equals)) {
            return true;
        }
        tokenizer.pushBack();
        return false;
    }

    /**
     * A deferred producer that sends the header row, then data rows, to a consumer.
     */
    private interface RowGenerator {
        void run(TableConsumer consumer) throws IOException;
    }

    /**
     * A table from FROM or a statement target, with its correlation name, join kind and ON filter.
     * It defaults to INNER with an always-true filter, so plain FROM items act as unfiltered inner
     * joins.
     */
    public static class TableReference {
        private enum JoinType {
            INNER, LEFT, RIGHT, FULL
        }

        private final String name;
        private final String correlationName;
        private JoinType joinType;
        private Supplier<Boolean> filter;

        public TableReference(String name, String correlationName) {
            this.name = name;
            this.correlationName = correlationName;
            this.joinType = JoinType.INNER;
            this.filter = () -> true;
        }

        public String getName() {
            return name;
        }

        public String getCorrelationName() {
            return correlationName;
        }

        public boolean isLeftJoin() {
            // FULL counts as both a left and a right join.
            return this.joinType == JoinType.LEFT || this.joinType == JoinType.FULL;
        }

        public boolean isRightJoin() {
            return this.joinType == JoinType.RIGHT || this.joinType == JoinType.FULL;
        }

        public Supplier<Boolean> getFilter() {
            return filter;
        }

        private void setFilter(String joinType, Node expression) {
            this.joinType = JoinType.valueOf(joinType.toUpperCase());
            // The ON node is re-evaluated on each call, against whatever columns are bound at that
            // moment.
            filter = expression::asBoolean;
        }
    }

    private interface Named {
        String getName();
    }

    /**
     * Delegates its value to the wrapped node and adds the name from AS or a SET target.
     */
    private static class NodeWithName extends NodeObjectOp implements Named {
        private final String name;

        public NodeWithName(Node source, String name) {
            super(source::asObject);
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /**
     * Binds lazily. The initial suppliers are self-replacing lambdas: the first get or getName
     * looks up the slot, swaps in the bound column and its name, then delegates. Evaluating before
     * the slot is filled throws "Unknown column name".
     */
    private static class NodeColumn extends NodeObjectOp implements Named {
        private final SqlExpression expression;
        private final int index;
        private Supplier<String> nameSupplier;

        public NodeColumn(SqlExpression expression, String name, String qualifier) {
            super(() -> null);
            this.expression = expression;
            this.index = expression.addDependency(SqlExpression.normalize(name), SqlExpression.normalize(qualifier));
            this.supplier = () -> {
                resolve(name);
                // This reads the field after resolve has replaced it, so the call reaches the
                // bound column.
                return supplier.get();
            };
            this.nameSupplier = () -> {
                resolve(name);
                return nameSupplier.get();
            };
        }

        @Override
        public String getName() {
            return nameSupplier.get();
        }

        private void resolve(String name) {
            ColumnReference column = expression.resolvedColumns.get(index);
            if (column == null) {
                throw new Exception("Unknown column name: " + name);
            }
            supplier = column;
            nameSupplier = column::getName;
        }
    }

    /**
     * A placeholder for '*' or 't.*'. It is not evaluated itself; getSelectNodes replaces it with
     * its expansion.
     */
    private static class NodeColumnSet extends NodeObjectOp {
        private final String qualifier;
        private final Object qualifierId;
        private List<Node> expansion;

        public NodeColumnSet(String qualifier) {
            super(() -> null);
            this.qualifier = qualifier;
            this.qualifierId = SqlExpression.normalize(qualifier);
        }

        public void expand(Object correlationId, List<? extends ColumnReference> columns) {
            // Each matching call rebuilds the expansion, and each NodeExpansion copies the column
            // name at that moment.
            if (Objects.equals(qualifierId, correlationId)) {
                expansion = new ArrayList<>();
                columns.forEach(column -> {
                    expansion.add(new NodeExpansion(column));
                });
            }
        }

        public List<Node> getNodes() {
            if (expansion == null) {
                throw new RuntimeException("Object not found: " + qualifier);
            }
            return expansion;
        }

        private static class NodeExpansion extends NodeObjectOp implements Named {
            private final String name;

            public NodeExpansion(ColumnReference column) {
                super(column);
                name = column.getName();
            }

            @Override
            public String getName() {
                return name;
            }
        }
    }

    /**
     * Implements IN (SELECT ...). The first evaluation runs the subquery, stores its single column
     * in a HashSet and swaps in a membership test. Later evaluations reuse that set. Membership
     * relies on equals and hashCode, so the left value must equal a stored value in both type and
     * value.
     */
    private static class NodeSelectMatcher extends NodeBooleanOp {
        public NodeSelectMatcher(Node lhs, SqlExpression rhs) {
            super(() -> false);
            supplier = () -> {
                try {
                    resolve(lhs, rhs);
                } catch (IOException e) {
                    // IOException is wrapped because Supplier cannot throw checked exceptions.
                    throw new RuntimeException(e);
                }
                return supplier.get();
            };
        }

        private void resolve(Node lhs, SqlExpression rhs) throws IOException {
            SqlExecutor rhsExecutor = SqlExecutor.get().createWith(rhs);
            Set<Object> rhsValues = new HashSet<>();
            boolean[] rhsHeaderReceived = {false};
            rhsExecutor.executeSelect(row -> {
                if (!rhsHeaderReceived[0]) {
                    rhsHeaderReceived[0] = true;
                    // The first row is the header; any subquery without exactly one column fails
                    // here.
                    if (row.size() != 1) {
                        throw new RuntimeException("Column count mismatch");
                    }
                } else {
                    rhsValues.add(row.get(0));
                }
            });
            supplier = () -> rhsValues.contains(lhs.asObject());
        }
    }

    /**
     * Shadows java.lang.Exception inside this file and is unchecked, so parse errors pass through
     * callers without declarations.
     */
    private static class Exception extends RuntimeException {
        private static final long serialVersionUID = 2755810346972180409L;

        public Exception(String message) {
            super(message);
        }

        public Exception(String message, StringTokenizer tokenizer) {
            super(addLocation(message, tokenizer));
        }

        private static String addLocation(String message, StringTokenizer tokenizer) {
            // The token's start offset cuts the source; the line is the segment count and the
            // column is the last segment's length plus one. Example: offset 11 in 'SELECT\n  a,,b'
            // leaves 'SELECT\n  a,', giving '@ 2:5'. The -1 limit keeps a trailing empty segment,
            // so a token right after a newline reports column 1.
            int location = tokenizer.tokenLocation()[0];
            String source = tokenizer.source().substring(0, location);
            String[] lines = source.split("\n", -1);
            int lineNumber = lines.length;
            int columnNumber = lines[lines.length - 1].length() + 1;
            return String.format("%s @ %d:%d", message, lineNumber, columnNumber);
        }
    }
}
