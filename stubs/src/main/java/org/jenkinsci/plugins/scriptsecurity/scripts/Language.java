// Stand-in for the script-security plugin's org.jenkinsci.plugins.scriptsecurity.scripts.Language: a script language.
package org.jenkinsci.plugins.scriptsecurity.scripts;

public abstract class Language {
    /** The name recorded with approvals and hashed with the script. */
    public abstract String getName();

    public abstract String getDisplayName();
}
