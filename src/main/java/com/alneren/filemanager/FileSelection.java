/*
 * Names a set of entries in one directory of a file driver, built either from a context plus a
 * list of names or from a single file parameter. forEach expands each name through the driver with
 * all wildcards enabled and passes each resulting path to a callback, refusing any path that lies
 * outside the directory.
 */
package com.alneren.filemanager;

import com.alneren.resources.ResourceWildcards;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

public class FileSelection {
    private final FileDriver driver;
    private final String directory;
    private final Path directoryPath;
    private final List<String> names;

    public FileSelection(FileContext context, List<String> names) {
        this.driver = context.getDriver();
        this.directory = context.getDirectory();
        this.directoryPath = context.getDirectoryPath();
        this.names = names;
    }

    public FileSelection(FileParameter fileParameter) {
        this.driver = fileParameter.getDriver();
        this.directory = fileParameter.getDirectory();
        this.directoryPath = fileParameter.getDirectoryPath();
        this.names = Collections.singletonList(fileParameter.getName());
    }

    public FileDriver getDriver() {
        return driver;
    }

    public boolean isEmpty() {
        return names.isEmpty();
    }

    /**
     * True only when both the driver and the directory string equal the context's.
     */
    public boolean inCurrentDirectory(FileContext context) {
        return driver.equals(context.getDriver()) && directory.equals(context.getDirectory());
    }

    public Path relativize(Path path) {
        return directoryPath.relativize(path);
    }

    /**
     * Paths handed to the consumer before a failure stay processed; any exception stops the
     * remaining names and paths.
     */
    public void forEach(Consumer consumer) throws Exception {
        for (String name : names) {
            List<Path> paths = driver.resolvePaths(directory, name, ResourceWildcards.ALL);

            for (Path path : paths) {
                // Path.startsWith compares whole name elements, so a sibling directory whose name
                // merely shares a text prefix does not pass.
                if (!path.startsWith(directoryPath)) {
                    throw new SecurityException("Invalid path: " + name);
                }
                consumer.accept(path);
            }
        }
    }

    /**
     * Callback allowed to throw checked exceptions, which forEach propagates unchanged.
     */
    public interface Consumer {
        void accept(Path path) throws Exception;
    }
}
