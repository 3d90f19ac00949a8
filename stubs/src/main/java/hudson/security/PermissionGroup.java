// Stand-in for Jenkins core's hudson.security.PermissionGroup: the permissions of one model type.
package hudson.security;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PermissionGroup implements Iterable<Permission> {
    private final List<Permission> permissions = new CopyOnWriteArrayList<>();

    public final Class<?> owner;
    public final String title;

    public PermissionGroup(Class<?> owner, String title) {
        this.owner = owner;
        this.title = title;
    }

    void add(Permission p) {
        permissions.add(p);
    }

    @Override
    public Iterator<Permission> iterator() {
        return permissions.iterator();
    }
}
