// Stand-in for Jenkins core's hudson.model.UserProperty: configuration attached to a user.
package hudson.model;

import java.util.List;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest2;

public abstract class UserProperty implements Describable<UserProperty> {
    protected transient User user;

    protected void setUser(User user) {
        this.user = user;
    }

    @Override
    public UserPropertyDescriptor getDescriptor() {
        return (UserPropertyDescriptor) Jenkins.get().getDescriptorOrDie(getClass());
    }

    public UserProperty reconfigure(StaplerRequest2 req, JSONObject form) throws Descriptor.FormException {
        return form == null ? null : getDescriptor().newInstance(req, form);
    }

    public static List<UserPropertyDescriptor> all() {
        return Jenkins.get().getDescriptorList(UserProperty.class);
    }
}
