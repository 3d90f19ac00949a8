// Stand-in for the access-modifier-annotation library's org.kohsuke.accmod.AccessRestriction.
package org.kohsuke.accmod;

public abstract class AccessRestriction {
}
