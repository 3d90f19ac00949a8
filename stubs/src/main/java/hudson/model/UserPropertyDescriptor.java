// Stand-in for Jenkins core's hudson.model.UserPropertyDescriptor.
package hudson.model;

public abstract class UserPropertyDescriptor extends Descriptor<UserProperty> {
    protected UserPropertyDescriptor() {
    }

    protected UserPropertyDescriptor(Class<? extends UserProperty> clazz) {
        super(clazz);
    }

    /** The property a new user starts with, or null. */
    public UserProperty newInstance(User user) {
        return null;
    }
}
