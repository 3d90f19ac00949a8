// Stand-in for Jenkins core's hudson.model.Project: a project whose build runs a list of builders.
package hudson.model;

import hudson.tasks.Builder;
import hudson.util.DescribableList;

import java.io.IOException;
import java.util.List;

import jenkins.model.DependencyDeclarer;

public abstract class Project<P extends Project<P, B>, B extends Build<P, B>> extends AbstractProject<P, B> {
    private volatile DescribableList<Builder, Descriptor<Builder>> builders = new DescribableList<>();

    protected Project(ItemGroup<?> parent, String name) {
        super(parent, name);
    }

    @Override
    public void onLoad(ItemGroup<? extends Item> parent, String name) throws IOException {
        super.onLoad(parent, name);
        if (builders == null) builders = new DescribableList<>();
    }

    public List<Builder> getBuilders() {
        return builders;
    }

    public DescribableList<Builder, Descriptor<Builder>> getBuildersList() {
        return builders;
    }

    @Override
    protected void buildDependencyGraph(DependencyGraph graph) {
        for (Builder b : builders) {
            if (b instanceof DependencyDeclarer) ((DependencyDeclarer) b).buildDependencyGraph(this, graph);
        }
    }
}
