// Stand-in for Jenkins remoting's hudson.remoting.LocalChannel: the channel that runs callables in this JVM.
package hudson.remoting;

public class LocalChannel implements VirtualChannel {
    public static final LocalChannel INSTANCE = new LocalChannel();

    @Override
    public <V, T extends Throwable> V call(Callable<V, T> callable) throws T {
        return callable.call();
    }

    @Override
    public void close() {
    }
}
