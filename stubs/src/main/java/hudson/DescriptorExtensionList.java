// Stand-in for Jenkins core's hudson.DescriptorExtensionList: the descriptors of a describable type.
package hudson;

import hudson.model.Describable;
import hudson.model.Descriptor;

import java.util.ArrayList;

public class DescriptorExtensionList<T extends Describable<T>, D extends Descriptor<T>> extends ArrayList<D> {
    public D findByName(String id) {
        for (D d : this) {
            if (d.getId().equals(id)) return d;
        }
        return null;
    }

    public D find(Class<? extends T> type) {
        for (D d : this) {
            if (d.clazz == type) return d;
        }
        return null;
    }
}
