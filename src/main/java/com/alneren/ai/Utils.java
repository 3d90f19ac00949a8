/*
 * Turns tabular data into JSON table descriptions and value arrays, and cleans up model reply
 * text. TableBuilder and TableSummary are row consumers that treat the first row as the header.
 * TableBuilder keeps every later row for ObjectArray output, while TableSummary keeps a capped set
 * of distinct sample values per column. The buildTable overloads share one routine that creates
 * the table object and lets a lambda fill its columns array. The string helpers remove think
 * blocks and a surrounding code fence so a reply can be parsed as JSON.
 */
package com.alneren.ai;

import com.alneren.CsvUtils;
import com.alneren.ExcelDateTime;
import com.alneren.TableConsumer;
import com.alneren.TableManager;
import com.alneren.TableMaximumSizeException;
import com.alneren.compiler.ObjectArray;
import com.alneren.compiler.ValueCoercion;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;

public class Utils
{
	public static class TableBuilder implements TableConsumer
	{
		private List<String> columns;
		private final List<List<Object>> rows = new ArrayList<>();

		/**
		 * Rows flow from the CSV reader through the TableManager into accept. A
		 * TableMaximumSizeException ends reading without an error and keeps the rows gathered so
		 * far.
		 */
		public void readFromCsv(InputStream stream, int maxSize) throws IOException
		{
			try (TableManager table = new TableManager(0, "Output", null, null)) {
				table.setMaximumSize(maxSize);
				table.onRowOutput(this);
				CsvUtils.readFromCsv(stream, table::addRow);			
			}
			catch (TableMaximumSizeException e) 
			{
			}	
		}

		@Override
		public void accept(List<Object> row)
		{
			// The first row becomes the column names; every later row is kept as data.
			if (columns == null) 
				columns = row.stream().map(ValueCoercion::asString).collect(Collectors.toList());
			else
				rows.add(row);
		}	

		public ObjectArray asObjectArray()
		{
			// With single values disallowed, every path of buildArray returns an ObjectArray.
			return ObjectArray.class.cast(buildArray(false));
		}	

		public Object asObjectArrayOrSingleValue()
		{
			return buildArray(true);
		}	

		private Object buildArray(boolean allowSingleValue)
		{
			// With no data rows an empty array is returned, which also covers the case where no
			// header arrived and columns is still null.
			if (rows.size() == 0) {
				return new ObjectArray(Collections.emptyList(), null);
			}

			// A one-by-one table, such as header [total] and row [42], yields just 42.
			if (allowSingleValue && columns.size() == 1 && rows.size() == 1) {
				return rows.get(0).get(0);
			}

			// Column names are dropped when every header cell is empty text.
			boolean noColumnNames = columns.stream().allMatch(String::isEmpty);
			// A single column is flattened to a list of its values rather than a list of
			// one-element rows.
			if (columns.size() == 1)  {
				return new ObjectArray(rows.stream().
						map(row -> row.get(0)).
						collect(Collectors.toList()), noColumnNames ? null : columns);
			}
			else {
				return new ObjectArray(rows, noColumnNames ? null : columns);
			}
		}	
	}

	public static class TableSummary implements TableConsumer
	{
		/**
		 * Columns listed in importantColumns keep up to 100 distinct samples; the rest keep up to
		 * 3.
		 */
		private static final int DEFAULT_SAMPLE_COUNT = 3;
		private static final int EXTENDED_SAMPLE_COUNT = 100;

		private final String sheetName;
		private final List<String> importantColumns;
		private List<Object> header;
		private List<Integer> maxSamples;
		private List<Set<Object>> samples;
		private boolean gotMaxSamples;

		public TableSummary(String sheetName, List<String> importantColumns) {
			this.sheetName = sheetName;
			this.importantColumns = importantColumns;
		}

		@Override
		public void accept(List<Object> row) throws IOException
		{
			if (header == null) {
				header = row;
				// One insertion-ordered set per column, so repeated values count once and samples
				// keep first-seen order.
				samples = row.stream().map(r -> new LinkedHashSet<>()).collect(Collectors.toList());
				maxSamples = row.stream().map(r -> {
					return importantColumns.indexOf(r) < 0 ? DEFAULT_SAMPLE_COUNT : EXTENDED_SAMPLE_COUNT; 
				}).collect(Collectors.toList());
			}
			else if (!gotMaxSamples) {
				// The flag stays true only if no column was still below its cap. A column below
				// its cap clears the flag even when the value is a duplicate that doesn't grow the
				// set. Once the flag is set, later rows are ignored.
				gotMaxSamples = true;
				for (int i = 0; i < row.size() && i < samples.size(); i++) {
					Set<Object> sampleSet = samples.get(i);
					if (sampleSet.size() < maxSamples.get(i)) {
						sampleSet.add(row.get(i));
						gotMaxSamples = false;
					}
				}
			}	
		}	

