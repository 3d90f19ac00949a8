// Stand-in for the role-strategy plugin's com.synopsys.arc.jenkins.plugins.rolestrategy.RoleType:
// the kinds of roles: global, project (item) and agent ("Slave") roles.
package com.synopsys.arc.jenkins.plugins.rolestrategy;

public enum RoleType {
    Global, Project, Slave
}
