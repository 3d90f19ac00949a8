// Stand-in for the matrix-auth plugin's org.jenkinsci.plugins.matrixauth.PermissionEntry:
// a user or group sid that a permission is granted to.
package org.jenkinsci.plugins.matrixauth;

import java.util.Objects;

public final class PermissionEntry {
    private final AuthorizationType type;
    private final String sid;

    public PermissionEntry(AuthorizationType type, String sid) {
        this.type = Objects.requireNonNull(type);
        this.sid = Objects.requireNonNull(sid);
    }

    public AuthorizationType getType() {
        return type;
    }

    public String getSid() {
        return sid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PermissionEntry && ((PermissionEntry) o).type == type && ((PermissionEntry) o).sid.equals(sid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, sid);
    }

    @Override
    public String toString() {
        return type + ":" + sid;
    }
}
