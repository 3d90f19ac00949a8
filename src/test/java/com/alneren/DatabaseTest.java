/*
 * Tests the database source, the database outputs, the validate-db op and previews of database
 * sheets. The tests use H2 inside this JVM, plus a PostgreSQL server only when one answers. Tables
 * are made straight through JDBC before the front starts. The databases are then registered
 * through the web configuration endpoint. Build 1's archive, preview bodies and rows read back
 * with sql are compared with expected text. Because the H2 database outlives single connections,
 * rows written by the build are visible to the test's own JDBC queries afterwards.
 */
package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Database sources, outputs and ops over the GenericDatabase stand-in: H2 in-process, and PostgreSQL (started by
 * .ci/run: role and database "alneren", password "alneren", port $PGPORT or 5432) where one is reachable.
 */
class DatabaseTest extends WebTestSupport {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
     * the tables made in startFront are still there when the front and the build connect.
     */
    static final String H2 = "jdbc:h2:mem:dbtest;DB_CLOSE_DELAY=-1";
    /**
     * Computed once when the class loads, so PGPORT must be set before the tests run.
     */
    static final String PG = "jdbc:postgresql://127.0.0.1:" + System.getenv().getOrDefault("PGPORT", "5432") + "/alneren";

    @BeforeAll
    static void startFront() throws Exception {
        // Unquoted names such as PEOPLE are stored upper-cased, while quoted ones such as "Sales"
        // keep their case, which is why later queries quote Sales but not NAME. Sales and Bad both
        // hold Region in at most five characters, NOT NULL.
        sql(H2, "CREATE TABLE PEOPLE(NAME VARCHAR(5), AGE INT)", "INSERT INTO PEOPLE VALUES('Bob',40),('Ann',30)",
                "CREATE TABLE COLORS(NAME VARCHAR(9))", "INSERT INTO COLORS VALUES('red')",
                "CREATE TABLE \"Sales\"(\"Region\" VARCHAR(5) NOT NULL, \"Quantity\" INT, \"Price\" DECIMAL(5,2), \"Note\" VARCHAR(9))",
                "CREATE TABLE \"Bad\"(\"Region\" VARCHAR(5) NOT NULL, \"Quantity\" INT)");
        // Single quotes stand in for JSON double quotes, which json-lib's JSONObject accepts. The
        // \\n in Java source becomes \n in the JSON text, which in turn decodes to line breaks in
        // the CSV content.
        String checked = "{'name':'Checked','source':{'id':'text','type':'csv','hasHeader':true,'typeDetect':true,"
                + "'content':'Region,Quantity\\nNorth,5\\nSouthWest,6\\n'},'ops':[{'id':'validate-db','instance':'db','table':'Bad'}],"
                + "'view':{'id':'table'}}";
        // There are three sheets: Sales from the file, People from an ordered query on instance
        // db, and Checked. Two outputs write Sales into table Sales and Checked into table Bad.
        start(DataBuilderJobTest.sheets(DataBuilderJobTest.fileSheet("Sales", "in/sales.csv"),
                        JSONObject.fromObject("{'name':'People','source':{'id':'db','instance':'db',"
                                + "'query':'SELECT NAME, AGE FROM PEOPLE ORDER BY NAME'},'view':{'id':'table'}}"),
                        JSONObject.fromObject(checked))
                .element("outputs", JSONArray.fromObject("[{'id':'db','instance':'db','table':'Sales','ref':'Sales'},"
                        + "{'id':'db','instance':'db','table':'Bad','ref':'Checked'}]")));
        // Registration goes through the running front, so it must follow start. pg is registered
        // whether or not PostgreSQL runs, and its only test checks reachability first.
        register("db", "org.h2.Driver", H2, "sa", "alneren");
        register("pg", "org.postgresql.Driver", PG, "alneren", "alneren");
    }

