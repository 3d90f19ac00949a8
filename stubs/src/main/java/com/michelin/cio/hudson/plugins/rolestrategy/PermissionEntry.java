// Stand-in for the role-strategy plugin's com.michelin.cio.hudson.plugins.rolestrategy.PermissionEntry:
// a user or group sid that a role is assigned to.
package com.michelin.cio.hudson.plugins.rolestrategy;

import java.util.Objects;

/**
 * Unlike the role-strategy plugin's PermissionEntry, which implements Comparable, this stub has no
 * natural ordering.
 */
public final class PermissionEntry {
    private final AuthorizationType type;
    private final String sid;

    public PermissionEntry(AuthorizationType type, String sid) {
        this.type = Objects.requireNonNull(type);
        this.sid = Objects.requireNonNull(sid);
    }

    public static PermissionEntry user(String sid) {
        return new PermissionEntry(AuthorizationType.USER, sid);
    }

    public static PermissionEntry group(String sid) {
        return new PermissionEntry(AuthorizationType.GROUP, sid);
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
