// Stand-in for Jenkins core's hudson.model.AbstractModelObject.
package hudson.model;

public abstract class AbstractModelObject implements ModelObject {
}
