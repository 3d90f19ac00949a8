// Stand-in for the role-strategy plugin's com.michelin.cio.hudson.plugins.rolestrategy.RoleMap: the roles of one
// type and the sids each is assigned to, and the check whether an authentication holds a permission through them.
package com.michelin.cio.hudson.plugins.rolestrategy;

import com.synopsys.arc.jenkins.plugins.rolestrategy.Macro;
import com.synopsys.arc.jenkins.plugins.rolestrategy.RoleMacroExtension;
import com.synopsys.arc.jenkins.plugins.rolestrategy.RoleType;

import hudson.security.ACL;
import hudson.security.AccessControlled;
import hudson.security.Permission;
import hudson.security.SecurityRealm;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

public class RoleMap {
    private static final Logger LOGGER = Logger.getLogger(RoleMap.class.getName());

    // a LinkedHashMap: XStream reads it without opening java.util (a TreeMap would need that on Java 17)
    private final LinkedHashMap<Role, Set<PermissionEntry>> grantedRoles = new LinkedHashMap<>();

    public RoleMap() {
    }

    /** A sorted copy of the roles, so roles may be removed while it is iterated. */
    public synchronized SortedSet<Role> getRoles() {
        return new TreeSet<>(grantedRoles.keySet());
    }

    public synchronized Role getRole(String name) {
        for (Role r : grantedRoles.keySet()) {
            if (r.getName().equals(name)) return r;
        }
        return null;
    }

    /** Adds a role with its sids, unless a role of that name exists. */
    public synchronized void addRole(Role role, Set<PermissionEntry> sids) {
        if (!grantedRoles.containsKey(role)) grantedRoles.put(role, new HashSet<>(sids));
    }

    public synchronized void removeRole(Role role) {
        grantedRoles.remove(role);
    }

    public synchronized void assignRole(Role role, PermissionEntry sid) {
        Set<PermissionEntry> sids = role == null ? null : grantedRoles.get(role);
        if (sids == null) throw new IllegalArgumentException("No such role: " + (role == null ? null : role.getName()));
        sids.add(sid);
    }

    public synchronized void clearSidsForRole(Role role) {
        Set<PermissionEntry> sids = grantedRoles.get(role);
        if (sids != null) sids.clear();
    }

    /** A copy of the roles and the sids each is assigned to. */
    public synchronized SortedMap<Role, Set<PermissionEntry>> getGrantedRolesEntries() {
        SortedMap<Role, Set<PermissionEntry>> copy = new TreeMap<>();
        grantedRoles.forEach((role, sids) -> copy.put(role, new HashSet<>(sids)));
        return copy;
    }

    /**
     * Whether one of the roles grants the permission (or one implying it) to a sid of the authentication, on an
     * object whose name matches the role's pattern (itemName null: patterns are not checked). A macro role applies
     * only where its macro extension says it does.
     */
    boolean hasPermission(Authentication a, Permission p, RoleType type, AccessControlled item, String itemName) {
        for (Map.Entry<Role, Set<PermissionEntry>> e : getGrantedRolesEntries().entrySet()) {
            Role role = e.getKey();
            if (!role.grants(p)) continue;
            if (itemName != null && !role.getPattern().matcher(itemName).matches()) continue;
            Macro macro = null;
            RoleMacroExtension extension = null;
            if (Macro.isMacro(role.getName())) {
                try {
                    macro = Macro.parse(role.getName());
                } catch (IllegalArgumentException ex) {
                    LOGGER.log(Level.WARNING, "Ignoring role with invalid macro name " + role.getName());
                    continue;
                }
                extension = RoleMacroExtension.getMacroExtension(macro.getName());
                if (extension == null || !extension.IsApplicable(type)) continue;
            }
            for (PermissionEntry entry : e.getValue()) {
                PermissionEntry held = heldBy(entry, a);
                if (held != null && (macro == null || extension.hasPermission(held, p, type, item, macro))) return true;
            }
        }
        return false;
    }

    /**
     * The entry as the authentication holds it (an EITHER entry resolved to a user or a group entry), or null.
     * Its sids are its name and its authorities, and "authenticated" for anyone not anonymous; user names are
     * compared ignoring case, like user ids.
     */
    static PermissionEntry heldBy(PermissionEntry entry, Authentication a) {
        String sid = entry.getSid();
        boolean user = entry.getType() != AuthorizationType.GROUP && sid.equalsIgnoreCase(a.getName());
        if (user) return entry.getType() == AuthorizationType.USER ? entry : PermissionEntry.user(sid);
        if (entry.getType() == AuthorizationType.USER) return null;
        boolean group = !ACL.isAnonymous2(a) && sid.equals(SecurityRealm.AUTHENTICATED_AUTHORITY2.getAuthority());
        for (GrantedAuthority ga : a.getAuthorities()) {
            group |= sid.equals(ga.getAuthority());
        }
        if (!group) return null;
        return entry.getType() == AuthorizationType.GROUP ? entry : PermissionEntry.group(sid);
    }
}
