/*
 * Builds document nodes from a JSON list of operations, registers them with a table, then renders
 * them with a generator for the chosen format and passes the output to the table as a stream.
 * accept must run before read, because read uses the nodes that accept builds and then clears
 * them.
 */
package com.alneren.sources;

import com.alneren.TableManager;
import com.alneren.document.DocumentGenerator;
import com.alneren.document.DocumentNode;

import hudson.Extension;
import hudson.model.Descriptor;

import java.io.Closeable;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

public class SourceDocument extends Source {
	public static final String id = "document";
	/**
	 * Not persisted; set by accept and cleared by read once the generator has taken the nodes.
	 */
	private transient List<DocumentNode> nodes;
	public String format;
	public JSONArray ops;

	@DataBoundConstructor
	@SuppressWarnings("unused")
	public SourceDocument(String format, JSONArray ops) {
		this.format = format;
		this.ops = ops;
	}

	@DataBoundSetter
	@SuppressWarnings("unused")
	public void setOpsAsString(String opsAsString) {
		this.ops = JSONArray.fromObject(opsAsString);
	}

	@SuppressWarnings("unused")
	public String getOpsAsString() {
		return ops.toString();
	}

	@Override
	public void accept(TableManager table) {
		nodes = DocumentNode.fromJson(ops);
		nodes.forEach(node -> node.accept(table));
	}

	@Override
	public void read(TableManager table) throws Exception {
		try (DocumentGenerator generator = DocumentGenerator.create(format, table)) {
			for (DocumentNode node : nodes) {
				generator.createNodeGroup(node);
			}
			// Drops the nodes after they are handed to the generator, so each read needs a fresh
			// accept.
			nodes = null;

			AtomicReference<Exception> generatorError = new AtomicReference<>();
			try (PipedInputStream inputStream = new PipedInputStream()) {
				PipedOutputStream outputStream = new PipedOutputStream(inputStream);
				// Saving runs on its own thread because a single thread that both writes and reads
				// a pipe blocks once the pipe's buffer fills.
				new Thread(() -> {
					try (Closeable closer = outputStream) {
						try {
							generator.save(outputStream);
						} catch (Exception e) {
							generatorError.set(e);
						}
					} catch (IOException e) {
						generatorError.set(e);
					}
				}).start();

				String fileExt = generator.getFileExt();
				String mimeType = generator.getMimeType();
				// Metadata is fetched only for previews.
				JSONObject metadata = table.isPreview() ? generator.getMetadata() : null;
				table.setRawData(inputStream, fileExt, mimeType, StandardCharsets.UTF_8, metadata);
			}

			// An exception raised on the writer thread is captured there and rethrown here, after
			// the table has read the stream.
			if (generatorError.get() != null)
				throw generatorError.get();
		}
	}

	@Extension
	public static class SourceDescriptor extends Descriptor<Source> {
		@Override
		public String getDisplayName() {
			return "Document Generator";
		}
	}
}
