/*
 * Expands a slash-separated file pattern that may contain glob wildcards into concrete paths under
 * a root path. PatternParser splits the pattern into literal Path parts and single-component
 * PathMatcher parts. The walker resolves literal parts directly, and for each glob part it lists
 * the current directory and descends into every match. Subclasses supply the listing and a
 * per-path time lookup. A path is reported only when that time lookup gives a non-null value.
 */
package com.alneren.resources;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.regex.PatternSyntaxException;

public abstract class ResourceTreeWalker<T> {
    /**
     * Each element is either a Path, where consecutive literal components are merged, or a
     * PathMatcher for one component holding wildcards.
     */
    private final List<Object> segments;

    public ResourceTreeWalker(String pattern) {
        segments = new PatternParser(pattern).getSegments();
        // Only an empty pattern gives no segments; even "/" yields one empty literal Path.
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("File pattern is blank");
        }
    }

    public void walkTree(Path path, BiConsumer<Path, T> consumer) {
        walkTree(path, consumer, 0);
    }

    /**
     * Consumes literal segments until it reaches a matcher, then hands the rest of the work to the
     * matcher overload. A fully literal pattern ends with a single getFileTime check, and a null
     * result means the path is not reported.
     */
    private void walkTree(Path path, BiConsumer<Path, T> consumer, int depth) {
        while (depth < segments.size()) {
            // After the increment, depth points just past the current segment, which is where the
            // matcher overload resumes.
            Object segment = segments.get(depth++);
            if (segment instanceof Path) {
                path = path.resolve((Path)segment);
            }
            else if (segment instanceof PathMatcher) {
                walkTree(path, consumer, depth, (PathMatcher)segment);
                return;
            }
        }

        T time = getFileTime(path);
        if (time != null) {
            consumer.accept(path, time);
        }
    }

    private void walkTree(Path path, BiConsumer<Path, T> consumer, int depth, PathMatcher matcher) {
        boolean wantDirectories = depth < segments.size();
        List<Path> directoryNames = new ArrayList<>();
        // The matcher is applied to the entry name as given by iterateDirectory. Files found here
        // are reported with the time from the listing, without calling getFileTime.
        iterateDirectory(path, wantDirectories, (filename, time) -> {
            if (matcher.matches(filename)) {
                if (wantDirectories) {
                    directoryNames.add(filename);
                }
                else {
                    Path fullPath = path.resolve(filename);
                    consumer.accept(fullPath, time);
                }
            }
        });
        // Recursion waits until the listing has finished, so nested directory walks never run
        // inside the iterateDirectory callback.
        directoryNames.forEach(directoryName -> {
            Path fullPath = path.resolve(directoryName);
            walkTree(fullPath, consumer, depth);
        });
    }

    protected abstract T getFileTime(Path path);

    protected abstract void iterateDirectory(Path path, boolean wantDirectories, BiConsumer<Path, T> consumer);

    /**
     * Parses the pattern in one pass. index is the read position, start marks where the current
     * segment's raw text begins, and unescaped collects the literal characters only while no
     * wildcard has been seen in the segment.
     */
    private static class PatternParser {
        private final String pattern;
        private final FileSystem fileSystem;
        private final List<Object> segments = new ArrayList<>();
        private StringBuilder unescaped = new StringBuilder();
        private boolean wildcard = false;
        private int index = 0;
        private int start = 0;

        public PatternParser(String pattern) {
            this.pattern = pattern;
            fileSystem = FileSystems.getDefault();
            parsePattern();
        }

        public List<Object> getSegments() {
            return segments;
        }

        private void parsePattern() {
            while (index < pattern.length()) {
                char c = pattern.charAt(index++);
                switch (c) {
                    // A slash ends the current segment. A doubled backslash, handled below, does
                    // the same: "a\\b" gives the parts "a" and "b".
                    case '/':
                        addSegment(index - 1);
                        break;
                    case '?':
                    case '*':
                        wildcard = true;
                        break;
                    // Everything up to the closing brace is skipped, so a slash inside {a/b} does
                    // not split the segment. If there is no closing brace, charAt runs past the
                    // end and throws StringIndexOutOfBoundsException.
                    case '{':
                        wildcard = true;
                        while (c != '}') {
                            c = pattern.charAt(index++);
                        }
                        break;
                    // Handled the same way as braces, up to the closing bracket.
                    case '[':
                        wildcard = true;
                        while (c != ']') {
                            c = pattern.charAt(index++);
                        }
                        break;
                    case '\\':
                        if (index >= pattern.length()) {
                            // A backslash at the very end has nothing to escape and is rejected.
                            throw new PatternSyntaxException("No character to escape", pattern, index - 1);
                        }
                        c = pattern.charAt(index++);
                        if (c == '\\') {
                            addSegment(index - 2);
                        }
                        else if (!wildcard) {
                            unescaped.append(c);
                        }
                        break;
                    default:
                        if (!wildcard) {
                            unescaped.append(c);
                        }
                        break;
                }
            }
            // Adds the final segment when text remains after the last separator, so a trailing
            // slash adds nothing more.
            if (index > start) {
                addSegment(index);
            }
        }

        private void addSegment(int end) {
            if (wildcard) {
                // Uses the raw substring, so the glob syntax and escapes reach the PathMatcher
                // unchanged.
                String subpattern = pattern.substring(start, end);
                segments.add(fileSystem.getPathMatcher("glob:" + subpattern));
            }
            else {
                Path subpath = Paths.get(unescaped.toString());
                int lastIndex = segments.size() - 1;
                if (lastIndex >= 0 && segments.get(lastIndex) instanceof Path) {
                    segments.set(lastIndex, ((Path)segments.get(lastIndex)).resolve(subpath));
                }
                else {
                    segments.add(subpath);
                }
            }
            // Resets the per-segment state so the next segment starts clean at the current index.
            unescaped = new StringBuilder();
            start = index;
            wildcard = false;
        }
    }
}
