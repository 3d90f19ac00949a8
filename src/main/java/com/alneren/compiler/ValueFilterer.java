package com.alneren.compiler;

import com.alneren.ListUtils;
import com.alneren.TableNotes;
import com.alneren.TableStyles;

import java.util.Locale;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Helper class for filtering a table based on values.
 */
public class ValueFilterer {

	public static final String EQUALS = "=";
	public static final String NOT_EQUALS = "!=";
	public static final String GREATER_THAN = ">";
	public static final String NOT_GREATER_THAN = "!>";
	public static final String LESS_THAN = "<";
	public static final String NOT_LESS_THAN = "!<";
	public static final String BEGINS_WITH = "^";
	public static final String DOES_NOT_BEGIN_WITH = "!^";
	public static final String ENDS_WITH = "$";
	public static final String DOES_NOT_END_WITH = "!$";
	public static final String CONTAINS = "(";
	public static final String DOES_NOT_CONTAIN = "!(";
	public static final String IS_ONE_OF = "?";
	public static final String IS_NOT_ONE_OF = "!?";
	public static final String HAS_STYLE = ".";
	public static final String HAS_NOTE = "#";

	/**
	 * An optional "!" plus one operator character, then the rest as the value. For example, ">=5"
	 * splits into ">" and "=5", and ">5" into ">" and "5". "!." and "!#" also match, but no filter
	 * is built for them.
	 */
	private static final Pattern OP_PATTERN = Pattern.compile("(!?[=><^$(?.#])(.*)");

	/**
	 * Splits the operator from the value in an expression
	 *
	 * @param expression The expression to split
	 *
	 * @return An array containing the condition and the value
	 */
	public static String[] splitFilterExpression(String expression) {
		Matcher opMatcher = OP_PATTERN.matcher(expression);
		if (!opMatcher.matches()) {
			// Text without a leading operator yields two empty strings, for which every create
			// method returns null.
			return new String[]{ "", "" };
		}
		return new String[]{ opMatcher.group(1), opMatcher.group(2) };
	}

	/**
	 * Determines whether an operator works on strings
	 *
	 * @param op The operator to test
	 *
	 * @return Whether the operator works on strings
	 */
	public static boolean isStringFilter(String op) {
		// Only these compare as normalized text. NOT_EQUALS is not among them; it compares by
		// parsed type.
		return op.equals(EQUALS) || op.equals(IS_ONE_OF) || op.equals(IS_NOT_ONE_OF);
	}

	/**
	 * Determines whether an operator works on styles
	 *
	 * @param op The operator to test
	 *
	 * @return Whether the operator works on styles
	 */
	public static boolean isStyleFilter(String op) {
		return op.equals(ValueFilterer.HAS_STYLE);
	}

	/**
	 * Determines whether an operator works on notes
	 *
	 * @param op The operator to test
	 *
	 * @return Whether the operator works on notes
	 */
	public static boolean isNotesFilter(String op) {
		return op.equals(ValueFilterer.HAS_NOTE);
	}

	/**
	 * Generates a filter function from an operator and constant
	 *
	 * @param op The operator to use
	 * @param value The constant value to use
	 *
	 * @return The filter function
	 */
	public static Function<Object, Boolean> createFilter(String op, Object value) {
		if (op.equals(EQUALS)) {
			return equalFilter(value);
		}
		if (op.equals(NOT_EQUALS)) {
			// True default: a column value of another type counts as not equal. The ordering
			// operators below default to false instead.
			return comparableFilter(value, cmp -> cmp != 0, true);
		}
		if (op.equals(GREATER_THAN)) {
			return comparableFilter(value, cmp -> cmp > 0, false);
		}
		if (op.equals(NOT_GREATER_THAN)) {
			return comparableFilter(value, cmp -> cmp <= 0, false);
		}
		if (op.equals(LESS_THAN)) {
			return comparableFilter(value, cmp -> cmp < 0, false);
		}
		if (op.equals(NOT_LESS_THAN)) {
			return comparableFilter(value, cmp -> cmp >= 0, false);
		}
		if (op.equals(BEGINS_WITH)) {
			return stringFilter(value, (f, v) -> v.startsWith(f), false);
		}
		if (op.equals(DOES_NOT_BEGIN_WITH)) {
			// Negated text operators default to true, so non-string column values pass.
			return stringFilter(value, (f, v) -> !v.startsWith(f), true);
		}
		if (op.equals(ENDS_WITH)) {
			return stringFilter(value, (f, v) -> v.endsWith(f), false);
		}
		if (op.equals(DOES_NOT_END_WITH)) {
			return stringFilter(value, (f, v) -> !v.endsWith(f), true);
		}
		if (op.equals(CONTAINS)) {
			return stringFilter(value, (f, v) -> v.contains(f), false);
		}
		if (op.equals(DOES_NOT_CONTAIN)) {
			return stringFilter(value, (f, v) -> !v.contains(f), true);
		}
		if (op.equals(IS_ONE_OF)) {
			return setFilter(value, (f, v) -> f.contains(v));
		}
		if (op.equals(IS_NOT_ONE_OF)) {
			return setFilter(value, (f, v) -> !f.contains(v));
		}
		// Unknown operators, including "" and the style and note operators, give null.
		return null;
	}

