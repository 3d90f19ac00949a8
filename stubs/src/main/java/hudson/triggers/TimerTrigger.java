// Stand-in for Jenkins core's hudson.triggers.TimerTrigger: builds periodically ("Build periodically").
package hudson.triggers;

import hudson.Extension;
import hudson.model.AbstractProject;
import hudson.model.BuildableItem;
import hudson.model.Cause;
import hudson.model.Item;

public class TimerTrigger extends Trigger<BuildableItem> {
    public TimerTrigger(String spec) {
        super(spec);
    }

    @Override
    public void run() {
        if (job != null) job.scheduleBuild(0, new TimerTriggerCause());
    }

    public static class TimerTriggerCause extends Cause {
        @Override
        public String getShortDescription() {
            return "Started by timer";
        }
    }

    @Extension
    public static class DescriptorImpl extends TriggerDescriptor {
        public DescriptorImpl() {
            super(TimerTrigger.class);
        }

        @Override
        public boolean isApplicable(Item item) {
            // Only AbstractProject items qualify here; Jenkins accepts any BuildableItem.
            return item instanceof AbstractProject;
        }
    }
}
