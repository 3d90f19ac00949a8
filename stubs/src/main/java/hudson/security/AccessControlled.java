// Stand-in for Jenkins core's hudson.security.AccessControlled: an object with an ACL.
package hudson.security;

public interface AccessControlled {
    ACL getACL();

    default void checkPermission(Permission permission) {
        getACL().checkPermission(permission);
    }

    default boolean hasPermission2(org.springframework.security.core.Authentication a, Permission permission) {
        return a == ACL.SYSTEM2 || getACL().hasPermission2(a, permission);
    }

    default boolean hasPermission(Permission permission) {
        return getACL().hasPermission(permission);
    }
}