	/**
	 * Generates a filter function from an operator and constant
	 *
	 * @param op The operator to use
	 * @param value The constant value to use
	 * @param styleLookup The table style lookup object
	 *
	 * @return The filter function
	 */
	public static Function<Integer, Boolean> createStyleFilter(String op, String value, TableStyles.Lookup<String> styleLookup) {
		if (op.equals(HAS_STYLE)) {
			// Columns without a style look up as "", so they match only an empty value. The style
			// comparison is exact, not normalized.
			return column -> styleLookup.valueForColumn(column, "").equals(value);
		}
		return null;
	}

	/**
	 * Generates a filter function from an operator and constant
	 *
	 * @param op The operator to use
	 * @param value The constant value to use
	 * @param notesLookup The table notes lookup object
	 *
	 * @return The filter function
	 */
	public static Function<Integer, Boolean> createNotesFilter(String op, String value, TableNotes.Lookup notesLookup) {
		if (op.equals(HAS_NOTE)) {
				return setFilter(value, (f, v) -> f.contains(v), notesLookup::valueForColumn);
		}
		return null;
	}

	/**
	 * Creates an equality filter where all strings are treated as strings.
	 *
	 * @param value The constant value to filter against
	 *
	 * @return The filter
	 */
	private static Function<Object, Boolean> equalFilter(Object value) {
		// Strings are trimmed and uppercased on both sides, so " abc" equals "ABC". Other values
		// compare through their output-string form.
		String filterValue = normalizeString(value);
		return columnValue -> {
			columnValue = normalizeString(columnValue);
			return filterValue.equals(columnValue);
		};
	}

	/**
	 * Creates a general comparison filter. If the filter delegate parameter is not defined for the filter type,
	 * the default result is used.
	 *
	 * @param value     The constant value to compare against
	 * @param op        The comparison delegate
	 * @param defaultResult The default result if the filter is not defined
	 *
	 * @return A filter that uses the result of the comparison delegate to filter values
	 */
	private static Function<Object, Boolean> comparableFilter(Object value, IntPredicate op, boolean defaultResult) {
		// A text constant is first turned into an error value or parsed with
		// ValueParser.parseGeneral, so "10" can compare as a number.
		if (value instanceof String) {
			ValueException ex = ValueException.fromString(value.toString());
			value = ex != null ? ex : ValueParser.parseGeneral(value.toString());
		}
		Object filterValue = normalizeObject(value);
		if (filterValue == null) {
			// A missing constant with a true default matches any non-null value except the empty
			// string. This check runs before trimming, so "  " still matches.
			if (defaultResult) {
				return o -> o != null && (!(o instanceof String) || !((String)o).isEmpty());
			} else {
				return o -> false;
			}
		} else if (filterValue instanceof Boolean) {
			return comparableFilter((Boolean)filterValue, Boolean.class, op, defaultResult);
		} else if (filterValue instanceof Number) {
			// All numbers compare as double, so Integer 3 and 3.0 are equal.
			return numberFilter(((Number)filterValue).doubleValue(), op, defaultResult);
		} else if (filterValue instanceof ValueException) {
			return comparableFilter((ValueException)filterValue, ValueException.class, op, defaultResult);
		} else {
			return comparableFilter(filterValue.toString(), String.class, op, defaultResult);
		}
	}

