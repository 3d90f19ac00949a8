/*
 * Gathers paths together with a comparable time and then reports them, either all sorted oldest
 * first or only the newest one, depending on the wildcard mode passed to create. The
 * single-argument add asks the TimeProvider for each path's time. When that lookup throws, the
 * path is logged and dropped, so one unreadable file does not stop the collection.
 */
package com.alneren.resources;

import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class ResourceCollector<T extends Comparable<T>> {
    private static final Logger LOGGER = Logger.getLogger(ResourceCollector.class.getName());

    private final TimeProvider<T> timeProvider;

    public ResourceCollector(TimeProvider<T> timeProvider) {
        this.timeProvider = timeProvider;
    }

    /**
     * Any wildcard mode other than ALL and NEWEST throws IllegalArgumentException.
     */
    public static <T extends Comparable<T>> ResourceCollector<T> create(ResourceWildcards wildcards, TimeProvider<T> timeProvider) {
        switch (wildcards) {
            case ALL:
                return new ResourceCollector<T>(timeProvider) {
                    // Duplicates are kept, so a path added twice is listed twice.
                    private List<AbstractMap.SimpleEntry<Path, T>> paths = new ArrayList<>();

                    @Override
                    public void add(Path newPath, T newTime) {
                        paths.add(new AbstractMap.SimpleEntry<>(newPath, newTime));
                    }

                    @Override
                    public List<Path> asList() {
                        // Sorts by ascending time: times 5, 2 and 9 give the paths in the order 2,
                        // 5, 9. Sorting an ordered stream is stable, so paths with equal times
                        // keep the order they were added in.
                        return paths.stream()
                                .sorted((a, b) -> a.getValue().compareTo(b.getValue()))
                                .map(pathTime -> pathTime.getKey())
                                .collect(Collectors.toList());
                    }
                };
            case NEWEST:
                return new ResourceCollector<T>(timeProvider) {
                    private Path path = null;
                    private T time = null;

                    @Override
                    public void add(Path newPath, T newTime) {
                        // Only a strictly later time replaces the kept path, so when times are
                        // equal the first path added wins.
                        if (time == null || time.compareTo(newTime) < 0) {
                            time = newTime;
                            path = newPath;
                        }
                    }

                    @Override
                    public List<Path> asList() {
                        // Empty when nothing was added, or when every time lookup failed.
                        return path != null ? Collections.singletonList(path) : Collections.emptyList();
                    }
                };
            default:
                throw new IllegalArgumentException();
        }
    }

    public Stream<Path> stream() {
        return asList().stream();
    }

    public void add(Path newPath) {
        try {
            add(newPath, timeProvider.apply(newPath));
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "Time could not be resolved for " + newPath, e);
        }
    }

    public abstract void add(Path newPath, T newTime);

    public abstract List<Path> asList();

    public interface TimeProvider<T> {
        T apply(Path path) throws Exception;
    }
}
