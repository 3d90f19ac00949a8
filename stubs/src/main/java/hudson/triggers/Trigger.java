// Stand-in for Jenkins core's hudson.triggers.Trigger: starts builds of a job on a crontab schedule
// (the stand-in's host checks every trigger each minute while it serves).
package hudson.triggers;

import hudson.model.Action;
import hudson.model.Describable;
import hudson.model.Item;
import hudson.scheduler.CronTabList;

import java.io.ObjectStreamException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;

public abstract class Trigger<J extends Item> implements Describable<Trigger<?>> {
    protected final String spec;
    protected transient CronTabList tabs;
    protected transient J job;

    protected Trigger(String cronTabSpec) {
        this.spec = cronTabSpec;
        this.tabs = CronTabList.create(cronTabSpec, null);
    }

    protected Trigger() {
        this("");
    }

    public String getSpec() {
        return spec;
    }

    public void start(J project, boolean newInstance) {
        this.job = project;
        this.tabs = CronTabList.create(spec == null ? "" : spec, project.getFullName());
    }

    public void stop() {
    }

    public void run() {
    }

    public Collection<? extends Action> getProjectActions() {
        return Collections.emptyList();
    }

    /** Runs this trigger when its schedule matches the given minute. */
    public void checkSchedule(Calendar cal) {
        if (tabs != null && tabs.check(cal)) run();
    }

    @Override
    public TriggerDescriptor getDescriptor() {
        return (TriggerDescriptor) jenkins.model.Jenkins.get().getDescriptorOrDie(getClass());
    }

    protected Object readResolve() throws ObjectStreamException {
        tabs = CronTabList.create(spec == null ? "" : spec, null);
        return this;
    }
}
