// Stand-in for Jenkins core's hudson.model.ViewPropertyDescriptor.
package hudson.model;

public abstract class ViewPropertyDescriptor extends Descriptor<ViewProperty> {
    public ViewProperty newInstance(View view) {
        return null;
    }

    public boolean isEnabledFor(View view) {
        return true;
    }
}
