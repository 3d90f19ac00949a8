package com.alneren.remoting;

import com.alneren.JenkinsUtils;
import com.alneren.auth.ComputerAuthProperty;

import hudson.Launcher;
import hudson.model.Computer;
import hudson.model.queue.CauseOfBlockage;
import hudson.remoting.VirtualChannel;

import java.io.IOException;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;

/**
 * Handles connecting to a node and making remote calls.
 * 
 */
public class RemoteExecutor {
	/**
	 * Resolved again on every getChannel() call, so node lookup and access checks run once per
	 * remote call.
	 */
	private final Supplier<VirtualChannel> channelSupplier;
	
	/**
	 * Creates an executor that runs commands on the channel of the given launcher.
	 */
	public static RemoteExecutor create(Launcher launcher) {
		// Uses the launcher's channel as is, with no node or user checks.
		return new RemoteExecutor(launcher::getChannel);
	}
	
	/**
	 * Creates an executor that runs commands on the named node.
	 * 
	 * @param node
	 *            The name of the node to connect to.
	 * @return The executor, or null if the node name is null or empty.
	 */
	public static RemoteExecutor create(String node) {
		if (StringUtils.isEmpty(node)) {
			return null;
		} else {
			// Checks run in order: the name must be known, the node must be online, then any
			// per-node user restriction applies.
			return new RemoteExecutor(() -> {
				Computer computer = JenkinsUtils.getComputer(node);
				
				if (computer == null) {
					throw new RuntimeException(String.format("%s is not a recognised node name", node));
				} else if (computer.isOffline()) {
					throw new RuntimeException(String.format("%s is offline", computer.getName()));
				} else {
					ComputerAuthProperty property = ComputerAuthProperty.get(computer);
					
					if (property != null) {
						String activeUserId = RemoteUserContext.getUserId();
						// A null reason means access is allowed.
						CauseOfBlockage deniedAccessReason = property.canUserAccess(activeUserId);
						
						if (deniedAccessReason != null) {
							throw new RuntimeException(deniedAccessReason.toString());
						}
					}
					return computer.getChannel();
				}
			});
		}
	}
	
	private RemoteExecutor(Supplier<VirtualChannel> channelSupplier) {
		this.channelSupplier = channelSupplier;
	}
	
	public VirtualChannel getChannel() {
		return channelSupplier.get();
	}
	
	/**
	 * Runs a one-parameter callable on the agent.
	 * 
	 * @param function
	 *            The callable to run.
	 * @param p
	 *            The parameter to pass to the function.
	 * @return The value returned by the function.
	 * @throws IOException
	 */
	public <P, R> R call(RemoteCallable.Function<P, R> function, P p) throws IOException {
		try {
			// Unknown, offline or denied nodes raise RuntimeException from getChannel(), which
			// propagates unwrapped.
			return getChannel().call(new RemoteCallable<>(function, p));
		} catch (InterruptedException e) {
			// Interruption surfaces as IOException, so callers handle a single checked type.
			throw new IOException(e);
		}
	}
	
	/**
	 * Runs a two-parameter callable on the agent.
	 * 
	 * @param function
	 *            The callable to run.
	 * @param p1
	 *            The first parameter to pass to the function.
	 * @param p2
	 *            The second parameter to pass to the function.
	 * @return The value returned by the function.
	 * @throws IOException
	 */
	public <P1, P2, R> R call(RemoteCallable2.Function<P1, P2, R> function, P1 p1, P2 p2) throws IOException {
		try {
			return getChannel().call(new RemoteCallable2<>(function, p1, p2));
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Runs a three-parameter callable on the agent.
	 * 
	 * @param function
	 *            The callable to run.
	 * @param p1
	 *            The first parameter to pass to the function.
	 * @param p2
	 *            The second parameter to pass to the function.
	 * @param p3
	 *            The third parameter to pass to the function.
	 * @return The value returned by the function.
	 * @throws IOException
	 */
	public <P1, P2, P3, R> R call(RemoteCallable3.Function<P1, P2, P3, R> function, P1 p1, P2 p2, P3 p3) throws IOException {
		try {
			return getChannel().call(new RemoteCallable3<>(function, p1, p2, p3));
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
}
