package com.alneren.web;

import com.alneren.JenkinsUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.chromium.ChromiumOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeOptions;

/**
 * Caches driver instances for re-use between jobs.
 */
public class WebDriverCache implements AutoCloseable {
    private static final Logger LOGGER = Logger.getLogger(WebDriverCache.class.getName());
    /**
     * The single shared cache. The static methods lock on it, and the synchronized instance
     * methods use the same monitor.
     */
    private static final WebDriverCache CACHE = new WebDriverCache();
    private static final Duration REUSE_TIME_LIMIT = Duration.ofSeconds(30);

    private final Map<String, ReusableInstance> cachedInstances = new HashMap<>();
    private Thread cleanupThread = null;

    /**
     * Renews the expiry time of a cached instance if it exists, by taking it out of
     * the cache and returning it again.
     * @return True if a cached instance exists, otherwise false.
     */
    public static boolean keepAlive(String session, String userId, WebDriverType driverType, String dataDir) {
        synchronized (CACHE) {
            String id = generateCacheId(session, userId, driverType, dataDir);
            // Removing the instance and then closing it through try-with-resources puts it back
            // with a new expiry time. A null instance is never closed.
            try (ReusableInstance instance = CACHE.cachedInstances.remove(id)) {
                return instance != null;
            }
        }
    }

    /**
     * Applies the driver of a cached instance to the specified action, then returns the
     * instance to the cache. Fails if no cached instance exists for the session.
     */
    public static <T> T interact(String session, String userId, WebDriverType driverType, String dataDir, Function<WebDriver, T> f) {
        synchronized (CACHE) {
            String id = generateCacheId(session, userId, driverType, dataDir);
            // The instance goes back to the cache even when the action throws.
            try (ReusableInstance instance = CACHE.cachedInstances.remove(id)) {
                if (instance == null)
                    throw new IllegalStateException("Session has been closed");

                return f.apply(instance.getDriver());
            }
        }
    }

    /**
     * Gets an existing instance if one has been cached, or creates a new instance if one hasn't.
     * The returned instance is controlled by the caller until the {@link Instance#close()} method.
     * @param session    The session identifier.
     * @param userId     The user identifier.
     * @param driverType The web driver to use for each instance.
     * @param dataDir    A subdirectory within the web profiles directory for persistent storage.
     * @param expectedOps The list of ops that will be applied, used to determine eligibility for reuse.
     * @param context   The web context being applied to the instance.
     * @return An instance that should be closed by the caller; reusable instances return to the cache on close.
     * @throws IOException If the download directory for a new instance cannot be created.
     */
    public static Instance get(String session, String userId, WebDriverType driverType, String dataDir, List<WebOp> expectedOps, WebContext context) throws IOException {
        // Without a session and user, the instance is never cached and quits when closed.
        if (session == null || userId == null)
            return new Instance(driverType, dataDir);

        synchronized (CACHE) {
            String id = generateCacheId(session, userId, driverType, dataDir);
            // The instance stays out of the cache while the caller holds it. This means cleanup
            // cannot quit it, and another request for the same id gets a new driver.
            ReusableInstance instance = CACHE.cachedInstances.remove(id);

            if (instance != null) {
                // On success canReuse also loads the replay state into the context.
                if (instance.canReuse(expectedOps, context))
                    return instance;

                instance.safeQuit();
            }

            // A new instance only joins the cache when the caller closes it.
            return new ReusableInstance(driverType, dataDir, id, CACHE);
        }
    }

    /**
     * Quits all cached driver instances and stops the cleanup thread.
     */
    @Override
    public synchronized void close() {
        cachedInstances.values().forEach(Instance::safeQuit);
        cachedInstances.clear();

        if (cleanupThread != null)
            cleanupThread.interrupt();
    }

    /**
     * Returns an existing WebDriver instance to the cache. Starts the cleanup thread if it isn't running.
     */
    private synchronized void returnToCache(ReusableInstance instance) {
        // A different instance already stored under the same id is quit, so only one driver is
        // kept per id.
        ReusableInstance previous = cachedInstances.put(instance.id, instance);
        if (previous != null && previous != instance)
            previous.safeQuit();

        // The cleanup thread is started lazily. It clears this field itself, under the lock, when
        // the cache empties, so the next return starts a new thread.
        if (cleanupThread == null) {
            cleanupThread = new Thread(this::cleanup);
            cleanupThread.start();
        }
    }

