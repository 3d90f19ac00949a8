/*
 * Turns assistant text into a single "Content" table and feeds it to an Output for the active
 * Jenkins run. The constructor fixes the text once, either by expanding variables in a template or
 * by taking the context's last response. run opens the output, resolves the table's dependencies,
 * publishes the table as "content", and loads the text as UTF-8 plain-text raw data. Nothing is
 * written when no run is active. close releases the table, so instances belong in
 * try-with-resources.
 */
package com.alneren.ai;

import com.alneren.JUnitReport;
import com.alneren.RunContext;
import com.alneren.TableManager;
import com.alneren.TableProgress;
import com.alneren.output.Output;
import com.alneren.output.OutputDependencyManager;

import hudson.model.Run;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;

public class AssistantOutput implements AutoCloseable {
	private final String content;
	private final TableManager contentTable;
	private final Map<String, Object> variables;

	public AssistantOutput(String content, AssistantContext context) throws IOException, InterruptedException {
		// The text is computed once here, so later changes to the context's response do not alter
		// what run writes.
		this.content = buildContent(content, context);
		contentTable = new TableManager(0, "Content", null, null);
		variables = context.getVariables();
	}

	/**
	 * Null or empty content falls back to the last response text. Otherwise the template is
	 * expanded through a fresh AtomicReference whose result is discarded.
	 */
	public static String buildContent(String content, AssistantContext context) throws IOException, InterruptedException {
		if (StringUtils.isEmpty(content)) {
			return context.getLastResponseText();
		} else {
			return context.expandVariables(content, new AtomicReference<>());
		}
	}

	public String contentName() {
		return contentTable.sheetName;
	}

	public void run(Output output) throws Exception {
		Run<?, ?> run = RunContext.getActiveRun();

		if (run != null) {
			JUnitReport report = JUnitReport.create(run);
			TableProgress.Step progress = new TableProgress.Step("");
			OutputDependencyManager dependencies = new OutputDependencyManager();

			try (AutoCloseable closeable = output.open(dependencies, variables, report, progress)) {
				Map<Object, TableManager> tableMap = TableManager.createMap(Arrays.asList(contentTable));

				// The table's own dependencies are resolved against a map holding only this table
				// and then ordered. Only after that is it bound in the output's dependency manager
				// under the name "content".
				contentTable.getDependencies().resolve(tableMap);
				contentTable.orderDependencies(new ArrayList<>(), false);
				dependencies.resolve(Map.of("content", contentTable), null);

				Charset charset = StandardCharsets.UTF_8;
				try (InputStream stream = new ByteArrayInputStream(content.getBytes(charset))) {
					// The limit is set before setRawData reads the stream, so Integer.MAX_VALUE
					// leaves no smaller bound on the text's length.
					contentTable.setMaximumSize(Integer.MAX_VALUE);
					contentTable.setRawData(stream, "txt", "text/plain", charset);
				}
			}
		}
	}

	@Override
	public void close() {
		contentTable.close();
	}
}
