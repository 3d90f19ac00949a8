// Stand-in for Jenkins core's hudson.BulkChange: defers a Saveable's saves until commit().
package hudson;

import hudson.model.Saveable;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BulkChange implements AutoCloseable {
    /**
     * Shared by all threads, unlike Jenkins, which tracks bulk changes per thread; contains here
     * also sees other threads' changes.
     */
    private static final Set<Saveable> ACTIVE = ConcurrentHashMap.newKeySet();

    private final Saveable saveable;
    private boolean completed;

    public BulkChange(Saveable saveable) {
        this.saveable = saveable;
        ACTIVE.add(saveable);
    }

    public void commit() throws IOException {
        if (completed) return;
        completed = true;
        ACTIVE.remove(saveable);
        saveable.save();
    }

    public void abort() {
        completed = true;
        ACTIVE.remove(saveable);
    }

    @Override
    public void close() {
        abort();
    }

    public static boolean contains(Saveable s) {
        return ACTIVE.contains(s);
    }
}
