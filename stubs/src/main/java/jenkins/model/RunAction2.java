// Stand-in for Jenkins core's jenkins.model.RunAction2: an action told when it is attached to or loaded with a run.
package jenkins.model;

import hudson.model.Action;
import hudson.model.Run;

public interface RunAction2 extends Action {
    void onAttached(Run<?, ?> r);

    void onLoad(Run<?, ?> r);
}
