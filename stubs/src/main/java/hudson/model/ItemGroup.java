// Stand-in for Jenkins core's hudson.model.ItemGroup: a container of items (here only Jenkins itself).
package hudson.model;

import java.io.File;
import java.util.Collection;

public interface ItemGroup<T extends Item> extends ModelObject {
    String getFullName();

    String getUrl();

    Collection<T> getItems();

    T getItem(String name);

    File getRootDirFor(T child);
}
