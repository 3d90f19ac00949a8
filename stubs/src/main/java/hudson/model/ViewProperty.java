// Stand-in for Jenkins core's hudson.model.ViewProperty: configuration attached to a view.
package hudson.model;

public abstract class ViewProperty implements Describable<ViewProperty> {
    protected transient View view;
}
