package com.alneren.remoting;

import java.io.IOException;
import java.io.Serializable;

import jenkins.security.MasterToSlaveCallable;

/**
 * A remote callable that calls a one-parameter function returning some value.
 * 
 * @param <P>
 *            The parameter type.
 * @param <R>
 *            The return type.
 * 
 */
public class RemoteCallable<P, R> extends MasterToSlaveCallable<R, IOException> implements Serializable {
	private static final long serialVersionUID = 5543049655931838327L;
	
	/**
	 * The function and its parameter are serialized to the agent, so a lambda passed here may
	 * capture only serializable values.
	 */
	private final Function<P, R> function;
	private final P param;
	
	public RemoteCallable(Function<P, R> function, P param) {
		this.function = function;
		this.param = param;
	}
	
	@Override
	public R call() throws IOException {
		// Runs on the agent side of the channel.
		return function.call(param);
	}
	
	@FunctionalInterface
	public interface Function<P, R> extends Serializable {
		public R call(P param) throws IOException;
	}
}