    /**
     * Closes idle WebDriver instances that exceed the reuse time limit.
     */
    private void cleanup() {
        while (true) {
            Instant now = Instant.now();
            Optional<Instant> next = Optional.empty();

            /* Perform synchronized tasks */
            synchronized (this) {
                /* Remove expired instances */
                List<String> expiredIds = cachedInstances.values().stream()
                        .filter(instance -> now.isAfter(instance.expiryTime))
                        .map(instance -> instance.id)
                        .collect(Collectors.toList());

                // Expired instances are quit while the cache lock is held.
                expiredIds.forEach(id -> cachedInstances.remove(id).safeQuit());

                /* Track the next expiring instance, closing the thread if none are left */
                next = cachedInstances.values().stream()
                        .map(instance -> instance.expiryTime)
                        .min(Instant::compareTo);

                if (!next.isPresent()) {
                    cleanupThread = null;
                    return;
                }
            }

            /* Sleep until the next instance expires */
            try {
                // Sleeps until the earliest expiry plus one second, so that instance is strictly
                // past expiry on the next check. For example, an expiry 12 s away gives 13000 ms.
                // The wait is never negative, because only unexpired instances remain.
                Duration waitTime = Duration.between(now, next.get());
                Thread.sleep(waitTime.toMillis() + 1000);
            } catch (InterruptedException e) {
                // An interrupt, such as one sent by close, ends the thread.
                return;
            }
        }
    }

    /**
     * The id is the four fields joined with tabs. A null, empty or blank dataDir all give the same
     * id.
     */
    private static String generateCacheId(String session, String userId, WebDriverType driverType, String dataDir) {
        return userId + "\t" + session + "\t" + driverType.name() + "\t" +
                StringUtils.defaultIfBlank(dataDir, "");
    }

    /**
     * Wraps a web driver instance for any job running a web automation task.
     */
    public static class Instance implements AutoCloseable {
        private final WebDownloads downloads;
        private final WebDriver driver;

        /**
         * Creates a wrapped instance for a web automation task.
         * @param driverType The web driver to use for this instance.
         * @param dataDir A subdirectory within the web profiles directory for persistent storage.
         * @throws IOException If the download directory cannot be created.
         */
        public Instance(WebDriverType driverType, String dataDir) throws IOException {
            // The download directory is created first. If creating the driver throws, including
            // the SecurityException from createPath, the directory is deleted before rethrowing.
            this.downloads = new WebDownloads();

            try {
                this.driver = createDriver(driverType, createPath(dataDir), downloads.createPrefs());
            } catch (RuntimeException e) {
                downloads.close();
                throw e;
            }
        }

        /**
         * Gets a wrapper for the download directory.
         */
        public WebDownloads getDownloads() {
            return downloads;
        }

        /**
         * Gets the web driver for this instance.
         */
        public WebDriver getDriver() {
            return driver;
        }

        /**
         * Called when applying operations to the driver instance.
         * @param ops The list of operations to apply to the driver.
         * @param context The web context for this run.
         * @param root True if this is a root branch, false if it's a child branch.
         */
        public void applyOps(List<WebOp> ops, WebContext context, boolean root) {
            ops.forEach(op -> {
                if (!op.isDisabled()) {
                    applyOp(op, context);

                    /* Branch this instance across the child operations when applicable */
                    if (op.hasChildren() && context.isBranching()) {
                        // Children are applied with root false, so per-run bookkeeping in
                        // subclasses happens only at the top level.
                        context.iterateBranch(() -> applyOps(op.getChildren(), context, false));
                        opBranchIterated(op, context);
                    }
                }
            });
        }

        /**
         * Called when applying an operation to the driver instance.
         */
        public void applyOp(WebOp op, WebContext context) {
            context.log(op.getDescription());
            op.run(driver, context);
        }

