/*
 * Serves a per-job "dependency" endpoint that draws the job and every job reachable from it as a
 * graph. A factory attaches one action to each project. On each request, doGraph creates a
 * GraphBuilder that captures the caller's authentication, seeds it with the project, and passes
 * the collected nodes to DependencyGraph to write the response. GraphBuilder recurses: addToGraph
 * registers a node under the job's full name and then calls onNodeCreate, which sets the node's
 * icons and last-build notes and follows Jenkins upstream/downstream links plus the links declared
 * by DataBuilder and AiAssistantBuilder steps. Subclasses can override addDefsToSvg, onNodeCreate
 * and filterProject to decorate or narrow the graph.
 */
package com.alneren;

import com.alneren.charts.DependencyGraph;
import com.alneren.charts.DependencyNode;
import com.alneren.charts.DependencyType;
import com.alneren.charts.SvgBuilder;
import com.alneren.output.Output;
import com.alneren.output.OutputDatabase;
import com.alneren.output.OutputEmail;
import com.alneren.output.OutputFile;
import com.alneren.output.OutputJms;
import com.alneren.output.OutputSftp;
import com.alneren.output.OutputSlack;
import com.alneren.resources.FileSystemResourceTrigger;
import com.alneren.resources.SftpResourceTrigger;
import com.alneren.sources.Source;
import com.alneren.views.View;

import hudson.Extension;
import hudson.model.AbstractBuild;
import hudson.model.AbstractProject;
import hudson.model.Action;
import hudson.model.Item;
import hudson.model.Project;
import hudson.model.TransientProjectActionFactory;
import hudson.security.ACL;
import hudson.security.AccessControlled;
import hudson.tasks.Builder;
import hudson.triggers.TimerTrigger;
import hudson.util.DescribableList;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;
import org.springframework.security.core.Authentication;

public class DependencyJobAction implements Action, AccessControlled {

  /**
   * Characters placed on nodes by getTriggerIcon and getOutputIcon; FILESYSTEM_ICON and SFTP_ICON
   * serve both as trigger and as output icons.
   */
  public static final char BOT_ICON = '\uE99A';
  public static final char PLAY_ICON = '\uE768';
  public static final char DATABASE_ICON = '\uEE94';
  public static final char EMAIL_ICON = '\uE715';
  public static final char JMS_ICON = '\uE81E';
  public static final char SLACK_ICON = 'S';
  public static final char SFTP_ICON = '\uE8CE';
  public static final char FILESYSTEM_ICON = '\uED25';
  public static final char DATETIME_ICON = '\uEC92';

  private static final Logger LOGGER = Logger.getLogger(DependencyJobAction.class.getName());

  private final AbstractProject<?, ?> project;

  public DependencyJobAction(AbstractProject<?, ?> project) {
    this.project = project;
  }

  @Override
  public ACL getACL() {
    // Delegating to the project means permission checks on this action are the same as on the job
    // itself.
    return project.getACL();
  }

  @Override
  public String getIconFileName() {
    // A null icon keeps the action out of the job's side panel, while its URL stays reachable.
    return null;
  }

  @Override
  public String getDisplayName() {
    return null;
  }

  @Override
  public String getUrlName() {
    return "dependency";
  }

  // Web REST endpoint to return the dependency graph of this job
  public HttpResponse doGraph() {
    return new HttpResponse() {
      @Override
      public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) throws IOException {
        try {
          // A new builder per request, so the node map and the captured authentication belong to
          // this caller only.
          GraphBuilder graphBuilder = new GraphBuilder();
          graphBuilder.addToGraph(project);
          DependencyGraph graph = graphBuilder.build();
          graph.generateResponse(rsp);
        } catch (Exception e) {
          // Any exception, including runtime ones from graph building, is logged and answered with
          // status 500.
          LOGGER.log(Level.WARNING, "Error generating dependency graph", e);
          rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
      }
    };
  }

  static class GraphBuilder {

