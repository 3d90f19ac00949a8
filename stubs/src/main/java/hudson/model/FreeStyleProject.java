// Stand-in for Jenkins core's hudson.model.FreeStyleProject: the job type of config.xml's <project>.
package hudson.model;

import java.io.IOException;

public class FreeStyleProject extends Project<FreeStyleProject, FreeStyleBuild> implements TopLevelItem {
    public FreeStyleProject(ItemGroup<?> parent, String name) {
        super(parent, name);
    }

    @Override
    protected FreeStyleBuild newBuild() throws IOException {
        return new FreeStyleBuild(this);
    }
}
