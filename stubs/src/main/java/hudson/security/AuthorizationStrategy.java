// Stand-in for Jenkins core's hudson.security.AuthorizationStrategy: gives the ACL of each model object.
package hudson.security;

import hudson.model.AbstractItem;
import hudson.model.Computer;
import hudson.model.Describable;
import hudson.model.Job;
import hudson.model.User;
import hudson.model.View;

public abstract class AuthorizationStrategy implements Describable<AuthorizationStrategy> {
    public abstract ACL getRootACL();

    public ACL getACL(Job<?, ?> project) {
        return getRootACL();
    }

    public ACL getACL(AbstractItem item) {
        return getRootACL();
    }

    public ACL getACL(View view) {
        // Every view gets the root ACL here; Jenkins derives a view's ACL from its owner.
        return getRootACL();
    }

    public ACL getACL(Computer computer) {
        return getRootACL();
    }

    public ACL getACL(User user) {
        return getRootACL();
    }

    /** Everyone may do everything: the strategy of a new home folder. */
    public static final class Unsecured extends AuthorizationStrategy {
        private static final ACL ALL = new ACL() {
            @Override
            public boolean hasPermission2(org.springframework.security.core.Authentication a, Permission permission) {
                return true;
            }
        };

        @Override
        public ACL getRootACL() {
            return ALL;
        }
    }
}
