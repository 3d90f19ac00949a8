package com.alneren.remoting;

import java.io.IOException;
import java.io.Serializable;

import jenkins.security.MasterToSlaveCallable;

/**
 * A remote callable that calls a two-parameter function returning some value.
 * 
 * @param <P1>
 *            The first parameter type.
 * @param <P2>
 *            The second parameter type.
 * @param <R>
 *            The return type.
 */
public class RemoteCallable2<P1, P2, R> extends MasterToSlaveCallable<R, IOException> implements Serializable {
	private static final long serialVersionUID = 7332017464211630424L;
	
	/**
	 * The function and both parameters are serialized to the agent, so a lambda passed here may
	 * capture only serializable values.
	 */
	private final Function<P1, P2, R> function;
	private final P1 param1;
	private final P2 param2;
	
	public RemoteCallable2(Function<P1, P2, R> function, P1 param1, P2 param2) {
		this.function = function;
		this.param1 = param1;
		this.param2 = param2;
	}
	
	@Override
	public R call() throws IOException {
		// Runs on the agent side of the channel.
		return function.call(param1, param2);
	}
	
	@FunctionalInterface
	public interface Function<P1, P2, R> extends Serializable {
		public R call(P1 param1, P2 param2) throws IOException;
	}
}
