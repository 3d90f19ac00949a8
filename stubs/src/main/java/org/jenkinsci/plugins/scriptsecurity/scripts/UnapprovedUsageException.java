// Stand-in for the script-security plugin's org.jenkinsci.plugins.scriptsecurity.scripts.UnapprovedUsageException:
// thrown when a script is used before an administrator approved it.
package org.jenkinsci.plugins.scriptsecurity.scripts;

public final class UnapprovedUsageException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String hash;

    public UnapprovedUsageException(String hash) {
        super("script not yet approved for use");
        this.hash = hash;
    }

    public String getHash() {
        return hash;
    }
}
