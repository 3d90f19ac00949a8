/*
 * Keeps per-conversation sessions in a static cache keyed by id, user and type, each holding the
 * chat history and the user who created it. Every new session starts a thread that removes it
 * after an hour without use and then aborts its interactive job as that owner. The flush methods
 * coordinate a caller waiting in startOutputThread with the worker producing output. Each worker
 * has a latch, and flushing counts latches down to release the waiting callers.
 */
package com.alneren.ai;

import com.alneren.auth.AuthUtils;

import hudson.model.User;
import hudson.security.ACLContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class ControllerSession {
	/**
	 * One hour: 60 × 60 × 1000 ms.
	 */
	private static final long EXPIRE_AGE_MILLISECONDS = 60 * 60 * 1000;
	private static final Map<String, ControllerSession> cache = new HashMap<>();

	private final String key;
	private final JSONArray threadMessages;
	private final User owner;
	private final Thread expiryThread;
	private final ThreadLocal<Boolean> flushOutputAtEndOfThread = new ThreadLocal<>();
	private final List<CountDownLatch> flushOutputEvents = new ArrayList<>();
	private long lastUsedTime;

	/**
	 * A null id or user gives no session. Otherwise the session is fetched or created, and its use
	 * time is updated under the cache lock that the expiry thread also takes.
	 */
	public static ControllerSession get(String id, String user, String type) {
		if (id == null || user == null) {
			return null;
		}
		String key = String.format("%s:%s:%s", id, user, type);
		synchronized (cache) {
			ControllerSession session = cache.get(key);

			if (session == null) {
				session = new ControllerSession(key);
				cache.put(key, session);
			}

			session.lastUsedTime = System.currentTimeMillis();
			return session;
		}
	}

	/*
	 * Ends the session immediately, aborting its interactive job instead of
	 * waiting for the session to expire.
	 */
	public static void abort(String id, String user, String type) {
		if (id == null || user == null) {
			return;
		}
		String key = String.format("%s:%s:%s", id, user, type);

		synchronized (cache) {
			// Only a cached session is aborted. Removing it before interrupting its expiry thread
			// makes that thread exit without aborting again.
			if (cache.containsKey(key)) {
				InteractiveIO.abortSession(key);
				cache.remove(key).endExpiryThread();
			}
		}
	}

	public ControllerSession(String key) {
		this.key = key;
		threadMessages = new JSONArray();
		// The creating user is kept so the expiry thread can later abort the job with that user's
		// permissions.
		owner = User.current();
		expiryThread = new Thread(this::checkForExpiry);
		expiryThread.start();
	}

	public String getKey() {
		return key;
	}

	public void addMessageToThread(String content, String role) {
		JSONObject message = new JSONObject();
		message.put("content", content);
		message.put("role", role);
		threadMessages.add(message);
	}

	public JSONArray getThreadMessages() {
		return threadMessages;
	}

	/**
	 * The caller blocks until the latch is counted down by a flush from any thread, or by the
	 * worker's end while its flag is still true. An interrupt ends the wait early.
	 */
	public void startOutputThread(Runnable runnable) {
		CountDownLatch flushOutputEvent = new CountDownLatch(1);

		synchronized (flushOutputEvents) {
			flushOutputEvents.add(flushOutputEvent);
		}

		User user = User.current();
		Thread thread = new Thread(() -> {
			// Each worker starts with the flag true. A flushOutputOnExit(false) inside the
			// runnable leaves the latches for a later flush.
			flushOutputAtEndOfThread.set(true);
			try (ACLContext context = AuthUtils.runAs(user)) {
				runnable.run();
			} finally {
				if (flushOutputAtEndOfThread.get()) {
					flushOutput();
				}
			}
		});
		thread.start();

		try {
			flushOutputEvent.await();
		} catch (InterruptedException ex) {
			// ignore
		}
	}

	public void flushOutputOnExit(boolean flush) {
		flushOutputAtEndOfThread.set(flush);
	}

	public void flushOutput() {
		synchronized (flushOutputEvents) {
			flushOutputEvents.forEach(CountDownLatch::countDown);
			flushOutputEvents.clear();
		}
	}

	public void flushOutputAwaitingInput() {
		synchronized (flushOutputEvents) {
			// Releases all but the newest latch when more than one waits. Three latches release
			// the first two and keep the third; a single latch is released.
			int eventsToKeep = flushOutputEvents.size() > 1 ? 1 : 0;

			while (flushOutputEvents.size() > eventsToKeep) {
				flushOutputEvents.remove(0).countDown();
			}
		}
	}

	public void keepAlive() {
		synchronized (cache) {
			lastUsedTime = System.currentTimeMillis();
		}
	}

	private void endExpiryThread() {
		expiryThread.interrupt();
	}

	private void checkForExpiry() {
		try {
			for (;;) {
				long currentTime = System.currentTimeMillis();
				long timeToExpiry;

				synchronized (cache) {
					if (!cache.containsKey(key)) {
						// Throwing reuses the catch path, so a session removed by abort ends
						// without aborting its job a second time.
						throw new InterruptedException(); // ending session early
					}
					long age = (currentTime - lastUsedTime);
					timeToExpiry = EXPIRE_AGE_MILLISECONDS - age;

					// An expired session is removed under the lock, and the job is aborted outside
					// it as the owner.
					if (timeToExpiry <= 0) {
						cache.remove(key);
						break;
					}
				}
								
				// Sleeps for the remaining time and then checks again, since get or keepAlive may
				// have renewed the session meanwhile.
				Thread.sleep(timeToExpiry);
			}

			try (ACLContext context = AuthUtils.runAs(owner)) {
				InteractiveIO.abortSession(key);
			}
		} catch (InterruptedException ex) {
			// session ends
		}
	}
}
