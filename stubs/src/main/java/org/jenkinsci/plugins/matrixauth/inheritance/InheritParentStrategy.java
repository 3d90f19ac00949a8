// Stand-in for the matrix-auth plugin's org.jenkinsci.plugins.matrixauth.inheritance.InheritParentStrategy:
// the inheritance strategy under which an item's matrix adds to the permissions its parent grants.
package org.jenkinsci.plugins.matrixauth.inheritance;

public final class InheritParentStrategy {
    public InheritParentStrategy() {
    }
}
