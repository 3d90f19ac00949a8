package com.alneren.remoting;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * Executes callbacks on the master node using a RemoteCallback.
 * 
 * Contains a map of callbacks registered by a call to ::register, for which RemoteCallbacks on a remote or master node
 * can connect back to in order to execute the callbacks. As the active instance is stored in a ThreadLocal, this
 * instance must be created just before the RemoteCallback is generated, and must remain open while any
 * RemoteCallback may still be called.
 * 
 */
public class RemoteCallbacks implements Closeable {
	/**
	 * Inheritable, so threads started after create() see the same instance and can register
	 * callbacks.
	 */
	private static ThreadLocal<RemoteCallbacks> activeInstance = new InheritableThreadLocal<>();
	/**
	 * Lets calls arriving over a channel find their instance by ID. Writes happen under the class
	 * lock.
	 */
	private static Map<UUID, RemoteCallbacks> allInstances = new HashMap<>();
	
	private final Map<UUID, Function<?, ?>> callbacks = new HashMap<>();
	private final UUID id = UUID.randomUUID();
	
	/**
	 * Creates a new RemoteCallbacks instance.
	 * 
	 * @return the new instance.
	 */
	public static RemoteCallbacks create() {
		return new RemoteCallbacks();
	}
	
	/**
	 * Creates a new RemoteCallbacks instance. Once created, RemoteCallback instances may be obtained by calls to
	 * register.
	 */
	private RemoteCallbacks() {
		synchronized (RemoteCallbacks.class) {
			activeInstance.set(this);
			allInstances.put(id, this);
		}
	}
	
	/**
	 * Closes this instance, removing any associated callbacks.
	 */
	@Override
	public void close() throws IOException {
		synchronized (RemoteCallbacks.class) {
			allInstances.remove(id);
			// remove() clears only the calling thread's value, so close() belongs on the thread
			// that created the instance.
			activeInstance.remove();
		}
	}
	
	/**
	 * Registers the given callback function to an active RemoteCallbacks instance for the current thread, and returns a
	 * RemoteCallback that should be called to execute the callback. If no RemoteCallbacks instance is active for the
	 * current thread, this method returns null.
	 * 
	 * @param callback
	 *            The callback to register.
	 * @return The new RemoteCallback.
	 */
	public static <P, R> RemoteCallback<P, R> register(Function<P, R> callback) {
		RemoteCallbacks instance = activeInstance.get();
		
		// No instance was created on this thread or its parent thread.
		if (instance == null) {
			return null;
		} else {
			UUID callbackId = UUID.randomUUID();
			
			// Each registration gets a fresh ID, so one function registered twice yields two
			// distinct callbacks.
			instance.callbacks.put(callbackId, callback);
			
			return new RemoteCallback<>(instance.id, callbackId);
		}
	}
	
	/**
	 * Calls a callback and returns the result.
	 * 
	 * @param instanceId
	 *            The ID of the instance that owns the callback.
	 * @param callbackId
	 *            The ID of the callback.
	 * @param param
	 *            The parameter to pass to the callback.
	 * @return The return value.
	 * @throws Exception
	 */
	public static <P, R> R call(UUID instanceId, UUID callbackId, P param) throws Exception {
		// After close(), or for an unknown ID, the instance or callback is null, and the call
		// throws NullPointerException.
		RemoteCallbacks instance = allInstances.get(instanceId);
		@SuppressWarnings("unchecked")
		Function<P, R> callback = (Function<P, R>) instance.callbacks.get(callbackId);
		
		return callback.apply(param);
	}
}
