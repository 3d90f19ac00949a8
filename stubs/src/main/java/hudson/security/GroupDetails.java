// Stand-in for Jenkins core's hudson.security.GroupDetails: a group of a security realm.
package hudson.security;

public abstract class GroupDetails {
    public abstract String getName();
}
