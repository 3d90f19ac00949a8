/*
 * Base Jenkins trigger that watches a named Resource through its ResourceTriggerManager. Whenever
 * Jenkins asks for the project actions, the trigger adds itself to the manager or removes itself,
 * to match whether the job is enabled. checkForNewFiles asks the subclass for the current matches
 * and schedules a build when any match was not seen in the last recorded set. That set and the
 * next evaluation time are transient, so they start empty after a load.
 */
package com.alneren.resources;

import com.alneren.compiler.ValueCoercion;
import com.alneren.compiler.ValueExpression;

import hudson.model.AbstractProject;
import hudson.model.Action;
import hudson.model.Cause;
import hudson.triggers.Trigger;

import java.io.ObjectStreamException;
import java.nio.file.NoSuchFileException;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ResourceTrigger<R extends Resource, S> extends Trigger<AbstractProject<?,?>> {
    public final int interval;

    /**
     * Not saved, so it starts as null after a load until setNextEvaluation is called.
     */
    private transient Instant nextEvaluation;
    private transient Set<String> lastMatches;
    /**
     * Changed only through setActiveInManager. getProjectActions reads it so that it does not add
     * or remove the trigger twice.
     */
    private transient boolean activeInManager;

    public ResourceTrigger(int interval) {
        this.interval = interval;
        lastMatches = Collections.emptySet();
    }

    @Override
    public Collection<? extends Action> getProjectActions() {
        // Jenkins calls getProjectActions, and that call is also used here to keep the manager's
        // membership in line with the job's enabled state.
        ResourceTriggerManager<R, S> manager = getTriggerManager();
        if (manager != null && job != null) {
            if (job.isDisabled() && activeInManager) {
                manager.remove(this);  // Job disabled - stop monitoring
            }
            else if (!job.isDisabled() && !activeInManager) {
                manager.add(this);  // Job enabled - start monitoring
            }
        }
        return super.getProjectActions();
    }

    public Instant getNextEvaluation() {
        return nextEvaluation;
    }

    public void setNextEvaluation(Instant nextEvaluation) {
        this.nextEvaluation = nextEvaluation;
    }

    public Set<String> getLastMatches() {
        return lastMatches;
    }

    public void setLastMatches(Set<String> lastMatches) {
        // Keeps a copy, so later changes to the caller's set do not affect this trigger.
        this.lastMatches = new HashSet<>(lastMatches);
    }

    public void setActiveInManager(boolean activeInManager) {
        this.activeInManager = activeInManager;
    }

    public boolean equivalent(ResourceTrigger<?, ?> other) {
        // Compares only the job and the concrete trigger class; settings such as the location or
        // path are ignored.
        return job == other.job && this.getClass().equals(other.getClass());
    }

    public boolean detachedFromJob() {
        // Detached when the job is gone, or when the job's current trigger of this class is a
        // different instance, for example after the job was reconfigured.
        return job == null || job.getTrigger(getClass()) != this;
    }

    public void checkForNewFiles(ResourceTriggerManager<R, S> triggerManager) throws Exception {
        // Skips the check while the job is queued or building, and leaves lastMatches unchanged,
        // so anything new is picked up on a later check.
        if (job != null && job.isBuildable() && !job.isInQueue() && !job.isBuilding()) {
            List<String> matches = findMatchingItems(triggerManager);
            boolean success = true;
            // Only matches that were not seen before count; removals alone never start a build.
            // For example, a last set of {a,b} and current matches {b} start no build and record
            // {b}. A later {a,b} then starts a build.
            if (!matches.stream().allMatch(lastMatches::contains)) {
                Cause cause = new ResourceTriggerCause(triggerManager.getResource());
                success = job != null ? job.scheduleBuild(0, cause) : false;
            }
            // When scheduleBuild returns false, the old set is kept, so the same new matches
            // trigger another attempt at the next check.
            if (success) {
                lastMatches = new HashSet<>(matches);
            }
        }
    }

    @Override
    protected Object readResolve() throws ObjectStreamException {
        // The constructor does not run when the object is read back, so without this the transient
        // set would be null. An empty set makes every existing match count as new on the first
        // check.
        lastMatches = Collections.emptySet();
        return super.readResolve();
    }

    /**
     * Evaluates the value as an expression with no variables. An Exception result, or an empty or
     * null string, is reported as NoSuchFileException carrying the raw text, which subclasses
     * treat as having no matches.
     */
    protected static String evaluate(String value) throws NoSuchFileException {
        Object result = ValueExpression.evaluate(value, Collections.emptyMap());
        if (result instanceof Exception) {
            throw new NoSuchFileException(value);
        }
        else {
            String resultString = result != null ? ValueCoercion.asOutputString(result) : null;
            if (resultString == null || resultString.isEmpty()) {
                throw new NoSuchFileException(value);
            }
            return resultString;
        }
    }

    protected abstract ResourceTriggerManager<R, S> getTriggerManager();

    protected abstract List<String> findMatchingItems(ResourceTriggerManager<R, S> triggerManager) throws Exception;
}
