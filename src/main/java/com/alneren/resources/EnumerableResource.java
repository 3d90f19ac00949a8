/*
 * Lists a resource's directory contents in two forms: as rows of a table, or as a JSON array of
 * [name, seconds, size] entries streamed to an output supplier. Subclasses supply the raw listing
 * through the abstract enumerateDirectory callback. An optional filter hides entries and then
 * appends its own additions. Attributes is a serializable BasicFileAttributes that carries only a
 * time, a size and a directory flag. JsonArrayWriter opens its output only when the first entry
 * arrives, so a failure before any output can still be rethrown to the caller.
 */
package com.alneren.resources;

import com.alneren.ExcelDateTime;
import com.alneren.TableManager;
import com.alneren.cache.CacheUsage;
import com.alneren.views.View;

import jakarta.servlet.http.HttpServletResponse;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.json.util.JSONUtils;

public abstract class EnumerableResource extends Resource {
    private static final Logger LOGGER = Logger.getLogger(Resource.class.getName());

    /**
     * Writes a header row, then one row per entry with an ExcelDateTime and a size that is null
     * for directories. A single Calendar is reused; each entry overwrites its time before
     * conversion.
     */
    public synchronized void enumerateToTable(String path, TableManager table) throws Exception {
        Calendar c = Calendar.getInstance();
        table.addRow(Arrays.asList("Name", "Date", "Size"));
        enumerateDirectory(path, table.cacheUsage(), (filename, attrs) -> {
            try {
                c.setTimeInMillis(attrs.lastModifiedTime().toMillis());
                ExcelDateTime time = ExcelDateTime.fromCalendar(c);
                Long size = attrs.isDirectory() ? null : attrs.size();
                table.addRow(Arrays.asList(filename, time, size));
            }
            catch (IOException e) {
                // BiConsumer cannot throw checked exceptions, so the IOException is wrapped and
                // propagates out of enumerateDirectory.
                throw new RuntimeException(e);
            }
        });
    }

    public synchronized void enumerateToHttp(String path, CacheUsage cacheUsage, HttpServletResponse rsp) throws Exception {
        // The supplier answers only the "root" content id and returns null for any other. The
        // content type is set before the response stream is taken.
        View.OutputSupplier outputSupplier = (fileExt, contentType, contentId) -> {
            if (!contentId.equals("root"))
                return null;
            rsp.setContentType(contentType);
            return rsp.getOutputStream();
        };
        enumerateToOutputSupplier(path, null, cacheUsage, outputSupplier);
    }

    public synchronized void enumerateToOutputSupplier(String path, ResourceFilter filter,
            CacheUsage cacheUsage, View.OutputSupplier outputSupplier) throws Exception {
        // Closing the writer appends the closing bracket, but only if output was opened.
        try (JsonArrayWriter writer = new JsonArrayWriter(outputSupplier)) {
            try {
                enumerateDirectory(path, filter, cacheUsage, (filename, attrs) -> {
                    try {
                        // valueToString quotes and escapes the name as a JSON string.
                        String name = JSONUtils.valueToString(filename);
                        // The date is in whole seconds, for example 1500 ms becomes "1".
                        // Directories get the literal JSON null as their size.
                        String date = Long.toString(attrs.lastModifiedTime().toMillis() / 1000);
                        String size = attrs.isDirectory() ? "null" : Long.toString(attrs.size());
                        writer.write(name, date, size);
                    }
                    catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                });
                // For an empty listing the output is opened here, so the client receives "[]"
                // rather than nothing.
                if (!writer.isOpen())
                    writer.open();
            }
            catch (Exception e) {
                // Once output has started, the error is logged instead, and the array is still
                // closed, so the client gets a valid but shortened array.
                if (!writer.isOpen()) // re-throw if we haven't even started writing yet
                    throw e;
                LOGGER.log(Level.WARNING, "Error enumerating directory " + path, e);
            }
        }
    }

    private void enumerateDirectory(String path, ResourceFilter filter, CacheUsage cacheUsage,
            BiConsumer<String, BasicFileAttributes> files) throws Exception {
        if (filter == null) {
            enumerateDirectory(path, cacheUsage, files);
        }
        else {
            try {
                // Entries the filter contains are hidden from the listing.
                enumerateDirectory(path, cacheUsage, (filename, attrs) -> {
                    if (!filter.contains(filename))
                        files.accept(filename, attrs);
                });
            }
            catch (Exception ignore) {
                // enumeration errors are ignored so that the filter's additions are still listed
            }
            // The filter's additions are listed after the real entries, even when enumeration
            // failed.
            filter.forEachAddition(files);
        }
    }

    /**
     * Implementations call files once per entry, with its name and attributes.
     */
    protected abstract void enumerateDirectory(String path, CacheUsage cacheUsage,
            BiConsumer<String, BasicFileAttributes> files) throws Exception;

    /**
     * Last access and creation times report epoch 0, fileKey is null, and an entry is never a
     * symbolic link or "other". isRegularFile is simply the inverse of the directory flag.
     */
    public static class Attributes implements BasicFileAttributes, Serializable {
        private static final long serialVersionUID = 4238698508780880976L;

        private long time;
        private long size;
        private boolean directory;

        public Attributes(long time, long size, boolean directory) {
            this.time = time;
            this.size = size;
            this.directory = directory;
        }

        @Override
        public FileTime lastModifiedTime() {
            return FileTime.fromMillis(time);
        }

        @Override
        public FileTime lastAccessTime() {
            return FileTime.fromMillis(0L);
        }

        @Override
        public FileTime creationTime() {
            return FileTime.fromMillis(0L);
        }

        @Override
        public boolean isRegularFile() {
            return !directory;
        }

        @Override
        public boolean isDirectory() {
            return directory;
        }

        @Override
        public boolean isSymbolicLink() {
            return false;
        }

        @Override
        public boolean isOther() {
            return false;
        }

        @Override
        public long size() {
            return size;
        }

        @Override
        public Object fileKey() {
            return null;
        }
    }

    // Helper class for creating JSON directory listings
    private static class JsonArrayWriter implements Closeable {
        private final View.OutputSupplier outputSupplier;
        /**
         * Stays null until the first entry or an explicit open, and is reset to null after close.
         */
        private OutputStreamWriter writer;

        public JsonArrayWriter(View.OutputSupplier outputSupplier) {
            this.outputSupplier = outputSupplier;
        }

        public boolean isOpen() {
            return writer != null;
        }

        /**
         * Asks the supplier for output with the "json" extension and writes the opening bracket.
         */
        public void open() throws IOException {
            OutputStream outputStream = outputSupplier.get("json", "application/json", StandardCharsets.UTF_8);
            writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
            writer.write('[');
        }

        /**
         * The first call opens the output; later calls add a comma first. Values are written raw,
         * so they must already be JSON text: after one entry, write("\"a\"", "10", "5") appends
         * ,["a",10,5].
         */
        public void write(String... values) throws IOException {
            if (!isOpen())
                open();
            else
                writer.write(',');
            writer.write('[');
            for (int i = 0; i < values.length; i++) {
                if (i > 0)
                    writer.write(',');
                writer.write(values[i]);
            }
            writer.write(']');
        }

        @Override
        public void close() throws IOException {
            // If the writer was never opened, nothing is written and the supplier is never asked
            // for a stream.
            if (writer != null) {
                writer.write(']');
                writer.close();
                writer = null;
            }
        }
    }
}
