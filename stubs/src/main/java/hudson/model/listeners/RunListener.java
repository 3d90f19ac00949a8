// Stand-in for Jenkins core's hudson.model.listeners.RunListener: told of every build's life cycle;
// its type argument limits it to builds of that class.
package hudson.model.listeners;

import hudson.Launcher;
import hudson.model.AbstractBuild;
import hudson.model.BuildListener;
import hudson.model.Environment;
import hudson.model.Run;
import hudson.model.TaskListener;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

public abstract class RunListener<R extends Run> {
    private static final Logger LOGGER = Logger.getLogger(RunListener.class.getName());

    public final Class<R> targetType;

    @SuppressWarnings("unchecked")
    protected RunListener() {
        Type t = getClass().getGenericSuperclass();
        while (!(t instanceof ParameterizedType)) t = ((Class<?>) t).getGenericSuperclass();
        Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
        targetType = (Class<R>) (arg instanceof Class ? arg : ((ParameterizedType) arg).getRawType());
    }

    public void onStarted(R r, TaskListener listener) {
    }

    public void onCompleted(R r, TaskListener listener) {
    }

    public void onFinalized(R r) {
    }

    public Environment setUpEnvironment(AbstractBuild build, Launcher launcher, BuildListener listener)
            throws IOException, InterruptedException, Run.RunnerAbortedException {
        return new Environment() {
        };
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<RunListener<Run<?, ?>>> all() {
        Jenkins jenkins = Jenkins.getInstanceOrNull();
        return jenkins == null ? new ArrayList<>() : (List) jenkins.getExtensionList(RunListener.class);
    }

    private interface Event {
        void fire(RunListener<Run<?, ?>> l);
    }

    private static void fire(Run<?, ?> r, Event e) {
        for (RunListener<Run<?, ?>> l : all()) {
            if (l.targetType.isInstance(r)) {
                try {
                    e.fire(l);
                } catch (RuntimeException x) {
                    LOGGER.log(Level.WARNING, "RunListener failed", x);
                }
            }
        }
    }

    public static void fireStarted(Run<?, ?> r, TaskListener listener) {
        fire(r, l -> l.onStarted(r, listener));
    }

    public static void fireCompleted(Run<?, ?> r, TaskListener listener) {
        fire(r, l -> l.onCompleted(r, listener));
    }

    public static void fireFinalized(Run<?, ?> r) {
        fire(r, l -> l.onFinalized(r));
    }
}
