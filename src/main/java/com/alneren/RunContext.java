/*
 * Keeps the current Run and build listener in inheritable thread-locals, so code on this thread
 * and on threads it starts can reach them. startRun also opens a remote user context for the run,
 * and closing the returned Closeable clears all three in reverse order.
 */
package com.alneren;

import com.alneren.remoting.RemoteUserContext;

import hudson.model.BuildListener;
import hudson.model.Run;

import java.io.Closeable;

public class RunContext
{
    private static ThreadLocal<Run<?,?>> activeRun = new InheritableThreadLocal<>();
    private static ThreadLocal<BuildListener> activeListener = new InheritableThreadLocal<>();


    public static Closeable startRun(Run<?,?> run)
    {
        // Starts a run with no listener, so getActiveListener returns null.
        return startRun(run, null);
    }


    public static Closeable startRun(Run<?,?> run, BuildListener listener)
    {
        Closeable userContext = RemoteUserContext.create(run);
        activeRun.set(run);
        activeListener.set(listener);
        return () -> {
            activeListener.remove();
            activeRun.remove();
            userContext.close();
        };
    }


    public static Run<?,?> getActiveRun()
    {
        return activeRun.get();
    }


    public static BuildListener getActiveListener()
    {
        return activeListener.get();
    }
}
