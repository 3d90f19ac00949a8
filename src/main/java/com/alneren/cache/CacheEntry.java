/*
 * Holds one cached result in a temporary file that is shared by reference count and filled at most
 * once until it is marked for refresh. It can be filled three ways: by copying an input stream, by
 * an in-memory output stream written out on close, or by a table consumer that tees rows into a
 * table file moved into place on close. Each way sets populated only after the file is written and
 * clears it on failure, so read and readTable return null rather than partial data.
 */
package com.alneren.cache;

import com.alneren.TableCache;
import com.alneren.TableConsumer;
import com.alneren.TemporaryFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

public class CacheEntry implements AutoCloseable {
	private final TemporaryFile file;
	private boolean populated;
	private long firstUsed;
	private long lastUsed;
	private String fileExt;
	private String contentType;
	/**
	 * Starts at 1 for whoever created the entry. Each addRef must be matched by a close, and the
	 * file is released when the count reaches zero.
	 */
	private int refCount;

	public CacheEntry(TemporaryFile file) {
		this.file = file;
		this.firstUsed = System.currentTimeMillis();
		this.refCount = 1;
	}

	public synchronized void addRef() {
		refCount++;
	}

	@Override
	public synchronized void close() {
		if ((--refCount <= 0) && (file != null)) {
			file.close();
		}
	}

	public long getSize() throws IOException {
		return file.size();
	}

	public long getFirstUsed() {
		return firstUsed;
	}

	public long getLastUsed() {
		return lastUsed;
	}

	public void setLastUsed() {
		this.lastUsed = System.currentTimeMillis();
	}

	public String getFileExt() {
		return fileExt;
	}

	public String getContentType() {
		return contentType;
	}

	public synchronized void repopulate() {
		populated = false;
	}

	public synchronized InputStream read() {
		try {
			if (!populated) return null;
			return file.toInputStream();
		} catch (IOException | RuntimeException e) {
			populated = false;
			return null;
		}
	}

	public synchronized InputStream write(InputStream fileStream, String fileExt, String contentType) throws IOException {
		// When the entry is already populated, the caller's stream is returned unread, so the
		// caller still gets the source data.
		if (populated) return fileStream;

		try (InputStream is = fileStream) {
			// Copying the stream will read the entire file
			// before returning the stream.
			file.copyFromStream(is);
			this.fileExt = fileExt;
			this.contentType = contentType;
			populated = true;
			return file.toInputStream();
		} catch (IOException | RuntimeException e) {
			populated = false;
			throw e;
		}
	}

	public synchronized OutputStream write(String fileExt, String contentType) throws IOException {
		if (populated) return null;
		// Bytes are buffered in memory and reach the file only on close. A caller that never
		// closes leaves the entry unpopulated.
		return new ByteArrayOutputStream() {
			@Override
			public void close() throws IOException {
				synchronized (CacheEntry.this) {
					try {
						Files.write(file.toPath(), toByteArray());
						CacheEntry.this.fileExt = fileExt;
						CacheEntry.this.contentType = contentType;
						populated = true;
					} catch (IOException | RuntimeException e) {
						populated = false;
						throw e;
					}
				}
			}
		};
	}

	public synchronized TableCache.Reader readTable() throws IOException {
		InputStream stream = read();
		if (stream == null) return null;
		return new TableCache.Reader(stream, 0);
	}

	public synchronized TableConsumer writeTable(TableConsumer table) throws IOException {
		if (populated) return table;
		return new TableConsumer() {
			private final TableCache.Writer writer = new TableCache.Writer();

			@Override
			public void accept(List<Object> row) throws IOException {
				table.accept(row);
				writer.writeRow(row);
			}

			@Override
			public void close() throws IOException {
				try {
					synchronized (CacheEntry.this) {
						try {
							// Rows go to the writer's own file, which is then moved over the
							// entry's file, so readers never see a half-written table. Table
							// results carry no extension or content type.
							Files.move(writer.getPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
							fileExt = null;
							contentType = null;
							populated = true;
						} catch (IOException | RuntimeException e) {
							populated = false;
							writer.delete();
							throw e;
						}
					}
				} finally {
					table.close();
				}
			}
		};
	}
}
