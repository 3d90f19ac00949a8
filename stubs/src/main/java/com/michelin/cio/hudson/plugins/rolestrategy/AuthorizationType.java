// Stand-in for the role-strategy plugin's com.michelin.cio.hudson.plugins.rolestrategy.AuthorizationType:
// whether a role's sid names a user, a group, or either.
package com.michelin.cio.hudson.plugins.rolestrategy;

public enum AuthorizationType {
    USER, GROUP, EITHER
}
