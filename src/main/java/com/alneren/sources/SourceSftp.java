/*
 * Reads a file from a configured SFTP site into the table, or lists a folder's contents when the
 * evaluated path ends in a separator. accept registers the path as a parameter and read evaluates
 * it through the returned index. On a file path, read first asks the cache for an entry matching
 * the site, wildcard mode and path; if it has no stream, a channel is opened, the path is resolved
 * to matching remote files, and either the first match alone (NEWEST mode) or all matches joined
 * into one stream are parsed through the cache entry's write stream. Not-found errors are rethrown
 * as NoSuchFileException carrying the evaluated path.
 */
package com.alneren.sources;

import com.alneren.CombinedInputStream;
import com.alneren.Configuration;
import com.alneren.PasswordUtils;
import com.alneren.TableConverter;
import com.alneren.TableManager;
import com.alneren.cache.CacheEntry;
import com.alneren.cache.CacheManager;
import com.alneren.cache.CacheUsage;
import com.alneren.encryption.Decrypter;
import com.alneren.resources.Resource;
import com.alneren.resources.ResourceWildcards;
import com.alneren.resources.SftpResource;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.util.ListBoxModel;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.kohsuke.stapler.DataBoundConstructor;

public class SourceSftp extends Source.WithRawData {

    public static final String id = "sftp";

    public final String site;
    public final String path;
    public final String wildcards;

    @DataBoundConstructor
    public SourceSftp(String site, String path, String wildcards, String sheet, Boolean hasHeader, Boolean typeDetect, String separator, String passwordId) {
        super(sheet, hasHeader, typeDetect, separator, passwordId);
        this.site = site;
        this.path = path;
        this.wildcards = wildcards;
    }

    /**
     * Handle from registerParameter in accept; read passes it to evaluate to get the current path
     * value.
     */
    private transient int pathIndex;

    @Override
    public void accept(TableManager table) {
        pathIndex = registerParameter(path, table);
    }

    @Override
    public void read(TableManager table) throws Exception {
        String path = evaluate("file path", pathIndex, table, true);
        SftpResource resource = Resource.get(site, SftpResource.class);
        try {
            // A trailing separator lists the folder contents instead of reading a file
            if (!path.endsWith("/") && !path.endsWith("\\")) {
                ResourceWildcards wildcards = ResourceWildcards.fromName(this.wildcards);
                CacheUsage cacheUsage = table.cacheUsage();
                try (CacheEntry cache = CacheManager.getEntry(cacheUsage, resource, wildcards, path)) {
                    InputStream cacheStream = cache.read();
                    // A null stream means the cache has nothing usable, so the file is fetched
                    // from the server instead.
                    if (cacheStream != null) {
                        try (InputStream stream = cacheStream) {
                            // Size, extension and content type come from the cache entry, not from
                            // the remote file.
                            convert(stream, cache.getSize(), table, cache.getFileExt(), cache.getContentType());
                        }
                    } else {
                        ChannelSftp channel = resource.openChannel();
                        try {
                            List<String> resolvedPaths = resource.resolvePaths(path, channel, wildcards);
                            // No matching files means nothing is added to the table and no error
                            // is raised here.
                            if (!resolvedPaths.isEmpty()) {
                                // The first resolved path supplies the extension that picks the
                                // converter for every matched file.
                                String resolvedPath = resolvedPaths.get(0);
                                String fileExt = FilenameUtils.getExtension(resolvedPath);
                                TableConverter converter = createConverter(table, fileExt, "");
                                if (wildcards == ResourceWildcards.NEWEST) {
                                    // The size is taken from a stat before the download starts so
                                    // the converter can be given it up front.
                                    SftpATTRS fileStat = channel.stat(resolvedPath);
                                    long streamSize = fileStat.getSize();
                                    // The stream that cache.write returns around the remote
                                    // download is what gets parsed.
                                    try (InputStream stream = cache.write(channel.get(resolvedPath), fileExt, "")) {
                                        converter.parse(stream, streamSize);
                                    } catch (Exception e) {
                                        // Failures are reported together with whether the resolved
                                        // path is a directory.
                                        reportFolderError(e, fileStat.isDir());
                                    }
                                } else {
                                    // All matching files are read as one concatenated stream
                                    Stream<InputStream> parts = combiningParts(channel, resolvedPaths);
                                    // Files that cannot be stat'ed count as 0 bytes, so the total
                                    // can undercount.
                                    long size = combinedSize(channel, resolvedPaths);
                                    // The lambda ignores its argument and probes only the first
                                    // resolved file for encryption.
                                    TableConverter.Type type = converter.getType(resolvedPath, p -> isEncrypted(channel, resolvedPaths));
                                    Decrypter decrypter = table.getDecrypter();
                                    // Java streams are lazy, so each channel.get in parts runs
                                    // only when the combined stream consumes that part.
                                    try (InputStream stream = cache.write(CombinedInputStream.create(parts, size, type, decrypter), fileExt, "")) {
                                        converter.parse(stream, type);
                                    }
                                }
                            }
                        } finally {
                            // The channel is closed on every exit from this branch, including
                            // parse failures.
                            resource.closeChannel(channel);
                        }
                    }
                }
            } else {
                // Exactly one trailing separator is removed, so "in/" lists "in".
                resource.enumerateToTable(path.substring(0, path.length() - 1), table);
            }
        } catch (NoSuchFileException | FileNotFoundException ex) {
            throw new NoSuchFileException(path);
        }
    }

    /**
     * SftpException is checked, so it is wrapped unchecked to be thrown from inside the mapping
     * lambda.
     */
    private static Stream<InputStream> combiningParts(ChannelSftp channel, List<String> paths) {
        return paths.stream().map(path -> {
            try {
                return channel.get(path);
            } catch (SftpException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Opens its own download of the first path just to check for encryption; any failure,
     * including an empty list, is treated as not encrypted.
     */
    public static boolean isEncrypted(ChannelSftp channel, List<String> paths) {
        try {
            try (InputStream stream = channel.get(paths.get(0))) {
                return Decrypter.isEncrypted(stream);
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sums the sizes of all paths, with unreadable ones contributing 0.
     */
    private static long combinedSize(ChannelSftp channel, List<String> paths) {
        return paths.stream().mapToLong(p -> {
            try {
                return channel.stat(p).getSize();
            } catch (SftpException e) {
                return 0;
            }
        }).sum();
    }

    @Extension
    public static class SourceDescriptor extends Descriptor<Source> {
        @Override
        public String getDisplayName() {
            return "SFTP Query";
        }

        public ListBoxModel doFillSiteItems() {
            ListBoxModel items = new ListBoxModel();
            // Dropdown entries are the names of configured SFTP resources.
            Configuration.get().getResourceNames(SftpResource.class).forEach(items::add);
            return items;
        }

        public ListBoxModel doFillWildcardsItems() {
            ListBoxModel items = new ListBoxModel();
            // Each option shows the enum's toString text and submits its constant name, which is
            // the form fromName receives.
            Arrays.asList(ResourceWildcards.values()).forEach(w -> items.add(w.toString(), w.name()));
            return items;
        }

        public ListBoxModel doFillPasswordIdItems() {
            return PasswordUtils.fillPasswordIdItems();
        }
    }
}
