// Stand-in for Jenkins core's hudson.model.InvisibleAction: an action without a page.
package hudson.model;

public abstract class InvisibleAction implements Action {
    public String getIconFileName() {
        return null;
    }

    public String getDisplayName() {
        return null;
    }

    public String getUrlName() {
        return null;
    }
}
