package com.alneren;

import com.alneren.encryption.Decrypter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.IOUtils;

/**
 * Combines several input streams, optionally encrypted, into a single one: {@link #create(Stream, long, TableConverter.Type, Decrypter)}.
 * Supports a separate progress supplier: {@link #create(Stream, Supplier, TableConverter.Type, Decrypter)}.
 */
public class CombinedInputStream extends SequenceInputStream implements TableProgress.Supplier {

    /**
     * Held separately from the superclass so that close can stop the remaining parts from being
     * opened.
     */
    private final Combiner enumeration;
    private final Supplier<Integer> progress;

    /** Returns a combined input stream. */
    public static CombinedInputStream create(Stream<InputStream> parts, long size, TableConverter.Type type, Decrypter decrypter) {
        Combiner combiner = Combiner.create(parts, type, decrypter);
        // Percentage of size consumed so far. The multiplication happens in long before the cast,
        // e.g. 250 bytes read of a size of 1000 gives 25.
        return new CombinedInputStream(
            combiner,
            () -> (int) (100 * combiner.bytesRead() / size)
        );
    }

    /** Returns a combined input stream. */
    public static CombinedInputStream create(Stream<InputStream> parts, Supplier<Integer> progress, TableConverter.Type type, Decrypter decrypter) {
        Combiner combiner = Combiner.create(parts, type, decrypter);
        return new CombinedInputStream(combiner, progress);
    }

    private CombinedInputStream(Combiner enumeration, Supplier<Integer> progress) {
        super(enumeration);
        this.enumeration = enumeration;
        this.progress = progress;
    }

    @Override
    public int getProgress() {
        return progress.get();
    }

    @Override
    public void close() throws IOException {
        // The Combiner is emptied first. Otherwise super.close would walk the remaining parts
        // through nextElement, decrypting and preprocessing each one only to close it.
        enumeration.close();
        super.close();
    }

    // Supplies the parts in sequence, adjusting each one so that together they form a single file.
    private abstract static class Combiner implements Enumeration<InputStream> {

        private final Decrypter decrypter;

        // The parts to be read individually in sequence.
        private Iterator<InputStream> parts;

        // The sequence number of the nextElement().
        private int partNumber;

        // The last stream to be read. May still be being read.
        private PushbackHistoryInputStream previousStream;

        // The BOM of the first part, if any; only a UTF8 BOM is accepted there.
        // The parts must either all begin with the same BOM or none of them should.
        private ByteOrderMark firstBom;

        // Bytes read so far from parts that have now been exhausted:
        private long bytesReadSoFar;

        /**
         * Only TXT, CSV and XML can be combined. Any other type is rejected here, before any part
         * is opened.
         */
        public static Combiner create(Stream<InputStream> parts, TableConverter.Type type, Decrypter decrypter) {
            switch (type) {
                case TXT:
                    return new TextCombiner(parts, decrypter);
                case CSV:
                    return new CsvCombiner(parts, decrypter);
                case XML:
                    return new XmlCombiner(parts, decrypter);
                default:
                    throw new IllegalArgumentException("Can't combine files of type " + type);
            }
        }

        public Combiner(Stream<InputStream> parts, Decrypter decrypter) {
            this.decrypter = decrypter;
            this.partNumber = 0;
            this.parts = parts.iterator();
        }

        @Override
        public boolean hasMoreElements() {
            return parts.hasNext();
        }

        @Override
        public InputStream nextElement() {
            try {
                InputStream stream = parts.next();
                try {
                    // Decrypt if needed.
                    if (decrypter != null) {
                        stream = decrypter.decrypt(stream);
                    }
                    // Strip superfluous BOM and header data and add newlines.
                    PushbackHistoryInputStream pushbackStream = new PushbackHistoryInputStream(stream, pushbackRequired());
                    // partNumber is incremented even if preprocessing throws, and only part 0
                    // defines the accepted BOM.
                    preprocessStream(pushbackStream, partNumber++);
                    // Update cached values.
                    this.bytesReadSoFar = bytesRead();
                    // bytesReadSoFar is updated before this assignment, while previousStream still
                    // refers to the part just exhausted, so that part's count is folded into the
                    // total exactly once.
                    this.previousStream = pushbackStream;
                    return pushbackStream;
                } catch (Exception e) {
                    // A part that fails decryption or preprocessing is closed here, because
                    // SequenceInputStream never receives it.
                    stream.close();
                    throw e;
                }
            } catch (Exception e) {
                // Enumeration cannot throw checked exceptions, so every failure surfaces as a
                // RuntimeException.
                throw new RuntimeException(e);
            }
        }

        public void close() throws IOException {
            if (parts.hasNext()) {
                parts.next().close();
            }
            parts = Collections.emptyIterator();
        }

        protected abstract int pushbackRequired();

        protected abstract void preprocessStream(PushbackInputStream stream, int partNumber) throws IOException;

