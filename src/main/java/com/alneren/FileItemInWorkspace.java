/*
 * Exposes a file in a Jenkins workspace as a commons-fileupload FileItem without loading it into
 * memory. The size is read from the file once, in the constructor. Every stream, byte array,
 * string or copy opens the file again through FilePath, so those reflect its contents at the time
 * of the call. Deletion and output streams are refused, and the field-name, form-field and header
 * setters keep nothing.
 */
package com.alneren;

import hudson.FilePath;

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
import org.apache.commons.io.IOUtils;

/**
 * A {@link FileItem} implementation that reads its contents from a {@link FilePath} in a Jenkins workspace.
 */
public class FileItemInWorkspace implements FileItem<FileItemInWorkspace>, Serializable
{
    private static final long serialVersionUID = 1L;

    private final FilePath filePath;

    private final long fileSize;

    private final String fileName;

    private final String contentType;

    public FileItemInWorkspace(String fileName, FilePath filePath, String contentType)
            throws IOException, InterruptedException
    {
        this.fileName = fileName;
        this.filePath = filePath;
        // Queried only here, so getSize keeps reporting the length at construction even if the
        // file later changes; a failure to reach the file surfaces from the constructor.
        this.fileSize = filePath.length();
        this.contentType = contentType;
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        try
        {
            return filePath.read();
        }
        catch (InterruptedException e)
        {
            // FileItem lets this method throw only IOException, so an interrupt while opening the
            // file is wrapped with it as the cause.
            throw new IOException(e);
        }
    }

    @Override
    public String getContentType()
    {
        return contentType;
    }

    @Override
    public String getName()
    {
        return fileName;
    }

    @Override
    public boolean isInMemory()
    {
        return false;
    }

    @Override
    public long getSize()
    {
        return fileSize;
    }

    @Override
    public byte[] get()
    {
        // Reads the whole file again on every call, with no caching; get() may not throw checked
        // exceptions, so I/O failures surface as RuntimeException.
        try (var stream = getInputStream())
        {
            return IOUtils.toByteArray(stream);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getString(Charset toCharset)
    {
        return new String(get(), toCharset);
    }

    @Override
    public String getString()
    {
        // Always UTF-8, and it goes through get(), so the whole file is loaded before decoding.
        return getString(StandardCharsets.UTF_8);
    }

    @Override
    public FileItemInWorkspace write(Path file) throws IOException
    {
        try (var input = getInputStream())
        {
            // The inner block closes the output stream before the method returns, and the outer
            // one closes the input, whether or not the copy fails.
            try (var output = Files.newOutputStream(file))
            {
                IOUtils.copy(input, output);
            }
            return this;
        }
    }

    @Override
    public FileItemInWorkspace delete()
    {
        // The file belongs to the workspace, so this item refuses to delete it.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getFieldName()
    {
        return null;
    }

    @Override
    public FileItemInWorkspace setFieldName(String name)
    {
        return this;
    }

    @Override
    public boolean isFormField()
    {
        return false;
    }

    @Override
    public FileItemInWorkspace setFormField(boolean state)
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
        return FileItemFactory.AbstractFileItemBuilder.newFileItemHeaders();
    }

    @Override
    public FileItemInWorkspace setHeaders(FileItemHeaders fileItemHeaders)
    {
        return this;
    }
}
