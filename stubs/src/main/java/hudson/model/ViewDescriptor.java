// Stand-in for Jenkins core's hudson.model.ViewDescriptor.
package hudson.model;

public abstract class ViewDescriptor extends Descriptor<View> {
    protected ViewDescriptor() {
    }
}