        /**
         * Called after iterating through all branches for a branching operation.
         * Override this method to implement actions shared among all branches.
         */
        public void opBranchIterated(WebOp op, WebContext context) {
        }

        /**
         * Closes and removes the associated driver instance permanently.
         */
        @Override
        public void close() {
            safeQuit();
        }

        /**
         * Closes and removes the associated driver instance permanently, with all exceptions caught.
         */
        public void safeQuit() {
            // The directory deletion is tried even if quitting the driver fails. Both failures are
            // logged and never thrown.
            try {
                driver.quit();
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Unable to quit web driver", e);
            }

            try {
                downloads.close();
            } catch (IOException | RuntimeException e) {
                LOGGER.log(Level.WARNING, "Unable to delete download directory", e);
            }
        }

        private static Path createPath(String dataDir) {
            if (StringUtils.isBlank(dataDir))
                return null;

            // The profile must resolve inside webProfiles after normalising. An absolute dataDir,
            // or one like "a/../../x", ends up outside it and is rejected.
            Path rootPath = JenkinsUtils.getWorkDirectory().resolve("webProfiles");
            Path dataPath = rootPath.resolve(dataDir).toAbsolutePath().normalize();

            if (!dataPath.startsWith(rootPath.toAbsolutePath().normalize()))
                throw new SecurityException("Data directory cannot have an absolute path: " + dataDir);

            return dataPath;
        }

        private static WebDriver createDriver(WebDriverType driverType, Path dataDir, Map<String, Object> prefs) {
            switch (driverType) {
                case CHROME: {
                    ChromeOptions options = new ChromeOptions();
                    setChromiumOptions(options, dataDir, prefs);

                    disableSeleniumTelemetry();
                    return new ChromeDriver(options);
                }

                case EDGE: {
                    EdgeOptions options = new EdgeOptions();
                    setChromiumOptions(options, dataDir, prefs);

                    disableSeleniumTelemetry();
                    return new EdgeDriver(options);
                }

                default:
                    throw new IllegalArgumentException();
            }
        }

        private static void setChromiumOptions(ChromiumOptions<?> options, Path dataDir, Map<String, Object> prefs) {
            options.setExperimentalOption("prefs", prefs);
            // Runs headless, with the window placed off screen.
            options.addArguments("--headless=new");
            options.addArguments("--remote-allow-origins=*");

            if (dataDir != null)
                options.addArguments("--user-data-dir=" + dataDir);

            options.addArguments("--window-position=-4096,-4096");
        }

        private static void disableSeleniumTelemetry() {
            try {
                Properties properties = System.getProperties();
                // This sets a process-wide system property before each driver is built. A
                // SecurityManager refusal is ignored.
                properties.setProperty("SE_AVOID_STATS", "true");
            } catch (SecurityException ignored) {
            }
        }
    }

    /**
     * Wrapper for cached driver instances, with methods to return back to the cache.
     */
    public static class ReusableInstance extends Instance {
        private final String id;
        private final WebDriverCache cache;
        /**
         * Operations are kept in depth-first order, with one branch flag for each operation that
         * has children, in the same order.
         */
        private final List<WebOp> appliedOps;
        private final List<Boolean> appliedBranches;

        private WebVariables appliedVariables;
        private WebOp lastAttemptedOp;
        private Instant expiryTime;

        public ReusableInstance(WebDriverType driverType, String dataDir, String id, WebDriverCache cache) throws IOException {
            super(driverType, dataDir);
            this.id = id;
            this.cache = cache;
            this.appliedOps = new ArrayList<>();
            this.appliedBranches = new ArrayList<>();
        }

        @Override
        public void applyOps(List<WebOp> ops, WebContext context, boolean root) {
            try {
                super.applyOps(ops, context, root);
            } finally {
                if (root) {
                    // This runs in finally, so the stopping position is recorded even when an
                    // operation throws. It is null if the last attempted operation is not found in
                    // ops.
                    context.setLastIndex(calculateOpIndex(lastAttemptedOp, ops));
                    lastAttemptedOp = null;
                    // Keeps the context's variables object itself, so the next canReuse copies the
                    // values as they were when this run ended.
                    appliedVariables = context.getVariables();
                }
            }
        }

