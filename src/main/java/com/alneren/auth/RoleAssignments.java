/*
 * Converts the role strategy's user and group assignments to roles into JSON and back. getAsJSON
 * walks the global, item and agent role types. It turns each role's permission entries into sid
 * strings ("u:" for a user, "g:" for a group, bare for either), collects every sid it sees, and
 * then adds display names for those sids. updateFromJSON does the reverse: for each listed role
 * that exists, it replaces the role's sids and then saves Jenkins once. roleEntries gives a
 * filtered view of one role's granted entries for RootAuthAction.
 */
package com.alneren.auth;

import com.michelin.cio.hudson.plugins.rolestrategy.AuthorizationType;
import com.michelin.cio.hudson.plugins.rolestrategy.PermissionEntry;
import com.michelin.cio.hudson.plugins.rolestrategy.Role;
import com.michelin.cio.hudson.plugins.rolestrategy.RoleBasedAuthorizationStrategy;
import com.michelin.cio.hudson.plugins.rolestrategy.RoleMap;
import com.synopsys.arc.jenkins.plugins.rolestrategy.RoleType;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jenkins.model.Jenkins;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class RoleAssignments {
    /**
     * The result holds three arrays of {name, sids} objects and a fullNames map from sid to name.
     * Each array is put first and then read back with getJSONArray, so getRolesOfType appends to
     * the instance that json actually holds.
     */
    static JSONObject getAsJSON() {
        JSONObject json = new JSONObject();
        json.put("globalRoles", new JSONArray());
        json.put("itemRoles", new JSONArray());
        json.put("agentRoles", new JSONArray());
        json.put("fullNames", new JSONObject());

        // One set is shared by all three passes, so a sid that holds roles of several types is
        // looked up only once.
        Set<String> allSids = new HashSet<>();

        getRolesOfType(RoleType.Global, json.getJSONArray("globalRoles"), allSids);
        getRolesOfType(RoleType.Project, json.getJSONArray("itemRoles"), allSids);
        getRolesOfType(RoleType.Slave, json.getJSONArray("agentRoles"), allSids);

        // Must run after the three passes, because it relies on allSids being filled by them.
        getFullNames(allSids, json.getJSONObject("fullNames"));
        return json;
    }

    /**
     * Appends one {name, sids} object per role in the granted-entries map of this type. If no
     * RoleBasedAuthorizationStrategy instance exists, nothing is appended and the array stays
     * empty.
     */
    private static void getRolesOfType(RoleType type, JSONArray outputArray, Set<String> allSids) {
        RoleBasedAuthorizationStrategy roleStrategy = RoleBasedAuthorizationStrategy.getInstance();
        if (roleStrategy != null) {
            roleStrategy.getGrantedRolesEntries(type).forEach((role, entries) -> {
                Set<String> sids = permissionEntriesToSids(entries).collect(Collectors.toSet());
                JSONObject roleConfig = new JSONObject();
                roleConfig.put("name", role.getName());
                roleConfig.put("sids", sids);
                outputArray.add(roleConfig);
                allSids.addAll(sids);
            });
        }
    }

    /**
     * A sid is written only when the lookup returns a name that is non-null and differs from the
     * sid itself, so fullNames carries only names that add something.
     */
    private static void getFullNames(Set<String> sids, JSONObject outputObject) {
        NameLookup nameLookup = new NameLookup();
        sids.forEach(sid -> {
            String fullName = nameLookup.getFullNameForSid(sid);
            if (fullName != null && !fullName.equals(sid)) {
                outputObject.put(sid, fullName);
            }
        });
    }

    /**
     * All three keys are read with getJSONArray, so the input needs all of them. Changes are made
     * in memory type by type, and the single save at the end runs only if no earlier step threw.
     */
    static void updateFromJSON(JSONObject json) throws IOException, ReflectiveOperationException {
        updateRolesOfType(RoleType.Global, json.getJSONArray("globalRoles"));
        updateRolesOfType(RoleType.Project, json.getJSONArray("itemRoles"));
        updateRolesOfType(RoleType.Slave, json.getJSONArray("agentRoles"));
        Jenkins.get().save();
    }

    /**
     * A listed role that does not exist in the map is skipped. A role that the input leaves out
     * keeps its current sids. For a listed role, the sids are replaced rather than merged, so an
     * empty "sids" array leaves that role with no assignments.
     */
    private static void updateRolesOfType(RoleType type, JSONArray roleAssignments) throws IOException, ReflectiveOperationException {
        RoleMap roleMap = AuthUtils.getRoleMapOfType(type);

        for (int i = 0; i < roleAssignments.size(); i++) {
            JSONObject roleConfig = roleAssignments.getJSONObject(i);
            String roleName = roleConfig.getString("name");
            JSONArray sids = roleConfig.getJSONArray("sids");
            Role role = roleMap.getRole(roleName);
            if (role != null && sids != null) {
                roleMap.clearSidsForRole(role);
                sidsToPermissionEntries(sids).forEach(entry -> roleMap.assignRole(role, entry));
            }
        }
    }

    static Stream<String> permissionEntriesToSids(Collection<PermissionEntry> entries) {
        return entries.stream().map(RoleAssignments::permissionEntryToSid);
    }

    /**
     * Takes Collection<Object> so that a JSONArray can be passed straight in.
     */
    static Stream<PermissionEntry> sidsToPermissionEntries(Collection<Object> sids) {
        return sids.stream().map(RoleAssignments::sidToPermissionEntry);
    }

    /**
     * Inverse of sidToPermissionEntry: a USER entry "alice" becomes "u:alice", a GROUP entry
     * becomes "g:alice", and any other type gives the bare sid.
     */
    private static String permissionEntryToSid(PermissionEntry permissionEntry) {
        switch (permissionEntry.getType()) {
            case USER:
                return "u:" + permissionEntry.getSid();
            case GROUP:
                return "g:" + permissionEntry.getSid();
            default:
                // In case PermissionEntry has EITHER, there should be no
                // way for the user to know whether this entry is a user or
                // group. So just return the sid and let Jenkins figure it
                // out when deserializing.
                return permissionEntry.getSid();
        }
    }

    /**
     * For example, "u:alice" becomes a user entry "alice", "g:devs" becomes a group entry "devs",
     * and a plain "alice" becomes an EITHER entry. A bare sid therefore round-trips back to
     * EITHER.
     */
    private static PermissionEntry sidToPermissionEntry(Object sidObject) {
        String sid = sidObject.toString();
        if (sid.startsWith("u:")) {
            return PermissionEntry.user(sid.substring(2));
        } else if (sid.startsWith("g:")) {
            return PermissionEntry.group(sid.substring(2));
        } else {
            return new PermissionEntry(AuthorizationType.EITHER, sid);
        }
    }

    static Stream<Map.Entry<Role, Set<PermissionEntry>>> roleEntries(RoleType roleType, String roleName) {
        RoleBasedAuthorizationStrategy roleStrategy = RoleBasedAuthorizationStrategy.getInstance();
        if (roleStrategy == null) {
            return Stream.empty();
        }
        return roleStrategy.getGrantedRolesEntries(roleType).entrySet().stream().filter(entry -> entry.getKey().getName().equals(roleName));
    }
}
