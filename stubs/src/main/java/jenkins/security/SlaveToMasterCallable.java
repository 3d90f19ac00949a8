// Stand-in for Jenkins core's jenkins.security.SlaveToMasterCallable: a callable sent from an agent to the controller.
package jenkins.security;

import hudson.remoting.Callable;

public abstract class SlaveToMasterCallable<V, T extends Throwable> implements Callable<V, T> {
}
