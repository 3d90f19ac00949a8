// Stand-in for Jenkins core's jenkins.security.MasterToSlaveCallable: a callable sent from the controller to an agent.
package jenkins.security;

import hudson.remoting.Callable;

public abstract class MasterToSlaveCallable<V, T extends Throwable> implements Callable<V, T> {
}
