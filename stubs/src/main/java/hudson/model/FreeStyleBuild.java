// Stand-in for Jenkins core's hudson.model.FreeStyleBuild: the build of a FreeStyleProject.
package hudson.model;

import java.io.IOException;

public class FreeStyleBuild extends Build<FreeStyleProject, FreeStyleBuild> {
    public FreeStyleBuild(FreeStyleProject project) throws IOException {
        super(project);
    }
}
