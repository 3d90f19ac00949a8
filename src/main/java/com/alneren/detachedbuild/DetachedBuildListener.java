/*
 * Tracks queue items started through the detached build action. When such an item leaves the queue
 * without being cancelled, it cancels items later queued on that same thread, unless they carry a
 * macro cause action. onEnterWaiting records queue ids while the action's thread-local flag is
 * set, and onLeft turns membership in that set into a second thread-local flag that gates the
 * cancelling. A run listener logs a notice at completion when that flag is set on its thread.
 */
package com.alneren.detachedbuild;

import com.alneren.sources.SourceMacro;

import hudson.Extension;
import hudson.model.Queue;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.model.listeners.RunListener;
import hudson.model.queue.QueueListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jenkins.model.Jenkins;

@Extension
public class DetachedBuildListener extends QueueListener {
    /**
     * Synchronized because queue callbacks arrive on different threads; onLeft removes each id, so
     * entries do not outlive their queue item.
     */
    private Set<Long> detachedQueueIds = Collections.synchronizedSet(new HashSet<>());

    private static final ThreadLocal<Boolean> expectingDetachedBuild = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    private static final ThreadLocal<Boolean> cancelAdditionalBuilds = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    public static void expectDetachedBuild(boolean detached) {
        expectingDetachedBuild.set(detached);
    }

    @Override
    public void onEnterWaiting(Queue.WaitingItem wi) {
        if (expectingDetachedBuild.get()) {
            detachedQueueIds.add(wi.getId());
        }
        if (cancelAdditionalBuilds.get()) {
            boolean triggeredByMacro = (wi.getAction(SourceMacro.MacroCauseAction.class) != null);
            if (!triggeredByMacro) {
                Jenkins jenkins = Jenkins.getInstanceOrNull();
                if (jenkins != null) {
                    Queue queue = jenkins.getQueue();
                    queue.cancel(wi);
                }
            }
        }
    }

    @Override
    public void onLeft(Queue.LeftItem li) {
        boolean detached = detachedQueueIds.remove(li.getId());
        // A cancelled item leaves the flag untouched; otherwise the flag becomes true for a
        // detached item and false for any other, on the thread delivering this callback.
        if (!li.isCancelled()) {
            cancelAdditionalBuilds.set(detached);
        }
    }

    @Extension
    @SuppressWarnings("unused")
    public static class OnCompleteListener extends RunListener<Run<?, ?>> {

        @Override
        public void onCompleted(Run<?, ?> run, TaskListener listener) {
            if (DetachedBuildListener.cancelAdditionalBuilds.get()) {
                listener.getLogger().println(Messages.DetachedBuild_TriggersCancelled());
            }
        }

    }
}
