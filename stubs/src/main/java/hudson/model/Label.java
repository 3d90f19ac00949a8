// Stand-in for Jenkins core's hudson.model.Label: a name that nodes carry; the nodes that carry it.
package hudson.model;

import java.util.Objects;

public class Label {
    private final String name;

    public Label(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Label && Objects.equals(((Label) o).name, name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
