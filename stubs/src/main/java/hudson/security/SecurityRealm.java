// Stand-in for Jenkins core's hudson.security.SecurityRealm: who the users and groups are, and how a user logs in.
package hudson.security;

import hudson.DescriptorExtensionList;
import hudson.model.Describable;
import hudson.model.Descriptor;

import jenkins.model.Jenkins;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public abstract class SecurityRealm implements Describable<SecurityRealm> {
    public static final GrantedAuthority AUTHENTICATED_AUTHORITY2 = new SimpleGrantedAuthority("authenticated");

    /** No users: everyone is anonymous. */
    public static final SecurityRealm NO_AUTHENTICATION = new SecurityRealm() {
        @Override
        public Authentication authenticate(String username, String password) {
            throw new org.springframework.security.authentication.BadCredentialsException("No security realm");
        }

        @Override
        public Descriptor<SecurityRealm> getDescriptor() {
            return null;
        }
    };

    /** Checks a user's password, giving the user's authentication. */
    public abstract Authentication authenticate(String username, String password) throws AuthenticationException;

    public UserDetails loadUserByUsername2(String username) throws UsernameNotFoundException {
        throw new UserMayOrMayNotExistException2(username);
    }

    public GroupDetails loadGroupByGroupname2(String groupname, boolean fetchMembers) throws UsernameNotFoundException {
        // Unlike Jenkins core, whose default throws UserMayOrMayNotExistException2 here just as
        // the user lookup does, this stub throws a plain UsernameNotFoundException for every
        // group.
        throw new UsernameNotFoundException(groupname);
    }

    public static DescriptorExtensionList<SecurityRealm, Descriptor<SecurityRealm>> all() {
        return Jenkins.get().getDescriptorList(SecurityRealm.class);
    }
}