	/**
	 * Creates a comparison filter.
	 *
	 * @param filterValue The constant value to compare against
	 * @param filterType The type to compare as
	 * @param op        The comparison delegate
	 * @param defaultResult The default result if the filter is not defined
	 * @param <T> The filter Comparable type
	 *
	 * @return A filter that compares column values of the specified type using the comparison delegate;
	 * other values get the default result
	 */
	private static <T extends Comparable<T>> Function<Object, Boolean> comparableFilter(T filterValue, Class<T> filterType,
	                                                                                    IntPredicate op, boolean defaultResult) {
		return columnValue -> {
			columnValue = normalizeObject(columnValue);
			// Column values of a different type get defaultResult. ">5" on "abc" is false; "!=5"
			// on "abc" is true.
			if (!filterType.isInstance(columnValue)) {
				return defaultResult;
			}
			// Column value is the receiver, so a positive result means the column is greater than
			// the constant.
			return op.test(filterType.cast(columnValue).compareTo(filterValue));
		};
	}

	/**
	 * Creates a numeric comparison filter. Non-numeric column values get the default result.
	 *
	 * @param filterValue The constant value to compare against
	 * @param op        The comparison delegate
	 * @param defaultResult The default result if the filter is not defined
	 *
	 * @return A filter that uses the result of the comparison delegate to filter values
	 */
	private static Function<Object, Boolean> numberFilter(double filterValue, IntPredicate op, boolean defaultResult) {
		return columnValue -> {
			columnValue = normalizeObject(columnValue);
			if (!(columnValue instanceof Number)) {
				return defaultResult;
			}
			double doubleColumnValue = ((Number) columnValue).doubleValue();
			// Under Double.compare, NaN sorts above every number and -0.0 below 0.0.
			return op.test(Double.compare(doubleColumnValue, filterValue));
		};
	}

	/**
	 * Creates a string comparison filter. Non-string column values get the default result.
	 *
	 * @param value The string to compare against
	 * @param op The comparison delegate
	 * @param defaultResult The default result if the filter is not defined
	 *
	 * @return A filter that uses the result of the comparison delegate to filter values
	 */
	private static Function<Object, Boolean> stringFilter(Object value, BiPredicate<String, String> op, boolean defaultResult) {
		String filterString = normalizeString(value);
		return columnValue -> {
			columnValue = normalizeObject(columnValue);
			if (!(columnValue instanceof String)) {
				return defaultResult;
			}
			return op.test(filterString, (String) columnValue);
		};
	}

	/**
	 * Creates a filter comparing column values against a set when the column values are objects.
	 *
	 * @param value The set string
	 * @param op The comparison delegate
	 *
	 * @return A filter that uses the result of the comparison delegate to filter values
	 */
	private static Function<Object, Boolean> setFilter(Object value, BiPredicate<Set<String>, String> op) {
		return setFilter(value, op, Function.identity());
	}

	/**
	 * Creates a filter comparing column values against a set. A converter is used to convert the values before
	 * comparing them.
	 *
	 * @param value The set string
	 * @param op The comparison delegate
	 * @param converter Converts a filtered item to the value to compare
	 * @param <T> The type of the filtered items
	 *
	 * @return A filter that uses the result of the comparison delegate to filter values
	 */
	private static <T> Function<T, Boolean> setFilter(Object value, BiPredicate<Set<String>, String> op, Function<T, Object> converter) {
		String stringValue = ValueCoercion.asString(value);
		// List elements are normalized, and duplicates collapse in the set.
		Set<String> filterSet = ListUtils.stringToList(stringValue, false).stream()
				.map(Object::toString).map(ValueFilterer::normalizeString).collect(Collectors.toSet());
		// The converted column value is normalized the same way, so membership is trimmed and
		// case-insensitive for strings.
		return columnValue -> op.test(filterSet, normalizeString(converter.apply(columnValue)));
	}

	private static Object normalizeObject(Object o) {
		// Locale.ROOT keeps uppercasing independent of the default locale.
		return o instanceof String ? ((String) o).trim().toUpperCase(Locale.ROOT) : o;
	}

	private static String normalizeString(Object o) {
		return o instanceof String ? ((String) o).trim().toUpperCase(Locale.ROOT) : ValueCoercion.asOutputString(o);
	}

}
