/*
 * Reads a table from a file location configured as a FileSystemResource. accept registers the path
 * expression and keeps its index, and read later evaluates that index, so accept must run first. A
 * path ending in a slash or backslash lists that directory into the table. Any other path is
 * resolved with the chosen wildcard mode: NEWEST parses only the first match, and the other modes
 * join every match into one stream and parse it as a single input. The nested descriptor fills the
 * form's dropdowns.
 */
package com.alneren.sources;

import com.alneren.CombinedInputStream;
import com.alneren.Configuration;
import com.alneren.PasswordUtils;
import com.alneren.TableConverter;
import com.alneren.TableManager;
import com.alneren.encryption.Decrypter;
import com.alneren.resources.FileSystemResource;
import com.alneren.resources.Resource;
import com.alneren.resources.ResourceWildcards;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.util.ListBoxModel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.kohsuke.stapler.DataBoundConstructor;

public class SourceFile extends Source.WithRawData {
	public final static String id = "file";
	public final String location;
	public final String path;
	public final String wildcards;
	/**
	 * Set by accept and read back by read; it is transient, so it is not stored with the saved
	 * configuration.
	 */
	private transient int pathIndex;
   
    @DataBoundConstructor
	public SourceFile(String location, String path, String wildcards, String sheet,
		Boolean hasHeader, Boolean typeDetect, String separator, String passwordId)
	{
		super(sheet, hasHeader, typeDetect, separator, passwordId);
		this.location = location;
		this.path = path;
		this.wildcards = wildcards;
	}
    
	@Override
	public void accept(TableManager table) {
		this.pathIndex = registerParameter(path, table);
	}
	
	@Override
	public void read(TableManager table) throws Exception {
		final String path = evaluate("file path", this.pathIndex, table, true);
		FileSystemResource fileSystem = Resource.get(this.location, FileSystemResource.class);
		try {
			// A trailing separator selects directory listing, and the separator is cut off before
			// enumerateToTable, e.g. "logs/" lists "logs".
			if (!path.endsWith("/") && !path.endsWith("\\")) {
				ResourceWildcards wildcards = ResourceWildcards.fromName(this.wildcards);
				List<Path> resolvedPaths = fileSystem.resolvePaths(path, wildcards);
				// When nothing matches, nothing is parsed and the table is left as it is.
				if (!resolvedPaths.isEmpty()) {
					Path resolvedPath = resolvedPaths.get(0);
					// The first match alone decides the extension and so the converter, even when
					// several files are joined below.
					String fileExt = FilenameUtils.getExtension(resolvedPath.toString());
					TableConverter converter = createConverter(table, fileExt, "");
					if (wildcards == ResourceWildcards.NEWEST) {
						try {
							// Local files are parsed by path; other files are streamed, with their
							// size read first.
							if (fileSystem.isLocal()) {
								converter.parse(resolvedPath);
							} else {
								long size = fileSystem.getFileSize(resolvedPath);
								try (InputStream stream = fileSystem.newInputStream(resolvedPath)) {
									converter.parse(stream, size);
								}
							}
						} catch (Exception ex) {
							// Any failure here, including a missing file, goes to
							// reportFolderError with a flag for whether the match is a directory,
							// so it never reaches the NoSuchFileException translation below.
							reportFolderError(ex, Files.isDirectory(resolvedPath));
						}
					} else {
						Stream<InputStream> parts = combiningParts(resolvedPaths, fileSystem);
						long size = fileSystem.getFileSize(resolvedPaths);
						// The encryption test is passed as a lambda, so the first file is opened
						// for it only when getType calls it.
						TableConverter.Type type = converter.getType(resolvedPath, p -> isEncrypted(resolvedPaths, fileSystem));
						Decrypter decrypter = table.getDecrypter();
						try (InputStream stream = CombinedInputStream.create(parts, size, type, decrypter)) {
							converter.parse(stream, type);
						}
					}
				}
			} else {
				fileSystem.enumerateToTable(path.substring(0, path.length() - 1), table);
			}
		} catch (NoSuchFileException|FileNotFoundException ex) {
			throw new NoSuchFileException(path);
		}
	}

	private static Stream<InputStream> combiningParts(List<Path> paths, FileSystemResource fileSystem) {
		// Stream.map is lazy, so each part is opened only when the joined stream pulls it; an
		// IOException is wrapped because the lambda cannot throw checked exceptions.
		return paths.stream().map(path -> {
			try {
				return fileSystem.newInputStream(path);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
	}

	public static boolean isEncrypted(List<Path> paths, FileSystemResource fileSystem) {
		// An empty list makes get(0) throw, and that, like any read failure, yields false.
		try (InputStream stream = fileSystem.newInputStream(paths.get(0))) {
			return Decrypter.isEncrypted(stream);
		} catch (Exception ex) {
			return false;
		}
	}
	
	@Extension
	public static class SourceDescriptor extends Descriptor<Source> {
      	public String getDisplayName() { return "Local File"; }
		
		public ListBoxModel doFillLocationItems() {
			final ListBoxModel items = new ListBoxModel();
			Configuration.get().getResourceNames(FileSystemResource.class).forEach(items::add);
			return items;
		}
		
		public ListBoxModel doFillWildcardsItems() {
			final ListBoxModel items = new ListBoxModel();
			// Each option shows the constant's toString and stores its name, which read turns back
			// into a constant with ResourceWildcards.fromName.
			Arrays.asList(ResourceWildcards.values()).forEach(w -> items.add(w.toString(), w.name()));
			return items;
		}
		
		public ListBoxModel doFillPasswordIdItems() {
			return PasswordUtils.fillPasswordIdItems();
		}
	}
}
