// Stand-in for Jenkins core's hudson.Functions: whether the separate "artifacts" permission is checked
// (Jenkins' hudson.security.ArtifactsPermission system property).
package hudson;

public class Functions {
    public static boolean isArtifactsPermissionEnabled() {
        return Boolean.getBoolean("hudson.security.ArtifactsPermission");
    }
}