        protected void readBom(PushbackInputStream stream, int partNumber) throws IOException {
            ByteOrderMark[] allBoms = new ByteOrderMark[]
                {ByteOrderMark.UTF_32LE, ByteOrderMark.UTF_32BE, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_8};
            // maxLen is 4, the length of the UTF-32 BOMs.
            int maxLen = Arrays.stream(allBoms).mapToInt(ByteOrderMark::length).max().orElse(0);
            byte[] buffer = new byte[maxLen];
            // Read potential BOM.
            int bufferLength = stream.read(buffer, 0, maxLen);
            // An empty part records no BOM and, for a later part, skips the character set check.
            if (bufferLength < 0) {
                return; // Empty input stream.
            }
            // Identify BOM.
            ByteOrderMark foundBom = null;
            // UTF-32LE is tested before UTF-16LE because its BOM begins with the UTF-16LE BOM
            // bytes.
            for (ByteOrderMark bom : allBoms) {
                int truncatedLength = Math.min(bufferLength, bom.length());
                byte[] truncatedBuffer = Arrays.copyOf(buffer, truncatedLength);
                if (Arrays.equals(truncatedBuffer, bom.getBytes())) {
                    foundBom = bom;
                    break;
                }
            }
            // Ignore redundant UTF8 BOMs, reject others.
            // Unget unused bytes.
            int foundLength = foundBom != null ? foundBom.length() : 0;
            // The BOM itself is consumed and every byte after it is pushed back, so the content
            // resumes right after the BOM.
            stream.unread(buffer, foundLength, bufferLength - foundLength);
            if (partNumber == 0) {
                if (foundBom != null && foundBom != ByteOrderMark.UTF_8) {
                    throw new RuntimeException("Unsupported character set");
                }
                this.firstBom = foundBom;
            } else if (foundBom != firstBom) {
                throw new RuntimeException("Can't combine different character sets");
            }
        }

        /**
         * This restores the BOM of the first part, so the combined output starts with it exactly
         * once.
         */
        protected void insertBom(PushbackInputStream stream) throws IOException {
            if (firstBom != null) {
                stream.unread(firstBom.getBytes());
            }
        }

        protected void insertLineFeed(PushbackInputStream stream) throws IOException {
            // An empty previous part leaves lastByte at -1, so a line feed is still inserted after
            // it.
            if (previousStream != null && previousStream.lastByte != '\n') {
                stream.unread('\n');
            }
        }

        private long bytesRead() {
            // previousStream is the part currently being read once nextElement has returned, so
            // this is the running total.
            return bytesReadSoFar + (previousStream != null ? previousStream.bytesRead : 0);
        }

    } // end Combiner

    private static class TextCombiner extends Combiner {

        public TextCombiner(Stream<InputStream> parts, Decrypter decrypter) {
            super(parts, decrypter);
        }

        /**
         * In the worst case a later part without a BOM pushes back 4 bytes and a line feed adds 1.
         * A first part with a UTF-8 BOM pushes back at most 1 leftover byte plus the 3 BOM bytes.
         */
        @Override
        protected int pushbackRequired() {
            // Read length of a Utf32 BOM, push back data if different.
            return 5;
        }

        @Override
        protected void preprocessStream(PushbackInputStream stream, int partNumber) throws IOException {
            readBom(stream, partNumber);
            // Insert the BOM if required.
            if (partNumber == 0) {
                insertBom(stream);
            }
            // Insert line break after each part.
            else {
                insertLineFeed(stream);
            }
        }

    } // end TextCombiner

    private static class CsvCombiner extends Combiner {

        public CsvCombiner(Stream<InputStream> parts, Decrypter decrypter) {
            super(parts, decrypter);
        }

        /**
         * Same bound as for text: readHeader first consumes the pushed-back bytes and then unreads
         * at most one byte.
         */
        @Override
        protected int pushbackRequired() {
            // Read length of a Utf32 BOM, push back data if different.
            return 5;
        }

        @Override
        protected void preprocessStream(PushbackInputStream stream, int partNumber) throws IOException {
            readBom(stream, partNumber);
            // Insert the BOM if required.
            if (partNumber == 0) {
                insertBom(stream);
            }
            // Skip the title and insert a line break after each part.
            else {
                // The first line of every later part is treated as a repeated header and dropped.
                // The separator is always a comma.
                readHeader(stream, ',');
                insertLineFeed(stream);
            }
        }

        /**
         * Skips one record. Inside quotes, "" is an escaped quote, and separators and line breaks
         * do not end the field. The record ends at CR, LF or CRLF, and the first byte of the next
         * line is pushed back. Example: a,"b,""c"""\r\n1,2 leaves 1,2.
         */
        private static void readHeader(PushbackInputStream stream, char separator) throws IOException {
            int ch;
            do {
                // Check for a header entry.
                ch = stream.read();
                if (ch == '"') {
                    for (ch = stream.read(); ch != -1 && (ch != '"' || (ch = stream.read()) == '"'); ch = stream.read()) {
                        // Skip escaped characters.
                    }
                }
                // Skip the header entry.
                while (ch != separator && ch != '\r' && ch != '\n' && ch != -1) {
                    ch = stream.read();
                }
                // At a field break, check for another header entry.
            } while (ch == separator);
            // Remove trailing CRLF from headline.
            if (ch == '\r') {
                ch = stream.read();
            }
            if (ch == '\n') {
                ch = stream.read();
            }
            // Unread other characters that were read.
            if (ch != -1) {
                stream.unread(ch);
            }
        }

    } // end CsvCombiner

