/*
 * Describes a table the assistant may create, bound from Jenkins forms or from JSON. It may carry
 * row data that the assistant supplied, looked up by table name in a shared tableData object.
 * create writes it into the job output as a sheet, using those rows when present and otherwise a
 * single row built from the columns.
 */
package com.alneren.ai;

import com.alneren.ListUtils;

import hudson.Extension;
import hudson.model.Describable;
import hudson.model.Descriptor;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

public class AssistantTable implements Describable<AssistantTable> {
	public String name;
	public String description;
	public List<Object> columns;
	/**
	 * Transient, so rows are never persisted with the configuration. They are filled only when
	 * tableData holds an array under this table's name.
	 */
	private transient List<List<Object>> rows;

	@DataBoundConstructor
	public AssistantTable(String name, String description, List<Object> columns) {
		this(name, description, columns, null);
	}

	public AssistantTable(JSONObject json, JSONObject tableData) {
		this(json.optString("name"), json.optString("description"),
				json.optJSONArray("columns"), tableData);
	}

	public AssistantTable(String name, String description, List<Object> columns, JSONObject tableData) {
		this.name = name;
		this.description = description;
		this.columns = columns;
		if (tableData != null) {
			JSONArray tableDataRows = tableData.optJSONArray(name);
			if (tableDataRows != null) {
				// Each row is cast to List, and JSONArray rows pass. An entry that is not a list,
				// such as a JSON object, throws ClassCastException here.
				rows = (List) tableDataRows.stream()
						.map(row -> List.class.cast(row))
						.collect(Collectors.toList());
			}
		}
	}

	@DataBoundSetter
	public void setColumnsAsString(String columnsAsString) {
		columns = ListUtils.stringToList(columnsAsString, false);
	}

	public String getColumnsAsString() {
		return ListUtils.stringFromList(columns);
	}

	public void create() {
		JobContent output = JobContent.getOutput();
		if (rows != null && rows.size() > 0) { // AI provided table data
			output.createOutputTableSheet(name, description, rows);
		} else { // no rows provided, create the table with its columns only
			// Arrays.asList wraps the column list as the sheet's only row.
			output.createOutputTableSheet(name, description, Arrays.asList(columns));
		}
	}

	@Extension
	public static class AssistantTableDescriptor extends Descriptor<AssistantTable> {
	}
}
