// Stand-in for Jenkins core's hudson.model.JobPropertyDescriptor.
package hudson.model;

public abstract class JobPropertyDescriptor extends Descriptor<JobProperty<?>> {
    protected JobPropertyDescriptor() {
    }

    protected JobPropertyDescriptor(Class<? extends JobProperty<?>> clazz) {
        super(clazz);
    }

    public boolean isApplicable(Class<? extends Job> jobType) {
        // Always true here; Jenkins matches the job type against the property class's JobProperty
        // type argument.
        return true;
    }
}
