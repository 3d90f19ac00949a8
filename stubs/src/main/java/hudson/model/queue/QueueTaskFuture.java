// Stand-in for Jenkins core's hudson.model.queue.QueueTaskFuture: the future of a queued build;
// waitForStart() gives the build once it runs, get() once it completed.
package hudson.model.queue;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public interface QueueTaskFuture<R> extends Future<R> {
    R waitForStart() throws InterruptedException, ExecutionException;
}
