// Stand-in for Jenkins core's hudson.model.TransientUserActionFactory: contributes actions to every User.
package hudson.model;

import java.util.Collection;

import jenkins.model.TransientActionFactory;

public abstract class TransientUserActionFactory extends TransientActionFactory<User> {
    @Override
    public Class<User> type() {
        return User.class;
    }

    @Override
    public abstract Collection<? extends Action> createFor(User target);
}
