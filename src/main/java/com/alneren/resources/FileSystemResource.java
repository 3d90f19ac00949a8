/*
 * Exposes a directory tree, on the built-in node or on another node, as a resource that can
 * resolve, list, read, write, rename and delete files under a configured root path. Each public
 * operation checks isLocal. Without a RemoteExecutor it works on the local file system; otherwise
 * it sends a static helper through remote.call, converting Paths to strings and converting the
 * results back. Resolved paths are normalized and must stay under the root, or a SecurityException
 * follows. Every write operation requires READWRITE access. readResolve rebuilds the object
 * through the constructor, so the transient executor is recreated after deserialization.
 */
package com.alneren.resources;

import com.alneren.cache.CacheUsage;
import com.alneren.remoting.RemoteExecutor;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.remoting.RemoteInputStream;
import hudson.remoting.RemoteOutputStream;
import hudson.util.ListBoxModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.kohsuke.stapler.DataBoundConstructor;

public class FileSystemResource extends EnumerableResource {
    private String name;
    private String path;
    private Access access;
    /**
     * The node name as chosen in the form; the form offers "" for the built-in node.
     */
    private String node;

    /**
     * Transient and rebuilt by readResolve. When null, every operation works locally.
     */
    private transient RemoteExecutor remote;
    /**
     * Created on first use by getTriggerManager.
     */
    private transient ResourceTriggerManager<FileSystemResource, Object> triggerManager;

    public FileSystemResource() {
        this.name = "";
        this.path = "";
        this.access = Access.READWRITE;
        this.node = "";
        this.remote = null;
    }

    public FileSystemResource(JSONObject config) {
        this.name = config.getString("name");
        this.path = config.getString("path");
        this.access = Access.fromId(config.optString("access"));
        this.node = config.optString("node");
        this.remote = RemoteExecutor.create(this.node);
    }

    @DataBoundConstructor
    public FileSystemResource(String name, String path, Access access, String node) {
        this.name = name;
        this.path = path;
        // A missing access value defaults to READWRITE.
        this.access = (access != null ? access : Access.READWRITE);
        this.node = node;
        this.remote = RemoteExecutor.create(this.node);
    }

