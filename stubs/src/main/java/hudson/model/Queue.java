// Stand-in for Jenkins core's hudson.model.Queue: scheduled builds wait out their quiet period, wait while the job
// is building or while each node of their label (a LabelAssignmentAction's, else the job's) has a node property
// blocking them, then run each on an executor thread of its own, built on the first node that takes them.
package hudson.model;

import hudson.model.labels.LabelAssignmentAction;
import hudson.model.queue.CauseOfBlockage;
import hudson.model.queue.QueueListener;
import hudson.model.queue.QueueTaskFuture;
import hudson.model.queue.SubTask;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.slaves.NodeProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;

@ExportedBean
public class Queue {
    private static final Logger LOGGER = Logger.getLogger(Queue.class.getName());
    private static final AtomicLong IDS = new AtomicLong();

    private static final CauseOfBlockage BUILDING = new CauseOfBlockage() {
        @Override
        public String getShortDescription() {
            return "Build in progress";
        }
    };

    private final List<Item> items = new CopyOnWriteArrayList<>();

    /** Something that can be built: a job. */
    public interface Task extends SubTask {
        String getFullDisplayName();
    }

    /** What runs for a task: a build. */
    public interface Executable {
    }

    @ExportedBean
    public abstract static class Item extends Actionable {
        public final Task task;
        protected final long id;
        private final long inQueueSince = System.currentTimeMillis();
        final Future future;
        volatile String why;

        Item(Task task, long id, Future future, List<Action> actions) {
            this.task = task;
            this.id = id;
            this.future = future;
            getActions().addAll(actions);
        }

        @Exported
        public long getId() {
            return id;
        }

        /** Why the item is not building yet, or null. */
        @Exported
        public String getWhy() {
            return why;
        }

        /** The task as api/json shows it: its name. */
        @Exported(name = "task")
        public Map<String, String> getExportedTask() {
            return Map.of("name", task.getFullDisplayName());
        }

        public long getInQueueSince() {
            return inQueueSince;
        }

        public QueueTaskFuture<Executable> getFuture() {
            return future;
        }

        public List<Cause> getCauses() {
            List<Cause> causes = new ArrayList<>();
            for (CauseAction a : getActions(CauseAction.class)) causes.addAll(a.getCauses());
            return causes;
        }

        @Override
        public String getDisplayName() {
            return task.getDisplayName();
        }
    }

    public static class WaitingItem extends Item {
        WaitingItem(Task task, long id, Future future, List<Action> actions) {
            super(task, id, future, actions);
        }
    }

    public static class BuildableItem extends Item {
        BuildableItem(Item item) {
            super(item.task, item.id, item.future, item.getActions());
        }
    }

    public static class LeftItem extends Item {
        private final Executable executable;

        LeftItem(Item item, Executable executable) {
            super(item.task, item.id, item.future, item.getActions());
            this.executable = executable;
        }

        public Executable getExecutable() {
            return executable;
        }

        public boolean isCancelled() {
            return executable == null;
        }
    }

    static final class Future extends CompletableFuture<Executable> implements QueueTaskFuture<Executable> {
        final CompletableFuture<Executable> started = new CompletableFuture<>();

        @Override
        public Executable waitForStart() throws InterruptedException, ExecutionException {
            return started.get();
        }

        @Override
        public boolean cancel(boolean mayInterrupt) {
            started.cancel(mayInterrupt);
            return super.cancel(mayInterrupt);
        }
    }

