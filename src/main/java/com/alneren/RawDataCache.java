/*
 * Collects written bytes in memory and moves them to a temporary file once a write would take the
 * total past MAX_CAPACITY. Afterwards, getStream and getSize read from whichever store holds the
 * data, checking the file first. The file extension, MIME type and charset are carried alongside
 * for whoever consumes the data.
 */
package com.alneren;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class RawDataCache
{
    /**
     * 1 MiB (1,048,576 bytes), used both as the spill threshold and as the buffer's initial size.
     */
    public static final int MAX_CAPACITY = 1024 * 1024;

    private final Writer writer = new Writer();

    private final String fileExt;
    private final String mimeType;
    private final Charset charset;


    public RawDataCache(String fileExt, String mimeType, Charset charset) throws IOException
    {
        this.fileExt = fileExt;
        this.mimeType = mimeType;
        this.charset = charset;
    }


    public OutputStream getWriter()
    {
        return writer;
    }


    public InputStream getStream() throws IOException
    {
        if (writer.cacheFile != null)
            return new BufferedInputStream(writer.cacheFile.toInputStream());
        return new ByteArrayInputStream(writer.cacheBuffer.toByteArray());
    }


    public long getSize() throws IOException
    {
        if (writer.cacheFile != null)
            return writer.cacheFile.size();
        return writer.cacheBuffer.size();
    }


    public String getFileExt()
    {
        return fileExt;
    }


    public String getMimeType()
    {
        return mimeType;
    }


    public Charset getCharset()
    {
        return charset;
    }


    public void delete()
    {
        writer.delete();
    }


    public static class Writer extends OutputStream implements Closeable
    {
        private ByteArrayOutputStream cacheBuffer = new ByteArrayOutputStream(MAX_CAPACITY);
        private OutputStream cacheStream = cacheBuffer;
        private TemporaryFile cacheFile;


        @Override
        public void write(int b) throws IOException
        {
            // Single bytes go through the array path so that the threshold check applies to them
            // too.
            write(new byte[]{ (byte)b }, 0, 1);
        }


        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            // Checked before writing: with 1,048,000 bytes buffered, a 1,000-byte write would
            // reach 1,049,000, above 1,048,576, so the buffer is moved to the file first and this
            // write goes to the file. After the move, no further checks are made.
            if ((cacheFile == null) && (cacheBuffer.size() + len > MAX_CAPACITY))
                convertToFile();
            cacheStream.write(b, off, len);
        }


        @Override
        public void close() throws IOException
        {
            // Closes whichever stream is current, which flushes the buffered file stream.
            cacheStream.close();
        }


        public void delete()
        {
            cacheBuffer = null;
            if (cacheFile != null)
            {
                cacheFile.close();
                cacheFile = null;
            }
        }


        /**
         * cacheFile is assigned before the copy, so getStream and getSize switch to the file; the
         * buffered bytes are copied into the file stream and the buffer is dropped.
         */
        private void convertToFile() throws IOException
        {
            cacheStream.close();
            cacheFile = new TemporaryFile(".cache");
            cacheStream = new BufferedOutputStream(cacheFile.toOutputStream());
            cacheStream.write(cacheBuffer.toByteArray());
            cacheBuffer = null;
        }
    }
}
