/*
 * Tests an in-memory SQL executor that works on a map of tables, each a list of rows whose first
 * row holds the column names. JUnit makes a new instance for each test, so the tables field starts
 * fresh every time and inserts or deletes cannot reach another test. The helpers build a new
 * executor for each statement over that same map. select gathers the rows passed to a callback,
 * header first. update returns the count of rows affected. create registers an empty table under
 * the target name before running the statement.
 */
package com.alneren.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SqlExecutorTest {

    private static final List<String> EMP_HEADER = List.of("id", "name", "dept", "salary", "flag");

    /**
     * The first query names Emp, so table lookup must ignore case. Carl's D3 has no dept row, and
     * D9 has no employee, which is what the outer joins show. Anna's flag is null, so
     * Arrays.asList is used because List.of rejects nulls.
     */
    private final Map<Object, List<List<Object>>> tables = new HashMap<>(Map.of(
            "emp", rows(EMP_HEADER, Arrays.asList(1.0, "Alice", "D1", 100.0, true), Arrays.asList(2.0, "Bob", "D2", 80.0, false),
                    Arrays.asList(3.0, "Anna", "D1", 120.0, null), Arrays.asList(4.0, "Carl", "D3", 90.0, true),
                    Arrays.asList(5.0, "Abe", "D2", 70.0, false)),
            "dept", rows(List.of("code", "title"), List.of("D1", "Sales"), List.of("D2", "Ops"), List.of("D9", "None"))));

    @Test
    void selectJoinsFiltersSortsAndLimits() throws IOException {
        // Rows with salary above 75 are Alice 100, Bob 80, Anna 120 and Carl 90. The inner join
        // drops Carl, sorting by salary descending gives Anna, Alice, Bob, and the limit of 2
        // keeps Anna and Alice. The headers carry no table alias.
        assertEquals(List.of(List.of("name", "title"), List.of("Anna", "Sales"), List.of("Alice", "Sales")),
                select("SELECT e.name, d.title FROM Emp e JOIN dept AS d ON e.dept = d.code WHERE e.salary > 75"
                        + " ORDER BY e.salary DESC LIMIT 2"));
        // The LEFT JOIN keeps Carl with a null title, and NOT dept = 'D1' removes Alice and Anna.
        assertEquals(List.of(List.of("name", "title"), List.of("Abe", "Ops"), List.of("Bob", "Ops"), Arrays.asList("Carl", null)),
                select("SELECT name, title FROM emp LEFT JOIN dept ON dept = code WHERE NOT dept = 'D1' ORDER BY name"));
        // The RIGHT JOIN keeps D9 with a null id. title <> 'Ops' drops Bob and Abe, and id < 3
        // drops Anna, leaving Alice and the D9 row.
        assertEquals(List.of(List.of("name", "title"), List.of("Alice", "Sales"), Arrays.asList(null, "None")),
                select("SELECT name, title FROM emp RIGHT JOIN dept ON dept = code WHERE title <> 'Ops' AND (id IS NULL OR id < 3)"));
    }

    @Test
    void selectGroupsAggregatesAndDistinct() throws IOException {
        // An unnamed result column is headed C plus its 1-based position, so AVG, the fourth
        // column, becomes C4. COUNT gives an integer, while SUM and AVG give doubles.
        assertEquals(List.of(List.of("dept", "total", "n", "C4", "C5", "C6"), List.of("D1", 220.0, 2, 110.0, 100.0, 120.0),
                List.of("D2", 150.0, 2, 75.0, 70.0, 80.0), List.of("D3", 90.0, 1, 90.0, 90.0, 90.0)),
                select("SELECT dept, SUM(salary) AS total, COUNT(*) AS n, AVG(salary), MIN(salary), max(salary) FROM emp"
                        + " GROUP BY dept ORDER BY dept"));
        // COUNT(flag) skips Anna's null, giving 4 of 5.
        assertEquals(List.of(List.of("C1", "C2"), List.of(5, 4)), select("SELECT COUNT(*), COUNT(flag) FROM emp"));
        // Without ORDER BY, the distinct values come out in order of first appearance: D1, D2, D3.
        assertEquals(List.of(List.of("dept"), List.of("D1"), List.of("D2"), List.of("D3")), select("SELECT DISTINCT dept FROM emp"));
    }

    @Test
    void selectMatchesInListsSubqueriesAndLikePatterns() throws IOException {
        // 2 + 3 is evaluated to 5 and equals Abe's id 5.0.
        assertEquals(names("Alice", "Anna", "Abe"), select("SELECT name FROM emp WHERE id IN (1, 3, 2 + 3)"));
        // The subquery yields D1, D2 and D9, so only Carl's D3 is outside it.
        assertEquals(names("Carl"), select("SELECT name FROM emp WHERE dept NOT IN (SELECT code FROM dept)"));
        // The lowercase pattern matches names starting with A, so LIKE ignores case here.
        assertEquals(names("Alice", "Anna", "Abe"), select("SELECT name FROM emp WHERE name LIKE 'a%'"));
        // A_e matches Abe and %l matches Carl; the rows keep table order.
        assertEquals(names("Carl", "Abe"), select("SELECT name FROM emp WHERE name LIKE 'A_e' OR name LIKE '%l'"));
        assertEquals(names("Bob", "Carl"), select("SELECT name FROM emp WHERE name NOT LIKE 'A%'"));
    }

    @Test
    void insertsValuesAndSelectedRows() throws IOException, InterruptedException {
        // UPPER is evaluated inside VALUES, storing HR.
        assertEquals(2, update("INSERT INTO dept VALUES ('D3', 'IT'), ('D4', UPPER('hr'))"));
        // The code column is left out, so it is stored as null.
        assertEquals(1, update("INSERT INTO dept (title) VALUES ('X')"));
        // The column list maps name to title and dept to code; Bob at 80 and Abe at 70 fall below
        // 90.
        assertEquals(2, update("INSERT INTO dept (title, code) SELECT name, dept FROM emp WHERE salary < 90"));
        assertEquals(List.of(List.of("code", "title"), List.of("D1", "Sales"), List.of("D2", "Ops"), List.of("D9", "None"),
                List.of("D3", "IT"), List.of("D4", "HR"), Arrays.asList(null, "X"), List.of("D2", "Bob"), List.of("D2", "Abe")),
                tables.get("dept"));
    }

    @Test
    void updatesAndDeletesMatchingRows() throws IOException, InterruptedException {
        // Bob becomes 160 and Abe 140, and both flags become true.
        assertEquals(2, update("UPDATE emp SET salary = salary * 2, flag = TRUE WHERE dept = 'D2'"));
        // After the update, only Carl is below 100 and only Anna has a null flag.
        assertEquals(2, update("DELETE FROM emp WHERE salary < 100 OR flag IS NULL"));
        assertEquals(List.of(EMP_HEADER, List.of(1.0, "Alice", "D1", 100.0, true), List.of(2.0, "Bob", "D2", 160.0, true),
                List.of(5.0, "Abe", "D2", 140.0, true)), tables.get("emp"));
        // With no WHERE, all 3 remaining rows go and only the header stays.
        assertEquals(3, update("DELETE FROM emp"));
        assertEquals(List.of(EMP_HEADER), tables.get("emp"));
    }

    @Test
    void createsTablesEmptyOrFromASelect() throws IOException, InterruptedException {
        // Column types are dropped, leaving only the names in the header.
        assertEquals(List.of(List.of("a", "b")), create("CREATE TABLE t1 (a VARCHAR(10), b INT)"));
        assertEquals(List.of(List.of("name", "salary"), List.of("Alice", 100.0), List.of("Anna", 120.0)),
                create("CREATE TABLE t2 AS SELECT name, salary FROM emp WHERE dept = 'D1'"));
        // The column list renames the selected name column to who.
        assertEquals(List.of(List.of("who"), List.of("Carl")), create("CREATE TABLE t3 (who) AS SELECT name FROM emp WHERE id = 4"));
    }

    @Test
    void likePatternEndsBeforeAnd() throws IOException {
        // The pattern ends before AND, so the condition keeps only Alice at 100.
        assertEquals(names("Alice"), select("SELECT name FROM emp WHERE name LIKE 'A%' AND salary = 100"));
        // The pattern is the concatenation 'A' || '%'; Anna at 120 is the only A-name above 100.
        assertEquals(names("Anna"), select("SELECT name FROM emp WHERE name LIKE 'A' || '%' AND salary > 100"));
        // AND binds tighter than OR: Abe matches the first half and Alice matches id = 1.
        assertEquals(names("Alice", "Abe"), select("SELECT name FROM emp WHERE name LIKE 'a%' AND dept = 'D2' OR id = 1"));
    }

    @Test
    void isTrueAndIsFalseParse() throws IOException {
        assertEquals(names("Alice", "Carl"), select("SELECT name FROM emp WHERE flag IS TRUE"));
        // IS NOT TRUE also accepts Anna's null flag.
        assertEquals(names("Bob", "Anna", "Abe"), select("SELECT name FROM emp WHERE flag IS NOT TRUE"));
        assertEquals(names("Alice", "Carl"), select("SELECT name FROM emp WHERE flag IS NOT NULL AND flag IS NOT FALSE"));
        // Bob at 80, Carl at 90 and Abe at 70 make the comparison false; Anna and Alice make it
        // true.
        assertEquals(names("Bob", "Carl", "Abe"), select("SELECT name FROM emp WHERE (salary > 90) IS FALSE"));
    }

    @SafeVarargs
    private static List<List<Object>> rows(List<?>... rows) {
        // Each row is copied into an ArrayList, so the tables can be changed in place and still
        // hold nulls.
        List<List<Object>> copy = new ArrayList<>();
        for (List<?> row : rows) {
            copy.add(new ArrayList<>(row));
        }
        return copy;
    }

    /**
     * Builds the expected result of a single name column: the header, then one row per name in the
     * order given.
     */
    private static List<List<Object>> names(String... names) {
        List<List<Object>> rows = rows(List.of("name"));
        Arrays.stream(names).forEach(name -> rows.add(List.of(name)));
        return rows;
    }

    private List<List<Object>> select(String sql) throws IOException {
        List<List<Object>> rows = new ArrayList<>();
        // The empty map supplies no parameters to the statement.
        SqlExecutorInMemory.create(new SqlExpression(sql, Map.of()), tables).executeSelect(rows::add);
        return rows;
    }

    private int update(String sql) throws IOException, InterruptedException {
        // Returns the count of rows inserted, changed or deleted, as the tests assert.
        return SqlExecutorInMemory.create(new SqlExpression(sql, Map.of()), tables).executeUpdate(false);
    }

    // CREATE writes into a table the caller has made for it.
    private List<List<Object>> create(String sql) throws IOException, InterruptedException {
        SqlExpression expression = new SqlExpression(sql, Map.of());
        List<List<Object>> created = new ArrayList<>();
        // The list is put under the normalized target name, replacing any table of that name;
        // executeCreate fills it and it is returned as the result.
        tables.put(SqlExpression.normalize(expression.getTargetTableName()), created);
        SqlExecutorInMemory.create(expression, tables).executeCreate();
        return created;
    }
}
