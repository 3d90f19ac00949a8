// Stand-in for Jenkins core's hudson.security.ACLContext: restores the previous authentication when closed.
package hudson.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class ACLContext implements AutoCloseable {
    private final Authentication previous;

    ACLContext(Authentication previous) {
        this.previous = previous;
    }

    @Override
    public void close() {
        SecurityContextHolder.getContext().setAuthentication(previous);
    }
}
