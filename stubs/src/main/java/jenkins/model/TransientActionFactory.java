// Stand-in for Jenkins core's jenkins.model.TransientActionFactory: contributes actions to model objects of a type.
package jenkins.model;

import hudson.model.Action;

import java.util.Collection;
import java.util.List;

public abstract class TransientActionFactory<T> {
    public abstract Class<T> type();

    public abstract Collection<? extends Action> createFor(T target);

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<TransientActionFactory<?>> all() {
        Jenkins jenkins = Jenkins.getInstanceOrNull();
        return jenkins == null ? List.of() : (List) jenkins.getExtensionList(TransientActionFactory.class);
    }
}
