/*
 * Provides file operations over either a local file system resource or an SFTP server, plus a
 * virtual layer that records changes in memory instead of applying them. The factory methods map a
 * type key or resource class to a concrete driver, and createVirtual wraps one of those in a
 * VirtualDriver. The default methods pasteFiles, iterateZipEntries and saveZipEntry are built only
 * on the stream and delete primitives, so every driver gets copying and unzipping. VirtualDriver
 * overrides them to record names and attributes without moving bytes. SftpDriver keeps one session
 * for its lifetime and opens a separate channel for most calls; that channel is disconnected when
 * the call ends, or when the returned stream is closed.
 */
package com.alneren.filemanager;

import com.alneren.cache.CacheUsage;
import com.alneren.resources.EnumerableResource.Attributes;
import com.alneren.resources.FileSystemResource;
import com.alneren.resources.Resource;
import com.alneren.resources.ResourceFilter;
import com.alneren.resources.ResourceWildcards;
import com.alneren.resources.SftpResource;
import com.alneren.views.View.OutputSupplier;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import hudson.util.ListBoxModel;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public interface FileDriver extends Closeable {
    /**
     * The second value of each item is the key that create(String, String) accepts.
     */
    static ListBoxModel getTypeListModel() {
        ListBoxModel items = new ListBoxModel();
        items.add("File System", "filesystem");
        items.add("SFTP Server", "sftp");
        return items;
    }

    /**
     * Any key other than the two listed throws IllegalArgumentException; a null key throws
     * NullPointerException from the switch on a String.
     */
    static FileDriver create(String type, String name) throws Exception {
        switch (type) {
            case "filesystem":
                return create(FileSystemResource.class, name);
            case "sftp":
                return create(SftpResource.class, name);
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * The class is compared by identity, so a subclass of either resource type is rejected with
     * IllegalArgumentException.
     */
    static FileDriver create(Class<? extends Resource> type, String name) throws Exception {
        if (type == FileSystemResource.class) {
            return new FileSystemDriver(Resource.get(name, FileSystemResource.class));
        } else if (type == SftpResource.class) {
            return new SftpDriver(Resource.get(name, SftpResource.class));
        } else {
            throw new IllegalArgumentException();
        }
    }

    static FileDriver createVirtual(String type, String name) throws Exception {
        // Operations that change files through the returned driver are recorded in its in-memory
        // filters; the wrapped driver is used for reading.
        return new VirtualDriver(create(type, name));
    }

    List<Path> resolvePaths(String directory, String pathToFile, ResourceWildcards wildcards) throws Exception;

    Path resolveDirectoryPath(String pathToDirectory) throws Exception;

    void createDirectory(Path path) throws Exception;

    void deleteDirectory(Path path) throws Exception;

    void renameFile(Path oldPath, Path newPath) throws Exception;

    void deleteFile(Path path) throws Exception;

    InputStream newInputStream(Path path) throws Exception;

    OutputStream newOutputStream(Path path, boolean createNew) throws Exception;

    void enumerateToOutputSupplier(Path path, ResourceFilter filter, OutputSupplier outputSupplier) throws Exception;

    /**
     * Passes a null filter; VirtualDriver overrides this overload to pass the filter it has
     * recorded for the directory.
     */
    default void enumerateToOutputSupplier(Path path, OutputSupplier outputSupplier) throws Exception {
        enumerateToOutputSupplier(path, null, outputSupplier);
    }

    boolean fileExists(Path path) throws Exception;

    List<Attributes> getFileAttributes(List<Path> paths) throws Exception;

    default Attributes getFileAttributes(Path path) throws Exception {
        // Goes through the list form, so a driver that overrides only the list form still answers
        // this correctly.
        return getFileAttributes(Collections.singletonList(path)).get(0);
    }

    default void pasteFiles(Path targetDirectory, FileSelection sourceSelection, FileConflict conflictAction,
            boolean deleteSource) throws Exception {
        // Each source path is mapped under targetDirectory by its path relative to the selection.
        // CREATE_NEW semantics apply unless the action is REPLACE. The catch also covers
        // exceptions thrown while opening the streams in the try header, which is where a conflict
        // surfaces. With SKIP, the lambda returns for that path only, so the source file is
        // neither copied nor deleted. Any other non-REPLACE action rethrows. The source is deleted
        // only after the copy finished and both streams were closed.
        FileDriver sourceDriver = sourceSelection.getDriver();
        sourceSelection.forEach(sourcePath -> {
            Path targetPath = targetDirectory.resolve(sourceSelection.relativize(sourcePath));
            boolean createNew = conflictAction != FileConflict.REPLACE;
            try (InputStream source = sourceDriver.newInputStream(sourcePath);
                    OutputStream target = newOutputStream(targetPath, createNew)) {
                IOUtils.copy(source, target);
            } catch (FileAlreadyExistsException e) {
                if (conflictAction == FileConflict.SKIP) {
                    return;
                }
                throw e;
            }

            if (deleteSource) {
                sourceDriver.deleteFile(sourcePath);
            }
        });
    }

    default void iterateZipEntries(Path sourcePath, BiConsumer<ZipInputStream, ZipEntry> consumer) throws Exception {
        // Each entry is handed to the consumer while the stream is positioned at that entry's
        // data, so the consumer must read it, for example through saveZipEntry, before
        // getNextEntry moves past it.
        try (InputStream source = newInputStream(sourcePath);
                ZipInputStream sourceZip = new ZipInputStream(source)) {
            for (ZipEntry sourceEntry = sourceZip.getNextEntry(); sourceEntry != null; sourceEntry =
                    sourceZip.getNextEntry()) {
                consumer.accept(sourceZip, sourceEntry);
            }

            sourceZip.closeEntry();
        }
    }

    default void saveZipEntry(Path targetPath, ZipInputStream sourceZip, ZipEntry sourceEntry) throws Exception {
        // Opening with createNew false overwrites an existing file. Only the target stream is
        // closed here; the zip stream stays open so iteration can continue with the next entry.
        try (OutputStream target = newOutputStream(targetPath, false)) {
            byte[] buffer = IOUtils.byteArray();
            // read returns the bytes of the current entry only and signals its end with -1, which
            // ends the loop.
            for (int bytesRead = sourceZip.read(buffer); bytesRead > 0; bytesRead = sourceZip.read(buffer)) {
                target.write(buffer, 0, bytesRead);
            }
        }
    }

    /**
     * Delegates each call to the FileSystemResource; it holds no open handles, so close has
     * nothing to release.
     */
    class FileSystemDriver implements FileDriver {
        private final FileSystemResource resource;

        private FileSystemDriver(FileSystemResource resource) {
            this.resource = resource;
        }

        @Override
        public void close() throws IOException {
        }

        @Override
        public List<Path> resolvePaths(String directory, String pathToFile, ResourceWildcards wildcards)
                throws IOException {
            return resource.resolvePaths(directory, pathToFile, wildcards);
        }

        @Override
        public Path resolveDirectoryPath(String pathToDirectory) throws IOException {
            return resource.resolveDirectoryPath(pathToDirectory);
        }

        @Override
        public void createDirectory(Path path) throws IOException {
            resource.createDirectory(path);
        }

        @Override
        public void deleteDirectory(Path path) throws IOException {
            resource.deleteDirectory(path);
        }

        @Override
        public void renameFile(Path oldPath, Path newPath) throws IOException {
            resource.renameFile(oldPath, newPath);
        }

        @Override
        public void deleteFile(Path path) throws IOException {
            resource.deleteFile(path);
        }

        @Override
        public InputStream newInputStream(Path path) throws IOException {
            return resource.newInputStream(path);
        }

        @Override
        public OutputStream newOutputStream(Path path, boolean createNew) throws IOException {
            // CREATE_NEW makes opening fail when the file already exists, which is the exception
            // pasteFiles catches. CREATE with TRUNCATE_EXISTING creates the file or overwrites it
            // from the start.
            if (createNew) {
                return resource.newOutputStream(path, StandardOpenOption.CREATE_NEW);
            } else {
                return resource.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            }
        }

        @Override
        public void enumerateToOutputSupplier(Path path, ResourceFilter filter, OutputSupplier outputSupplier)
                throws Exception {
            // NO_CACHE makes each listing read the current directory contents instead of a cached
            // copy.
            resource.enumerateToOutputSupplier(path.toString(), filter, CacheUsage.NO_CACHE, outputSupplier);
        }

        @Override
        public boolean fileExists(Path path) throws IOException {
            return resource.fileExists(path);
        }

        @Override
        public List<Attributes> getFileAttributes(List<Path> paths) throws IOException {
            return resource.getFileAttributes(paths);
        }
    }

    /**
     * Constructing the driver opens the session, and close disconnects it. Each method that needs
     * a channel opens one through connectChannel and disconnects it in finally. Stream methods are
     * the exception: their channel is disconnected when the stream is closed.
     */
    class SftpDriver implements FileDriver {
        private final SftpResource resource;
        private final Session session;

        private SftpDriver(SftpResource resource) throws Exception {
            this.resource = resource;
            session = this.resource.openSession();
        }

        @Override
        public void close() throws IOException {
            session.disconnect();
        }

        @Override
        public List<Path> resolvePaths(String directory, String pathToFile, ResourceWildcards wildcards)
                throws Exception {
            ChannelSftp channel = connectChannel();

            try {
                // The resource returns path strings, which are turned into Path objects here;
                // asString turns them back into '/'-separated strings for the server.
                return resource.resolvePaths(directory, pathToFile, channel, wildcards).stream()
                        .map(Path::of)
                        .collect(Collectors.toList());
            } finally {
                channel.disconnect();
            }
        }

        @Override
        public Path resolveDirectoryPath(String pathToDirectory) throws IOException {
            return Path.of(resource.resolveDirectoryPath(pathToDirectory));
        }

        @Override
        public void createDirectory(Path path) throws Exception {
            ChannelSftp channel = connectChannel();

            try {
                // mkdir fails when the path already exists. The catch then stats the path and
                // returns quietly if it is a directory, so creating an existing directory is a
                // no-op. If stat itself fails, for example because the path is missing, stat's
                // exception propagates instead of mkdir's.
                channel.mkdir(asString(path));
            } catch (SftpException e) {
                if (channel.stat(asString(path)).isDir()) {
                    return;
                }

                throw e;
            } finally {
                channel.disconnect();
            }
        }

        @Override
        public void deleteDirectory(Path path) throws Exception {
            ChannelSftp channel = connectChannel();

            try {
                deleteDirectory(path, channel);
            } finally {
                channel.disconnect();
            }
        }

        /**
         * Lists the directory first and only then deletes, because SFTP rmdir requires an empty
         * directory. Subdirectories are removed depth-first, then files, then the directory
         * itself, all on one channel. A directory that does not exist ends the call silently, at
         * any depth.
         */
        private static void deleteDirectory(Path path, ChannelSftp channel) throws Exception {
            List<String> dirs = new ArrayList<>();
            List<String> files = new ArrayList<>();

            try {
                channel.ls(asString(path), entry -> {
                    String filename = entry.getFilename();

                    // Skipping "." and ".." keeps the recursion from revisiting this directory or
                    // climbing into its parent.
                    if (!filename.equals(".") && !filename.equals("..")) {
                        if (entry.getAttrs().isDir()) {
                            dirs.add(filename);
                        } else {
                            files.add(filename);
                        }
                    }

                    // Returning 0 tells JSch to keep listing; a nonzero value would stop after
                    // this entry.
                    return 0;
                });
            } catch (SftpException e) {
                if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                    return;
                }

                throw e;
            }

            for (String name : dirs) {
                deleteDirectory(path.resolve(name), channel);
            }

            for (String name : files) {
                channel.rm(asString(path.resolve(name)));
            }

            channel.rmdir(asString(path));
        }

        @Override
        public void renameFile(Path oldPath, Path newPath) throws Exception {
            ChannelSftp channel = connectChannel();

            try {
                channel.rename(asString(oldPath), asString(newPath));
            } finally {
                channel.disconnect();
            }
        }

        @Override
        public void deleteFile(Path path) throws Exception {
            ChannelSftp channel = connectChannel();

            try {
                channel.rm(asString(path));
            } finally {
                channel.disconnect();
            }
        }

        @Override
        public InputStream newInputStream(Path path) throws Exception {
            ChannelSftp channel = connectChannel();

            try {
                // The channel must stay connected while the caller reads, so it is owned by the
                // returned wrapper. The wrapper disconnects it on close, even if closing the inner
                // stream throws, and the caller must close the stream. If get fails, the channel
                // is disconnected here before rethrowing.
                InputStream inputStream = channel.get(asString(path));
                return new FilterInputStream(inputStream) {
                    @Override
                    public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            channel.disconnect();
                        }
                    }
                };
            } catch (Exception e) {
                channel.disconnect();
                throw e;
            }
        }

        @Override
        public OutputStream newOutputStream(Path path, boolean createNew) throws Exception {
            ChannelSftp channel = connectChannel();

            try {
                // CREATE_NEW is emulated by checking existence on the same channel before writing;
                // put in its default mode would otherwise replace an existing file.
                if (createNew && fileExists(path, channel)) {
                    throw new FileAlreadyExistsException(path.toString());
                }

                OutputStream outputStream = channel.put(asString(path));
                // Like newInputStream, the channel is owned by the wrapper and is released when
                // the caller closes the stream.
                return new FilterOutputStream(outputStream) {
                    @Override
                    public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            channel.disconnect();
                        }
                    }
                };
            } catch (Exception e) {
                channel.disconnect();
                throw e;
            }
        }

        @Override
        public void enumerateToOutputSupplier(Path path, ResourceFilter filter, OutputSupplier outputSupplier)
                throws Exception {
            // Only the path is converted to the '/' form; no channel is opened here.
            resource.enumerateToOutputSupplier(asString(path), filter, CacheUsage.NO_CACHE, outputSupplier);
        }

        @Override
        public boolean fileExists(Path path) throws Exception {
            ChannelSftp channel = connectChannel();

            try {
                return fileExists(path, channel);
            } finally {
                channel.disconnect();
            }
        }

        @Override
        public List<Attributes> getFileAttributes(List<Path> paths) throws Exception {
            ChannelSftp channel = connectChannel();

            try {
                List<Attributes> attrs = new ArrayList<>();

                for (Path path : paths) {
                    // A stat that fails, for example on a missing path, throws and aborts the
                    // whole list. Otherwise the results are in the same order as paths.
                    SftpATTRS stat = channel.stat(asString(path));

                    // SFTP gives modification time in whole seconds; multiplying by 1000L widens
                    // to long before multiplying. For example, 1,000 s becomes 1,000,000 ms.
                    long time = stat.getMTime() * 1000L;
                    long size = stat.getSize();
                    boolean directory = stat.isDir();

                    attrs.add(new Attributes(time, size, directory));
                }

                return attrs;
            } finally {
                channel.disconnect();
            }
        }

        private static String asString(Path path) {
            // Path.toString uses the local separator, so on a backslash platform a\b becomes a/b,
            // which is the form the server expects.
            return path.toString().replace('\\', '/');
        }

        private ChannelSftp connectChannel() throws JSchException {
            // Each call yields a new channel that the caller must disconnect.
            ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
            return channel;
        }

        private static boolean fileExists(Path path, ChannelSftp channel) throws SftpException {
            try {
                // lstat does not follow symbolic links, so a link counts as existing even when its
                // target is missing. Only "no such file" maps to false; any other error
                // propagates.
                channel.lstat(asString(path));
            } catch (SftpException e) {
                if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                    return false;
                }

                throw e;
            }

            return true;
        }
    }

    /**
     * Overlays per-directory ResourceFilter records on a root driver. Creating, renaming,
     * deleting, pasting and unzipping only add or remove names and attributes in the filter of the
     * parent directory. Reads consult the filter first and fall back to the root driver. Byte
     * streams are unsupported because no content is stored.
     */
    class VirtualDriver implements FileDriver {
        private final FileDriver rootDriver;
        /**
         * Keyed by directory path, filled lazily by getFilter and never pruned. A path with no
         * parent is stored under the null key, which HashMap allows.
         */
        private final Map<Path, ResourceFilter> filters = new HashMap<>();

        public VirtualDriver(FileDriver rootDriver) {
            this.rootDriver = rootDriver;
        }

        @Override
        public void close() throws IOException {
            rootDriver.close();
        }

        @Override
        public List<Path> resolvePaths(String directory, String pathToFile, ResourceWildcards wildcards)
                throws Exception {
            Path directoryPath = resolveDirectoryPath(directory);
            ResourceFilter filter = getFilter(directoryPath);

            // Real matches whose file name the filter contains are dropped, then the filter's
            // added names matching pathToFile are appended. For example, if the root resolves
            // a.txt and b.txt, and the filter removed a.txt and added a matching c.txt, the result
            // is b.txt then c.txt.
            List<Path> paths = safeResolvePaths(directory, pathToFile, wildcards)
                    .filter(path -> !filter.contains(String.valueOf(path.getFileName())))
                    .collect(Collectors.toList());

            filter.forEachAdditionMatching(pathToFile, (filename, time) -> {
                paths.add(directoryPath.resolve(filename));
            });

            // An empty result throws, so a name that exists only virtually still resolves, and one
            // that was only removed does not.
            if (paths.isEmpty()) {
                throw new NoSuchFileException(pathToFile);
            }

            return paths;
        }

        /**
         * Only NoSuchFileException is turned into an empty stream, so a purely virtual match can
         * still be found; other failures propagate.
         */
        private Stream<Path> safeResolvePaths(String directory, String pathToFile, ResourceWildcards wildcards)
                throws Exception {
            try {
                return rootDriver.resolvePaths(directory, pathToFile, wildcards).stream();
            } catch (NoSuchFileException e) {
                return Stream.empty();
            }
        }

        @Override
        public Path resolveDirectoryPath(String pathToDirectory) throws Exception {
            return rootDriver.resolveDirectoryPath(pathToDirectory);
        }

        @Override
        public void createDirectory(Path path) {
            // Epoch seconds times 1000 gives milliseconds truncated to whole seconds, the same
            // precision SftpDriver reports.
            long time = Instant.now().getEpochSecond() * 1000L;
            long size = 0L;
            boolean directory = true;

            Attributes attributes = new Attributes(time, size, directory);
            getFilter(path.getParent()).add(path.getFileName(), attributes);
            // The new directory's own filter is reset through startWithNothing; the root driver is
            // never touched.
            getFilter(path).startWithNothing();
        }

        @Override
        public void deleteDirectory(Path path) throws Exception {
            // Only the entry in the parent's filter is removed; filters recorded for paths inside
            // the directory stay in the map.
            deleteFile(path);
        }

        @Override
        public void renameFile(Path oldPath, Path newPath) throws Exception {
            Path directory = oldPath.getParent();

            // Only renames within one directory are supported; different parents throw
            // IllegalStateException. Two paths with no parent compare equal here.
            if (!Objects.equals(directory, newPath.getParent())) {
                throw new IllegalStateException();
            }

            // Attributes are read before remove, while the old name can still be looked up in the
            // filter or the root driver.
            Attributes attributes = getFileAttributes(oldPath);
            ResourceFilter filter = getFilter(directory);
            filter.remove(oldPath.getFileName());
            filter.add(newPath.getFileName(), attributes);
        }

        @Override
        public void deleteFile(Path path) throws Exception {
            // Records the removal without checking that the file exists.
            getFilter(path.getParent()).remove(path.getFileName());
        }

        @Override
        public InputStream newInputStream(Path path) throws Exception {
            throw new UnsupportedOperationException();
        }

        @Override
        public OutputStream newOutputStream(Path path, boolean createNew) throws Exception {
            throw new UnsupportedOperationException();
        }

        /**
         * Uses filters.get rather than getFilter, so a directory with no record gets a null filter
         * and no entry is created.
         */
        @Override
        public void enumerateToOutputSupplier(Path path, OutputSupplier outputSupplier) throws Exception {
            enumerateToOutputSupplier(path, filters.get(path), outputSupplier);
        }

        @Override
        public void enumerateToOutputSupplier(Path path, ResourceFilter filter, OutputSupplier outputSupplier)
                throws Exception {
            rootDriver.enumerateToOutputSupplier(path, filter, outputSupplier);
        }

        @Override
        public boolean fileExists(Path path) throws Exception {
            // getFilter runs before the null-name check and may create an empty filter. A path
            // with no file name, such as a root, returns false.
            ResourceFilter filter = getFilter(path.getParent());
            Path name = path.getFileName();

            if (name == null) {
                return false;
            }

            // A name the filter contains but has no attributes for is treated as removed, so it
            // reports false without asking the root driver.
            if (filter.contains(name.toString())) {
                return filter.getFileAttributes(name) != null;
            }

            return rootDriver.fileExists(path);
        }

        @Override
        public List<Attributes> getFileAttributes(List<Path> paths) throws Exception {
            List<Attributes> attrs = new ArrayList<>();

            // First pass: filter attributes by position, with null where the filter has none,
            // including names the filter removed.
            paths.forEach(path -> {
                ResourceFilter filter = getFilter(path.getParent());
                attrs.add(filter.getFileAttributes(path.getFileName()));
            });

            List<Path> missingPaths = IntStream.range(0, paths.size())
                    .filter(i -> attrs.get(i) == null)
                    .mapToObj(paths::get)
                    .collect(Collectors.toList());

            if (!missingPaths.isEmpty()) {
                // The gaps are fetched from the root driver in one call. j walks its results in
                // order, which matches the order of the null slots. For example, if only the
                // middle of three paths is known, the root is asked for the first and third, and
                // they fill slots 0 and 2.
                List<Attributes> extraAttrs = rootDriver.getFileAttributes(missingPaths);

                for (int i = 0, j = 0; i < attrs.size(); ++i) {
                    if (attrs.get(i) == null) {
                        attrs.set(i, extraAttrs.get(j++));
                    }
                }
            }

            return attrs;
        }


        @Override
        public void pasteFiles(Path targetDirectory, FileSelection sourceSelection, FileConflict conflictAction,
                boolean deleteSource) throws Exception {
            // Paths are collected first so all source attributes come from one batched call,
            // aligned by index.
            FileDriver sourceDriver = sourceSelection.getDriver();
            List<Path> sourcePaths = new ArrayList<>();
            sourceSelection.forEach(sourcePaths::add);
            List<Attributes> sourceAttrs = sourceDriver.getFileAttributes(sourcePaths);

            for (int i = 0; i < sourcePaths.size(); ++i) {
                Path sourcePath = sourcePaths.get(i);
                Attributes sourceAttr = sourceAttrs.get(i);
                Path targetPath = targetDirectory.resolve(sourceSelection.relativize(sourcePath));
                // Conflicts are checked against this driver's virtual view, not the root driver.
                // REPLACE skips the check, and SKIP moves on without recording or deleting.
                if (conflictAction != FileConflict.REPLACE && fileExists(targetPath)) {
                    if (conflictAction == FileConflict.SKIP) continue;
                    throw new FileAlreadyExistsException(targetPath.toString());
                }
                getFilter(targetPath.getParent()).add(targetPath.getFileName(), sourceAttr);

                if (deleteSource) {
                    // Deletion goes to the source driver, which may itself be a virtual driver
                    // that only records the removal.
                    sourceDriver.deleteFile(sourcePath);
                }
            }
        }

        @Override
        public void iterateZipEntries(Path sourcePath, BiConsumer<ZipInputStream, ZipEntry> consumer)
                throws Exception {
            ResourceFilter filter = getFilter(sourcePath.getParent());

            // An archive that has attributes in the filter was added virtually and has no bytes,
            // so nothing is iterated. Otherwise the real archive is read through the root driver.
            if (filter.getFileAttributes(sourcePath.getFileName()) == null) {
                rootDriver.iterateZipEntries(sourcePath, consumer);
            }
        }

        @Override
        public void saveZipEntry(Path targetPath, ZipInputStream sourceZip, ZipEntry sourceEntry) throws Exception {
            // The entry's data is not read, only its modification time and size are recorded.
            // getSize returns -1 when the size is not known, and that value is stored as is.
            long sourceTime = sourceEntry.getLastModifiedTime().toMillis();
            long sourceSize = sourceEntry.getSize();
            Attributes sourceAttr = new Attributes(sourceTime, sourceSize, false);
            getFilter(targetPath.getParent()).add(targetPath.getFileName(), sourceAttr);
        }

        /**
         * Creates and stores an empty filter on first use, so lookups as well as writes add map
         * entries.
         */
        private ResourceFilter getFilter(Path directory) {
            ResourceFilter filter = filters.get(directory);

            if (filter == null) {
                filter = new ResourceFilter();
                filters.put(directory, filter);
            }

            return filter;
        }
    }
}
