/*
 * A role macro that grants a role on a job or agent only while that item has no recorded owner.
 * The role strategy calls IsApplicable to limit the macro to Project and Slave roles, then calls
 * hasPermission for each check. The result depends only on the item, never on the sid or the
 * permission being asked about.
 */
package com.alneren.auth;

import com.michelin.cio.hudson.plugins.rolestrategy.PermissionEntry;
import com.synopsys.arc.jenkins.plugins.rolestrategy.Macro;
import com.synopsys.arc.jenkins.plugins.rolestrategy.RoleMacroExtension;
import com.synopsys.arc.jenkins.plugins.rolestrategy.RoleType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import hudson.Extension;
import hudson.model.Computer;
import hudson.model.Job;
import hudson.model.Node;
import hudson.security.AccessControlled;
import hudson.security.Permission;

@Extension
public class UnownedRole extends RoleMacroExtension
{
	@Override
	public String getName()
	{
		return "Unowned";
	}

	@Override
	@SuppressFBWarnings
	public boolean IsApplicable(RoleType roleType)
	{
		return roleType == RoleType.Project || roleType == RoleType.Slave;
	}

	@Override
	public String getDescription() {
		return "Checks if the item has no owner.";
	}

	@Override
	public boolean hasPermission(PermissionEntry sid, Permission p, RoleType type, AccessControlled item, com.synopsys.arc.jenkins.plugins.rolestrategy.Macro macro)
	{
		if ((item instanceof Job) && (type == RoleType.Project)) {
			Job<?, ?> job = (Job<?, ?>)item;
			return JobAuthProperty.getOwnerId(job) == null;
		} else if ((item instanceof Computer) && (type == RoleType.Slave)) {
			Computer computer = (Computer)item;
			return ComputerAuthProperty.getOwnerId(computer) == null;
		} else if ((item instanceof Node) && (type == RoleType.Slave)) {
			Node node = (Node)item;
			return ComputerAuthProperty.getOwnerId(node.toComputer()) == null;
		} else {
			return false;
		}
	}
}
