// Stand-in for the access-modifier-annotation library's org.kohsuke.accmod.Restricted: documentation only here.
package org.kohsuke.accmod;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Restricted {
    Class<? extends AccessRestriction>[] value();
}
