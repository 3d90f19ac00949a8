// Stand-in for Jenkins core's hudson.util.StreamTaskListener: a listener writing to a stream.
package hudson.util;

import hudson.model.BuildListener;

import java.io.Closeable;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public class StreamTaskListener implements BuildListener, Closeable {
    private final transient PrintStream out;

    public StreamTaskListener(OutputStream out) {
        this.out = out instanceof PrintStream ? (PrintStream) out : new PrintStream(out, true, StandardCharsets.UTF_8);
    }

    @Override
    public PrintStream getLogger() {
        return out;
    }

    @Override
    public void close() {
        out.close();
    }
}
