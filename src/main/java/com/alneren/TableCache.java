/*
 * Stores rows in a compact binary form, keeping them in a memory buffer while small and in a
 * temporary file once they pass one mebibyte. Rows can be read back either sequentially or from a
 * chosen byte offset. Each row is written as its value count, followed by a Types tag byte and the
 * data for each value, and the readers decode that same layout. Write failures are not thrown by
 * accept or close; they are kept and rethrown when a reader is requested. Rows are accepted first,
 * then close flushes buffered file output, then readers are created, and delete releases the
 * storage.
 */
package com.alneren;

import com.alneren.compiler.ValueException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/*---------------------------------------------------------------------------------------------
 *TableCache - A cache/store for large amounts of tabular data
 *
 * Builds a cache/store of tabular data. Uses a temporary file for storage once the data grows large.
 *
 * Cache format, per row:
 * value count, then each value as a type byte followed by its data
 *--------------------------------------------------------------------------------------------*/
public class TableCache implements TableConsumer {

    private static final Logger LOGGER = Logger.getLogger(TableCache.class.getName());

    private Writer writer = new Writer();
    /**
     * Holds the first failure from writing or closing. Once it is set, accept does nothing and
     * both reader factories throw it.
     */
    private IOException writeError;

    /**
     * Counts every row written without error, header included, so it matches the rows a Reader
     * returns.
     */
    private int writtenRowCount = 0;

    /**
     * Adds a row to the cache.
     * @param row row
     */
    @Override
    public void accept(List<Object> row) {
        if (writeError != null) return;  // ignore if there has been an error

        try {
            writer.writeRow(row);
            writtenRowCount++;

        } catch (RuntimeException e) {
            // Runtime failures, such as the IllegalArgumentException for an unsupported value
            // type, are wrapped so that callers only see IOException.
            writeError = new IOException(e);

        } catch (IOException e) {
            writeError = e;
        }
    }

    @Override
    public void close() {
        // Errors are stored here rather than thrown; they surface from sequentialAccess or
        // randomAccess.
        try {
            writer.close();

        } catch (RuntimeException e) {
            writeError = new IOException(e);

        } catch (IOException e) {
            writeError = e;
        }
    }

    public int rowCount() {
        return writtenRowCount;
    }

    public Reader sequentialAccess() throws IOException {
        if (writeError != null) throw writeError;
        else return Reader.create(writer, writtenRowCount);
    }

    public RandomAccessReader randomAccess() throws IOException {
        if (writeError != null) throw writeError;
        else return RandomAccessReader.create(writer);
    }

    /**
     * Readers must be created before this call, because Reader.create reads the writer's buffer or
     * file, and both are released here.
     */
    public void delete() {
        writer.delete();
    }

    /**
     * Writes rows to the cache.
     */

    public static class Writer implements Closeable {

        /**
         * Serves both as the initial buffer size and as the threshold for spilling to a file.
         */
        private static final int MAX_CAPACITY = 1024 * 1024;

        private ByteArrayOutputStream cacheBuffer = new ByteArrayOutputStream(MAX_CAPACITY);
        private DataOutputStream cacheStream = new DataOutputStream(cacheBuffer);
        private TemporaryFile cacheFile;  // created when cacheBuffer capacity grows big

        public void writeRow(List<Object> row) throws IOException {
            // Checked before each row, so the memory buffer can pass the limit by one row before
            // it spills. Once the file exists, this check is skipped.
            if (cacheFile == null && cacheStream.size() >= MAX_CAPACITY) {
                convertToFile();
            }

            cacheStream.writeInt(row.size());
            for (Object value : row) {
                writeObject(value);
            }
        }

        public void writeInt(int i) throws IOException {
            cacheStream.writeInt(i);
        }

        public void writeObject(Object o) throws IOException {
            // Specific boxed types are tested before the generic Number case, so an Integer keeps
            // its INT tag. Other Number types, such as BigDecimal, are stored as DOUBLE and read
            // back as Double.
            if (o instanceof Double) {
                cacheStream.writeByte(Types.DOUBLE.ordinal());
                cacheStream.writeDouble((Double)o);

            } else if (o instanceof String) {
                cacheStream.writeByte(Types.STRING.ordinal());
                // writeUTF stores modified UTF-8 with a two-byte length, so a string longer than
                // 65535 encoded bytes fails with UTFDataFormatException.
                cacheStream.writeUTF((String)o);

            } else if (o instanceof Boolean) {
                cacheStream.writeByte(Types.BOOLEAN.ordinal());
                cacheStream.writeBoolean((Boolean)o);

            } else if (o instanceof ExcelDateTime) {
                cacheStream.writeByte(Types.DATETIME.ordinal());
                // Writes the format ordinal first and then the serial number; readObject reads
                // them in the same order.
                cacheStream.writeByte(((ExcelDateTime)o).getFormat().ordinal());
                cacheStream.writeLong(((ExcelDateTime)o).getSerialNumber());

            } else if (o == null) {
                cacheStream.writeByte(Types.NULL.ordinal());

            } else if (o instanceof ValueException) {
                cacheStream.writeByte(Types.ERROR.ordinal());
                cacheStream.writeByte(((ValueException)o).getOrdinal());

            } else if (o instanceof Float) {
                cacheStream.writeByte(Types.FLOAT.ordinal());
                cacheStream.writeFloat((Float)o);

            } else if (o instanceof Long) {
                cacheStream.writeByte(Types.LONG.ordinal());
                cacheStream.writeLong((Long)o);

            } else if (o instanceof Integer) {
                cacheStream.writeByte(Types.INT.ordinal());
                cacheStream.writeInt((Integer)o);

            } else if (o instanceof Short) {
                cacheStream.writeByte(Types.SHORT.ordinal());
                cacheStream.writeShort((Short)o);

            } else if (o instanceof Character) {
                cacheStream.writeByte(Types.CHAR.ordinal());
                cacheStream.writeChar((Character)o);

            } else if (o instanceof Number) {
                cacheStream.writeByte(Types.DOUBLE.ordinal());
                cacheStream.writeDouble(((Number)o).doubleValue());

            } else {
                throw new IllegalArgumentException("Unsupported type: " + o.getClass().getName());
            }
        }