		/**
		 * True once a row found every column it covered already at its cap.
		 */
		public boolean isFull() {
			return gotMaxSamples;
		}	

		/**
		 * Without samples, the columns come out as bare labels.
		 */
		public JSONObject getStructure(boolean withSamples) {
			return Utils.buildTable(null, sheetName, header, withSamples ? samples : null);
		}
	}

	/**
	 * Shared by the other overloads. Type and name are added only when non-null, and the builder
	 * receives the array read back from the table, so its additions end up under columns.
	 */
	public static JSONObject buildTable(String type, String sheetName, Consumer<JSONArray> columnBuilder) {
		JSONObject table = new JSONObject();

		if (type != null)
			table.put("type", type);
		if (sheetName != null)
			table.put("name", sheetName);

		table.put("columns", new JSONArray());
		columnBuilder.accept(table.getJSONArray("columns"));

		return table;
	}

	/**
	 * The first row holds the labels, and every later row contributes one sample per column. A row
	 * shorter than the header gives null for the missing cells. rows must hold at least one row.
	 */
	public static JSONObject buildTable(String type, String sheetName, List<List<Object>> rows) {
		return buildTable(type, sheetName, columns -> {
			List<Object> labels = rows.get(0);

			for (int i = 0; i < labels.size(); i++) {
				final int index = i;
				String label = ValueCoercion.asOutputString(labels.get(index));
				List<String> values = rows.stream().
						skip(1).
						map(row -> index < row.size() ? row.get(index) : null).
						map(ValueCoercion::asOutputString).
						collect(Collectors.toList());

				columns.add(buildColumn(label, "label", values, "sample values"));
			}
		});
	}

	/**
	 * samples must have an entry for each header position; with samples null, each column is only
	 * its label string.
	 */
	public static JSONObject buildTable(String type, String sheetName, List<Object> header, List<Set<Object>> samples) {
		return buildTable(type, sheetName, columns -> {
			for (int i = 0; i < header.size(); i++) {
				String label = ValueCoercion.asOutputString(header.get(i));

				if (samples == null) 
					columns.add(label);
				else {
					List<String> values = samples.get(i).stream().
							map(ValueCoercion::asOutputString).
							collect(Collectors.toList());	

					columns.add(buildColumn(label, "label", values, "sample values"));
				}
			}
		});
	}

	/**
	 * Keeps the header plus at most ten data rows: the eleventh row is added, then the size check
	 * throws and is caught. Input with no rows cannot be turned into a table, since buildTable
	 * reads the first row.
	 */
	public static JSONObject buildTableFromCsv(String type, String csvString) throws IOException
	{
		try (InputStream csvStream = IOUtils.toInputStream(csvString, StandardCharsets.UTF_8)) 
		{
			List<List<Object>> rows = new ArrayList<>();

			try {
				CsvUtils.readFromCsv(csvStream, row -> {
					rows.add(row);
					if (rows.size() > 10) throw new TableMaximumSizeException();
				});
			}
			catch (TableMaximumSizeException e)
			{
			}

			return buildTable(type, null, rows);
		}	
	}

	/**
	 * With valueKey null, the column holds only its label.
	 */
	public static JSONObject buildColumn(String label, String labelKey, Object value, String valueKey) {
		JSONObject column = new JSONObject();
		column.put(labelKey, label);
		if (valueKey != null)
			column.put(valueKey, value);
		return column;
	}

	public static String stripThinkTags(String s) {
		// Lazy matching with DOTALL removes each think block separately, even across lines:
		// <think>a</think>Hi<think>b</think> becomes Hi.
		final Pattern pattern = Pattern.compile("<think>.*?</think>", Pattern.DOTALL);
		return pattern.matcher(s).replaceAll("").strip();
	}

	public static String stripCodeMarkdown(String s) {
		// Matches only when the whole stripped text is one fence with an optional lowercase
		// language tag; the greedy group runs to the last newline before the closing fence. For
		// ```json\n[1]\n``` the result is [1]; other text comes back stripped but otherwise
		// unchanged.
		final Pattern pattern = Pattern.compile("```[a-z]*\\r?\\n(.*)\\n\\s*```", Pattern.DOTALL);
		Matcher match = pattern.matcher(s.strip());
		if (match.matches())
			s = match.group(1);
		return s.strip();
	}	

	/**
	 * Accepts a JSON array with or without a surrounding code fence.
	 */
	public static JSONArray toJSONArray(String s) {
		s = stripCodeMarkdown(s);
		return JSONArray.fromObject(s);
	}

	/**
	 * ExcelDateTime values are replaced by their toString text; every other value passes through
	 * unchanged.
	 */
	public static Object makeJSONSafe(Object value) {
		if (value instanceof ExcelDateTime) {
			return value.toString();
		}
		else {
			return value;
		}
	}
}
