/*
 * Serves a per-view "dependency" endpoint that draws the view's jobs and the links among them.
 * buildGraph collects the names of the view's items and subclasses the job graph builder for three
 * purposes: to keep only jobs whose names are in that set, to tag each node with an id and a
 * status class, and to add a shared SVG fill pattern. It then seeds the builder with every project
 * in the view. An empty graph is answered with 204 instead of an SVG. The factory attaches the
 * action to every view except SingleJobView.
 */
package com.alneren;

import com.alneren.charts.DependencyGraph;
import com.alneren.charts.DependencyNode;
import com.alneren.charts.SvgBuilder;
import com.alneren.charts.SvgPathData;

import hudson.Extension;
import hudson.model.AbstractProject;
import hudson.model.Action;
import hudson.model.TopLevelItem;
import hudson.model.TransientViewActionFactory;
import hudson.model.View;
import hudson.security.ACL;
import hudson.security.AccessControlled;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

public class DependencyViewAction implements Action, AccessControlled {

  private static final Logger LOGGER = Logger.getLogger(DependencyViewAction.class.getName());

  private final View view;

  public DependencyViewAction(View target) {
    view = target;
  }

  @Override
  public ACL getACL() {
    // Access to the endpoint follows the permissions of the view itself.
    return view.getACL();
  }

  @Override
  public String getIconFileName() {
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

  // Web REST endpoint to return svg definition of data flow graph for View
  public HttpResponse doGraph() {
    return new HttpResponse() {
      @Override
      public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) throws IOException {
        try {
          DependencyGraph graph = buildGraph();
          // Empty when the view holds no AbstractProject items, for example only folders or
          // pipeline jobs, since only those are seeded.
          if (graph.isEmpty()) {
            rsp.sendError(HttpServletResponse.SC_NO_CONTENT, "No content");
          } else {
            graph.generateResponse(rsp);
          }
        } catch (Exception e) {
          LOGGER.log(Level.WARNING, "Error generating dependency graph", e);
          rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
      }
    };
  }

  private DependencyGraph buildGraph() {
    Collection<TopLevelItem> viewItems = view.getAllItems();
    Set<String> viewItemNames = new HashSet<>();
    // Items are matched by short name, and filterProject below compares against this same set.
    viewItems.forEach(viewItem -> viewItemNames.add(viewItem.getName()));

    DependencyJobAction.GraphBuilder graphBuilder = new DependencyJobAction.GraphBuilder() {

      @Override
      public void addDefsToSvg(SvgBuilder defs, int nodeWidth) {
        super.addDefsToSvg(defs, nodeWidth);
        // The pattern is a square as tall as a node. Multiplying by 1.0 forces floating-point
        // division, so with nodeWidth 140 relativeWidth is 0.25 rather than 0.
        int nodeHeight = 35;

        int patternWidth = nodeHeight;
        int patternHeight = nodeHeight;
        double patternMid = patternHeight / 2.0;
        double relativeWidth = patternWidth * 1.0 / nodeWidth;
        SvgPathData patternPath = new SvgPathData();
        // The path traces a chevron through (0,0), (17.5,0), (27.5,17.5), (17.5,35), (0,35) and
        // (10,17.5) for a 35-pixel node.
        patternPath.move(0.0, 0.0);
        patternPath.line(patternMid, 0.0);
        patternPath.line(patternMid + 10.0, patternMid);
        patternPath.line(patternMid, patternHeight);
        patternPath.line(0.0, patternHeight);
        patternPath.line(10.0, patternMid);
        patternPath.close();
        SvgBuilder pattern = defs.pattern("running-pattern", relativeWidth, 1.0);
        // A white tile with the chevron drawn on top at 0.15 fill opacity.
        pattern.rect(0, 0, patternWidth, patternHeight).fill("white");
        pattern.path(patternPath).setAttribute("fill-opacity", 0.15);
      }

      @Override
      public void onNodeCreate(DependencyNode node, AbstractProject<?, ?> project) {
        super.onNodeCreate(node, project);
        // The id comes from the job's short name, and the status class comes from
        // JenkinsUtils.statusForJob.
        node.addAttribute("id", "id-" + project.getName());
        node.addAttribute("class", JenkinsUtils.statusForJob(project));
      }

      @Override
      public boolean filterProject(AbstractProject<?, ?> project) {
        // Neighbours outside the view are dropped, so links leading out of the view are not drawn.
        return project != null && viewItemNames.contains(project.getName());
      }

    };

    // Every project in the view is seeded; addToGraph skips those already reached as neighbours of
    // earlier ones.
    for (TopLevelItem item : viewItems) {
      if (item instanceof AbstractProject) {
        graphBuilder.addToGraph((AbstractProject<?, ?>) item);
      }
    }

    return graphBuilder.build();
  }

  @Extension
  public static class ActionFactory extends TransientViewActionFactory {
    @Override
    public List<Action> createFor(View target) {
      // Single-job views get no dependency action.
      if (target instanceof SingleJobView) return Collections.emptyList();
      return Collections.singletonList(new DependencyViewAction(target));
    }
  }

}
