// Stand-in for the role-strategy plugin's com.synopsys.arc.jenkins.plugins.rolestrategy.RoleMacroExtension:
// an extension that decides whether a macro role ("@Name") applies to a sid on an object.
package com.synopsys.arc.jenkins.plugins.rolestrategy;

import com.michelin.cio.hudson.plugins.rolestrategy.PermissionEntry;

import hudson.security.AccessControlled;
import hudson.security.Permission;

import jenkins.model.Jenkins;

public abstract class RoleMacroExtension {
    /** The macro name, without the "@". */
    public abstract String getName();

    /** Whether the macro may be used in roles of this type. */
    public abstract boolean IsApplicable(RoleType roleType);

    public abstract String getDescription();

    /** Whether a role with this macro grants the permission to the sid on the item. */
    public abstract boolean hasPermission(PermissionEntry sid, Permission p, RoleType type, AccessControlled item, Macro macro);

    /** The registered extension of the given macro name, or null. */
    public static RoleMacroExtension getMacroExtension(String macroName) {
        Jenkins j = Jenkins.getInstanceOrNull();
        if (j == null) return null;
        for (RoleMacroExtension e : j.getExtensionList(RoleMacroExtension.class)) {
            if (e.getName().equals(macroName)) return e;
        }
        return null;
    }
}
