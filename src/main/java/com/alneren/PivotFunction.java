/*
 * Builds and applies one aggregate column of a pivot table. A definition list holding a function
 * name, optional extra arguments and a column reference is resolved into an accumulator factory, a
 * display-name format and a source column offset. reduce then folds one source row at a time into
 * an accumulator per group, and getName labels the result column from the header.
 */
package com.alneren;

import com.alneren.compiler.AggregateFunctions;
import com.alneren.compiler.AggregateFunctions.Accumulator;
import com.alneren.compiler.ValueCoercion;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public class PivotFunction {
	private final Supplier<Accumulator> constructor;
	private final String nameFormat;
	private final int columnOffset;

	/**
	 * The last element is the column reference, resolved through columnRefMap, and the elements
	 * between the first and the last are extra arguments. Returns null for an unknown column, an
	 * unknown function or a wrong argument count. A null name becomes "null" through
	 * String.valueOf and so selects Sum.
	 */
	public static PivotFunction create(List<?> functionDef, Map<Object, Integer> columnRefMap) {
		String functionName = String.valueOf(functionDef.get(0));

		Object columnRef = functionDef.get(functionDef.size() - 1);
		Integer columnOffset = columnRefMap.get(columnRef);

		List<?> otherArgs = functionDef.subList(1, functionDef.size() - 1);

		return columnOffset != null ? create(functionName, columnOffset, otherArgs) : null;
	}

	private static PivotFunction create(String functionName, int columnOffset, List<?> otherArgs) {
		// Matching ignores case and uses Locale.ROOT, so the result does not depend on the default
		// locale. Count and CountA share one display name.
		switch (functionName.toLowerCase(Locale.ROOT)) {
			case "sum":
			case "null":
				return create(AggregateFunctions.Sum::new, "Sum of %s", columnOffset, otherArgs);
			case "product":
				return create(AggregateFunctions.Product::new, "Product of %s", columnOffset, otherArgs);
			case "average":
				return create(AggregateFunctions.Average::new, "Average of %s", columnOffset, otherArgs);
			case "min":
				return create(AggregateFunctions.Min::new, "Min of %s", columnOffset, otherArgs);
			case "max":
				return create(AggregateFunctions.Max::new, "Max of %s", columnOffset, otherArgs);
			case "count":
				return create(AggregateFunctions.Count::new, "Count of %s", columnOffset, otherArgs);
			case "counta":
				return create(AggregateFunctions.CountA::new, "Count of %s", columnOffset, otherArgs);
			case "stdev":
				return create(AggregateFunctions.Stdev::new, "StdDev of %s", columnOffset, otherArgs);
			case "concat":
				return create(AggregateFunctions.Concat::new, "Concat of %s", columnOffset, otherArgs);
			case "textjoin":
				return create(AggregateFunctions.TextJoin::new, "Text Join of %s", columnOffset, otherArgs);
		}
		return null;
	}

	/**
	 * An accumulator built without arguments rejects any extra arguments.
	 */
	private static PivotFunction create(Supplier<Accumulator> constructor, String nameFormat, int columnOffset, List<?> otherArgs) {
		if (!otherArgs.isEmpty())
			return null;

		return new PivotFunction(constructor, nameFormat, columnOffset);
	}

	/**
	 * Needs exactly two extra arguments, coerced once here to a string and a boolean and reused
	 * for every accumulator created. A coercion failure returns null instead of throwing.
	 */
	private static PivotFunction create(BiFunction<String, Boolean, Accumulator> constructor, String nameFormat, int columnOffset, List<?> otherArgs) {
		try {
			if (otherArgs.size() != 2)
				return null;

			String arg0 = ValueCoercion.asString(otherArgs.get(0));
			boolean arg1 = ValueCoercion.asBoolean(otherArgs.get(1));

			return new PivotFunction(() -> constructor.apply(arg0, arg1), nameFormat, columnOffset);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private PivotFunction(Supplier<Accumulator> constructor, String nameFormat, int columnOffset) {
		this.constructor = constructor;
		this.nameFormat = nameFormat;
		this.columnOffset = columnOffset;
	}

	/**
	 * An offset past the end of the header yields an empty name.
	 */
	public String getName(List<Object> headerRow) {
		if (columnOffset >= headerRow.size())
			return "";

		return getName(headerRow.get(columnOffset));
	}

	/**
	 * "Sum of %s" with Price gives "Sum of Price".
	 */
	public String getName(Object columnName) {
		return String.format(nameFormat, columnName);
	}

	/**
	 * A null accumulator starts a new group, and a row too short to hold the column leaves the
	 * accumulator unchanged. The caller must keep the returned accumulator and pass it back for
	 * the next row.
	 */
	public Accumulator reduce(List<Object> srcRow, Accumulator accumulator) {
		if (accumulator == null)
			accumulator = constructor.get();

		if (columnOffset < srcRow.size())
			accumulator = accumulator.addNoThrow(srcRow.get(columnOffset));
		return accumulator;
	}
}
