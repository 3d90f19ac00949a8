// Stand-in for Jenkins remoting's hudson.remoting.Callable.
package hudson.remoting;

import java.io.Serializable;

public interface Callable<V, T extends Throwable> extends Serializable {
    V call() throws T;
}