    private static void fire(Consumer<QueueListener> event) {
        for (QueueListener l : Jenkins.get().getExtensionList(QueueListener.class)) {
            try {
                event.accept(l);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "QueueListener failed", e);
            }
        }
    }

    /** Schedules a build of the task after the quiet period (in seconds). */
    public Item schedule2(Task task, int quietPeriod, Action... actions) {
        // Every call queues a new item and returns it, even for a task already waiting; Jenkins
        // merges a duplicate into the queued item unless its actions ask otherwise, and returns a
        // ScheduleResult.
        WaitingItem item = new WaitingItem(task, IDS.incrementAndGet(), new Future(), List.of(actions));
        items.add(item);
        fire(l -> l.onEnterWaiting(item));
        if (!items.contains(item)) return item; // cancelled by a listener
        // Each item gets a thread of its own, with no limit on how many builds run at once;
        // Jenkins gives buildable items to the fixed executors of its nodes.
        Thread executor = new Thread(() -> run(item, quietPeriod), "Executor for " + task.getFullDisplayName());
        executor.start();
        return item;
    }

    public boolean cancel(Item item) {
        boolean removed = items.remove(item);
        if (removed) {
            item.future.cancel(false);
            fire(l -> l.onLeft(new LeftItem(item, null)));
        }
        return removed;
    }

    public boolean contains(Task task) {
        return getItem(task) != null;
    }

    public Item getItem(Task task) {
        for (Item i : items) {
            if (i.task == task) return i;
        }
        return null;
    }

    @Exported
    public Item[] getItems() {
        return items.toArray(new Item[0]);
    }

    /** The label the item runs on: the first a LabelAssignmentAction gives, else its job's (null: any node). */
    private static Label getAssignedLabel(BuildableItem item) {
        for (LabelAssignmentAction a : item.getActions(LabelAssignmentAction.class)) {
            Label l = a.getAssignedLabel(item.task);
            if (l != null) return l;
        }
        return ((AbstractProject<?, ?>) item.task).getAssignedLabel();
    }

    private static CauseOfBlockage canTake(Node node, BuildableItem item) {
        for (NodeProperty<?> p : node.getNodeProperties()) {
            CauseOfBlockage c = p.canTake(item);
            if (c != null) return c;
        }
        return null;
    }

    /** The first node of the item's label that takes it, or null, keeping why the item waits. */
    private Node findNode(WaitingItem waiting, BuildableItem item) {
        // Any build in progress blocks the item here; Jenkins lets it start anyway when the
        // project allows concurrent builds.
        if (((AbstractProject<?, ?>) item.task).isBuilding()) {
            waiting.why = BUILDING.getShortDescription();
            return null;
        }
        Label label = getAssignedLabel(item);
        // Nodes are tried in this order with no check of online state or free executors; Jenkins
        // offers items only to idle executors of online nodes.
        List<Node> nodes = new ArrayList<>(List.of(Jenkins.get()));
        nodes.addAll(Jenkins.get().getNodes());
        CauseOfBlockage cause = null;
        for (Node node : nodes) {
            if (label != null && !node.getAssignedLabels().contains(label)) continue;
            cause = canTake(node, item);
            if (cause == null) return node;
        }
        waiting.why = cause != null ? cause.getShortDescription() : "There are no nodes with the label \u2018" + label + "\u2019";
        return null;
    }

    /** Runs the item's build on this thread, as SYSTEM (Jenkins' default for builds). */
    private void run(WaitingItem waiting, int quietPeriod) {
        try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
            Thread.sleep(TimeUnit.SECONDS.toMillis(quietPeriod));
            if (!items.contains(waiting)) return;
            BuildableItem item = new BuildableItem(waiting);
            fire(l -> l.onEnterBuildable(item));
            AbstractBuild<?, ?> build;
            synchronized (item.task) {
                Node node;
                while ((node = findNode(waiting, item)) == null) {
                    // The waiting thread rechecks at least once a second, or sooner when a
                    // finishing build of this task calls notifyAll; Jenkins rechecks during its
                    // queue maintenance instead.
                    item.task.wait(1000);
                    if (!items.contains(waiting)) return;
                }
                if (!items.remove(waiting)) return;
                build = ((AbstractProject<?, ?>) item.task).createExecutable();
                build.builtOn = node.getNodeName();
                for (Action a : item.getActions()) build.addAction(a);
                build.markStarted(Thread.currentThread());
            }
            fire(l -> l.onLeft(new LeftItem(item, build)));
            item.future.started.complete(build);
            try {
                build.execute();
            } finally {
                synchronized (item.task) {
                    item.task.notifyAll();
                }
                item.future.complete(build);
            }
        } catch (InterruptedException | IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Failed to run " + waiting.task.getFullDisplayName(), e);
            items.remove(waiting);
            waiting.future.started.completeExceptionally(e);
            waiting.future.completeExceptionally(e);
        }
    }
}
