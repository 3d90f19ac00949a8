// Stand-in for Jenkins core's hudson.model.RootAction: an action served at the root URL, found as an extension.
package hudson.model;

public interface RootAction extends Action {
}
