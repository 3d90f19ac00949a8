/*
 * Writes a multipart/related body onto one stream using a fixed boundary that callers advertise
 * through CONTENT_TYPE. Parts are written strictly in order. Each newPart emits a delimiter and
 * headers, and all bytes after it belong to that part until the next call. close writes the final
 * delimiter and closes the stream, and Writer offers the same through a UTF-8 character writer.
 */
package com.alneren;

import java.io.Closeable;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class MultipartOutput implements Closeable {
    public static final String BOUNDARY = "Mpxq2kCxnKfx4WupW4aiXklRUnLac4eKdSeNuHCZeq8otgEUwLqs4UC2f6DY";
    public static final String CONTENT_TYPE = "multipart/related;boundary=" + BOUNDARY;

    private final OutputStream out;

    public MultipartOutput(OutputStream out) {
        this.out = out;
    }

    public OutputStream newPart(String contentId, String contentType) throws IOException {
        StringBuffer header = new StringBuffer();
        // The CRLF before the dashes is part of the delimiter, so part content needs no trailing
        // newline of its own.
        header.append("\r\n--" + BOUNDARY + "\r\n");
        header.append("Content-ID: " + contentId + "\r\n");
        header.append("Content-Type: " + contentType + "\r\n");
        header.append("\r\n");
        out.write(header.toString().getBytes(StandardCharsets.UTF_8));
        // closing a part must not close the underlying stream
        return new FilterOutputStream(out) {
            @Override
            public void close() throws IOException {
            }
        };
    }

    @Override
    public void close() throws IOException {
        // try-with-resources closes out even when writing the end marker fails.
        try (Closeable c = out) {
            String endMarker = "\r\n--" + BOUNDARY + "--\r\n";
            out.write(endMarker.getBytes(StandardCharsets.UTF_8));
        }
    }

    public Writer asWriter() {
        return new Writer(this);
    }

    public static class Writer extends OutputStreamWriter {
        private final MultipartOutput multipart;

        private Writer(MultipartOutput multipart) {
            super(multipart.out, StandardCharsets.UTF_8);
            this.multipart = multipart;
        }

        public void newPart(String contentId, String contentType) throws IOException {
            // Text still buffered in the encoder is flushed first so it lands in the previous
            // part, ahead of the new header.
            flush();
            multipart.newPart(contentId, contentType);
        }

        @Override
        public void close() throws IOException {
            flush();
            multipart.close();
        }
    }
}
