// Stand-in for Jenkins core's hudson.security.ACL: decides whether an authentication holds a permission,
// and holds the authentication the current thread acts as.
package hudson.security;

import hudson.model.User;

import java.util.Collections;

import jenkins.model.Jenkins;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public abstract class ACL {
    public static final String ANONYMOUS_USERNAME = "anonymous";
    public static final String SYSTEM_USERNAME = "SYSTEM";

    public static final Authentication SYSTEM2 = new UsernamePasswordAuthenticationToken(SYSTEM_USERNAME, "SYSTEM", Collections.emptySet());

    public static final Authentication ANONYMOUS = new AnonymousAuthenticationToken("anonymous", ANONYMOUS_USERNAME,
            Collections.singleton(new SimpleGrantedAuthority("anonymous")));

    public abstract boolean hasPermission2(Authentication a, Permission permission);

    public final boolean hasPermission(Permission p) {
        Authentication a = Jenkins.getAuthentication2();
        return a == SYSTEM2 || hasPermission2(a, p);
    }

    public final void checkPermission(Permission p) {
        if (!hasPermission(p)) {
            throw new AccessDeniedException3(Jenkins.getAuthentication2(), p);
        }
    }

    /** Makes the current thread act as the given authentication until the context is closed. */
    public static ACLContext as2(Authentication auth) {
        ACLContext context = new ACLContext(SecurityContextHolder.getContext().getAuthentication());
        SecurityContextHolder.getContext().setAuthentication(auth);
        return context;
    }

    public static ACLContext as(User user) {
        return as2(user == null ? ANONYMOUS : user.impersonate2());
    }

    public static boolean isAnonymous2(Authentication a) {
        // A null authentication counts as anonymous here; in Jenkins only an
        // AnonymousAuthenticationToken does.
        return a == null || a instanceof AnonymousAuthenticationToken;
    }
}
