// Stand-in for the matrix-auth plugin's org.jenkinsci.plugins.matrixauth.AuthorizationType:
// whether a matrix sid names a user, a group, or either.
package org.jenkinsci.plugins.matrixauth;

public enum AuthorizationType {
    USER, GROUP, EITHER
}
