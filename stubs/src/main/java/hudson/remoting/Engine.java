// Stand-in for Jenkins remoting's hudson.remoting.Engine: the agent process; agents are not rebuilt, so
// current() is null and code falls back to the controller's folders.
package hudson.remoting;

import java.nio.file.Path;

public abstract class Engine {
    public Path workDir;

    public static Engine current() {
        return null;
    }
}