    private static class XmlCombiner extends Combiner {

        public XmlCombiner(Stream<InputStream> parts, Decrypter decrypter) {
            super(addCloseElement(parts), decrypter);
        }

        private static Stream<InputStream> addCloseElement(Stream<InputStream> parts) {
            // The closing element becomes the final part, so all documents end up inside one root
            // element.
            return Stream.concat(
                parts,
                Stream.of("</root>")
                    .map(s -> IOUtils.toInputStream(s, StandardCharsets.US_ASCII))
            );
        }

        /**
         * The first part pushes back its prolog, "<root>\n" (7 bytes) and a UTF-8 BOM (3 bytes)
         * together. A prolog that does not fit in the remaining space makes the unread throw an
         * IOException.
         */
        @Override
        protected int pushbackRequired() {
            // Read prolog data, push back prolog data if not a prolog.
            return 1024;
        }

        @Override
        protected void preprocessStream(PushbackInputStream stream, int partNumber) throws IOException {
            // Keep the BOM and prolog of the first part and insert the opening element after them.
            // Discard any other prologs and BOMs, then add line breaks between parts.
            if (partNumber == 0) {
                // Pushback is last in, first out, so unreading "<root>\n", then the prolog, then
                // the BOM yields the BOM, the prolog and "<root>\n" in that order.
                readBom(stream, partNumber);
                // Read the prolog.
                byte[] prolog = readProlog(stream);
                // Unread the opening element <root>.
                stream.unread("<root>\n".getBytes(StandardCharsets.US_ASCII));
                // Unread any prolog data.
                if (prolog != null) {
                    stream.unread(prolog);
                }
                // We already know there is no BOM or it's UTF8.
                insertBom(stream);
            } else {
                // Only the appended "</root>" part has no successor. It gets no BOM or prolog
                // handling, only a line feed before it.
                if (hasMoreElements()) {
                    readBom(stream, partNumber);
                    // Skip the prolog.
                    readProlog(stream);
                }
                insertLineFeed(stream);
            }
        }

        /**
         * Consumes a prolog only when the part starts with "<?". The prolog runs up to, but not
         * including, the next '<', and is returned with its leading "<?". Otherwise, or when the
         * stream ends first, everything read is pushed back and null is returned.
         */
        private static byte[] readProlog(PushbackInputStream stream) throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Read start of element.
            int ch = stream.read();
            if (ch == '<') {
                // Read question mark.
                buffer.write(ch);
                ch = stream.read();
                if (ch == '?') {
                    // Read the prolog until the start of another element.
                    do {
                        buffer.write(ch);
                        ch = stream.read();
                        if (ch == '<') {
                            // Unread the start of the next element.
                            stream.unread(ch);
                            return buffer.toByteArray();
                        }
                    } while (ch != -1);
                }
            }
            // Unread bytes that weren't part of the prolog.
            if (ch != -1) {
                stream.unread(ch);
            }
            // The non-prolog byte was unread first, so the buffered bytes come back ahead of it.
            stream.unread(buffer.toByteArray());
            return null;
        }

    } // end XmlCombiner

    /**
     * Tracks the last byte read and the net bytes consumed. Unreads subtract, so re-read bytes are
     * not counted twice, and inserted bytes such as a BOM or line feed count only once they are
     * read. lastByte is not changed by unread.
     */
    private static class PushbackHistoryInputStream extends PushbackInputStream {

        private int lastByte = -1;

        private long bytesRead = 0;

        public PushbackHistoryInputStream(InputStream in, int size) {
            super(in, size);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // End of stream leaves lastByte and the count unchanged.
            if (b >= 0) {
                lastByte = b;
                bytesRead++;
            }
            return b;
        }

        @Override
        public int read(byte[] b) throws IOException {
            int read = super.read(b);
            if (read > 0) {
                lastByte = b[read - 1];
                bytesRead += read;
            }
            return read;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int read = super.read(b, off, len);
            if (read > 0) {
                lastByte = b[off + read - 1];
                bytesRead += read;
            }
            return read;
        }

        @Override
        public void unread(int b) throws IOException {
            super.unread(b);
            bytesRead--;
        }

        @Override
        public void unread(byte[] b) throws IOException {
            super.unread(b);
            bytesRead -= b.length;
        }

        @Override
        public void unread(byte[] b, int off, int len) throws IOException {
            super.unread(b, off, len);
            bytesRead -= len;
        }

    } // end PushbackHistoryInputStream

}
