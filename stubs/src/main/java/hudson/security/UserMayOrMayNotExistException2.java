// Stand-in for Jenkins core's hudson.security.UserMayOrMayNotExistException2: the realm can't tell whether a user exists.
package hudson.security;

import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class UserMayOrMayNotExistException2 extends UsernameNotFoundException {
    public UserMayOrMayNotExistException2(String msg) {
        super(msg);
    }
}
