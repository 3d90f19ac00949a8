// Stand-in for Jenkins core's hudson.model.Actionable: a model object holding a list of actions,
// with transient actions contributed by TransientActionFactory extensions.
package hudson.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jenkins.model.TransientActionFactory;

public abstract class Actionable implements ModelObject {
    private volatile CopyOnWriteArrayList<Action> actions;

    public List<Action> getActions() {
        if (actions == null) {
            synchronized (this) {
                if (actions == null) actions = new CopyOnWriteArrayList<>();
            }
        }
        return actions;
    }

    /** The persisted actions followed by those of the transient action factories. */
    public List<? extends Action> getAllActions() {
        List<Action> all = new ArrayList<>(getActions());
        for (TransientActionFactory<?> factory : TransientActionFactory.all()) {
            if (factory.type().isInstance(this)) {
                all.addAll(createFor(factory));
            }
        }
        return Collections.unmodifiableList(all);
    }

    @SuppressWarnings("unchecked")
    private <T> java.util.Collection<? extends Action> createFor(TransientActionFactory<T> factory) {
        // A factory that throws makes the whole call fail here, while Jenkins logs it and skips
        // that factory's actions.
        return factory.createFor((T) this);
    }

    public void addAction(Action a) {
        // A null action is accepted here, while Jenkins throws IllegalArgumentException.
        getActions().add(a);
    }

    public void replaceAction(Action a) {
        getActions().removeIf(x -> x.getClass() == a.getClass());
        getActions().add(a);
    }

    public boolean removeAction(Action a) {
        return getActions().remove(a);
    }

    public <T extends Action> T getAction(Class<T> type) {
        for (Action a : getAllActions()) {
            if (type.isInstance(a)) return type.cast(a);
        }
        return null;
    }

    public <T extends Action> List<T> getActions(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Action a : getAllActions()) {
            if (type.isInstance(a)) list.add(type.cast(a));
        }
        return list;
    }
}