        @Override
        public void close() throws IOException {
            cacheStream.close();
        }

        /**
         * Spills to a file even when the data is small, then closes the stream so that buffered
         * bytes reach the file before its path is used.
         */
        public Path getPath() throws IOException {
            if (cacheFile == null) {
                convertToFile();
            } 
            close();
            return cacheFile.toPath();
        }

        public void delete() {
            cacheBuffer = null;
            if (cacheFile != null) {
                cacheFile.close();
                cacheFile = null;
            }
        }

        private void convertToFile() throws IOException {
            cacheStream.close();
            cacheFile = new TemporaryFile(".cache");
            cacheStream = new DataOutputStream(new BufferedOutputStream(cacheFile.toOutputStream()));
            // Copies the bytes already written into the file first, so the rows stay in order. The
            // new stream's size starts again from zero, but the cacheFile null check prevents a
            // second conversion.
            cacheStream.write(cacheBuffer.toByteArray());
            cacheBuffer = null;
        }
    }

    /**
     * Decodes rows from a single stream in the order they were written. close sets the stream to
     * null, so the reader can't be used after it is closed.
     */
    public static class Reader implements Closeable {

        private DataInputStream cacheStream;

        private int rowCount;
        private int rowsUsed;

        public static Reader create(Writer writer, int rowCount) throws IOException {

            if (writer.cacheFile != null) {
                return new Reader(new BufferedInputStream(writer.cacheFile.toInputStream()), rowCount);

            } else {
                // Reads a copy of the memory buffer, so the reader sees only the bytes written up
                // to this point.
                return new Reader(new ByteArrayInputStream(writer.cacheBuffer.toByteArray()), rowCount);
            }
        }

        public Reader(InputStream stream, int rowCount) {

            this.cacheStream = new DataInputStream(stream);
            // A count of zero becomes one, so progress never divides by zero.
            this.rowCount = rowCount > 0 ? rowCount : 1;
            rowsUsed = 0;
        }

        public int progress() {
            // Gives an integer percentage of rows read; for example, 3 rows read out of 8 gives
            // 300 / 8 = 37.
            return rowsUsed * 100 / rowCount;
        }

        public void forEachRow(TableConsumer consumer, boolean includeHeader) throws IOException {
            // The first row is the header. When includeHeader is false, a second read discards it
            // before the loop starts.
            List<Object> row = readRow();
            if (!includeHeader) row = readRow();
            while (row != null) {
                consumer.accept(row);
                row = readRow();
            }
        }

        public List<Object> readRow() throws IOException {
            try {

                int size = cacheStream.readInt();
                List<Object> row = new ArrayList<>(size);

                for (int i = 0; i < size; i++) {
                    row.add(readObject());
                }

                rowsUsed++;
                return row;

            } catch (EOFException e) {
                return null;
            }
        }

        public int readInt() throws IOException {
            return cacheStream.readInt();
        }

        public Object readObject() throws IOException {

            // Each Types constant's ordinal is its tag in the stream, so the writer and reader
            // rely on the same enum order.
            Types[] types = Types.values();

            int type = cacheStream.readByte();
            if (type >= types.length) {
                throw new IllegalStateException();
            }

            switch (types[type]) {

                case BOOLEAN:
                    return cacheStream.readBoolean();

                case DOUBLE:
                    return cacheStream.readDouble();

                case STRING:
                    return cacheStream.readUTF();

                case DATETIME:
                    ExcelDateTime.Format format = ExcelDateTime.Format.values()[cacheStream.readByte()];
                    return new ExcelDateTime(cacheStream.readLong(), format);

                case NULL:
                    return null;

                case ERROR:
                    return ValueException.fromOrdinal(cacheStream.readByte());

                case FLOAT:
                    return cacheStream.readFloat();

                case LONG:
                    return cacheStream.readLong();

                case INT:
                    return cacheStream.readInt();

                case SHORT:
                    return cacheStream.readShort();

                case CHAR:
                    return cacheStream.readChar();

                default:
                    throw new IllegalStateException();
            }
        }

