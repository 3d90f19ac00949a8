/*
 * Reads and writes a JSON array of form fields as UTF-8 text: the reader decodes the whole input,
 * takes the rows of one csv field and passes each row to the consumer, while the writer serializes
 * a given array.
 */
package com.alneren;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;

public class OwfUtils {

	public static void readFromOwf(Path path, TableConsumer rows) throws IOException {
		try (InputStream stream = Files.newInputStream(path)) {
			readFromOwf(stream, rows);
		}
	}

	public static void readFromOwf(InputStream stream, TableConsumer rows) throws IOException {
		String source = IOUtils.toString(stream, StandardCharsets.UTF_8);
		JSONArray fields = JSONArray.fromObject(source);
		for (int i = 0; i < fields.size(); i++) {
			JSONObject field = fields.getJSONObject(i);
			// optString yields an empty string for a missing type, so untyped fields are skipped.
			if (!field.optString("type").equals("csv")) {
				continue;
			}
			JSONArray fieldRows = field.optJSONArray("rows");
			if (fieldRows == null) {
				continue;
			}
			for (int j = 0; j < fieldRows.size(); j++) {
				rows.accept(fieldRows.getJSONArray(j));
			}
			// Only the first csv field that has rows is used; a csv field without rows does not
			// stop the search.
			break;
		}
	}

	public static void writeToOwf(OutputStream stream, JSONArray jsonForm) throws IOException {
		// Closing the writer flushes it and also closes the caller's stream.
		try (OutputStreamWriter writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8)) {
			jsonForm.write(writer);
		}
	}
}
