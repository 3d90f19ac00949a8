package com.alneren.remoting;

import java.io.IOException;
import java.io.Serializable;

import jenkins.security.MasterToSlaveCallable;

/**
 * A remote callable that calls a three-parameter function returning some value.
 * 
 * @param <P1>
 *            The first parameter type.
 * @param <P2>
 *            The second parameter type.
 * @param <P3>
 *            The third parameter type.
 * @param <R>
 *            The return type.
 */
public class RemoteCallable3<P1, P2, P3, R> extends MasterToSlaveCallable<R, IOException> implements Serializable {
	private static final long serialVersionUID = 9003714527533293465L;
	
	/**
	 * The function and all three parameters are serialized to the agent, so a lambda passed here
	 * may capture only serializable values.
	 */
	private final Function<P1, P2, P3, R> function;
	private final P1 param1;
	private final P2 param2;
	private final P3 param3;
	
	public RemoteCallable3(Function<P1, P2, P3, R> function, P1 param1, P2 param2, P3 param3) {
		this.function = function;
		this.param1 = param1;
		this.param2 = param2;
		this.param3 = param3;
	}
	
	@Override
	public R call() throws IOException {
		// Runs on the agent side of the channel.
		return function.call(param1, param2, param3);
	}
	
	@FunctionalInterface
	public interface Function<P1, P2, P3, R> extends Serializable {
		public R call(P1 param1, P2 param2, P3 param3) throws IOException;
	}
}
