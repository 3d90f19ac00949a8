// Stand-in for Jenkins core's hudson.init.InitMilestone: the start-up milestones, in order.
package hudson.init;

public enum InitMilestone {
    STARTED, PLUGINS_LISTED, PLUGINS_PREPARED, PLUGINS_STARTED, EXTENSIONS_AUGMENTED, SYSTEM_CONFIG_LOADED,
    SYSTEM_CONFIG_ADAPTED, JOB_LOADED, JOB_CONFIG_ADAPTED, COMPLETED
}
