// Stand-in for Jenkins core's hudson.security.HudsonPrivateSecurityRealm ("Jenkins' own user database"):
// users with BCrypt-hashed passwords, kept as a user property.
package hudson.security;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.model.User;
import hudson.model.UserProperty;
import hudson.model.UserPropertyDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.kohsuke.stapler.DataBoundConstructor;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

public class HudsonPrivateSecurityRealm extends SecurityRealm {
    private static final BCryptPasswordEncoder ENCODER = new BCryptPasswordEncoder();

    private final boolean disableSignup;

    @DataBoundConstructor
    public HudsonPrivateSecurityRealm(boolean allowsSignup) {
        this.disableSignup = !allowsSignup;
    }

    public boolean getAllowsSignup() {
        return !disableSignup;
    }

    /** Creates (or updates the password of) a user of this realm. */
    public User createAccount(String username, String password) throws IOException {
        User user = User.getById(username, true);
        user.addProperty(new Details(ENCODER.encode(password)));
        return user;
    }

    public List<User> getAllUsers() {
        List<User> users = new ArrayList<>();
        for (User u : User.getAll()) {
            if (u.getProperty(Details.class) != null) users.add(u);
        }
        return users;
    }

    @Override
    public Authentication authenticate(String username, String password) {
        User user = User.getById(username, false);
        Details details = user == null ? null : user.getProperty(Details.class);
        if (details == null || !ENCODER.matches(password, details.passwordHash)) {
            throw new BadCredentialsException("Invalid user name or password");
        }
        return user.impersonate2();
    }

    @Override
    public UserDetails loadUserByUsername2(String username) {
        User user = User.getById(username, false);
        if (user == null || user.getProperty(Details.class) == null) throw new UsernameNotFoundException(username);
        return org.springframework.security.core.userdetails.User.withUsername(username)
                .password(user.getProperty(Details.class).passwordHash).authorities(AUTHENTICATED_AUTHORITY2).build();
    }

    /** The password hash of a user. */
    public static class Details extends UserProperty {
        /**
         * The hash is kept as BCryptPasswordEncoder gives it; Jenkins stores it with a #jbcrypt:
         * prefix, so saved user files differ.
         */
        private final String passwordHash;

        Details(String passwordHash) {
            this.passwordHash = passwordHash;
        }

        @Extension
        public static final class DescriptorImpl extends UserPropertyDescriptor {
            public DescriptorImpl() {
                super(Details.class);
            }
        }
    }

    @Extension
    public static final class DescriptorImpl extends Descriptor<SecurityRealm> {
        public DescriptorImpl() {
            super(HudsonPrivateSecurityRealm.class);
        }
    }
}
