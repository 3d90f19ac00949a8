// Stand-in for the role-strategy plugin's com.michelin.cio.hudson.plugins.rolestrategy.RoleBasedAuthorizationStrategy:
// permissions come from global roles everywhere, from project roles on items whose full name matches the role's
// pattern, and from agent roles on computers whose name matches. Stored in Jenkins' config.xml.
package com.michelin.cio.hudson.plugins.rolestrategy;

import com.synopsys.arc.jenkins.plugins.rolestrategy.RoleType;

import hudson.Extension;
import hudson.model.AbstractItem;
import hudson.model.Computer;
import hudson.model.Descriptor;
import hudson.model.Job;
import hudson.security.ACL;
import hudson.security.AccessControlled;
import hudson.security.AuthorizationStrategy;
import hudson.security.Permission;

import java.util.EnumMap;
import java.util.Map;
import java.util.SortedMap;

import jenkins.model.Jenkins;

import org.springframework.security.core.Authentication;

public class RoleBasedAuthorizationStrategy extends AuthorizationStrategy {
    private RoleMap globalRoles = new RoleMap();
    private RoleMap projectRoles = new RoleMap();
    private RoleMap agentRoles = new RoleMap();

    public RoleBasedAuthorizationStrategy() {
    }

    /** A configuration missing a role map gets an empty one. */
    protected Object readResolve() {
        if (globalRoles == null) globalRoles = new RoleMap();
        if (projectRoles == null) projectRoles = new RoleMap();
        if (agentRoles == null) agentRoles = new RoleMap();
        return this;
    }

    /** The strategy in use, or null when Jenkins uses another one. */
    public static RoleBasedAuthorizationStrategy getInstance() {
        Jenkins j = Jenkins.getInstanceOrNull();
        AuthorizationStrategy s = j != null ? j.getAuthorizationStrategy() : null;
        return s instanceof RoleBasedAuthorizationStrategy ? (RoleBasedAuthorizationStrategy) s : null;
    }

    // Read by reflection (AuthUtils.getRoleMapOfType).
    private Map<RoleType, RoleMap> getRoleMaps() {
        Map<RoleType, RoleMap> maps = new EnumMap<>(RoleType.class);
        maps.put(RoleType.Global, globalRoles);
        maps.put(RoleType.Project, projectRoles);
        maps.put(RoleType.Slave, agentRoles);
        return maps;
    }

    public RoleMap getRoleMap(RoleType type) {
        return getRoleMaps().get(type);
    }

    public SortedMap<Role, java.util.Set<PermissionEntry>> getGrantedRolesEntries(RoleType type) {
        return getRoleMaps().get(type).getGrantedRolesEntries();
    }

    @Override
    public ACL getRootACL() {
        return new RoleACL(null, null, null);
    }

    @Override
    public ACL getACL(Job<?, ?> project) {
        return new RoleACL(RoleType.Project, project, project.getFullName());
    }

    @Override
    public ACL getACL(AbstractItem item) {
        return new RoleACL(RoleType.Project, item, item.getFullName());
    }

    @Override
    public ACL getACL(Computer computer) {
        return new RoleACL(RoleType.Slave, computer, computer.getName());
    }

    /** Global roles, then the roles of the object's type that match its name. */
    private final class RoleACL extends ACL {
        private final RoleType type;
        private final AccessControlled item;
        private final String itemName;

        RoleACL(RoleType type, AccessControlled item, String itemName) {
            this.type = type;
            this.item = item;
            this.itemName = itemName;
        }

        @Override
        public boolean hasPermission2(Authentication a, Permission permission) {
            if (a == ACL.SYSTEM2) return true;
            if (globalRoles.hasPermission(a, permission, RoleType.Global, Jenkins.getInstanceOrNull(), null)) return true;
            return type != null && getRoleMaps().get(type).hasPermission(a, permission, type, item, itemName);
        }
    }

    @Extension
    public static final class DescriptorImpl extends Descriptor<AuthorizationStrategy> {
        @Override
        public String getDisplayName() {
            return "Role-Based Strategy";
        }
    }
}