    /**
     * Captured when the builder is constructed, so it must be created on the request thread for
     * the caller's identity to be used by filterProjects.
     */
    private Authentication authentication = Jenkins.getAuthentication2();

    /**
     * Keyed by full name: it deduplicates jobs, breaks cycles, and makes build emit nodes in name
     * order, e.g. "b" and "a/x" come out as "a/x", "b".
     */
    private Map<String, DependencyNode> nodeMap = new TreeMap<>();

    public DependencyGraph build() {
      DependencyNode[] nodes = new DependencyNode[nodeMap.size()];
      int nodeIndex = 0;
      for (Map.Entry<String, DependencyNode> entry : nodeMap.entrySet()) {
        nodes[nodeIndex++] = entry.getValue();
      }
      return new DependencyGraph(nodes, true, this::addDefsToSvg);
    }

    public DependencyNode addToGraph(AbstractProject<?, ?> project) {
      String id = project.getFullName();
      DependencyNode existingNode = nodeMap.get(id);
      // Returning the already registered node is what stops recursion when jobs link in a cycle.
      if (existingNode != null) return existingNode;
      DependencyNode node = new DependencyNode(project.getDisplayName());
      // The node is stored before onNodeCreate runs, so a neighbour that links back to this job
      // during the recursion finds it instead of recursing again.
      nodeMap.put(id, node);
      onNodeCreate(node, project);
      return node;
    }

    /**
     * Empty hook passed to DependencyGraph as a callback; subclasses add shared SVG definitions
     * here.
     */
    public void addDefsToSvg(SvgBuilder defs, int nodeWidth) {}

    public void onNodeCreate(DependencyNode node, AbstractProject<?, ?> project) {
      DataBuilder dataBuilder = getBuilder(project, DataBuilder.class);
      AiAssistantBuilder aiAssistantBuilder = getBuilder(project, AiAssistantBuilder.class);
      node.setLeftIcon(getTriggerIcon(project));
      node.setRightIcon(getOutputIcon(dataBuilder));
      // Jobs that have never been built get no duration or time notes.
      AbstractBuild<?, ?> lastBuild = project.getLastBuild();
      if (lastBuild != null) {
        node.setLeftNote(JenkinsUtils.describeDuration(lastBuild.getDuration()));
        node.setRightNote(JenkinsUtils.describeTime(lastBuild.getTimeInMillis(), 0));
      }
      // Downstream jobs are only registered here; edges are added from the upstream side, so each
      // downstream job contributes its edge when its own onNodeCreate reads its upstream list.
      filterProjects(project.getDownstreamProjects()).forEach(this::addToGraph);
      filterProjects(project.getUpstreamProjects()).forEach(dep -> node.addDependency(addToGraph(dep)));
      addDataBuilderDependencies(node, dataBuilder);
      addAiAssistantBuilderDependencies(node, aiAssistantBuilder);
    }

    /**
     * Base rule keeps any non-null job; it is the only check applied to links coming from
     * builders, and the second check after the permission filter for Jenkins links.
     */
    public boolean filterProject(AbstractProject<?, ?> project) {
      return project != null;
    }

    private Stream<AbstractProject> filterProjects(List<AbstractProject> list) {
      // Jenkins' own upstream/downstream lists are first restricted to jobs the captured user may
      // read.
      return list.stream()
        .filter(p -> p.hasPermission2(authentication, Item.READ))
        .filter(p -> filterProject(p));
    }

    private static <T extends Builder> T getBuilder(AbstractProject<?, ?> project, Class<T> cls) {
      // Only freestyle-style Project has a builder list; for other project types the result is
      // null, which callers treat as "no such step".
      return (project instanceof Project) ? (T) ((Project) project).getBuildersList().get(cls) : null;
    }

