// Stand-in for Jenkins remoting's hudson.remoting.RemoteInputStream: a stream passed to another JVM; here
// every JVM is this one, so it reads the wrapped stream.
package hudson.remoting;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.Serializable;

public class RemoteInputStream extends FilterInputStream implements Serializable {
    public enum Flag {
        GREEDY, NOT_GREEDY
    }

    public RemoteInputStream(InputStream core, Flag flag) {
        super(core);
    }
}
