package com.alneren;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Decodes a byte stream into characters, one at a time, with look-ahead.
 * The text read since the last {@link #mark()} stays buffered, so that it can be copied verbatim with
 * {@link #copyFromMark(Writer)}; text before the mark is discarded as the buffer is refilled.
 */
public class BufferedStreamReader implements AutoCloseable {

    private final Reader reader;
    private char[] buffer = new char[8192];
    private int mark = 0;
    private int position = 0;
    private int limit = 0;

    public BufferedStreamReader(InputStream stream, Charset charset) {
        this.reader = new InputStreamReader(stream, charset);
    }

    /** Returns the next character, or -1 at the end of the stream. */
    public int read() throws IOException {
        int c = peek(0);
        if (c >= 0) {
            position++;
        }
        return c;
    }

    /** Returns the character at the given offset after the next one without reading it, or -1 past the end of the stream. */
    public int peek(int offset) throws IOException {
        while (position + offset >= limit) {
            if (!fill()) {
                return -1;
            }
        }
        return buffer[position + offset];
    }

    /** Starts the text to be copied at the current position. */
    public void mark() {
        mark = position;
    }

    /** Writes the text read since the last mark and returns its length in characters. */
    public int copyFromMark(Writer writer) throws IOException {
        writer.write(buffer, mark, position - mark);
        return position - mark;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    private boolean fill() throws IOException {
        // Drop the text before the mark, then grow the buffer if the marked text fills it.
        if (mark > 0) {
            System.arraycopy(buffer, mark, buffer, 0, limit - mark);
            position -= mark;
            limit -= mark;
            mark = 0;
        }
        if (limit == buffer.length) {
            buffer = Arrays.copyOf(buffer, buffer.length * 2);
        }
        int read = reader.read(buffer, limit, buffer.length - limit);
        if (read < 0) {
            return false;
        }
        limit += read;
        return true;
    }
}
