// Stand-in for Jenkins core's hudson.model.labels.LabelAssignmentAction: picks the label a queued task runs on.
package hudson.model.labels;

import hudson.model.Action;
import hudson.model.Label;
import hudson.model.queue.SubTask;

public interface LabelAssignmentAction extends Action {
    Label getAssignedLabel(SubTask task);
}
