// Stand-in for Jenkins remoting's hudson.remoting.VirtualChannel: runs callables; agents are not rebuilt,
// so every channel runs them in this JVM.
package hudson.remoting;

import java.io.IOException;

public interface VirtualChannel {
    <V, T extends Throwable> V call(Callable<V, T> callable) throws IOException, T, InterruptedException;

    void close() throws IOException;
}
