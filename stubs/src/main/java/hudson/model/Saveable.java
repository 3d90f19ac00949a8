// Stand-in for Jenkins core's hudson.model.Saveable.
package hudson.model;

import java.io.IOException;

public interface Saveable {
    void save() throws IOException;
}