        @Override
        public void close() {
            try {
                cacheStream.close();

            } catch (IOException | RuntimeException e) {
                // Close failures are logged rather than thrown.
                LOGGER.log(Level.WARNING, "Error closing cache reader stream", e);
            }
            cacheStream = null;
        }
    }

    /**
     * Reads the same layout but can jump to a byte offset. A value taken from position() before
     * readRow can be passed back to position later to read that row again. The DataInputStream
     * does no buffering of its own, so the offset matches the next byte it decodes.
     */
    public static class RandomAccessReader extends Reader {

        private final RandomAccessInputStream randomAccessStream;

        public static RandomAccessReader create(Writer writer) throws IOException {
            if (writer.cacheFile != null) {
                RandomAccessFile file = new RandomAccessFile(writer.cacheFile.toFile(), "r");
                return new RandomAccessReader(new RandomAccessInputStream(file));
            } else {
                byte[] bufferBacking = writer.cacheBuffer.toByteArray();
                return new RandomAccessReader(new RandomAccessInputStream(bufferBacking));
            }
        }

        private RandomAccessReader(RandomAccessInputStream randomAccessStream) {
            // The row count is unknown here; zero is passed, and the Reader constructor turns it
            // into one.
            super(randomAccessStream, 0);
            this.randomAccessStream = randomAccessStream;
        }

        public long position() {
            return randomAccessStream.position();
        }

        public void position(long position) throws IOException {
            randomAccessStream.position(position);
        }

        private static class RandomAccessInputStream extends InputStream {

            private static final int BUFFER_SIZE = 1024 * 1024;

            private final RandomAccessFile file;
            private final byte[] bufferBacking;

            private Buffer buffer;
            /**
             * File offset of index zero in the current buffer; in memory mode it is always zero.
             */
            private long filePosition;

            public RandomAccessInputStream(RandomAccessFile file) {
                this.file = file;
                this.bufferBacking = new byte[BUFFER_SIZE];
                // Starts empty, so the first read underflows and triggers refill.
                this.buffer = ByteBuffer.wrap(bufferBacking, 0, 0);
            }

            public RandomAccessInputStream(byte[] bufferBacking) {
                this.file = null;
                this.bufferBacking = bufferBacking;
                this.buffer = ByteBuffer.wrap(bufferBacking);
            }

            @Override
            public int read() throws IOException {
                try {
                    // get throws BufferUnderflowException once the window is used up. Masking with
                    // 0xFF gives values 0 to 255, leaving -1 free to mean end of stream.
                    return ((ByteBuffer)buffer).get() & 0xFF;

                } catch (BufferUnderflowException e) {
                    if (!refill()) return -1;

                    return ((ByteBuffer)buffer).get() & 0xFF;
                }
            }

            public long position() {
                return filePosition + buffer.position();
            }

            public void position(long position) throws IOException {
                // A target outside the window from filePosition to filePosition plus limit needs
                // new data. In memory mode the window is the whole array, so such a target is
                // negative or past the end, and reads are made to return end of stream.
                if (position < filePosition || position - filePosition >= buffer.limit()) {
                    if (file == null) {
                        buffer.position(buffer.limit());
                    } else {
                        // Setting position to zero first means refill adds nothing to
                        // filePosition, so the new window starts exactly at the target. For
                        // example, position(2000000) loads up to one mebibyte from offset 2000000.
                        // A target at or past the file length leaves the buffer empty, and reads
                        // return -1.
                        buffer.position(0);
                        filePosition = position;
                        refill();
                    }
                } else {
                    buffer.position((int)(position - filePosition));
                }
            }

            @Override
            public void close() throws IOException {
                if (file != null) file.close();
            }

            private boolean refill() throws IOException {
                if (file == null) return false;

                // Moves the window start past the consumed bytes, to the next unread offset.
                filePosition += buffer.position();
                // If nothing remains, the buffer is left empty, so later reads keep failing and
                // return -1.
                buffer.limit(0);

                long spaceRemaining = file.length() - filePosition;
                if (spaceRemaining <= 0) {
                    return false;
                }

                // The cast can't overflow because the value is at most BUFFER_SIZE.
                int fillSize = (int)Math.min(spaceRemaining, BUFFER_SIZE);
                buffer = ByteBuffer.wrap(bufferBacking, 0, fillSize);
                file.seek(filePosition);
                file.readFully(bufferBacking, 0, fillSize);
                return true;
            }
        }
    }

    /**
     * The order of these constants defines the tag bytes of the stored format.
     */
    private enum Types {
        DOUBLE, STRING, BOOLEAN, DATETIME, NULL, ERROR, FLOAT, LONG, INT, SHORT, CHAR
    }
}
