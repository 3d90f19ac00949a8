// Stand-in for Jenkins core's jenkins.model.DependencyDeclarer: a build step that adds edges to the dependency graph.
package jenkins.model;

import hudson.model.AbstractProject;
import hudson.model.DependencyGraph;

public interface DependencyDeclarer {
    void buildDependencyGraph(AbstractProject downstream, DependencyGraph graph);
}
