package com.alneren;

import hudson.Extension;
import hudson.model.AbstractProject;
import hudson.model.Action;
import hudson.model.Api;
import hudson.model.TopLevelItem;
import hudson.model.TransientViewActionFactory;
import hudson.model.View;
import hudson.scheduler.CronTab;
import hudson.scheduler.CronTabList;
import hudson.security.ACL;
import hudson.security.AccessControlled;
import hudson.triggers.TimerTrigger;
import hudson.triggers.Trigger;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Vector;
import java.util.stream.Collectors;

import jenkins.model.ParameterizedJobMixIn;

import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;

/**
 * Action for views that lists jobs with their next scheduled execution.
 * 
 */
@ExportedBean
public class NextExecutionViewAction implements Action, AccessControlled {

    /** The exported {@link Build} instance. */
    @ExportedBean(defaultVisibility = 2)
    public static class Build {

        /** The build name. */
        @Exported
        public final String name;

        /** The next build date & time (in ms). */
        @Exported
        public final long time;

        /**
         * Constructor. Extracts essential data of the given triggered job.
         * 
         * @param job
         *            The appropriate job.
         * @param time
         *            The time of next build.
         */
        Build(ParameterizedJobMixIn.ParameterizedJob<?, ?> job, Calendar time) {
            this.name = job.getName();
            this.time = time.getTimeInMillis();
        }

    }

    /** Factory class for creating actions. */
    @Extension
    public static class ActionFactory extends TransientViewActionFactory {

        @Override
        public List<Action> createFor(View view) {
            // Each view gets exactly one instance, so the API lives under that view's URL.
            return Collections.<Action>singletonList(new NextExecutionViewAction(view));
        }

    }

    /** The view associated with this action. */
    private final View view;

    /**
     * Constructor.
     * 
     * @param view The view.
     */
    public NextExecutionViewAction(View view) {
        this.view = view;
    }

    // Interface methods ---------------------------------------------------- //

    public Api getApi() {
        return new Api(this);
    }

    @Override
    public ACL getACL() {
        // Permissions are those of the view, so read access to the view covers this data.
        return view.getACL();
    }

    @Override
    public String getDisplayName() {
        // A null display name and icon keep the action out of the side panel while its URL stays
        // reachable.
        return null;
    }

    @Override
    public String getIconFileName() {
        return null;
    }

    @Override
    public String getUrlName() {
        return "nextExecutions";
    }

    // Getters -------------------------------------------------------------- //

    /**
     * Gets the list of enabled jobs with their next timer-triggered execution.
     * 
     * @return the builds.
     */
    @Exported
    @SuppressWarnings("unchecked")
    public List<Build> getBuilds() {

        // The enabled check runs on the raw item before the cast, and jobs without any usable
        // timer schedule drop out as null.
        return view.getAllItems().stream().filter(ParameterizedJobMixIn.ParameterizedJob.class::isInstance)
                .filter(NextExecutionViewAction::isEnabled).map(ParameterizedJobMixIn.ParameterizedJob.class::cast)
                .map(NextExecutionViewAction::getNextBuild).filter(Objects::nonNull).collect(Collectors.toList());
    }

    // Utility methods ------------------------------------------------------ //

    /**
     * Gets the next build for a given job.
     * 
     * @param job
     *            The job.
     */
    private static Build getNextBuild(ParameterizedJobMixIn.ParameterizedJob<?, ?> job) {

        try {
            // The cron tabs are not publicly accessible, so they are read via reflection.
            Field triggerTabsField = Trigger.class.getDeclaredField("tabs");
            triggerTabsField.setAccessible(true);
            Field cronTabsField = CronTabList.class.getDeclaredField("tabs");
            cronTabsField.setAccessible(true);

            // Earliest next time across all timer triggers and all of their cron lines.
            Calendar bestTime = null;

            for (Trigger<?> trigger : job.getTriggers().values()) {

                if (trigger instanceof TimerTrigger) {
                    // A failure while reading one trigger skips only that trigger. Times already
                    // found from others still count.
                    try {
                        CronTabList cronTabList = (CronTabList) triggerTabsField.get(trigger);
                        @SuppressWarnings("unchecked")
                        Vector<CronTab> cronTabs = (Vector<CronTab>) cronTabsField.get(cronTabList);
                        for (CronTab cronTab : cronTabs) {
                            TimeZone tz = cronTab.getTimeZone();
                            // A cron line without its own time zone is evaluated in the JVM
                            // default zone.
                            if (tz == null) tz = TimeZone.getDefault();
                            // Rounds "now" up to the next time this cron line matches.
                            Calendar cronTime = cronTab.ceil(new GregorianCalendar(tz));
                            // Calendar comparison is by instant, so lines in different time zones
                            // compare correctly.
                            if (bestTime == null || cronTime.compareTo(bestTime) < 0) bestTime = cronTime;
                        }
                    } catch (RuntimeException | IllegalAccessException e) {
                        // Some internal error occurred; just try the next trigger.
                    }
                }
            }

            return bestTime != null ? new Build(job, bestTime) : null;

        } catch (NoSuchFieldException | SecurityException e) {
            return null;
        }
    }

    /**
     * Determines whether a given job is enabled.
     * 
     * @param item
     *            The job.
     */
    private static boolean isEnabled(TopLevelItem item) {

        // Only AbstractProject exposes a disabled flag here; every other job type counts as
        // enabled.
        if (item instanceof AbstractProject) {
            return !((AbstractProject<?, ?>) item).isDisabled();
        }

        return true;
    }
}
