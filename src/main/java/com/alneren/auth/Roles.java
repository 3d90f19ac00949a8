/*
 * Reads and rewrites the item (project) role definitions as JSON: each role's name, pattern and
 * permissions. getAsJSON lists every project role with its pattern source and its permission
 * strings from AuthUtils. updateFromJSON rebuilds each listed role. It takes only editable
 * permissions from the input, keeps any other permissions an existing role of that name had, makes
 * Discover follow Read, and carries over the role's current sid assignments. Roles missing from
 * the input are then removed, and Jenkins is saved.
 */
package com.alneren.auth;

import com.michelin.cio.hudson.plugins.rolestrategy.PermissionEntry;
import com.michelin.cio.hudson.plugins.rolestrategy.Role;
import com.michelin.cio.hudson.plugins.rolestrategy.RoleMap;
import com.synopsys.arc.jenkins.plugins.rolestrategy.RoleType;

import hudson.model.Item;
import hudson.model.Run;
import hudson.security.Permission;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jenkins.model.Jenkins;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class Roles {
    /**
     * The only permissions the JSON can grant or revoke. Any other permission sent in the input is
     * dropped by the filter in updateRolesOfType.
     */
    private static final Set<Permission> EDITABLE_PERMISSIONS = Set.of(
        Item.READ, Item.CONFIGURE, Item.CREATE, Item.DELETE, Item.BUILD, Item.CANCEL, Run.UPDATE, Run.DELETE
    );

    static JSONObject getAsJSON() throws ReflectiveOperationException {
        JSONObject json = new JSONObject();
        json.put("itemRoles", new JSONArray());

        getRolesOfType(RoleType.Project, json.getJSONArray("itemRoles"));
        return json;
    }

    private static void getRolesOfType(RoleType type, JSONArray outputArray) throws ReflectiveOperationException {
        RoleMap roleMap = AuthUtils.getRoleMapOfType(type);

        roleMap.getRoles().forEach(role -> {
            JSONObject roleConfig = new JSONObject();
            roleConfig.put("name", role.getName());
            // Sends the regex source string, which updateRolesOfType compiles again with
            // Pattern.compile.
            roleConfig.put("pattern", role.getPattern().pattern());
            roleConfig.put("permissions", new JSONArray());
            JSONArray permissions = roleConfig.getJSONArray("permissions");
            role.getPermissions().stream().map(AuthUtils::permissionToString).forEach(permissions::add);

            outputArray.add(roleConfig);
        });
    }

    static void updateFromJSON(JSONObject json) throws IOException, ReflectiveOperationException {
        updateRolesOfType(RoleType.Project, json.getJSONArray("itemRoles"));
        Jenkins.get().save();
    }

    private static void updateRolesOfType(RoleType type, JSONArray roleDefinitions) throws IOException, ReflectiveOperationException {
        RoleMap roleMap = AuthUtils.getRoleMapOfType(type);

        // Sids are snapshotted by role name before the loop changes the map. This lets each
        // rebuilt role be added back with the sids its old version had.
        Map<String, Set<PermissionEntry>> rolePermissionEntries = new HashMap<>();
        roleMap.getGrantedRolesEntries().forEach((role, entries) -> rolePermissionEntries.put(role.getName(), entries));

        Set<Role> newRoles = new HashSet<>();

        for (int i = 0; i < roleDefinitions.size(); i++) {
            JSONObject roleConfig = roleDefinitions.getJSONObject(i);
            String name = roleConfig.getString("name");
            // An invalid regex throws here. In that case, roles earlier in the array have already
            // been replaced in memory, but updateFromJSON's save is not reached.
            Pattern pattern = Pattern.compile(roleConfig.getString("pattern"));

            Set<Permission> permissions = roleConfig.getJSONArray("permissions").stream()
                .map(Object::toString)
                .map(AuthUtils::permissionFromString)
                .filter(EDITABLE_PERMISSIONS::contains)
                .collect(Collectors.toSet());

            // For an existing role, a non-editable permission such as Item.WORKSPACE is copied
            // over unchanged, whatever the input says.
            Role existingRole = roleMap.getRole(name);
            if (existingRole != null) {
                // Preserve any permissions not editable through the UI, if
                // this is an existing role.
                existingRole.getPermissions().stream()
                    .filter(Predicate.not(EDITABLE_PERMISSIONS::contains))
                    .forEach(permissions::add);
            }

            // Discover is granted exactly when Read is.
            permissions.remove(Item.DISCOVER);
            // Example: the input has {CONFIGURE} and the old role had READ and DISCOVER. DISCOVER
            // is carried over as non-editable, removed above, and not re-added, because READ is
            // absent.
            if (permissions.contains(Item.READ)) {
                permissions.add(Item.DISCOVER);
            }

            // The rebuilt role always gets an empty description, so any description on the old
            // role is not kept.
            Role newRole = new Role(name, pattern, permissions, "");

            Set<PermissionEntry> existingSids = rolePermissionEntries.get(name);
            if (existingSids == null) {
                existingSids = Collections.emptySet();
            }

            // The old role is taken out before the rebuilt one is added under the same name with
            // the snapshotted sids.
            if (existingRole != null) {
                roleMap.removeRole(existingRole);
            }
            roleMap.addRole(newRole, existingSids);

            newRoles.add(newRole);
        }

        // Any role not added in this pass is removed, so the input array is the complete list of
        // project roles.
        roleMap.getRoles().forEach(role -> {
            if (!newRoles.contains(role)) {
                roleMap.removeRole(role);
            }
        });
    }
}
