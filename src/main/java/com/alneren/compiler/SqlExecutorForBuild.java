/*
 * Runs SQL expressions against tables that come either from a caller-supplied in-memory map or
 * from CSV artifacts archived by a Jenkins build. Table names are resolved in order. The in-memory
 * superclass lookup is tried first, then the build's tab index, which maps normalized names to
 * artifact paths. Reads stream the CSV from the artifact root. Writes go to a temporary CSV file
 * that is archived back into the build on save when persisting. Select and create share a
 * per-build read lock, while update takes the exclusive write lock, so an update never overlaps
 * another operation on the same build URL.
 */
package com.alneren.compiler;

import com.alneren.CsvUtils;
import com.alneren.JenkinsUtils;
import com.alneren.TableConsumer;
import com.alneren.TemporaryFile;

import hudson.FilePath;
import hudson.model.AbstractBuild;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.stream.Collectors;

import jenkins.model.ArtifactManager;
import jenkins.util.VirtualFile;

import org.apache.commons.io.FilenameUtils;

public class SqlExecutorForBuild extends SqlExecutorInMemory {

    /**
     * Locks keyed by build URL and guarded by synchronizing on this map; weak references let a
     * lock be collected once no operation holds it, after which a later lookup creates a new one.
     */
    private static final Map<String, WeakReference<ReadWriteLock>> BUILD_LOCKS = new HashMap<>();

    private final AbstractBuild<?, ?> build;
    private final ArtifactManager artifactManager;
    /**
     * Normalized tab name to artifact path as listed by the build, or a single "output" entry
     * mapped to null when the build has no tab index.
     */
    private final Map<Object, String> tabIndex;

    /**
     * One entry is appended for each name resolved successfully, in resolution order; null means
     * the table is served by the in-memory superclass.
     */
    private final List<String> sheetPaths;

    /**
     * The executor is only handed out after resolveTargetSheets has run, since readSheet and
     * writeSheet index into sheetPaths.
     */
    public static SqlExecutor create(SqlExpression expr, AbstractBuild<?, ?> build, Map<Object, List<List<Object>>> tableMap) throws IOException {
        SqlExecutor executor = new SqlExecutorForBuild(expr, build, tableMap);
        executor.resolveTargetSheets();
        return executor;
    }

    protected SqlExecutorForBuild(SqlExpression expr, AbstractBuild<?, ?> build, Map<Object, List<List<Object>>> tableMap) throws IOException {
        super(expr, tableMap);
        this.build = build;
        this.artifactManager = build.getArtifactManager();
        this.tabIndex = findBuildTabIndex(build);
        this.sheetPaths = new ArrayList<>();
    }

    @Override
    public boolean hasBuildTargets() {
        // True when at least one resolved table is a build artifact rather than an in-memory
        // table.
        return sheetPaths.stream().anyMatch(Objects::nonNull);
    }

    @Override
    public void executeSelect(TableConsumer writer) throws IOException {
        // Multiple selects on the same build can run together but wait while an update holds the
        // write lock; try-with-resources releases the lock even if the query throws.
        try (Closeable lock = acquireLockForBuild(build, ReadWriteLock::readLock)) {
            super.executeSelect(writer);
        }
    }

    @Override
    public int executeUpdate(boolean persist) throws IOException, InterruptedException {
        try (Closeable lock = acquireLockForBuild(build, ReadWriteLock::writeLock)) {
            return super.executeUpdate(persist);
        }
    }

    @Override
    public void executeCreate() throws IOException, InterruptedException {
        try (Closeable lock = acquireLockForBuild(build, ReadWriteLock::readLock)) {
            super.executeCreate();
        }
    }

    @Override
    protected SqlExecutor createWith(SqlExpression expr) throws IOException {
        // Derived executors reuse the same build and table map, so they resolve against the same
        // artifacts and share the same lock.
        return create(expr, build, tableMap);
    }

    @Override
    protected void readSheet(int sheet, TableConsumer writer) throws IOException {
        String sheetPath = sheetPaths.get(sheet);
        if (sheetPath == null) {
            super.readSheet(sheet, writer);
        } else {
            VirtualFile artifactRoot = artifactManager.root();
            // A fresh stream is opened from the archived artifact on every read and closed once
            // the CSV has been fed to the writer.
            try (InputStream sheetStream = artifactRoot.child(sheetPath).open()) {
                CsvUtils.readFromCsv(sheetStream, writer);
            }
        }
    }

    @Override
    protected TableWriter writeSheet(int sheet, boolean persist) throws IOException {
        String sheetPath = sheetPaths.get(sheet);
        if (sheetPath == null) {
            return super.writeSheet(sheet, persist);
        } else {
            // The returned writer takes over the temp file and closes it itself; if building the
            // writer fails, it is closed here instead so the file is not left behind.
            TemporaryFile tempFile = new TemporaryFile();
            try {
                return createSheetWriter(sheetPath, tempFile, persist);
            } catch (IOException e) {
                tempFile.close();
                throw e;
            }
        }
    }

