// Stand-in for Jenkins core's hudson.model.CauseAction: the causes of a queued item or build.
package hudson.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CauseAction extends InvisibleAction {
    private final List<Cause> causes = new ArrayList<>();

    public CauseAction(Cause... causes) {
        this.causes.addAll(List.of(causes));
    }

    public CauseAction(Collection<? extends Cause> causes) {
        this.causes.addAll(causes);
    }

    public List<Cause> getCauses() {
        // Returns the live list, so callers can change it. Jenkins returns an unmodifiable copy.
        return causes;
    }

    public <T extends Cause> T findCause(Class<T> type) {
        for (Cause c : causes) {
            if (type.isInstance(c)) return type.cast(c);
        }
        return null;
    }
}
