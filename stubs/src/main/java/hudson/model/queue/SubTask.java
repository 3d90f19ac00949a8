// Stand-in for Jenkins core's hudson.model.queue.SubTask: a unit of work of the queue.
package hudson.model.queue;

public interface SubTask {
    String getDisplayName();
}
