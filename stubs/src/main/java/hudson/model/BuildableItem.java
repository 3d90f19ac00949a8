// Stand-in for Jenkins core's hudson.model.BuildableItem: an item that can be scheduled.
package hudson.model;

public interface BuildableItem extends Item, Queue.Task {
    boolean scheduleBuild(int quietPeriod, Cause c);
}
