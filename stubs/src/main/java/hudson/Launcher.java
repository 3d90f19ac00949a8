// Stand-in for Jenkins core's hudson.Launcher: here every build runs on the controller, in this JVM.
package hudson;

import hudson.model.TaskListener;
import hudson.remoting.VirtualChannel;

public abstract class Launcher {
    protected final TaskListener listener;

    protected Launcher(TaskListener listener) {
        this.listener = listener;
    }

    public TaskListener getListener() {
        return listener;
    }

    public VirtualChannel getChannel() {
        return hudson.remoting.LocalChannel.INSTANCE;
    }

    public boolean isUnix() {
        return java.io.File.pathSeparatorChar == ':';
    }

    public static class LocalLauncher extends Launcher {
        public LocalLauncher(TaskListener listener) {
            super(listener);
        }
    }
}
