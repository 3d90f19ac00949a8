// Stand-in for Jenkins core's hudson.util.LogTaskListener: a listener whose lines go to a java.util.logging Logger.
package hudson.util;

import hudson.model.TaskListener;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogTaskListener implements TaskListener, Closeable {
    private final transient PrintStream out;

    public LogTaskListener(Logger logger, Level level) {
        out = new PrintStream(new ByteArrayOutputStream() {
            @Override
            public synchronized void flush() {
                String text = toString(StandardCharsets.UTF_8);
                int end = text.lastIndexOf('\n');
                if (end >= 0) {
                    for (String line : text.substring(0, end).split("\r?\n")) logger.log(level, line);
                    reset();
                    byte[] rest = text.substring(end + 1).getBytes(StandardCharsets.UTF_8);
                    write(rest, 0, rest.length);
                }
            }
        }, true, StandardCharsets.UTF_8);
    }

    @Override
    public PrintStream getLogger() {
        return out;
    }

    @Override
    public void close() {
        // This ends a pending partial line so that it gets logged. When no line is pending, it
        // logs an empty line, which Jenkins core does not.
        out.println();
        out.flush();
    }
}
