// Stand-in for Jenkins core's hudson.model.TransientProjectActionFactory: contributes actions to every AbstractProject.
package hudson.model;

import java.util.Collection;

import jenkins.model.TransientActionFactory;

public abstract class TransientProjectActionFactory extends TransientActionFactory<AbstractProject> {
    @Override
    public Class<AbstractProject> type() {
        return AbstractProject.class;
    }

    @Override
    public abstract Collection<? extends Action> createFor(AbstractProject target);
}
