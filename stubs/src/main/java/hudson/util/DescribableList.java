// Stand-in for Jenkins core's hudson.util.DescribableList: a list of describables (builders, triggers, ...)
// persisted by XStream as one element per item.
package hudson.util;

import hudson.model.Describable;
import hudson.model.Descriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.LinkedHashMap;

public class DescribableList<T extends Describable<T>, D extends Descriptor<T>> extends ArrayList<T> {
    public DescribableList() {
    }

    public DescribableList(Collection<? extends T> initial) {
        super(initial);
    }

    public <U extends T> U get(Class<U> type) {
        for (T t : this) {
            if (type.isInstance(t)) return type.cast(t);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public Map<D, T> toMap() {
        Map<D, T> map = new LinkedHashMap<>();
        for (T t : this) map.put((D) t.getDescriptor(), t);
        return map;
    }
}
