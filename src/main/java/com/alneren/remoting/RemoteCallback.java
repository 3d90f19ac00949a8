package com.alneren.remoting;

import hudson.remoting.Channel;

import java.io.Serializable;
import java.util.UUID;

import jenkins.security.SlaveToMasterCallable;

/**
 * Serializable reference to a callback function on the master node.
 * 
 * @param <P>
 *            The type of parameter the callback accepts.
 * @param <R>
 *            The type of value the callback returns.
 */
public class RemoteCallback<P, R> implements Serializable {
	private static final long serialVersionUID = -6786462769225109486L;
	
	/**
	 * Only the two IDs travel over the channel; the function itself stays in the RemoteCallbacks
	 * on the master.
	 */
	private final UUID instanceId;
	private final UUID callbackId;
	
	/**
	 * Creates a new RemoteCallback instance with the specified IDs.
	 * 
	 * @param instanceId
	 *            The ID of the instance that owns the callback.
	 * @param callbackId
	 *            The ID of the callback.
	 */
	public RemoteCallback(UUID instanceId, UUID callbackId) {
		this.instanceId = instanceId;
		this.callbackId = callbackId;
	}
	
	/**
	 * Executes the callback on the master node with the specified parameter, returning any result. This method can be
	 * called either on the master node or in a remote channel.
	 * 
	 * @param param
	 *            The parameter to pass to the callback.
	 * @return The return value of the callback.
	 * @throws Exception
	 */
	public R call(P param) throws Exception {
		// A null channel means the code is already running on the master, so the callback is
		// invoked directly. Otherwise the call is sent back over the channel.
		Channel channel = Channel.current();
		
		if (channel == null) {
			return RemoteCallbacks.call(instanceId, callbackId, param);
		} else {
			return channel.call(new Callable<P, R>(instanceId, callbackId, param));
		}
	}
	
	/**
	 * Runs on the master and finds the callback by its IDs. The parameter must be serializable to
	 * make the trip.
	 */
	private static class Callable<P, R> extends SlaveToMasterCallable<R, Exception> {
		private static final long serialVersionUID = 5245956358317697103L;
		
		private final UUID instanceId;
		private final UUID callbackId;
		private final P param;
		
		public Callable(UUID instanceId, UUID callbackId, P param) {
			this.instanceId = instanceId;
			this.callbackId = callbackId;
			this.param = param;
		}
		
		@Override
		public R call() throws Exception {
			return RemoteCallbacks.call(instanceId, callbackId, param);
		}
	}
}