    @Override
    protected boolean resolveSheet(Object name) {
        // In-memory tables win over build artifacts of the same name; the superclass call also
        // records its own lookup result even when it fails.
        if (super.resolveSheet(name)) {
            sheetPaths.add(null);
            return true;
        } else if (!tabIndex.containsKey(name)) {
            return false;
        } else {
            String sheetPath = tabIndex.get(name);
            try {
                // The listed path is mapped to an actual artifact path; null means no such
                // artifact and the name counts as unresolved. The IOException is wrapped because
                // this override cannot throw checked exceptions.
                sheetPath = JenkinsUtils.findBuildArtifactPathOrNull(build, sheetPath);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            if (sheetPath == null) {
                return false;
            }

            String fileExt = FilenameUtils.getExtension(sheetPath);
            // The extension check is case-sensitive, so a file ending in ".CSV" is rejected with
            // an unchecked exception rather than treated as unresolved.
            if (!fileExt.equals("csv")) {
                throw new RuntimeException("Unsupported file type: " + fileExt);
            }

            sheetPaths.add(sheetPath);
            return true;
        }
    }

    private TableWriter createSheetWriter(final String sheetPath, TemporaryFile tempFile, boolean persist) throws IOException {
        final TableConsumer consumer = CsvUtils.writeToCsv(tempFile.toOutputStream(), CsvUtils.WriteOption.QUOTE_STRINGS);

        return new TableWriter() {
            @Override
            public void accept(List<Object> destValues) throws IOException {
                consumer.accept(destValues);
            }

            @Override
            public void save() throws IOException, InterruptedException {
                // Closing the CSV consumer flushes all rows to the temp file before it is
                // archived; without persist, save only finishes the file and the build's artifacts
                // stay unchanged.
                consumer.close();

                if (persist) {
                    Path fileParent = tempFile.getParent();
                    if (fileParent == null) {
                        throw new RuntimeException("Temporary directory is not valid");
                    }

                    // The temp file's directory acts as the workspace, so the artifacts map can
                    // store the file under sheetPath by giving only its name; launcher and
                    // listener are passed as null.
                    FilePath fileWorkspace = new FilePath(fileParent.toFile());

                    Map<String, String> artifacts = new HashMap<>();
                    artifacts.put(sheetPath, tempFile.getName());
                    artifactManager.archive(fileWorkspace, null, null, artifacts);
                }
            }

            @Override
            public void close() throws IOException {
                // The temp file is closed even when closing the CSV consumer throws.
                try {
                    consumer.close();
                } finally {
                    tempFile.close();
                }
            }
        };
    }

    private static Map<Object, String> findBuildTabIndex(AbstractBuild<?, ?> build) throws IOException {
        Map<Object, String> normalizedTabIndex = new HashMap<>();

        Map<?, ?> tabIndex = JenkinsUtils.findBuildTabIndex(build);
        if (tabIndex != null) {
            tabIndex.forEach((name, path) -> {
                Object normalizedName = SqlExpression.normalize(name);
                normalizedTabIndex.put(normalizedName, path.toString());
            });
        } else {
            normalizedTabIndex.put("output", null);
        }

        return normalizedTabIndex;
    }

    private static Closeable acquireLockForBuild(AbstractBuild<?, ?> build, Function<ReadWriteLock, Lock> lockMethod) {
        ReadWriteLock rwLock = getLockForBuild(build);
        Lock lock = lockMethod.apply(rwLock);
        lock.lock();
        // The lock is taken before returning; the closer applies the same method to the same
        // ReentrantReadWriteLock, which hands back the same read or write lock object to unlock.
        // Holding rwLock in the lambda keeps its weak map entry alive while locked.
        return () -> lockMethod.apply(rwLock).unlock();
    }

    private static ReadWriteLock getLockForBuild(AbstractBuild<?, ?> build) {
        synchronized (BUILD_LOCKS) {
            String buildId = build.getUrl();

            ReadWriteLock lock;
            WeakReference<ReadWriteLock> lockRef = BUILD_LOCKS.get(buildId);
            lock = lockRef != null ? lockRef.get() : null;

            if (lock == null) {
                // A fair lock grants access roughly in arrival order, so a waiting update is not
                // starved by a steady stream of readers.
                lock = new ReentrantReadWriteLock(true);
                BUILD_LOCKS.put(buildId, new WeakReference<>(lock));
            }

            // Each lookup sweeps out entries whose lock has been collected, so the map does not
            // grow with every build ever queried; the lock just returned is held in a local and
            // cannot be swept.
            List<String> unusedBuildIds = BUILD_LOCKS.entrySet().stream()
                    .filter(e -> e.getValue().get() == null)
                    .map(e -> e.getKey())
                    .collect(Collectors.toList());

            // Keys are collected first and removed afterwards because removing while streaming the
            // entry set would throw ConcurrentModificationException.
            unusedBuildIds.forEach(BUILD_LOCKS::remove);

            return lock;
        }
    }
}
