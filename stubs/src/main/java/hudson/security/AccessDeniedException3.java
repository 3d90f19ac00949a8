// Stand-in for Jenkins core's hudson.security.AccessDeniedException3: a missing permission.
package hudson.security;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;

public class AccessDeniedException3 extends AccessDeniedException {
    public final Permission permission;

    public AccessDeniedException3(Authentication a, Permission p) {
        super(a.getName() + " is missing the " + p.group.title + "/" + p.name + " permission");
        this.permission = p;
    }
}
