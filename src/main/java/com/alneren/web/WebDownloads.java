/*
 * Creates a temporary directory for a browser to save downloads into, hands it out as a
 * preferences map, and reports the files that have finished downloading. Names ending in
 * .crdownload, UUID-style .tmp names and subdirectories count as unfinished and are skipped by
 * both the new-file check and the ordered listing. The ordered listing sorts finished files oldest
 * first by last-modified time. Closing deletes the directory and its contents.
 */
package com.alneren.web;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

/**
 * Keeps track of downloaded files in a temporary directory.
 */
public class WebDownloads implements Closeable {
    private static final Pattern TEMP_PATTERN = Pattern.compile(
            "^(.*\\.crdownload|" +
                    "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.tmp)$");

    private final Path path;
    /**
     * Highest count of finished files seen so far; it starts at zero and never goes down. If 2
     * were recorded and one file is swapped for another, the count stays 2 and no new file is
     * reported.
     */
    private long lastRecordedFileCount;

    public WebDownloads() throws IOException {
        this.path = Files.createTempDirectory("Alneren.");
    }

    @Override
    public void close() throws IOException {
        FileUtils.deleteDirectory(path.toFile());
    }

    /**
     * Gets a map of browser configuration settings for a download directory.
     */
    public Map<String, Object> createPrefs() {
        Map<String, Object> prefs = new HashMap<>();
        prefs.put("download.default_directory", path.toString());
        return prefs;
    }

    /**
     * Checks if a new download has occurred since the last call to this method.
     */
    public boolean newFileDetected() {
        try (Stream<Path> files = Files.list(path)) {
            // Only finished files are counted, so a download in progress is reported once its
            // temporary name is gone.
            long latestFileCount = files.filter(WebDownloads::validPath).count();

            if (latestFileCount > lastRecordedFileCount) {
                lastRecordedFileCount = latestFileCount;
                return true;
            }

            return false;
        } catch (IOException e) {
            // A listing failure is reported as no new download and leaves the recorded count
            // unchanged.
            return false;
        }
    }

    /**
     * Passes each ordered download path to the specified consumer.
     */
    public void forEachOrderedByTime(Consumer<Path> consumer) throws IOException {
        try (Stream<Path> files = Files.list(path)) {
            files.filter(WebDownloads::validPath)
                    .map(PathAndTime::new)
                    .sorted(PathAndTime.comparator())
                    .map(file -> file.path)
                    .forEachOrdered(consumer);
        }
    }

    /**
     * Checks if the path points to a finished file and not a temp file.
     */
    private static boolean validPath(Path path) {
        return !TEMP_PATTERN.matcher(String.valueOf(path.getFileName())).matches() &&
                !Files.isDirectory(path);
    }

    private static class PathAndTime {
        private final Path path;
        private final long time;

        public PathAndTime(Path path) {
            this.path = path;
            this.time = getTime(path);
        }

        private static Comparator<PathAndTime> comparator() {
            // Sorts by ascending millisecond time, so the oldest download comes first.
            return (o1, o2) -> o1.time == o2.time ? 0 :
                    o1.time > o2.time ? 1 : -1;
        }

        private static long getTime(Path path) {
            try {
                return Files.getLastModifiedTime(path).toMillis();
            } catch (IOException e) {
                // A file whose time can't be read gets time 0 and sorts before all the others.
                return 0;
            }
        }
    }
}
