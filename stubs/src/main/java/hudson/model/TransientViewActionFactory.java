// Stand-in for Jenkins core's hudson.model.TransientViewActionFactory: contributes actions to every View.
package hudson.model;

import java.util.Collection;

import jenkins.model.TransientActionFactory;

public abstract class TransientViewActionFactory extends TransientActionFactory<View> {
    @Override
    public Class<View> type() {
        return View.class;
    }

    @Override
    public abstract Collection<? extends Action> createFor(View target);
}
