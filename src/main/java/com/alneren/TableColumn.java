/*
 * Holds one column of a table view, whose value is recomputed for each row by evaluate. A value
 * builder chosen by the constructor does the work: a copy from the source row, a fixed error, a
 * value derived through a Provider, or the next item of a literal list. Derived columns report
 * their provider's resolved columns as dependencies. The static helpers produce formula-ready
 * names and unique column references.
 */
package com.alneren;

import com.alneren.compiler.ValueCoercion;
import com.alneren.compiler.ValueException;
import com.alneren.compiler.ValueParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Column of a Table
 */
public class TableColumn extends Dependency<TableColumn> {

    public static interface Provider {
        public void resolveDependencies(Map<Object,TableColumn> columnMap);
        public List<TableColumn> getResolvedDependencies();
        public Object evaluate();
    }
    
    private static final Pattern SAFE_NAME = Pattern.compile("[a-z_]\\w*", Pattern.CASE_INSENSITIVE);

    public final int index;  // index >= 0 = index in the source row, index < 0 = -(index + 1) for derived columns
    public int order = Integer.MAX_VALUE;
    
    public String name;
    public boolean hidden;
    public boolean referencedExternally;

    public Object value;
    public Function<Object, Object> formatter = Function.identity();
    public String formatString;
    public String alignment = ""; // alignment string

    public Provider valueProvider;  // if not null then the value provider will provide the value

    private Consumer<List<Object>> valueBuilder;

    public TableColumn(int index, String name) {
        this.index = index;
        this.name = name;
        this.valueBuilder = (row) -> value = (index < row.size() ? row.get(index) : null);
    }

    /**
     * Keeps index as given, unlike the derived-column constructors, and yields the same error for
     * every row.
     */
    public TableColumn(int index, String name, ValueException errorValue) {
        this.index = index;
        this.name = name;
        this.valueBuilder = (row) -> value = errorValue;
    }

    public TableColumn(int index, String name, Provider valueProvider) {
        // Derived index 0 is stored as -1 and 2 as -3, so derived indexes never clash with source
        // indexes.
        this.index = -index - 1;
        this.name = name;
        this.valueProvider = valueProvider;
        this.valueBuilder = (row) -> {
            // The error is stored before evaluate runs, so anything that reads this column's value
            // during that evaluation sees the error rather than the previous row's value.
            value = new ValueException.InvalidReferenceException();
            value = isValid() ? valueProvider.evaluate() : new ValueException.InvalidReferenceException();
        };
    }
    
    public TableColumn(int index, String name, List<?> values) {
        this.index = -index - 1;
        this.name = name;
        // The iterator is shared across calls, so each evaluate takes the next item whatever row
        // is passed. Past the end the value is null, which becomes an empty string before parsing.
        Iterator<?> it = values.iterator();
        this.valueBuilder = (row) -> {
            value = it.hasNext() ? it.next() : null;
            String valueString = value == null ? "" : value.toString();
            // Items starting with = become invalid-reference errors, and a leading apostrophe
            // keeps the rest as text, so '123 stays the string 123.
            if (valueString.startsWith("=")) {
                value = new ValueException.InvalidReferenceException();
            } else if (valueString.startsWith("'")) {
                value = valueString.substring(1);
            } else {
                value = ValueParser.parseGeneral(valueString);
            }
        };
    }

    public void evaluate(List<Object> row) {
        valueBuilder.accept(row);
    }

    public void resolveDependencies(Map<Object, TableColumn> columnMap) {
        if (valueProvider != null) valueProvider.resolveDependencies(columnMap);
    }

    @Override
    public List<TableColumn> getResolvedDependencies() {
        return valueProvider == null ? null : valueProvider.getResolvedDependencies();
    }

    public static String quoteName(String name) {
        String quotedName = name;

        // Names that start with a letter or underscore and continue with word characters stay
        // bare. Any other name is wrapped in single quotes with inner quotes doubled, so O'Brien
        // becomes 'O''Brien' and 2nd becomes '2nd'.
        if (!SAFE_NAME.matcher(quotedName).matches()) {
            quotedName = quotedName.replace("'", "''");
            quotedName = "'" + quotedName + "'";
        }

        return quotedName;
    }

    public static class RefBuilder {

        private static final Pattern WHITESPACE_TRIM = Pattern.compile("^[\\h\\v]+|[\\h\\v]++$");
        private final Map<String, Integer> instanceCount = new HashMap<>();

        public String createRef(Object value) {

            String name = trim(ValueCoercion.asString(value));
            int instance = instanceCount.getOrDefault(name, 1);
            instanceCount.put(name, instance + 1);

            // Duplicates get their instance number, so Name, " Name " and Name give Name, Name#2
            // and Name#3. Empty names and names containing # are suffixed even the first time, so
            // "" gives #1. Likewise a#2 gives a#2#1, which can't equal the ref made for a second
            // a.
            if (instance > 1 || name.isEmpty() || name.contains("#")) {
                name = name + "#" + instance;
            }

            return name;
        }

        private static String trim(String s) {
            return WHITESPACE_TRIM.matcher(s).replaceAll("");
        }
    }
}
