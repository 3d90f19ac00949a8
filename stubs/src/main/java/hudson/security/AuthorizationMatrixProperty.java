// Stand-in for the matrix-auth plugin's hudson.security.AuthorizationMatrixProperty: a job property granting
// permissions to user and group sids, with its inheritance strategy. Grants are kept by permission id so the
// property stores cleanly in XML.
package hudson.security;

import hudson.model.Job;
import hudson.model.JobProperty;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jenkinsci.plugins.matrixauth.AuthorizationType;
import org.jenkinsci.plugins.matrixauth.PermissionEntry;
import org.jenkinsci.plugins.matrixauth.inheritance.InheritParentStrategy;

public class AuthorizationMatrixProperty extends JobProperty<Job<?, ?>> {
    private final LinkedHashMap<String, Set<PermissionEntry>> grants = new LinkedHashMap<>();
    private final InheritParentStrategy inheritanceStrategy;

    public AuthorizationMatrixProperty(Map<Permission, Set<PermissionEntry>> grantedPermissions, InheritParentStrategy inheritanceStrategy) {
        grantedPermissions.forEach((p, entries) -> {
            if (p != null) grants.computeIfAbsent(p.getId(), id -> new HashSet<>()).addAll(entries);
        });
        this.inheritanceStrategy = inheritanceStrategy;
    }

    /** The permissions granted and the sids each is granted to (permissions unknown to this JVM left out). */
    public synchronized Map<Permission, Set<PermissionEntry>> getGrantedPermissionEntries() {
        Map<Permission, Set<PermissionEntry>> map = new LinkedHashMap<>();
        grants.forEach((id, entries) -> {
            Permission p = permission(id);
            if (p != null) map.put(p, Collections.unmodifiableSet(new HashSet<>(entries)));
        });
        return map;
    }

    /**
     * Whether the sid is granted the permission, or one implying it; principal: the sid is a user (matched by
     * USER and EITHER entries, ignoring case), else a group (GROUP and EITHER entries).
     */
    public synchronized boolean hasPermission(String sid, Permission p, boolean principal) {
        for (Permission q = p; q != null; q = q.impliedBy) {
            Set<PermissionEntry> entries = grants.get(q.getId());
            if (entries == null) continue;
            for (PermissionEntry e : entries) {
                if (principal ? e.getType() != AuthorizationType.GROUP && e.getSid().equalsIgnoreCase(sid)
                        : e.getType() != AuthorizationType.USER && e.getSid().equals(sid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Looks a permission up by id, first loading the class that declares it (its id's prefix). */
    private static Permission permission(String id) {
        Permission p = Permission.fromId(id);
        int dot = id.lastIndexOf('.');
        if (p == null && dot > 0) {
            try {
                Class.forName(id.substring(0, dot), true, AuthorizationMatrixProperty.class.getClassLoader());
                p = Permission.fromId(id);
            } catch (ClassNotFoundException | LinkageError e) {
                return null;
            }
        }
        return p;
    }
}
