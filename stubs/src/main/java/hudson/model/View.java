// Stand-in for Jenkins core's hudson.model.View: a named selection of jobs, with view properties.
package hudson.model;

import hudson.security.ACL;
import hudson.security.AccessControlled;
import hudson.security.Permission;
import hudson.security.PermissionGroup;
import hudson.util.DescribableList;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jenkins.model.Jenkins;

public abstract class View extends Actionable implements AccessControlled, Describable<View> {
    public static final PermissionGroup PERMISSIONS = new PermissionGroup(View.class, "View");
    public static final Permission CREATE = new Permission(PERMISSIONS, "Create", Jenkins.ADMINISTER);
    public static final Permission DELETE = new Permission(PERMISSIONS, "Delete", Jenkins.ADMINISTER);
    public static final Permission CONFIGURE = new Permission(PERMISSIONS, "Configure", Jenkins.ADMINISTER);
    public static final Permission READ = new Permission(PERMISSIONS, "Read", Jenkins.ADMINISTER);

    protected String name;
    private DescribableList<ViewProperty, ViewPropertyDescriptor> properties = new DescribableList<>();

    protected View(String name) {
        this.name = name;
    }

    public String getViewName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    public String getUrl() {
        // The path starts at the root and the name goes in unencoded; Jenkins prefixes the owner's
        // URL and URL-encodes the name.
        return "view/" + name + "/";
    }

    public abstract Collection<TopLevelItem> getItems();

    public abstract boolean contains(TopLevelItem item);

    public Collection<TopLevelItem> getAllItems() {
        return getItems();
    }

    public DescribableList<ViewProperty, ViewPropertyDescriptor> getProperties() {
        if (properties == null) properties = new DescribableList<>();
        return properties;
    }

    protected abstract void submit(org.kohsuke.stapler.StaplerRequest2 req) throws IOException, ServletException, Descriptor.FormException;

    @Override
    public ACL getACL() {
        return Jenkins.get().getAuthorizationStrategy().getACL(this);
    }

    /** The view of all jobs. */
    public static class AllView extends View {
        public AllView(String name) {
            super(name);
        }

        @Override
        public Collection<TopLevelItem> getItems() {
            return Jenkins.get().getItems();
        }

        @Override
        public boolean contains(TopLevelItem item) {
            return true;
        }

        @Override
        protected void submit(org.kohsuke.stapler.StaplerRequest2 req) {
        }
    }
}
