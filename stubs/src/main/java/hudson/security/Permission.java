// Stand-in for Jenkins core's hudson.security.Permission: a named right within a permission group;
// a permission is also held by whoever holds its "implied by" permission (finally Jenkins.ADMINISTER).
package hudson.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Permission {
    private static final Map<String, Permission> ALL = new ConcurrentHashMap<>();

    public final PermissionGroup group;
    public final String name;
    public final Permission impliedBy;

    public Permission(PermissionGroup group, String name, Permission impliedBy) {
        this.group = group;
        this.name = name;
        this.impliedBy = impliedBy;
        ALL.put(getId(), this);
        group.add(this);
    }

    public String getId() {
        return group.owner.getName() + '.' + name;
    }

    /** The permission of an id such as hudson.model.Item.Read, loading its owner class when needed. */
    public static Permission fromId(String id) {
        Permission p = ALL.get(id);
        int dot = id.lastIndexOf('.');
        if (p == null && dot > 0) {
            try {
                // Uses this class's loader; Jenkins loads through the plugin manager's uber class
                // loader.
                Class.forName(id.substring(0, dot), true, Permission.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                return null;
            }
            p = ALL.get(id);
        }
        return p;
    }

    @Override
    public String toString() {
        return "Permission[" + getId() + "]";
    }
}
