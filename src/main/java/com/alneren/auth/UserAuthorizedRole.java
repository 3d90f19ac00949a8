package com.alneren.auth;

import com.michelin.cio.hudson.plugins.rolestrategy.PermissionEntry;
import com.synopsys.arc.jenkins.plugins.rolestrategy.Macro;
import com.synopsys.arc.jenkins.plugins.rolestrategy.RoleMacroExtension;
import com.synopsys.arc.jenkins.plugins.rolestrategy.RoleType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import hudson.Extension;
import hudson.model.Job;
import hudson.model.User;
import hudson.security.AccessControlled;
import hudson.security.AuthorizationMatrixProperty;
import hudson.security.Permission;

/**
 * Role macro granting a permission on a job only when the job's own authorization matrix grants it
 * to the sid.
 */
@Extension
public class UserAuthorizedRole extends RoleMacroExtension
{
	@Override
	public String getName()
	{
		return "UserAuthorized";
	}

	@Override
	@SuppressFBWarnings
	public boolean IsApplicable(RoleType roleType)
	{
		return roleType == RoleType.Project;
	}

	@Override
	public String getDescription() {
		return "Checks if the user has been authorized to access the item.";
	}

	@Override
	public boolean hasPermission(PermissionEntry sid, Permission p, RoleType type, AccessControlled item, com.synopsys.arc.jenkins.plugins.rolestrategy.Macro macro)
	{
		if ((item instanceof Job) && (type == RoleType.Project)) {
			Job<?, ?> job = (Job<?, ?>)item;

			JobAuthProperty property = job.getProperty(JobAuthProperty.class);
			// A job without the property or without a matrix never matches.
			AuthorizationMatrixProperty authMatrix = property != null ? property.getAuthMatrix() : null;
			if (authMatrix != null) {
				// Test user permissions for users and group permissions for groups.

				String sidId = sid.getSid();
				switch (sid.getType()) {
					case USER:
						// The boolean argument selects user entries (true) or group entries
						// (false) in the matrix.
						return authMatrix.hasPermission(sidId, p, true);
					case GROUP:
						return authMatrix.hasPermission(sidId, p, false);
					default:
						// We have no definitive information regarding whether 'sid' is a user or a group.
						// Attempt to look up the user with this sid and only test for user permission if it exists.
						// Otherwise, assume it's a group.
						if (User.getById(sidId, false) == null) {
							return authMatrix.hasPermission(sidId, p, false);
						} else {
							return authMatrix.hasPermission(sidId, p, true);
						}
				}
			}
		}

		// Non-job items and other role types never match.
		return false;
	}
}
