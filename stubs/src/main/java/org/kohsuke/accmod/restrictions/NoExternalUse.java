// Stand-in for the access-modifier-annotation library's org.kohsuke.accmod.restrictions.NoExternalUse.
package org.kohsuke.accmod.restrictions;

import org.kohsuke.accmod.AccessRestriction;

public class NoExternalUse extends AccessRestriction {
}
