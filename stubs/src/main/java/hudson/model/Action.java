// Stand-in for Jenkins core's hudson.model.Action: something attached to a model object, served at getUrlName().
package hudson.model;

public interface Action extends ModelObject {
    String getIconFileName();

    String getUrlName();
}