        @Override
        public void applyOp(WebOp op, WebContext context) {
            lastAttemptedOp = op;

            if (context.isApplied(op)) {
                // isApplied has already decremented the count. With 5 recorded operations, the
                // first replay leaves a count of 4 and gives index 5 - 4 - 1 = 0.
                int appliedIndex = appliedOps.size() - context.getAppliedCount() - 1;
                // Replaced with the current job's object, because calculateOpIndex and
                // opBranchIterated compare by identity.
                appliedOps.set(appliedIndex, op);
            } else {
                super.applyOp(op, context);

                appliedOps.add(op);
                if (op.hasChildren())
                    appliedBranches.add(context.isBranching());
            }
        }

        @Override
        public void opBranchIterated(WebOp op, WebContext context) {
            // After a failed try, every operation recorded after the try is discarded along with
            // its branch flag. The try's flag becomes false, so a later replay does not enter its
            // children.
            if (op instanceof WebOpTry && context.getLastException() != null) {
                /* Remove all operations issued after the failed try block */
                while (appliedOps.get(appliedOps.size() - 1) != op) {
                    WebOp lastOp = appliedOps.remove(appliedOps.size() - 1);
                    if (lastOp.hasChildren())
                        appliedBranches.remove(appliedBranches.size() - 1);
                }

                /* Mark the try block's branch as not taken */
                appliedBranches.remove(appliedBranches.size() - 1);
                appliedBranches.add(false);

                /* Record the try block as the last attempted operation */
                lastAttemptedOp = op;
            }
        }

        /**
         * Adds the instance back to the cache.
         */
        @Override
        public void close() {
            // Does not quit the driver. The instance goes back to the cache and expires 30 s from
            // now unless it is taken out again.
            expiryTime = Instant.now().plus(REUSE_TIME_LIMIT);
            cache.returnToCache(this);
        }

        /**
         * Compares this instance with the provided operations, believed to be the first
         * operations for the current job.
         * @param newOps The list of operations to apply to the driver.
         * @param context The web context for the current run.
         * @return True if the provided operations match previous operations or
         *         are an extension, otherwise false.
         */
        public boolean canReuse(List<WebOp> newOps, WebContext context) {
            try {
                // Reuse requires the new operations to match the recorded ones in order. Extra new
                // operations are allowed, but fewer than recorded, or a mismatch, gives false.
                if (!tryApplyOps(newOps, appliedOps.iterator(), appliedBranches.iterator()))
                    return false;

                context.setAppliedState(appliedOps.size(), appliedBranches.iterator(), appliedVariables);
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }

        private boolean tryApplyOps(List<WebOp> newOps, Iterator<WebOp> appliedOps, Iterator<Boolean> appliedBranches) {
            int newOpsUsed = 0;

            // The recursion shares the iterators, so child operations consume from the same
            // depth-first sequence as their parents.
            while (appliedOps.hasNext() && newOpsUsed < newOps.size()) {
                WebOp newOp = newOps.get(newOpsUsed++);
                WebOp appliedOp = appliedOps.next();

                if (!appliedOp.isEquivalent(newOp))
                    throw new RuntimeException();

                if (newOp.hasChildren() && appliedBranches.next())
                    tryApplyOps(newOp.getChildren(), appliedOps, appliedBranches);
            }

            // True only when every recorded operation has been matched.
            return !appliedOps.hasNext();
        }

        /**
         * Returns the path of positions to searchOp, matched by identity. For example, [2, 0] is
         * the first child of the third top-level operation. Returns null if it is not found.
         */
        private static List<Integer> calculateOpIndex(WebOp searchOp, List<WebOp> ops) {
            for (int i = 0; i < ops.size(); i++) {
                WebOp op = ops.get(i);

                if (op == searchOp) {
                    List<Integer> index = new ArrayList<>();
                    index.add(i);
                    return index;
                }

                if (op.hasChildren()) {
                    List<Integer> index = calculateOpIndex(searchOp, op.getChildren());
                    if (index != null) {
                        index.add(0, i);
                        return index;
                    }
                }
            }

            return null;
        }
    }
}
