/*
 * Wraps a byte array, a content type and a name as a commons-fileupload FileItem whose contents
 * stay in memory, so code that consumes file items can read them without a backing file. Streams,
 * strings, size and writes to a path all come straight from the array. Deleting and opening an
 * output stream throw. The field-name, form-field and header setters accept their argument, keep
 * nothing and return the item.
 */
package com.alneren;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.fileupload2.core.FileItemFactory;
import org.apache.commons.fileupload2.core.FileItemHeaders;

/**
 * A {@link FileItem} that holds its contents in memory at all times.
 */
public class FileItemInMemory implements FileItem<FileItemInMemory>, Serializable
{
    private static final long serialVersionUID = 1L;

    private final byte[] bytes;

    private final String contentType;

    private final String name;

    /**
     * The array is stored as given, not copied, so later changes made by the caller show through
     * every read.
     */
    public FileItemInMemory(byte[] bytes, String contentType, String name)
    {
        this.bytes = bytes;
        this.contentType = contentType;
        this.name = name;
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public String getContentType()
    {
        return contentType;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public boolean isInMemory()
    {
        return true;
    }

    @Override
    public long getSize()
    {
        return bytes.length;
    }

    @Override
    public byte[] get()
    {
        // Returns the stored array itself, so a caller that modifies it changes what later streams
        // and strings return.
        return bytes;
    }

    @Override
    public String getString(Charset toCharset)
    {
        return new String(bytes, toCharset);
    }

    @Override
    public String getString()
    {
        // The no-argument form decodes as UTF-8 whatever the content type says.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public FileItemInMemory write(Path file) throws IOException
    {
        Files.write(file, bytes);
        return this;
    }

    @Override
    public FileItemInMemory delete()
    {
        // The contents exist only in this object, so there is nothing to delete and the call
        // throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getFieldName()
    {
        return null;
    }

    @Override
    public FileItemInMemory setFieldName(String name)
    {
        return this;
    }

    @Override
    public boolean isFormField()
    {
        return false;
    }

    @Override
    public FileItemInMemory setFormField(boolean state)
    {
        return this;
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public FileItemHeaders getHeaders()
    {
        // A new, empty headers object is built on each call; headers passed to setHeaders are not
        // kept.
        return FileItemFactory.AbstractFileItemBuilder.newFileItemHeaders();
    }

    @Override
    public FileItemInMemory setHeaders(FileItemHeaders fileItemHeaders)
    {
        return this;
    }
}
