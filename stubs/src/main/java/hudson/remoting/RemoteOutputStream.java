// Stand-in for Jenkins remoting's hudson.remoting.RemoteOutputStream: a stream passed to another JVM; here
// every JVM is this one, so it writes the wrapped stream.
package hudson.remoting;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

public class RemoteOutputStream extends FilterOutputStream implements Serializable {
    public RemoteOutputStream(OutputStream core) {
        super(core);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }
}
