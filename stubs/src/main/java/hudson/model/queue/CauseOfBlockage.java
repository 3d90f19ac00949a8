// Stand-in for Jenkins core's hudson.model.queue.CauseOfBlockage: why a queued item can't start yet.
package hudson.model.queue;

import org.jvnet.localizer.Localizable;

public abstract class CauseOfBlockage {
    public abstract String getShortDescription();

    /** The description, as messages built from a cause show it. */
    @Override
    public String toString() {
        return getShortDescription();
    }

    public static CauseOfBlockage fromMessage(Localizable l) {
        return new CauseOfBlockage() {
            @Override
            public String getShortDescription() {
                return l.toString();
            }
        };
    }
}
