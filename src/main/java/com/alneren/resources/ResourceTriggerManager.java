package com.alneren.resources;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Background thread that queries a particular resource and dispatches the handlers of any trigger that
 * has a match.
 * @param <R> Type of resource this manager supports.
 * @param <S> Type of state that is shared among all triggers associated with this resource.
 */
public class ResourceTriggerManager<R extends Resource, S> extends Thread {
	private static final Logger LOGGER = Logger.getLogger(ResourceTriggerManager.class.getName());
	
	private final R resource;
	private final Random random = new Random();
	private final Clock clock = Clock.systemUTC();
	private final List<ResourceTrigger<R, S>> triggers = new ArrayList<>();
	/**
	 * Triggers are ordered by next evaluation time, so poll() always returns the trigger that is
	 * due soonest.
	 */
	private final Queue<ResourceTrigger<R, S>> triggerQueue = new PriorityBlockingQueue<>(10, ResourceTriggerManager::orderByNextEvaluation);
	private CountDownLatch triggerQueueUpdated = new CountDownLatch(1);
	private S sharedState = null;
	
	public ResourceTriggerManager(R resource) {
		this.resource = resource;
		// The thread starts from the constructor and run never returns, so polling begins as soon
		// as the manager exists.
		start();
	}
	
	public R getResource() {
		return resource;
	}
	
	public S getSharedState() {
		return sharedState;
	}
	
	public void setSharedState(S sharedState) {
		this.sharedState = sharedState;
	}
	
	@Override
	public void run() {
		while (true) {
			ResourceTrigger<R, S> trigger = triggerQueue.poll();
			try {
				if (trigger == null) {
					triggerQueueUpdated.await();
				} else {
					// Milliseconds until this trigger is due. For example, due at 10_000 ms with
					// the clock at 9_400 ms gives 600. Zero or less means it is overdue and runs
					// at once.
					long timeout = trigger.getNextEvaluation().toEpochMilli() - clock.instant().toEpochMilli();
					//noinspection StatementWithEmptyBody
					if (timeout > 0 && triggerQueueUpdated.await(timeout, TimeUnit.MILLISECONDS)) {
						// new trigger added during wait
					} else {
						// A latch released during the wait means the queue changed. The trigger is
						// requeued in finally and the head is polled again, because a sooner
						// trigger may have arrived.
						if (trigger.detachedFromJob()) {
							remove(trigger);
						} else {
							// The next time is set before the check, so a slow or failing check
							// still waits one full interval before running again.
							trigger.setNextEvaluation(clock.instant().plusSeconds(trigger.interval));
							trigger.checkForNewFiles(this);
						}
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Error evaluating resource trigger", e);
			} finally {
				// Only triggers still registered are requeued, so removed ones drop out here. A
				// released latch is replaced under the same lock that add and remove hold when
				// counting it down.
				synchronized (triggers) {
					if (trigger != null && triggers.contains(trigger)) {
						triggerQueue.add(trigger);
					}
					if (triggerQueueUpdated.getCount() == 0) {
						// now wait for trigger queue to change
						triggerQueueUpdated = new CountDownLatch(1);
					}
				}
			}
		}
	}
	
	public void add(ResourceTrigger<R, S> trigger) {
		synchronized (triggers) {
			// check for an existing version of this trigger (e.g. on re-save of a job)
			Optional<ResourceTrigger<R, S>> existingTrigger = triggers.stream().filter(trigger::equivalent).findAny();
			if (existingTrigger.isPresent()) {
				// Matches already seen by the old trigger carry over to its replacement.
				trigger.setLastMatches(existingTrigger.get().getLastMatches());
			}
			
			// first evaluation should happen after a random short delay
			int initialDelay = random.nextInt(trigger.interval);
			// nextInt needs interval > 0. The delay runs from 0 to interval-1 seconds, which
			// spreads out the first checks of many triggers.
			trigger.setNextEvaluation(clock.instant().plusSeconds(initialDelay));
			
			// start watching trigger
			triggers.add(trigger);
			triggerQueue.add(trigger);
			triggerQueueUpdated.countDown();
			trigger.setActiveInManager(true);
			
			// stop watching the old trigger if job was updated
			if (existingTrigger.isPresent()) {
				// The old trigger is removed only after the new one is added, so the list never
				// empties here and the shared state stays open.
				remove(existingTrigger.get());
			}
		}
	}
	
	public void remove(ResourceTrigger<R, S> trigger) {
		synchronized (triggers) {
			triggers.remove(trigger);
			trigger.setActiveInManager(false);
			// A trigger missing from the queue is being held by the thread. Releasing the latch
			// wakes the thread so finally sees the trigger gone and does not requeue it.
			if (!triggerQueue.remove(trigger)) {
				// force trigger thread to recheck trigger queue
				triggerQueueUpdated.countDown();
			}
			
			// close shared state when removing final trigger
			if (triggers.isEmpty() && sharedState != null) {
				if (sharedState instanceof AutoCloseable) {
					try {
						((AutoCloseable) sharedState).close();
					} catch (Exception e) {
						LOGGER.log(Level.WARNING, "Error closing shared state", e);
					}
				}
				sharedState = null;
			}
		}
	}
	
	private static int orderByNextEvaluation(ResourceTrigger<?, ?> r1, ResourceTrigger<?, ?> r2) {
		return r1.getNextEvaluation().compareTo(r2.getNextEvaluation());
	}
}
