// Stand-in for Jenkins core's hudson.AbortException: fails a build with a message and no stack trace.
package hudson;

import java.io.IOException;

public class AbortException extends IOException {
    public AbortException() {
    }

    public AbortException(String message) {
        super(message);
    }
}
