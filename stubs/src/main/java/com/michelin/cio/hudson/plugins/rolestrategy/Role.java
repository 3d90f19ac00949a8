// Stand-in for the role-strategy plugin's com.michelin.cio.hudson.plugins.rolestrategy.Role: a named set of
// permissions applying to the objects whose name matches its pattern. Permissions are kept as their ids so
// the role stores cleanly in XML; roles are equal when their names are.
package com.michelin.cio.hudson.plugins.rolestrategy;

import hudson.security.Permission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public final class Role implements Comparable<Role> {
    private final String name;
    private final String pattern;
    private final String description;
    private final List<String> permissions;

    private transient volatile Pattern compiled;
    private transient volatile Set<Permission> resolved;

    public Role(String name, Pattern pattern, Set<Permission> permissions, String description) {
        this.name = name;
        this.pattern = pattern.pattern();
        this.compiled = pattern;
        this.description = description;
        Set<String> ids = new TreeSet<>();
        for (Permission p : permissions) {
            if (p != null) ids.add(p.getId());
        }
        this.permissions = new ArrayList<>(ids);
    }

    public String getName() {
        return name;
    }

    public Pattern getPattern() {
        Pattern p = compiled;
        if (p == null) compiled = p = Pattern.compile(pattern);
        return p;
    }

    /** The role's permissions; ids of permissions unknown to this JVM are kept in the XML but left out here. */
    public Set<Permission> getPermissions() {
        Set<Permission> set = resolved;
        if (set == null) {
            set = new LinkedHashSet<>();
            for (String id : permissions) {
                Permission p = permission(id);
                if (p != null) set.add(p);
            }
            resolved = set = Collections.unmodifiableSet(set);
        }
        return set;
    }

    /** Whether the role holds exactly this permission. */
    public boolean hasPermission(Permission p) {
        return getPermissions().contains(p);
    }

    /** Whether the role holds the permission or one that implies it (up to Jenkins.ADMINISTER). */
    boolean grants(Permission p) {
        for (Permission q = p; q != null; q = q.impliedBy) {
            if (hasPermission(q)) return true;
        }
        return false;
    }

    /** Looks a permission up by id, first loading the class that declares it (its id's prefix). */
    static Permission permission(String id) {
        Permission p = Permission.fromId(id);
        int dot = id.lastIndexOf('.');
        if (p == null && dot > 0) {
            try {
                Class.forName(id.substring(0, dot), true, Role.class.getClassLoader());
                p = Permission.fromId(id);
            } catch (ClassNotFoundException | LinkageError e) {
                return null;
            }
        }
        return p;
    }

    @Override
    public int compareTo(Role o) {
        return name.compareTo(o.name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Role && ((Role) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "Role[" + name + "]";
    }
}
