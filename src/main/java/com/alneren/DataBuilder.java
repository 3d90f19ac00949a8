package com.alneren;

import com.alneren.archives.Archive;
import com.alneren.cache.CacheUsage;
import com.alneren.charts.DependencyType;
import com.alneren.license.SiteLicense;
import com.alneren.ops.Op;
import com.alneren.ops.OpAddColumn;
import com.alneren.output.Output;
import com.alneren.sources.Source;
import com.alneren.sources.SourceBlank;
import com.alneren.views.View;

import hudson.AbortException;
import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.AbstractBuild;
import hudson.model.AbstractProject;
import hudson.model.Action;
import hudson.model.BuildListener;
import hudson.model.DependencyGraph;
import hudson.model.Descriptor;
import hudson.model.FileParameterValue;
import hudson.model.ParameterValue;
import hudson.model.ParametersAction;
import hudson.model.Result;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.tasks.BuildStep;
import hudson.tasks.BuildStepDescriptor;
import hudson.tasks.Builder;
import hudson.triggers.Trigger;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jenkins.model.ArtifactManager;
import jenkins.model.DependencyDeclarer;
import jenkins.model.Jenkins;
import jenkins.triggers.ReverseBuildTrigger;
import jenkins.util.VirtualFile;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest2;

public class DataBuilder extends RestrictToMasterBuilder
    implements BuildStep, DependencyDeclarer {

  private static final Logger LOGGER = Logger.getLogger(DataBuilder.class.getName());

  // after exhausting the free-limited builds, disable further builds
  private static AtomicInteger freeBuilds = new AtomicInteger(10);

  //// transient job configuration, will be parsed from config json

  @SuppressWarnings("FieldCanBeLocal")
  private transient List<DataSheet> sheets;

  private transient List<Archive> archives;

  private transient List<Output> outputs;

  private transient String design;

  private transient String assistantJob;

  //// the job configuration as a json string, is set by the UI and will be parsed into the job config

  private String config;

  //// constructor
  @DataBoundConstructor
  public DataBuilder(List<DataSheet> sheets, List<Archive> archives, List<Output> outputs, String design, String assistantJob) {
    // Nulls become empty values, so the streams and loops below never meet null.
    this.sheets = sheets!=null? sheets: Collections.emptyList();
    this.archives = archives!=null? archives: Collections.emptyList();
    this.outputs = outputs!=null? outputs: Collections.emptyList();
    this.design = design!=null? design: StringUtils.EMPTY;
    this.assistantJob = assistantJob!=null? assistantJob: StringUtils.EMPTY;
    config = initConfig(this.sheets, this.archives, this.outputs, this.design, this.assistantJob);
  }

  //// getter for job configuration, used by jenkins data-binding

  public List<DataSheet> getSheets() {
    return sheets;
  }
  public List<Archive> getArchives() {
    return archives;
  }
  public List<Output> getOutputs() {
    return outputs;
  }
  /**
   * Only outputs of the given type, already cast.
   */
  public <T> Stream<T> getOutputs(Class<T> outputClass) {
    return outputs.stream().filter(outputClass::isInstance).map(outputClass::cast);
  }
  public String getDesign() {
    return design;
  }
  public String getAssistantJob() {
    return assistantJob;
  }

  //// other helper functions, operating on the job configuration

  public <T> Stream<T> getSources(Class<T> sourceClass) {
    return sheets.stream().map(DataSheet::getSource).filter(sourceClass::isInstance).map(sourceClass::cast);
  }

  public <T> Stream<T> getViews(Class<T> viewClass) {
    return sheets.stream().map(DataSheet::getView).filter(viewClass::isInstance).map(viewClass::cast);
  }

  //// implementation of DependencyDeclarer interface

  @Override
  public void buildDependencyGraph(AbstractProject downstream, DependencyGraph graph) {

    // skip if job is already registered within a ReverseBuildTrigger
    Trigger<?> trigger = downstream.getTrigger(ReverseBuildTrigger.class);
    // Jobs that already have a ReverseBuildTrigger declare no automatic dependencies here.
    if (trigger==null) {

      // gather list of sources with automatic upstream dependencies (per upstream job)
      Map<AbstractProject<?,?>, List<Source.WithDependency>> upstreamMap = new HashMap<>();
      getSources(Source.WithDependency.class).forEach(source->{
        if (source.getUpstreamDependencyType()==DependencyType.AUTOMATIC) {
          AbstractProject<?,?> upstream = source.getUpstreamJob();
          // A source pointing at this job itself would make it its own upstream, so it is left
          // out.
          if (upstream!=null && upstream!=downstream) {
            upstreamMap.computeIfAbsent(upstream, k->new ArrayList<>()).add(source);
          }
        }
      });

      // add entry in graph for each upstream job
      upstreamMap.forEach((upstream, sources)->{
        // One dependency per upstream job. A finished upstream build triggers this job if any of
        // the sources grouped under it agrees.
        graph.addDependency(new DependencyGraph.Dependency(upstream, downstream) {
          @Override
          public boolean shouldTriggerBuild(AbstractBuild upstreamBuild, TaskListener listener, List<Action> actions) {
            return sources.stream().anyMatch(source->source.shouldTriggerBuild(upstreamBuild));
          }
        });
      });
    }
  }

  //// overrides for super class methods

  @Override
  public boolean prebuild(AbstractBuild<?,?> build, BuildListener listener) {
    SiteLicense license = Configuration.get().getLicense();
    if (license.isExpired()) {
      // The counter is static, so the free builds are shared by every job using this builder in
      // this JVM. Starting from 10, the first ten builds with an expired license see 9..0 and only
      // warn. The eleventh sees -1, logs an error and is refused, and every later call keeps
      // decrementing.
      boolean allFreeBuildsUsed = freeBuilds.decrementAndGet()<0;
      PrintStream logger = listener.getLogger();
      logger.print(allFreeBuildsUsed? "ERROR: ": "WARNING: ");
      logger.println(license.getErrorMessage());
      return !allFreeBuildsUsed;
    }
    return true;
  }

  @Override
  public boolean perform(AbstractBuild<?, ?> run, Launcher launcher, BuildListener listener) throws InterruptedException, IOException {

    // a workspace is needed for writing the output files
    FilePath workspace = run.getWorkspace();
    if (workspace==null) {
      // Output files are written to the workspace, so a build without one is aborted.
      throw new AbortException("no workspace for "+run);
    }

    try (Closeable runContext = RunContext.startRun(run, listener);
         TableProgress progress = new TableProgress()) {

      // the list of artifacts that will be archived in the end
      Map<String, String> artifacts = new LinkedHashMap<>();
      // Reads the artifact from the last successful build. With no such build, this reports a
      // missing file instead of returning null.
      TableManager.ArtifactSupplier artifactSupplier = fileName-> {
          Run<?,?> previousRun = run.getPreviousSuccessfulBuild();
          if (previousRun==null) {
              throw new NoSuchFileException(fileName);
          }
          ArtifactManager previousArtifactManager = previousRun.getArtifactManager();
          VirtualFile root = previousArtifactManager.root();
          return root.child(fileName).open();
      };

      // file parameters of this build replace or add sheet sources
      List<DataSheet> sheets = createSheets(run, workspace);

      // remember output file for each sheet (without cache)
      String[] sheetFiles = new String[sheets.size()];

      // check to see if there's more than one sheet that's not hidden
      long visibleSheets = sheets.size() - sheets.stream().filter(DataSheet::isAlwaysHidden).count();
      // For example, 3 sheets with 2 always hidden give 1 visible sheet. That counts as a single
      // sheet: artifact names use the single-sheet form and no index is written.
      boolean multipleSheets = visibleSheets>1;

      // need a junit report for this run
      JUnitReport report = JUnitReport.create(run);
      try (Closeable ignored = report.measureTimeElapsed()) {

        // all environment variables and parameters of the build
        Map<String, String> variables = JenkinsUtils.getBuildVariables(run, listener);

        // The resources are closed in reverse order, so outputs close before archives and archives
        // before tables.
        try (DataSheet.Tables tables = DataSheet.createTables(sheets, artifactSupplier, variables, progress);
             Archive.Instances archiveList = Archive.open(archives, tables, variables, report);
             Closeable ignore = Output.open(outputs, archiveList, tables, variables, report, progress)) {

          // fill tables (this may throw exceptions)
          for (TableManager table : tables) {

            // list of files for this sheet in this run
            List<String> sheetFileNames = new ArrayList<>();

            // the sheet that this table is based on
            int sheetIndex = table.sheetIndex;
            DataSheet sheet = sheets.get(sheetIndex);

            // function to open an output stream for the given extension in the archive
            View.OutputSupplier outputSupplier = (fileExt, contentType, contentId) ->{
              // The second argument is true when there is only one visible sheet, which selects
              // the artifact name for that case.
              String fileName = table.getArtifactName(fileExt, !multipleSheets);
              sheetFileNames.add(fileName);
              // Only the "root" content is remembered as the sheet's main file. The index and the
              // hidden-if-empty check use it, while other contents are only archived.
              if (contentId.equals("root")) {
                sheetFiles[sheetIndex] = fileName;
              }
              try {
                // InterruptedException from the remote write is wrapped, since the supplier may
                // only throw IOException.
                return workspace.child(fileName).write();
              }
              catch (InterruptedException e) {
                throw new IOException(e);
              }
            };

            try {
              table.setProgressState(TableProgress.State.RUNNING);

              // if the sheet is not hidden, add a view that writes the file
              if (!sheet.isAlwaysHidden()) {
                sheet.registerView(table, outputSupplier);
              }

              // read all rows from the data source
              sheet.readSource(table, Integer.MAX_VALUE, CacheUsage.NO_CACHE);
              table.setProgressState(TableProgress.State.DONE);

              // if hidden-if-empty is set, drop the files if the table is empty
              if (sheet.isHiddenIfEmpty()) {
                FilePath rootFile = workspace.child(sheetFiles[sheetIndex]);
                // A root file of zero bytes counts as empty even when the table has rows. The
                // sheet then contributes no artifacts and no index entry.
                if (table.isEmpty() || (rootFile.length()==0)) {
                  sheetFileNames.clear();
                  sheetFiles[sheetIndex] = null;
                }
              }
            }
            // if there was an error, output an error view (unless the sheet is hidden)
            catch (Throwable e) {
              // Clears the interrupt flag so the error view can still be written and the failure
              // reported. The flag is restored below and the loop stops, leaving the remaining
              // tables unfilled.
              boolean wasInterrupted = Thread.interrupted();
              table.setProgressState(TableProgress.State.FAILED);
              ErrorHandler error = new ErrorHandler(e, null,null);

              // if the sheet is not hidden, write a file to report the error
              if (!sheet.isAlwaysHidden()) {
                error.renderView(outputSupplier);
              }

              // Sheets marked no-fail never change the build result, though the error view is
              // still written for visible ones.
              if (error.isFailure() && !sheet.isNoFail()) {
                if (error.shouldBeLogged()) {
                  LOGGER.log(Level.WARNING, "Error in data build", e);
                }
                listener.error("Sheet #%d failed. %s", sheetIndex + 1, error.getMessage());
                run.setResult(Result.FAILURE);
              }
              if (wasInterrupted) {
                Thread.currentThread().interrupt();
                break;
              }
            }

            // collect all files belonging to this sheet
            sheetFileNames.forEach(name-> artifacts.put(name, name));
          }
        }

        // write index file, if there is more than one sheet
        Thread.interrupted();
        // The interrupt flag was cleared just above, so an interrupted build still writes the
        // index, the report and the artifacts.
        if (multipleSheets) {
          JSONObject index = new JSONObject();
          for (int i=0; i< sheets.size(); i++) {
            if (sheetFiles[i]!=null) {
              index.put(sheets.get(i).getName(), sheetFiles[i]);
            }
          }
          // No index is written when every sheet was dropped as empty.
          if (!index.isEmpty()) {
            String indexName = "Index.tabs";
            FilePath indexFile = workspace.child(indexName);
            indexFile.write(index.toString(), StandardCharsets.UTF_8.name());
            artifacts.put(indexName, indexName);
          }
        }
      }

      // save system report (if it was used by any archive or output)
      if (!report.isEmpty()) {
        String reportName = "Reports/JUnit/Report.xml";
        FilePath reportFile = workspace.child(reportName);
        try (OutputStream outputStream = reportFile.write()) {
          report.save(outputStream);
          artifacts.put(reportName, reportName);
        }
        catch (Exception e) {
          LOGGER.log(Level.WARNING, "Error saving report", e);
          listener.error("Failed to save report (%s).", e.getMessage());
        }
      }

      // save output files as artifacts
      ArtifactManager artifactManager = run.pickArtifactManager();
      // Names map to the same workspace path. The LinkedHashMap keeps the order of sheets, then
      // index, then report.
      artifactManager.archive(workspace, launcher, listener, artifacts);
    }

    // Always true; a sheet failure is reported through the build result set above, so the
    // remaining sheets and artifacts are still processed.
    return true;
  }

  private List<DataSheet> createSheets(Run<?,?> run, FilePath workspace) {
    Map<String, Source> parameterSources = new LinkedHashMap<>();
    ParametersAction parameters = run.getAction(ParametersAction.class);
    if (parameters!=null) {
      for (ParameterValue parameter : parameters) {
        if (parameter instanceof FileParameterValue) {
          FileParameterValue file = (FileParameterValue) parameter;
          // File parameters with no uploaded file name are ignored, so the configured source of
          // that sheet stays in use.
          if (!StringUtils.isEmpty(file.getOriginalFileName())) {
            String fileExt = FilenameUtils.getExtension(file.getOriginalFileName());
            String contentType = file.getFile2().getContentType();
            String sheetName = parameter.getName();
            if (sheetName.startsWith("Files/")) {
              // Strips the 6-character "Files/" prefix, e.g. "Files/Orders" matches the sheet
              // named "Orders".
              sheetName = sheetName.substring(6);
            }
            parameterSources.put(sheetName, new Source.WithRawData() {
              @Override
              public void read(TableManager table) throws Exception {
                try (InputStream stream = FileParameterHelper.read(file, workspace)) {
                  long size = file.getFile2().getSize();
                  convert(stream, size, table, fileExt, contentType);
                }
              }
            });
          }
        }
      }
    }

    // Without uploaded files the configured list itself is returned, not a copy.
    if (parameterSources.isEmpty()) {
      return sheets;
    }

    // replace the sources of matching sheets with the sources created above
    List<DataSheet> sheets = new ArrayList<>(this.sheets);
    // Works on a copy, so the job configuration keeps its own sheets between builds.
    for (int i=0; i<sheets.size(); i++) {
      DataSheet sheet = sheets.get(i);
      String name = sheet.getName();
      String filename = sheet.getFilename();
      String description = sheet.getDescription();
      String design = sheet.getDesign();
      List<Op> ops = sheet.getOps();
      String columnInfo = sheet.getColumnInfo();
      Source source = parameterSources.get(name);
      if (source==null) {
        source = sheet.getSource();
      }
      else {
        // source is used by this sheet, so it needs no extra sheet in the last loop
        parameterSources.remove(name);

        // if configured source is blank, keep only the formula columns among the added columns
        if (sheet.getSource() instanceof SourceBlank) {
          // When the configured source is blank, only formula columns are kept among the added
          // columns. Other added columns are dropped, since the uploaded file supplies the data.
          ops = ops.stream().filter(op -> {
            if (op instanceof OpAddColumn) {
              return ((OpAddColumn) op).isFormulaColumn();
            }
            return true;
          }).collect(Collectors.toList());
        }
      }
      sheets.set(i, new DataSheet(name, filename, description, design, source, sheet.getView(), ops, columnInfo, sheet.isNoFail(), sheet.getHidden()));
    }

    // file parameters without a matching sheet get their own hidden sheet
    for (Map.Entry<String, Source> parameter : parameterSources.entrySet()) {
      String name = parameter.getKey();
      Source source = parameter.getValue();
      // Extra sheets are always hidden and not marked no-fail, so they write no files but can
      // still fail the build.
      sheets.add(new DataSheet(name, null, null, null,  source, null, null, null, false, true));
    }
    return sheets;
  }

  //// method that parses the job config json string into job configuration

  @SuppressWarnings("unused") // called by XStream after deserialization
  private Object readResolve() {

    StaplerRequest2 req = Stapler.getCurrentRequest2();
    String trustScripts = req!=null? req.getParameter("trusted"): null;

    // The trusted-scripts registration is in effect only while the configuration is parsed, using
    // the "trusted" request parameter when a request is active.
    try (Closeable ignore= GroovyUtils.registerAdminTrustedScripts(trustScripts)) {
      sheets = new ArrayList<>();
      archives = new ArrayList<>();
      outputs = new ArrayList<>();
      design = StringUtils.EMPTY;
      assistantJob = StringUtils.EMPTY;

      // A configuration that is a bare JSON array holds sheets only, so archives, outputs, design
      // and assistant job stay empty.
      if (config.trim().startsWith("[")) {
        // legacy configuration was a DataSheet[] in json
        JSONArray json = JSONArray.fromObject(config);
        for (int i=0; i<json.size(); i++) {
          sheets.add(new DataSheet(json.getJSONObject(i)));
        }
      }
      else {
        // parse configuration json with fields "sheets", "archives" and "outputs"
        JSONObject json = JSONObject.fromObject(config);
        JSONArray jsonSheets = json.optJSONArray("sheets");
        JSONArray jsonArchives = json.optJSONArray("archives");
        JSONArray jsonOutputs = json.optJSONArray("outputs");

        if (jsonSheets!=null) {
          for (int i = 0; i < jsonSheets.size(); i++) {
            sheets.add(new DataSheet(jsonSheets.getJSONObject(i)));
          }
        }
        if (jsonArchives!=null) {
          for (int i = 0; i < jsonArchives.size(); i++) {
            archives.add(Archive.fromJson(jsonArchives.getJSONObject(i)));
          }
        }
        if (jsonOutputs!=null) {
          for (int i = 0; i < jsonOutputs.size(); i++) {
            outputs.add(Output.fromJson(jsonOutputs.getJSONObject(i)));
          }
        }

        // parse design (optional)
        design = json.optString("design", StringUtils.EMPTY);

        // parse Assistant job reference (optional)
        assistantJob = json.optString("assistantJob", StringUtils.EMPTY);
      }
    }
    catch (IOException e) {
      // closing the script registration failed, the parsed configuration is kept
    }
    return this;
  }

  //// initialize the configuration json string from job configuration data

  private static String initConfig(List<DataSheet> sheets, List<Archive > archives, List<Output> outputs, String design, String assistantJob) {
    JSONObject json = new JSONObject();
    // The three arrays are always written, even when empty. Design and assistant job are written
    // only when not blank; parsing falls back to an empty string for them.
    json.put("sheets", new JSONArray());
    json.put("archives", new JSONArray());
    json.put("outputs", new JSONArray());
    if (StringUtils.isNotBlank(design)) {
      json.put("design", design);
    }
    if (StringUtils.isNotBlank(assistantJob)) {
      json.put("assistantJob", assistantJob);
    }
    JSONArray jsonSheets = json.getJSONArray("sheets");
    JSONArray jsonArchives = json.getJSONArray("archives");
    JSONArray jsonOutputs = json.getJSONArray("outputs");
    for (DataSheet sheet: sheets) {
      jsonSheets.add(sheet.toJson());
    }
    for (Archive archive: archives) {
      jsonArchives.add(JsonHelper.toJson(archive));
    }
    for (Output output: outputs) {
      jsonOutputs.add(JsonHelper.toJson(output));
    }
    // Pretty-printed with an indent of 4.
    return json.toString(4);
  }

  //// descriptor class (provides access to archive and output factories)

  @Extension
  public static final class BuildDescriptor  extends BuildStepDescriptor<Builder> {
    public BuildDescriptor() {
    }

    /**
     * This human readable name is used in the configuration screen.
     */
    public String getDisplayName() {
      return Messages.DataBuilder_DisplayName();
    }

    @Override
    public boolean isApplicable(Class<? extends AbstractProject> aClass) {
      return true;
    }

    @SuppressWarnings("unchecked")
    public List<Descriptor<Archive>> getArchiveDescriptors() {
      Jenkins jenkins = Jenkins.getInstanceOrNull();
      if (jenkins==null) {
        return Collections.emptyList();
      }
      return jenkins.getDescriptorList(Archive.class);
    }
    public Class<?> getArchiveClass() {
      return Archive.class;
    }

    @SuppressWarnings("unchecked")
    public List<Descriptor<Output>> getOutputDescriptors() {
      Jenkins jenkins = Jenkins.getInstanceOrNull();
      if (jenkins==null) {
        return Collections.emptyList();
      }
      return jenkins.getDescriptorList(Output.class);
    }
    public Class<?> getOutputClass() {
      return Output.class;
    }
  }
}
