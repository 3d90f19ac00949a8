// Stand-in for Jenkins core's hudson.model.Item: a named object in an item group, with its permissions.
package hudson.model;

import hudson.security.AccessControlled;
import hudson.security.Permission;
import hudson.security.PermissionGroup;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public interface Item extends ModelObject, AccessControlled, Saveable {
    PermissionGroup PERMISSIONS = new PermissionGroup(Item.class, "Job");
    /**
     * Here CREATE, DELETE, CONFIGURE, READ, BUILD and WORKSPACE are implied directly by
     * Jenkins.ADMINISTER, whereas Jenkins core implies them through the generic Permission.CREATE,
     * DELETE, CONFIGURE, READ and UPDATE.
     */
    Permission CREATE = new Permission(PERMISSIONS, "Create", jenkins.model.Jenkins.ADMINISTER);
    Permission DELETE = new Permission(PERMISSIONS, "Delete", jenkins.model.Jenkins.ADMINISTER);
    Permission CONFIGURE = new Permission(PERMISSIONS, "Configure", jenkins.model.Jenkins.ADMINISTER);
    Permission READ = new Permission(PERMISSIONS, "Read", jenkins.model.Jenkins.ADMINISTER);
    Permission DISCOVER = new Permission(PERMISSIONS, "Discover", READ);
    Permission EXTENDED_READ = new Permission(PERMISSIONS, "ExtendedRead", CONFIGURE);
    Permission BUILD = new Permission(PERMISSIONS, "Build", jenkins.model.Jenkins.ADMINISTER);
    Permission WORKSPACE = new Permission(PERMISSIONS, "Workspace", jenkins.model.Jenkins.ADMINISTER);
    Permission CANCEL = new Permission(PERMISSIONS, "Cancel", BUILD);
    Permission ENVELOPE = new Permission(PERMISSIONS, "Envelope", jenkins.model.Jenkins.ADMINISTER);

    ItemGroup<? extends Item> getParent();

    String getName();

    String getFullName();

    String getFullDisplayName();

    String getUrl();

    File getRootDir();

    Collection<? extends Job> getAllJobs();

    void delete() throws IOException, InterruptedException;
}
