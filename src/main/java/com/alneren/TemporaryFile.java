/*
 * Creates temporary files with a fixed name prefix, preferably inside a dedicated folder under the
 * JVM temp directory, and deletes each one on close. Jenkins startup and shutdown hooks sweep that
 * folder to remove files that were never closed. If the folder cannot be created, files go
 * straight into the system temp directory and the sweeps do nothing.
 */
package com.alneren;

import hudson.init.Initializer;
import hudson.init.Terminator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TemporaryFile implements AutoCloseable
{
	private static final Logger LOGGER = Logger.getLogger(TemporaryFile.class.getName());

	/**
	 * Null when the folder could not be created; both the constructor and deleteFiles check for
	 * this.
	 */
	private static final Path ROOT_PATH = createRootPath();

	private final Path path;

	public TemporaryFile() throws IOException
	{
		this(".tmp");
	}

	public TemporaryFile(String ext) throws IOException
	{
		if(ROOT_PATH == null)
			path = Files.createTempFile("Alneren", ext);
		else
			path = Files.createTempFile(ROOT_PATH, "Alneren", ext);
	}

	public Path toPath()
	{
		return path;
	}

	public File toFile()
	{
		return path.toFile();
	}

	@Override
	public String toString()
	{
		return path.toString();
	}

	public InputStream toInputStream() throws IOException
	{
		return Files.newInputStream(path);
	}

	public OutputStream toOutputStream() throws IOException
	{
		return Files.newOutputStream(path);
	}

	public void copyFromStream(InputStream stream) throws IOException
	{
		// Overwrites the empty file that createTempFile already made; without REPLACE_EXISTING the
		// copy would fail because the target exists.
		Files.copy(stream, path, StandardCopyOption.REPLACE_EXISTING);
	}

	public long size() throws IOException
	{
		return Files.size(path);
	}

	public String getName()
	{
		return toFile().getName();
	}

	public Path getParent()
	{
		return path.getParent();
	}

	@Override
	public void close()
	{
		try
		{
			// Deletion failures are logged rather than thrown, so they do not escape a
			// try-with-resources block.
			Files.delete(path);
		}
		catch(IOException | RuntimeException e)
		{
			LOGGER.log(Level.WARNING, "Unable to delete temporary file: " + path, e);
		}
	}

	@Initializer
	public static void init()
	{
		deleteFiles(ROOT_PATH);
	}

	@Terminator
	public static void terminate()
	{
		deleteFiles(ROOT_PATH);
	}

	private static Path createRootPath()
	{
		Path rootPath = Paths.get(System.getProperty("java.io.tmpdir"), "Alneren.cache");
		try
		{
			return Files.createDirectories(rootPath);
		}
		catch(IOException | RuntimeException e)
		{
			LOGGER.log(Level.SEVERE, "Unable to create temporary file folder: " + rootPath);
			return null;
		}
	}

	private static void deleteFiles(Path rootPath)
	{
		if(rootPath != null)
			try
			{
				// Depth 1 covers the folder and its direct entries. The folder itself is skipped
				// by the directory check, even though its name has the prefix.
				Files.walk(rootPath, 1).forEach(filePath -> {
					try
					{
						String name = String.valueOf(filePath.getFileName());
						if(name.startsWith("Alneren") && !Files.isDirectory(filePath))
							Files.delete(filePath);
					}
					catch(IOException | RuntimeException e1)
					{
						LOGGER.log(Level.WARNING, "Unable to delete temporary file: " + filePath, e1);
					}
				});
			}
			catch(IOException | RuntimeException e)
			{
				LOGGER.log(Level.WARNING, "Error walking temporary file folder: " + rootPath, e);
			}
	}
}