    public boolean isLocal() {
        return remote == null;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public Access getAccess() {
        return access;
    }

    public String getNode() {
        return node;
    }

    @Override
    public JSONObject getConfig() {
        JSONObject config = new JSONObject();
        config.put("name", name);
        config.put("path", path);
        config.put("access", access.id());
        config.put("node", node);
        return config;
    }

    /**
     * Synchronized, so concurrent callers share a single manager per instance.
     */
    public synchronized ResourceTriggerManager<FileSystemResource, Object> getTriggerManager() {
        if (triggerManager == null)
            triggerManager = new ResourceTriggerManager<>(this);
        return triggerManager;
    }

    public List<Path> resolvePaths(String pathToFile, ResourceWildcards wildcards) throws IOException {
        return resolvePaths("", pathToFile, wildcards);
    }

    public List<Path> resolvePaths(String directory, String pathToFile,
            ResourceWildcards wildcards) throws IOException {
        // The directory is joined onto the configured path and normalized, for example "/data" and
        // "in" give "/data/in". The result is the root that later containment checks use.
        String root = Paths.get(path, directory).normalize().toString();
        if (isLocal())
            return resolveLocalPaths(root, pathToFile, wildcards);

        // The node returns strings because Path is not Serializable; they are turned back into
        // Paths here.
        return remote.call(FileSystemResource::resolveRemotePaths, root, pathToFile, wildcards).stream()
                .map(pathString -> Paths.get(pathString))
                .collect(Collectors.toList());
    }

    private static List<String> resolveRemotePaths(String root, String pathToFile,
            ResourceWildcards wildcards) throws IOException {
        List<Path> paths = resolveLocalPaths(root, pathToFile, wildcards);
        return paths.stream().map(Path::toString).collect(Collectors.toList());
    }

    private static List<Path> resolveLocalPaths(String root, String pathToFile,
            ResourceWildcards wildcards) throws IOException {
        Path rootPath = Paths.get(root).normalize();

        // An explicit path that exists is tried first; only if it fails are the wildcards applied.
        Path resolvedPath = resolveExplicitPath(pathToFile, rootPath, true);
        if (resolvedPath != null)
            return Collections.singletonList(resolvedPath);

        List<Path> resolvedPaths = resolveWildcardPath(pathToFile, rootPath, wildcards);
        if (!resolvedPaths.isEmpty())
            return resolvedPaths;

        // Raised when neither the explicit path nor any wildcard match yields a file.
        throw new NoSuchFileException(pathToFile);
    }

    /**
     * Uses the configured path as the root. Unlike resolvePaths, the directory does not have to
     * exist.
     */
    public Path resolveDirectoryPath(String pathToDirectory) throws IOException {
        if (isLocal())
            return resolveLocalDirectoryPath(path, pathToDirectory);

        return Paths.get(remote.call(FileSystemResource::resolveRemoteDirectoryPath, path, pathToDirectory));
    }

    private static String resolveRemoteDirectoryPath(String root, String pathToDirectory)
            throws IOException {
        return resolveLocalDirectoryPath(root, pathToDirectory).toString();
    }

    private static Path resolveLocalDirectoryPath(String root, String pathToDirectory)
            throws IOException {
        Path rootPath = Paths.get(root).normalize();
        // A null directory means the root itself.
        if (pathToDirectory == null)
            pathToDirectory = "";

        Path resolvedPath = resolveExplicitPath(pathToDirectory, rootPath, false);
        if (resolvedPath != null)
            return resolvedPath;

        throw new NoSuchFileException(pathToDirectory);
    }

    public long getFileSize(Path path) throws IOException {
        return getFileSize(Collections.singletonList(path));
    }

    public long getFileSize(List<Path> paths) throws IOException {
        if (isLocal())
            return getLocalFileSize(paths.stream());

        List<String> stringPaths = paths.stream().map(Path::toString).collect(Collectors.toList());
        return remote.call(FileSystemResource::getRemoteFileSize, stringPaths);
    }

    private static long getRemoteFileSize(List<String> paths) {
        return getLocalFileSize(paths.stream().map(pathString -> Paths.get(pathString)));
    }

    /**
     * Files whose size cannot be read count as 0 in the sum.
     */
    private static long getLocalFileSize(Stream<Path> paths) {
        return paths.mapToLong(path -> {
            try {
                return Files.size(path);
            }
            catch (IOException e) {
                return 0;
            }
        }).sum();
    }

    public boolean fileExists(Path path) throws IOException {
        if (isLocal())
            return Files.exists(path);

        return remote.call(FileSystemResource::remoteFileExists, path.toString());
    }

    private static boolean remoteFileExists(String path) {
        return Files.exists(Paths.get(path));
    }

    public List<EnumerableResource.Attributes> getFileAttributes(List<Path> paths) throws IOException {
        if (isLocal())
            return getLocalFileAttributes(paths.stream());

        List<String> stringPaths = paths.stream().map(Path::toString).collect(Collectors.toList());
        return remote.call(FileSystemResource::getRemoteFileAttributes, stringPaths);
    }

    private static List<EnumerableResource.Attributes> getRemoteFileAttributes(List<String> paths) throws IOException {
        return getLocalFileAttributes(paths.stream().map(pathString -> Paths.get(pathString)));
    }

    /**
     * Unlike getLocalFileSize, one unreadable path throws a RuntimeException and fails the whole
     * list.
     */
    private static List<EnumerableResource.Attributes> getLocalFileAttributes(Stream<Path> paths) {
        return paths.map(path -> {
            try {
                long time = Files.getLastModifiedTime(path).toMillis();
                long size = Files.size(path);
                boolean directory = Files.isDirectory(path);
                return new EnumerableResource.Attributes(time, size, directory);
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }).collect(Collectors.toList());
    }

    public void createDirectory(Path path) throws IOException {
        // The access check runs before any local or remote work, so a read-only resource never
        // contacts the node.
        checkWriteAccess();
        if (isLocal())
            Files.createDirectories(path);
        else
            remote.call(FileSystemResource::createDirectory, path.toString());
    }

    private static Void createDirectory(String path) throws IOException {
        Files.createDirectories(Paths.get(path));
        return null;
    }

    public void deleteDirectory(Path path) throws IOException {
        checkWriteAccess();
        if (isLocal())
            FileUtils.deleteDirectory(path.toFile());
        else
            remote.call(FileSystemResource::deleteRemoteDirectory, path.toString());
    }

    private static Void deleteRemoteDirectory(String path) throws IOException {
        FileUtils.deleteDirectory(Paths.get(path).toFile());
        return null;
    }

    public void renameFile(Path oldPath, Path newPath) throws IOException {
        checkWriteAccess();
        if (isLocal())
            Files.move(oldPath, newPath);
        else
            remote.call(FileSystemResource::renameRemoteFile, oldPath.toString(), newPath.toString());
    }

    private static Void renameRemoteFile(String oldPath, String newPath) throws IOException {
        Files.move(Paths.get(oldPath), Paths.get(newPath));
        return null;
    }

    public void deleteFile(Path path) throws IOException {
        checkWriteAccess();
        if (isLocal())
            Files.delete(path);
        else
            remote.call(FileSystemResource::deleteRemoteFile, path.toString());
    }

    private static Void deleteRemoteFile(String path) throws IOException {
        Files.delete(Paths.get(path));
        return null;
    }

    public InputStream newInputStream(Path path) throws IOException {
        if (isLocal())
            return Files.newInputStream(path);

        return remote.call(FileSystemResource::newRemoteInputStream, path.toString());
    }

    private static InputStream newRemoteInputStream(String path) throws IOException {
        // The node's file stream is wrapped in a RemoteInputStream so it can be read across the
        // channel; the GREEDY flag is passed.
        return new RemoteInputStream(Files.newInputStream(Paths.get(path)), RemoteInputStream.Flag.GREEDY);
    }

    public OutputStream newOutputStream(Path path, StandardOpenOption... options) throws IOException {
        checkWriteAccess();
        if (isLocal())
            return newLocalOutputStream(path, options);

        return remote.call(FileSystemResource::newRemoteOutputStream,
                path.toString(), options);
    }

    private static OutputStream newRemoteOutputStream(String path, StandardOpenOption[] options)
            throws IOException {
        // The node's file stream is wrapped in a RemoteOutputStream so that writes reach the file
        // there.
        return new RemoteOutputStream(newLocalOutputStream(Paths.get(path), options));
    }

    private static OutputStream newLocalOutputStream(Path path, StandardOpenOption[] options)
            throws IOException {
        // Parent directories are created first. A path with no parent skips this step.
        Path directory = path.getParent();
        if (directory != null)
            Files.createDirectories(directory);
        return Files.newOutputStream(path, options);
    }

    private void checkWriteAccess() {
        // Any access other than READWRITE is treated as read-only.
        if (getAccess() != Access.READWRITE)
            throw new SecurityException(name + " is read-only");
    }

    @Override
    protected void enumerateDirectory(String pathToDirectory, CacheUsage cacheUsage,
            BiConsumer<String, BasicFileAttributes> files) throws IOException {
        // On a remote node the entries are collected there into a list. Each FileNameAndAttributes
        // is passed as its own attributes.
        if (isLocal())
            enumerateLocalDirectory(path, pathToDirectory, files);
        else
            remote.call(FileSystemResource::enumerateRemoteDirectory, path,
                pathToDirectory).forEach(entry -> files.accept(entry.filename, entry));
    }

    private static List<FileNameAndAttributes> enumerateRemoteDirectory(String root,
            String pathToDirectory) throws IOException {
        List<FileNameAndAttributes> entries = new ArrayList<>();
        enumerateLocalDirectory(root, pathToDirectory, (filename, attrs) -> {
            entries.add(new FileNameAndAttributes(filename, attrs));
        });
        return entries;
    }

    private static void enumerateLocalDirectory(String root, String pathToDirectory,
            BiConsumer<String, BasicFileAttributes> files) throws IOException {
        Path rootPath = Paths.get(root).normalize();
        // The directory need not exist here. An invalid or escaping path resolves to null and
        // lists nothing, while a missing directory makes newDirectoryStream throw.
        Path resolvedPath = resolveExplicitPath(pathToDirectory, rootPath, false);
        if (resolvedPath != null) {
            try (DirectoryStream<Path> subpaths = Files.newDirectoryStream(resolvedPath)) {
                subpaths.forEach(subpath -> {
                    // getFileName can be null, so String.valueOf is used to avoid a
                    // NullPointerException.
                    String filename = String.valueOf(subpath.getFileName());
                    files.accept(filename, getAttributes(subpath));
                });
            }
        }
    }

    private static BasicFileAttributes getAttributes(Path path) {
        try {
            return Files.readAttributes(path, BasicFileAttributes.class);
        }
        catch (IOException e) {
            // When attributes cannot be read, the entry is still listed, with time 0 and size 0.
            return new EnumerableResource.Attributes(0, 0, Files.isDirectory(path));
        }
    }

    /**
     * A serializable snapshot of name and attributes, so entries can be returned from a remote
     * node.
     */
    private static class FileNameAndAttributes extends EnumerableResource.Attributes implements Serializable {
        private static final long serialVersionUID = 2332947950458479581L;

        private final String filename;

        public FileNameAndAttributes(String filename, BasicFileAttributes attrs) {
            super(attrs.lastModifiedTime().toMillis(), attrs.size(), attrs.isDirectory());
            this.filename = filename;
        }
    }

    /**
     * Deserialization skips the constructor; rebuilding through it recreates the transient
     * executor and the access default.
     */
    protected Object readResolve() {
        return new FileSystemResource(name, path, access, node);
    }

    /**
     * Returns null instead of throwing when the path is invalid, when it is missing and mustExist
     * is true, or when it escapes the root. For example, root /data and "a/../../etc" normalize to
     * /etc, which validatePath rejects with a SecurityException, so the method returns null.
     */
    private static Path resolveExplicitPath(String pathToFile, Path rootPath, boolean mustExist) {
        try {
            Path resolvedPath = rootPath.resolve(pathToFile).normalize();

            if (mustExist && !Files.exists(resolvedPath))
                return null;

            return validatePath(resolvedPath, pathToFile, rootPath);
        }
        catch (RuntimeException e) {
            return null;
        }
    }

    private static List<Path> resolveWildcardPath(String pathToFile, Path rootPath,
            ResourceWildcards wildcards) throws IOException {
        // Matches are gathered in a ResourceCollector built from the wildcards, using each file's
        // modification time.
        ResourceCollector<FileTime> matched = ResourceCollector.create(wildcards,
                file -> Files.getLastModifiedTime(file));

        FileSystemTreeWalker treeWalker = new FileSystemTreeWalker(pathToFile);
        // The walker matches pathToFile as a pattern, starting at the root.
        treeWalker.walkTree(rootPath, matched::add);

        // Here an escaping match throws a SecurityException rather than being dropped.
        return validatePaths(matched.stream(), pathToFile, rootPath);
    }

    private static List<Path> validatePaths(Stream<Path> paths, String pathString,
            Path rootPath) {
        return paths.map(path -> validatePath(path.normalize(), pathString, rootPath)).collect(Collectors.toList());
    }

    private static Path validatePath(Path path, String pathString, Path rootPath) {
        // Path.startsWith compares whole name elements, so /data2 does not count as lying under
        // /data.
        if (!path.startsWith(rootPath))
            throw new SecurityException("Invalid path: " + pathString);
        return path;
    }

    private static class FileSystemTreeWalker extends ResourceTreeWalker<FileTime> {
        public FileSystemTreeWalker(String pattern) {
            super(pattern);
        }

        @Override
        protected FileTime getFileTime(Path path) {
            try {
                // Only regular files get a time; directories and unreadable files get null.
                return Files.isRegularFile(path) ? Files.getLastModifiedTime(path) : null;
            }
            catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void iterateDirectory(Path path, boolean wantDirectories,
                BiConsumer<Path, FileTime> callback) {
            try (DirectoryStream<Path> subpaths = Files.newDirectoryStream(path)) {
                subpaths.forEach(subpath -> {
                    // Each call reports either only directories or only files, passing just the
                    // file name, not the full path.
                    if (Files.isDirectory(subpath) == wantDirectories) {
                        if (wantDirectories) {
                            callback.accept(subpath.getFileName(), null);
                        }
                        else {
                            try {
                                callback.accept(subpath.getFileName(), Files.getLastModifiedTime(subpath));
                            }
                            catch (IOException e) {
                                // entries whose time can't be read are skipped
                            }
                        }
                    }
                });
            }
            catch (IOException e) {
                // directories that can't be read are skipped
            }
        }
    }

    @Extension
    public static class ResourceDescriptor extends Descriptor<Resource> {

        @Override
        public String getDisplayName() {
            return "File Location";
        }

        /**
         * The options come from Resource.Access.
         */
        public ListBoxModel doFillAccessItems() {
            return Resource.Access.getListBoxModel();
        }

        public ListBoxModel doFillNodeItems() {
            // The built-in node is listed first, with an empty value, followed by each node, whose
            // display name is shown and whose node name is stored.
            ListBoxModel nodes = new ListBoxModel();
            nodes.add(new ListBoxModel.Option("Built-in Node", ""));
            Jenkins.get().getNodes().forEach(node -> {
                String nodeName = node.getNodeName();
                String displayName = node.getDisplayName();
                nodes.add(new ListBoxModel.Option(displayName, nodeName));
            });
            return nodes;
        }
    }
}