    /**
     * The first match wins in this order: AI assistant step, on-demand property, SFTP trigger,
     * file-system trigger, timer; e.g. a job with both a timer and an SFTP trigger gets SFTP_ICON.
     * 0 means no icon.
     */
    private static char getTriggerIcon(AbstractProject<?, ?> project) {
      if (project instanceof Project) {
        DescribableList<Builder,?> builders = ((Project) project).getBuildersList();
        if (builders.get(AiAssistantBuilder.class) != null) return BOT_ICON;
      }
      if (project.getProperty(OnDemandProperty.class) != null) return PLAY_ICON;
      if (project.getTrigger(SftpResourceTrigger.class) != null) return SFTP_ICON;
      if (project.getTrigger(FileSystemResourceTrigger.class) != null) return FILESYSTEM_ICON;
      if (project.getTrigger(TimerTrigger.class) != null) return DATETIME_ICON;
      return 0;
    }

    private static char getOutputIcon(DataBuilder dataBuilder) {
      if (dataBuilder != null) {
        // Disabled outputs are skipped, and enabled outputs of an unlisted type do not stop the
        // search; the first enabled recognised output decides.
        for (Output output : dataBuilder.getOutputs()) {
          if (!output.disabled) {
            if (output instanceof OutputDatabase) return DATABASE_ICON;
            if (output instanceof OutputEmail) return EMAIL_ICON;
            if (output instanceof OutputFile) return FILESYSTEM_ICON;
            if (output instanceof OutputJms) return JMS_ICON;
            if (output instanceof OutputSftp) return SFTP_ICON;
            if (output instanceof OutputSlack) return SLACK_ICON;
          }
        }
      }
      return 0;
    }

    /**
     * Edge direction convention: node.addDependency(x) makes x upstream of node, while
     * x.addDependency(node) makes node upstream of x.
     */
    private void addDataBuilderDependencies(DependencyNode node, DataBuilder dataBuilder) {
      if (dataBuilder != null) {
        dataBuilder.getSources(Source.WithDependency.class).forEach(source -> {
          DependencyType type = source.getUpstreamDependencyType();
          // Upstream links of type AUTOMATIC are not drawn from the source; only other types
          // become edges here.
          if (type != DependencyType.AUTOMATIC) {
            AbstractProject<?, ?> job = source.getUpstreamJob();
            if (filterProject(job)) {
              node.addDependency(addToGraph(job), type);
            }
          }
        });
        dataBuilder.getSources(Source.WithDependent.class).forEach(source -> {
          DependencyType type = source.getDownstreamDependencyType();
          AbstractProject<?, ?> job = source.getDownstreamJob();
          if (filterProject(job)) {
            // Reversed direction: the source's downstream job becomes the dependent of this node.
            addToGraph(job).addDependency(node, type);
          }
        });
        dataBuilder.getViews(View.WithDependents.class).forEach(view -> {
          DependencyType type = view.getDownstreamDependencyType();
          // A view may name several downstream jobs, and each of them gets an edge of the same
          // type.
          view.getDownstreamJobs().forEach(job -> {
            if (filterProject(job)) {
              addToGraph(job).addDependency(node, type);
            }
          });
        });
        dataBuilder.getOutputs(Output.WithDependent.class).forEach(output -> {
          DependencyType type = output.getDownstreamDependencyType();
          AbstractProject<?, ?> job = output.getDownstreamJob();
          if (filterProject(job)) {
            addToGraph(job).addDependency(node, type);
          }
        });
      }
    }

    private void addAiAssistantBuilderDependencies(DependencyNode node, AiAssistantBuilder aiAssistantBuilder) {
      if (aiAssistantBuilder != null) {
        // The assistant step reports its links through callbacks, using the same direction
        // convention as the data builder links.
        aiAssistantBuilder.enumDependencies((job, type) -> {
          if (filterProject(job)) {
            node.addDependency(addToGraph(job), type);
          }
        });
        aiAssistantBuilder.enumDependents((job, type) -> {
          if (filterProject(job)) {
            addToGraph(job).addDependency(node, type);
          }
        });
      }
    }

  }

  @Extension
  @SuppressWarnings("rawtypes")
  public static class ActionFactory extends TransientProjectActionFactory {
    @Override
    public Collection<? extends Action> createFor(AbstractProject target) {
      return Collections.singleton(new DependencyJobAction(target));
    }
  }

}