    /** Registers a GenericDatabase through /alneren/databaseConfig. */
    static void register(String name, String driver, String jdbcUrl, String user, String password) throws Exception {
        // The JSON is built by concatenation, so none of the values may contain a double quote or
        // a backslash.
        String body = "{\"name\":\"" + name + "\",\"database\":{\"id\":\"GenericDatabase\",\"driver\":\"" + driver
                + "\",\"url\":\"" + jdbcUrl + "\",\"username\":\"" + user + "\",\"password\":\"" + password + "\"}}";
        assertEquals(200, send(request("alneren/databaseConfig?name=" + name, "alice").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))).statusCode());
    }

    /** Runs the statements; gives the rows of the last one when it is a query (values joined by commas). */
    static List<String> sql(String jdbcUrl, String... statements) throws SQLException {
        // Rows from every statement that yields a result set go into the one list; callers here
        // pass at most one query.
        List<String> rows = new ArrayList<>();
        // The user follows the URL: sa for H2 and alneren otherwise, with one password for both.
        try (Connection c = DriverManager.getConnection(jdbcUrl, jdbcUrl.equals(H2) ? "sa" : "alneren", "alneren");
                Statement s = c.createStatement()) {
            for (String statement : statements) {
                // execute returns true only when a result set was produced; updates and DDL are
                // run and add nothing.
                if (s.execute(statement)) {
                    try (ResultSet r = s.getResultSet()) {
                        while (r.next()) {
                            List<String> values = new ArrayList<>();
                            for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) {
                                // JDBC columns count from 1. getString gives null for SQL NULL,
                                // and String.join writes that as null, as in the Note column of
                                // Sales.
                                values.add(r.getString(i));
                            }
                            rows.add(String.join(",", values));
                        }
                    }
                }
            }
        }
        return rows;
    }

    /** The /alneren/preview answer for one sheet with the given cacheUsage. */
    static String preview(String sheet, String cacheUsage) throws Exception {
        // The config field holds a list of sheets, so the single sheet is wrapped in brackets; the
        // request is made as alice.
        return post("alneren/preview", "alice", Map.of("config", "[" + sheet + "]",
                "options", "{\"cacheUsage\":\"" + cacheUsage + "\"}")).body();
    }

    @Test
    void selectInsertInOneTransactionAndValidate() throws Exception {
        // Build 1 runs every sheet and both outputs, and the tables they wrote are then read back
        // through JDBC.
        SourcesTest.build(1);
        // The query orders by NAME, so Ann comes before Bob. Text is quoted and AGE is not.
        assertEquals(SourcesTest.csv("\"NAME\",\"AGE\"", "\"Ann\",30", "\"Bob\",40"),
                Files.readString(dir.resolve("home/jobs/job/builds/1/archive/People.csv")));
        // Only columns the table shares with the sheet get values. Price, a DECIMAL(5,2), reads
        // 1.5 back as 1.50; Product, absent from the table, is dropped; and Note, absent from the
        // sheet, stays null.
        assertEquals(List.of("North,10,1.50,null", "South,200,0.80,null", "North,75,2.25,null"),
                sql(H2, "SELECT * FROM \"Sales\""));
        // the second row of Checked is too long for Bad: VALID says so, and its output inserts nothing
        assertEquals(SourcesTest.csv("\"Region\",\"Quantity\",\"VALID\"", "\"North\",5,TRUE", "\"SouthWest\",6,FALSE"),
                Files.readString(dir.resolve("home/jobs/job/builds/1/archive/Checked.csv")));
        assertEquals(List.of(), sql(H2, "SELECT * FROM \"Bad\""));
        // The rejected insert shows up as an error in the build's JUnit report, carrying H2's
        // message.
        assertTrue(Files.readString(dir.resolve("home/jobs/job/builds/1/archive/Reports/JUnit/Report.xml"))
                .contains("error message=\"Value too long for column"));
    }

    @Test
    void previewKeepsTheResultInTheCacheAndRefusesUnsafeOrWrongQueries() throws Exception {
        String colors = "{'name':'C','source':{'id':'db','instance':'db','query':'SELECT NAME FROM COLORS'},'view':{'id':'table'}}";
        // The first preview with use_cache fills the cache.
        assertTrue(preview(colors, "use_cache").contains("\"NAME\"\r\n\"red\"\r\n"));
        sql(H2, "INSERT INTO COLORS VALUES('blue')");
        // A row inserted later is not seen while the cache is used, and refresh_cache queries
        // again and returns it.
        assertFalse(preview(colors, "use_cache").contains("blue"));
        assertTrue(preview(colors, "refresh_cache").contains("\"NAME\"\r\n\"red\"\r\n\"blue\"\r\n"));

        // The query becomes DELETE FROM COLORS, and the preview answers with a warning instead of
        // a table.
        String unsafe = preview(colors.replace("SELECT NAME", "DELETE"), "use_cache");
        assertTrue(unsafe.contains("This sheet depends on a database operation which may be destructive."), unsafe);
        // H2's own message reaches the body with its quotes escaped, as it sits inside JSON text.
        assertTrue(preview(colors.replace("COLORS", "MISSING"), "no_cache").contains("Table \\\"MISSING\\\" not found"));
        register("wrong", "org.h2.Driver", H2, "sa", "wrong");
        // A second registration of the same H2 URL with a wrong password brings H2's login error
        // into the preview.
        String wrong = preview(colors.replace("'instance':'db'", "'instance':'wrong'"), "no_cache");
        assertTrue(wrong.contains("Wrong user name or password"), wrong);
    }

    @Test
    void previewOfAnEmptyQueryListsThePostgresqlTables() throws Exception {
        try {
            // Creating the table doubles as the reachability check. On failure the test is
            // aborted, which JUnit reports as skipped rather than failed.
            sql(PG, "CREATE TABLE IF NOT EXISTS items(id INT)");
        } catch (SQLException e) {
            Assumptions.abort("No PostgreSQL reachable at " + PG + ": " + e.getMessage());
        }
        // A db source without a query makes the preview list the instance's tables as HTML.
        String tables = preview("{'name':'T','source':{'id':'db','instance':'pg'},'view':{'id':'table'}}", "no_cache");
        assertTrue(tables.contains("<h2>pg Tables</h2><ul><li>items</li></ul>"), tables);
    }
}
