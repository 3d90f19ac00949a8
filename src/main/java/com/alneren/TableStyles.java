/*
 * Holds table style rules as JSON objects, each wrapped by an Instance that can limit the style to
 * certain columns and rows before it is emitted into table metadata. Column and row lists are
 * stored as gap offsets, so [1, 0, 2] means positions 1, 2 and 5. Callers create styles, call
 * resolveColumns once the output column order is known, pass each written row through
 * finalizeRowPosition, and then call addToTableMetadata. Lookup is built separately; it answers,
 * row by row, which style value applies to each column.
 */
package com.alneren;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class TableStyles
{
	/**
	 * Instances hold the JSONObjects stored in this array, so their edits show up in the emitted
	 * metadata.
	 */
	private JSONArray jsonList = new JSONArray();
	private List<Instance> instanceList = new ArrayList<>();

	public TableStyles createStyles(JSONArray styles)
	{
		if(styles != null)
			for(Object style : styles)
				createStyle(style);
		return this;
	}

	public TableStyles createStyles(TableStyles styles)
	{
		return createStyles(styles.jsonList).withExistingRows();
	}

	public Instance createStyle(Object json)
	{
		jsonList.add(json);
		// Reads the element back from the array instead of using the argument, because the array
		// stores its own converted form. The Instance must edit that stored object for its changes
		// to reach the metadata.
		Instance instance = new Instance(jsonList.getJSONObject(jsonList.size() - 1));
		instanceList.add(instance);
		return instance;
	}

	public Instance createStyle(String css)
	{
		// A bare Object is added as an empty JSON object, which then gets only a css property.
		return createStyle(new Object()).withCss(css);
	}

	public void resolveColumns(List<TableColumn> columns)
	{
		// Entry i holds the source index of the column now shown at position i.
		int[] columnOrder = columns.stream().mapToInt(c -> c.index).toArray();
		// Styles with none of their columns left are dropped from instanceList, but their JSON
		// stays in jsonList. It is removed later by addToTableMetadata, because resolveColumns
		// wrote an empty column list.
		instanceList.removeIf(style -> !style.resolveColumns(columnOrder));
	}

	public void finalizeRowPosition(int rowNumber, int rowPosition)
	{
		// Positions of 0 or below are ignored; others are passed on 0-based, so position 1 becomes
		// 0.
		if(rowPosition > 0)
			for(Instance instance : instanceList)
				instance.finalizeRowPosition(rowNumber, rowPosition - 1);
	}

	public TableStyles withExistingRows()
	{
		instanceList.forEach(instance -> instance.useExistingRows());
		return this;
	}

	public void addToTableMetadata(Map<String, Object> metadata)
	{
		jsonList.removeIf(Instance::isEmpty);
		if(!jsonList.isEmpty())
			metadata.put("styles", jsonList);
	}

	public List<Instance> getInstances()
	{
		return instanceList;
	}

	public <T> Lookup<T> createLookup(Function<Instance, T> instanceMapper, boolean runtimeLookup)
	{
		return new Lookup<>(instanceList, instanceMapper, runtimeLookup);
	}

	public static class Instance
	{
		private Integer reference;
		private JSONObject json;
		private JSONArray rows;
		private int rowBase;
		private BitSet rowNumbers;
		private List<Integer> columns;

		public Instance(JSONObject json)
		{
			this.json = json;
			columns = expandOffsets(json.optJSONArray("columns"));
		}

		public Instance withCss(String css)
		{
			json.put("css", css);
			return this;
		}

		public String getCss()
		{
			return json.getString("css");
		}

		/**
		 * Parses a property written exactly as name:#rrggbb, with no spaces, into three bytes.
		 * Returns null when the property is absent.
		 */
		public byte[] getCssColor(String property)
		{
			String prefix = property + ":#";
			int prefixLen = prefix.length();
			for(String cssProp : getCss().split(";"))
				if(cssProp.startsWith(prefix))
				{
					String value = cssProp.substring(prefixLen);
					byte r = (byte) Integer.parseInt(value.substring(0, 2), 16);
					byte g = (byte) Integer.parseInt(value.substring(2, 4), 16);
					byte b = (byte) Integer.parseInt(value.substring(4, 6), 16);
					return new byte[] {r, g, b};
				}
			return null;
		}

		public Instance withReference(Integer reference)
		{
			this.reference = reference;
			return this;
		}

		public Integer getReference()
		{
			return reference;
		}

		public Instance withSelectiveColumns(Integer... columns)
		{
			this.columns = Arrays.asList(columns);
			return this;
		}

		/**
		 * Rewrites the source column indices as gap offsets over the output order, and reports
		 * whether any selected column survived. For example, columns {3, 7} with order [7, 0, 3]
		 * give [0, 1]: 7 sits at position 0, then 3 at position 2, one past position 1.
		 */
		public boolean resolveColumns(int[] columnOrder)
		{
			if(columns == null)
				return true;
			int columnBase = 0;
			List<Integer> newColumns = new ArrayList<>();
			for(int i = 0; i < columnOrder.length; i++)
				if(columns.contains(columnOrder[i]))
				{
					newColumns.add(i - columnBase);
					columnBase = i + 1;
				}
			json.put("columns", newColumns);
			return columnBase > 0;
		}

		/**
		 * Starts an empty row list. Rows are marked by number with addRow and turned into offsets
		 * by finalizeRowPosition.
		 */
		public Instance withSelectiveRows()
		{
			json.put("rows", Collections.emptyList());
			rows = json.getJSONArray("rows");
			rowBase = 0;
			rowNumbers = new BitSet();
			return this;
		}

		public void addRow(int rowNumber)
		{
			rowNumbers.set(rowNumber);
		}

		public void useExistingRows()
		{
			JSONArray rows = json.optJSONArray("rows");
			if(rows != null)
				withSelectiveRows().expandOffsets(rows, offset -> addRow(offset + 1));
		}

		public void finalizeRowPosition(int rowNumber, int rowPosition)
		{
			// Appends the gap from the previous kept position. rowBase is the position after the
			// last match, so rows must be finalized in increasing position order.
			if(rowNumbers != null && rowNumbers.get(rowNumber))
			{
				rows.add(rowPosition - rowBase);
				rowBase = rowPosition + 1;
			}
		}

		public int getLastRowPosition()
		{
			// The 0-based position of the last matched row, or -1 before any row has matched.
			return rowBase - 1;
		}

		private static List<Integer> expandOffsets(List<?> offsets)
		{
			if(offsets == null)
				return null;
			List<Integer> expanded = new ArrayList<>();
			expandOffsets(offsets, expanded::add);
			return expanded;
		}

		// Each offset is relative to the position following the previous entry
		private static void expandOffsets(List<?> offsets, Consumer<Integer> consumer)
		{
			int currentPosition = 0;
			for(Object offset : offsets)
			{
				currentPosition += (Integer)offset;
				consumer.accept(currentPosition);
				currentPosition++;
			}
		}

		/**
		 * A style limited to an empty list of rows or columns applies to nothing, so it is left
		 * out of the metadata.
		 */
		private static boolean isEmpty(Object o)
		{
			JSONObject json = (JSONObject)o;
			if(json.has("rows") && json.getJSONArray("rows").isEmpty())
				return true;
			if(json.has("columns") && json.getJSONArray("columns").isEmpty())
				return true;
			return false;
		}
	}

	/**
	 * Decides which style value applies to a cell, using matchers that step through offset lists
	 * in order. Rows must be prepared in ascending order, and setMaxColumns must be called before
	 * valueForColumn.
	 */
	public static class Lookup<T>
	{
		private Matcher[] rowMatchers;
		private boolean[] rowMatched;
		private Matcher[] columnMatchers;
		private int[][] columnInstances;
		private List<T> instanceValues;

		private Lookup(List<Instance> instanceList, Function<Instance, T> instanceMapper, boolean runtimeLookup)
		{
			int instanceCount = instanceList.size();
			rowMatchers = new Matcher[instanceCount];
			rowMatched = new boolean[instanceCount];
			columnMatchers = new Matcher[instanceCount];
			for(int i = 0; i < instanceCount; i++)
			{
				Instance instance = instanceList.get(i);
				// Runtime matching compares each row with the position the instance last recorded,
				// instead of using stored offsets.
				if(runtimeLookup)
					rowMatchers[i] = Matcher.createRuntimeRowMatcher(instance);
				else
					rowMatchers[i] = Matcher.create(1, instance.json.getOrDefault("rows", null));
				columnMatchers[i] = Matcher.create(0, instance.json.getOrDefault("columns", null));
			}
			instanceValues = instanceList.stream().map(instanceMapper).collect(Collectors.toList());
		}

		public void setMaxColumns(int maxColumns)
		{
			// Column matchers advance on each match, so they are applied here once, in increasing
			// column order, and the results are cached per column.
			columnInstances = new int[maxColumns][];
			for(int column = 0; column < maxColumns; column++)
			{
				List<Integer> instances = new ArrayList<>();
				// Scanning from the last instance down lists later styles first, which gives them
				// priority in valueForColumn when several match.
				for(int i = columnMatchers.length; i-- > 0;)
					if(columnMatchers[i].apply(column))
						instances.add(i);
				columnInstances[column] = instances.stream().mapToInt(i -> i).toArray();
			}
		}

		public void prepareRow(int row)
		{
			// Every row matcher is applied on each row, because the stateful ones must see each
			// row number in order to advance.
			for(int i = 0; i < rowMatchers.length; i++)
				rowMatched[i] = rowMatchers[i].apply(row);
		}

		public T valueForColumn(int column, T defaultValue)
		{
			// Columns past the width given to setMaxColumns fall back to the default value.
			if(column < columnInstances.length)
				for(int i : columnInstances[column])
					if(rowMatched[i])
						return instanceValues.get(i);
			return defaultValue;
		}

		private static interface Matcher extends Function<Integer, Boolean>
		{
			public static Matcher MATCH_ALL = v -> true;

			public static Matcher create(int baseValue, Object valueOffsetsObject)
			{
				// Input that is not a list, including a missing entry, matches every value.
				if(!(valueOffsetsObject instanceof List))
					return MATCH_ALL;
				return new Matcher() {
					private List<?> valueOffsets = (List<?>)valueOffsetsObject;
					private int expectedValue = calculateExpectedValue(baseValue, 0);
					private int index = 0;

					@Override
					public Boolean apply(Integer value)
					{
						// Only an exact hit advances, to the next expected value counted from one
						// past the match; once the offsets run out, the expected value becomes -1.
						// For example, base 1 with offsets [2, 0] matches 3 and then 4.
						if(value == expectedValue)
						{
							expectedValue = calculateExpectedValue(value + 1, ++index);
							return true;
						}
						return false;
					}

					private int calculateExpectedValue(int baseValue, int index)
					{
						if(index >= valueOffsets.size())
							return -1;
						return baseValue + (Integer)valueOffsets.get(index);
					}
				};
			}

			public static Matcher createRuntimeRowMatcher(Instance instance)
			{
				if(instance.rows == null)
					return MATCH_ALL;
				// True for the row just after the instance's last finalized position, so
				// finalizeRowPosition must have run for the previous row.
				return row -> instance.getLastRowPosition() == row - 1;
			}
		}
	}
}
