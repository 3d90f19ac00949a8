package com.alneren;

import com.alneren.ai.Utils;
import com.alneren.compiler.ObjectArray;

import hudson.FilePath;
import hudson.model.FileParameterValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.function.Supplier;

import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.io.FilenameUtils;

/**
 * Defines a file.
 **/
public class FileVariable implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String varName;

    private final FileItem<?> fileItem;

    /**
     * Not serialized, so it is rebuilt on demand. There is one slot only, so caching a different
     * type replaces the previous object.
     */
    private transient Object cachedRepresentation;

    /**
     * Creates from a file parameter. If the file exists in the workspace, it is read from there instead of from
     * the parameter's own file item.
     */
    public static FileVariable fromParameter(FileParameterValue parm, FilePath workspace)
            throws IOException, InterruptedException
    {
        // The parameter's own item is the default. It is replaced below by the workspace copy if
        // that exists.
        FileItem<?> fileItem = parm.getFile2();
        if (workspace != null)
        {
            var filePath = workspace.child(parm.getLocation());
            if (filePath.exists())
            {
                // Name and content type still come from the parameter's item, so getFileExt
                // reflects the uploaded name.
                var fileName = fileItem.getName();
                var contentType = fileItem.getContentType();
                fileItem = new FileItemInWorkspace(fileName, filePath, contentType);
            }
        }

        return new FileVariable(parm.getName(), fileItem);
    }

    /**
     * Creates an empty file whose variable name and file name are both the given string.
     */
    public static FileVariable fromString(String varNameAndFileName)
    {
        // Zero bytes, so asObjectArray returns an empty array without checking the type.
        var fileItem = new FileItemInMemory(new byte[0], "application/octet-stream", varNameAndFileName);
        return new FileVariable(varNameAndFileName, fileItem);
    }

    public FileVariable(String varName, FileItem<?> fileItem)
    {
        this.varName = varName;
        this.fileItem = fileItem;
    }

    @Override
    public String toString()
    {
        return getName();
    }

    /**
     * Variable name.
     */
    public String getName()
    {
        return varName;
    }

    /**
     * File extension.
     */
    public String getFileExt()
    {
        return FilenameUtils.getExtension(fileItem.getName());
    }

    /**
     * MIME type.
     */
    public String getContentType()
    {
        return fileItem.getContentType();
    }

    /**
     * File size in bytes.
     */
    public long getFileSize()
    {
        return fileItem.getSize();
    }

    /**
     * Used for when we need to delve into the file itself.
     */
    public FileItem<?> getFileItem()
    {
        return fileItem;
    }

    /**
     * Opens a stream on the file contents.
     */
    public InputStream read() throws IOException, InterruptedException
    {
        return fileItem.getInputStream();
    }

    /**
     * Caches a representation of the file, such as its parsed contents. The supplier is only called when the
     * cached object is not of the requested type.
     */
    public <T> T cache(Class<T> type, Supplier<T> supplier)
    {
        // A null value never matches, so a supplier returning null is called again every time.
        if (!type.isInstance(cachedRepresentation))
            cachedRepresentation = supplier.get();
        return type.cast(cachedRepresentation);
    }

    /**
     * Reads the file as an {@link ObjectArray}. Only CSV files are supported; an empty file gives an empty array.
     */
    public ObjectArray asObjectArray()
    {
        // Checked first, so an empty file of any content type yields an empty array.
        if (getFileSize() == 0)
        {
            return ObjectArray.fromList(Collections.emptyList());
        }
        else if (getContentType().equals("text/csv"))
        {
            // The content type must equal "text/csv" exactly, with no parameters such as a
            // charset.
            try
            {
                try (var stream = read();
                     var tableBuilder = new Utils.TableBuilder())
                {
                    // No row limit.
                    tableBuilder.readFromCsv(stream, Integer.MAX_VALUE);
                    return tableBuilder.asObjectArray();
                }
            }
            catch (IOException | InterruptedException e)
            {
                // Wrapped unchecked because this method declares no checked exceptions.
                throw new RuntimeException(e);
            }
        }
        else
        {
            throw new IllegalArgumentException("Unsupported file type");
        }
    }
}
