/*
 * Exposes build file parameters as files on a small read-only virtual file system. Each
 * FileParameter places its FileVariable at a path under a root of "/" and registers it in a shared
 * Driver. That driver's map from paths to variables backs its FileDriver methods. The driver can
 * resolve, check, describe and read registered files, while its methods that would change files or
 * directories throw UnsupportedOperationException. Any value other than a FileVariable is refused
 * at creation.
 */
package com.alneren.filemanager;

import com.alneren.FileVariable;
import com.alneren.resources.EnumerableResource;
import com.alneren.resources.ResourceFilter;
import com.alneren.resources.ResourceWildcards;
import com.alneren.views.View;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressFBWarnings("DMI_HARDCODED_ABSOLUTE_FILENAME")
public class FileParameter {

    /**
     * Fixed root under which every parameter file is placed; the FindBugs suppression above covers
     * this hard-coded absolute path.
     */
    private static final Path ROOT = Path.of("/");

    private final Path filePath;
    private final Driver driver;

    /**
     * Factory for values that may not be file variables; anything else is rejected with an error
     * that names preview mode.
     */
    public static FileParameter create(Object file, Driver driver) {
        if (file instanceof FileVariable) {
            return new FileParameter((FileVariable)file, driver);
        }
        throw new IllegalArgumentException("File parameters are not supported in preview");
    }

    public FileParameter(FileVariable file, Driver driver) {
        // The name is resolved under the root and normalized, so a/./b.txt is stored as /a/b.txt.
        // The driver can find the file only after this registration has run.
        this.filePath = ROOT.resolve(file.getName()).normalize();
        this.driver = driver;
        driver.files.put(this.filePath, file);
    }

    public FileDriver getDriver() {
        return this.driver;
    }

    /**
     * Returns the directory relative to the root: for /a/b.txt this is a, and for /b.txt it is an
     * empty path.
     */
    public String getDirectory() {
        return ROOT.relativize(this.getDirectoryPath()).toString();
    }

    public Path getDirectoryPath() {
        Path directoryPath = this.filePath.getParent();
        // getParent is null only for a root-only path, which has no directory to report.
        if (directoryPath == null) {
            throw new IllegalStateException();
        }
        return directoryPath.normalize();
    }

    public String getName() {
        Path fileName = this.filePath.getFileName();
        // A root-only path has no file name element, so it is reported as an illegal state instead
        // of returning null.
        if (fileName == null) {
            throw new IllegalStateException();
        }
        return fileName.toString();
    }

    /**
     * Read-only FileDriver over the registered parameter files, keyed by normalized absolute path.
     * It can be shared by many FileParameter objects, each adding its own entry.
     */
    public static class Driver implements FileDriver {

        /**
         * Filled only by the FileParameter constructor; a later parameter with the same normalized
         * path replaces the earlier entry.
         */
        private final Map<Path, FileVariable> files = new HashMap<>();

        @Override
        public void close() throws IOException {}

        @Override
        public List<Path> resolvePaths(String directory, String pathToFile, ResourceWildcards wildcards) throws Exception {
            // Wildcards are not used and only one exact path is looked up. Directory a and file
            // b.txt give /a/b.txt, which is returned as a one-element list if registered and as an
            // empty list otherwise.
            Path filePath = ROOT.resolve(directory).resolve(pathToFile).normalize();
            if (fileExists(filePath)) {
                return Collections.singletonList(filePath);
            }
            return Collections.emptyList();
        }

        @Override
        public Path resolveDirectoryPath(String pathToDirectory) throws Exception {
            throw new UnsupportedOperationException();
        }

        @Override
        public void createDirectory(Path path) throws Exception {
            throw new UnsupportedOperationException();
        }

        @Override
        public void deleteDirectory(Path path) throws Exception {
            throw new UnsupportedOperationException();
        }

        @Override
        public void renameFile(Path oldPath, Path newPath) throws Exception {
            throw new UnsupportedOperationException();
        }

        @Override
        public void deleteFile(Path path) throws Exception {
            throw new UnsupportedOperationException();
        }

        @Override
        public InputStream newInputStream(Path path) throws Exception {
            // Checking first turns an unregistered path into a FileNotFoundException rather than a
            // null map lookup.
            if (!fileExists(path)) {
                throw new FileNotFoundException(path.toString());
            }
            return this.files.get(path.normalize()).read();
        }

        @Override
        public OutputStream newOutputStream(Path path, boolean createNew) throws Exception {
            throw new UnsupportedOperationException();
        }

        @Override
        public void enumerateToOutputSupplier(Path path, ResourceFilter filter, View.OutputSupplier outputSupplier) throws Exception {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean fileExists(Path path) throws Exception {
            // The argument is normalized because the map keys were stored normalized.
            return this.files.containsKey(path.normalize());
        }

        @Override
        public List<EnumerableResource.Attributes> getFileAttributes(List<Path> paths) throws Exception {
            List<EnumerableResource.Attributes> attrs = new ArrayList<>();
            // Produces one attribute entry per input path, in the same order as the input list.
            for (Path path : paths) {
                FileVariable file = this.files.get(path.normalize());
                // No timestamp is stored, so the current time is reported for each file. The size
                // comes from the file variable, and the third attribute value is always false.
                long fileTime = System.currentTimeMillis();
                long fileSize = file.getFileSize();
                attrs.add(new EnumerableResource.Attributes(fileTime, fileSize, false));
            }
            return attrs;
        }
    }

}
