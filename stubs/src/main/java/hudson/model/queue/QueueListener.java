// Stand-in for Jenkins core's hudson.model.queue.QueueListener: told of items entering and leaving the queue.
package hudson.model.queue;

import hudson.model.Queue;

public abstract class QueueListener {
    public void onEnterWaiting(Queue.WaitingItem wi) {
    }

    public void onEnterBuildable(Queue.BuildableItem bi) {
    }

    public void onLeft(Queue.LeftItem li) {
    }
}
