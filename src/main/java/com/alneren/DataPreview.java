/*
 * Registers a Jenkins root action whose do* methods serve the plugin's HTTP endpoints: previews of
 * data sheets, web sessions, file manager and assistant configurations; AI assistant replies and
 * job run events streamed as server-sent events; JSON configuration of resources, controllers,
 * notifications and AI settings behind an administer check; and listing, upload and deletion on
 * file system and SFTP resources. Each endpoint returns an HttpResponse whose generateResponse
 * does the work when Stapler renders it, using the parameters captured in the closure. Preview
 * endpoints render failures through ErrorHandler into the same multipart stream, while
 * configuration endpoints log and reply through handleException. The @Exported getters feed the
 * Api from getApi, and EventMonitor keeps a shared list of open event streams that run and queue
 * listeners push job snapshots to on their own threads.
 */
package com.alneren;

import com.alneren.ai.AssistantInstance;
import com.alneren.ai.Controller;
import com.alneren.ai.ControllerImpl;
import com.alneren.ai.ControllerSession;
import com.alneren.ai.EmailController;
import com.alneren.ai.InternalController;
import com.alneren.ai.JobContent;
import com.alneren.ai.OpGenerator;
import com.alneren.ai.SlackController;
import com.alneren.ai.TargetFormat;
import com.alneren.cache.CacheUsage;
import com.alneren.charts.DependencyGraph;
import com.alneren.filemanager.FileDriver;
import com.alneren.filemanager.FileManager;
import com.alneren.license.LicenseTracker;
import com.alneren.license.SiteLicense;
import com.alneren.notifications.Notification;
import com.alneren.remoting.RemoteExecutor;
import com.alneren.remoting.RemoteUserContext;
import com.alneren.resources.DatabaseResource;
import com.alneren.resources.EnumerableResource;
import com.alneren.resources.FileSystemResource;
import com.alneren.resources.ImapResource;
import com.alneren.resources.JmsResource;
import com.alneren.resources.Resource;
import com.alneren.resources.ResourceWildcards;
import com.alneren.resources.SftpResource;
import com.alneren.resources.SlackResource;
import com.alneren.resources.SmtpResource;
import com.alneren.sources.Source;
import com.alneren.views.View;
import com.alneren.web.WebInstance;
import com.alneren.web.WebInteraction;
import com.alneren.web.WebKeepAlive;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import hudson.Extension;
import hudson.model.Api;
import hudson.model.Descriptor;
import hudson.model.Job;
import hudson.model.Queue;
import hudson.model.Result;
import hudson.model.RootAction;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.model.User;
import hudson.model.listeners.RunListener;
import hudson.model.queue.QueueListener;
import hudson.security.Permission;
import hudson.util.HttpResponses;

import jakarta.servlet.ServletException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import jenkins.model.Jenkins;
import jenkins.security.ApiTokenProperty;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;
import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;
import org.kohsuke.stapler.interceptor.RequirePOST;
import org.springframework.security.access.AccessDeniedException;

@Extension
@ExportedBean
public class DataPreview implements RootAction {

   /**
    * Failed previews and configuration errors are logged here at WARNING, except access-denied
    * errors, which handleException leaves out.
    */
   private static final Logger LOGGER = Logger.getLogger(DataPreview.class.getName());

   /**
    * Used only by isLoggedIn, to judge the current authentication against the configured site
    * license.
    */
   private final LicenseTracker licenseTracker = new LicenseTracker();

   public Api getApi() {
      // Expose data for client side usage.
      return new Api(this);
   }

   /**
    * Options is a JSON object with the keys index, cacheUsage, analyse, suggestOps, limit, trusted
    * and errorTitle; config is a JSON array of sheet definitions.
    */
   public HttpResponse doPreview(
         @QueryParameter String config,
         @QueryParameter String variables,
         @QueryParameter String options) {
      // Nothing is parsed or read until Stapler calls generateResponse, so the query values are
      // captured by this anonymous class.
      return new HttpResponse() {
         @Override
         public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node)
               throws IOException {
            // The content type is set before the output stream is fetched, because headers can't
            // change once the body has started.
            rsp.setContentType(MultipartOutput.CONTENT_TYPE);
            // The multipart writer wraps the whole response and is closed last, after any error
            // part has been written.
            try (MultipartOutput multipartOutput = new MultipartOutput(rsp.getOutputStream())) {
               // Options is parsed before the try below so that its errorTitle can still be read
               // in the catch; isNullObject there covers a missing options parameter.
               JSONObject jsonOptions = JSONObject.fromObject(options);
               JSONObject primaryMetadata = null;
               // Adapts a view's output request to a new multipart part; the file extension is
               // ignored and only contentId and contentType label the part.
               View.OutputSupplier outputSupplier = (fileExt, contentType, contentId) -> multipartOutput.newPart(contentId, contentType);
               // The remote user context stays open for the whole read. Any Throwable thrown
               // inside, including the two parameter checks, is turned into an error part in the
               // stream rather than an HTTP error status.
               try (Closeable userContext = RemoteUserContext.create()) {
                  if (config == null) {
                     throw new RuntimeException("A config parameter is required.");
                  }
                  if (options == null) {
                     throw new RuntimeException("An options parameter is required.");
                  }
                  // optInt gives 0 when index is absent.
                  int sheetIndex = jsonOptions.optInt("index");
                  CacheUsage cacheUsage = CacheUsage.fromString(jsonOptions.optString("cacheUsage"));
                  boolean analyse = jsonOptions.optBoolean("analyse");
                  Object suggestOps = jsonOptions.opt("suggestOps");
                  // The default of -1 means no row limit (see maximumSize).
                  int limit = jsonOptions.optInt("limit", -1);
                  String trusted = jsonOptions.optString("trusted");
                  // Trusted scripts are registered only while the sheets are built (see
                  // createSheets).
                  List<DataSheet> sheets = createSheets(config, trusted);
                  // Tables is closed after the loop, once every table has been read or a failure
                  // has left the block.
                  try (DataSheet.Tables tables = DataSheet.createTables(sheets, sheetIndex, createVariables(variables))) {
                     // Each table before the last is read first with cache use and a row cap; only
                     // the last table, the one being previewed, is attached to an output.
                     for (int i = 0; i < tables.size(); i++) {
                        TableManager table = tables.get(i);
                        DataSheet sheet = sheets.get(table.sheetIndex);
                        // Forced refresh is set on every table unless the caller asked to use the
                        // cache.
                        table.setForcedRefresh(cacheUsage != CacheUsage.USE_CACHE);

                        // One row more than the limit is read: limit 100 gives 101, limit 0 gives
                        // 1, and the default -1 gives Integer.MAX_VALUE.
                        int maximumSize = limit >= 0 ? limit + 1 : Integer.MAX_VALUE;
                        if (i == tables.size() - 1) {
                           // Metadata is taken before the read so the error handler can still
                           // report sourceType if reading fails.
                           primaryMetadata = table.metadata();
                           // Only one row consumer is attached, in priority order: the analyser,
                           // then operation suggestions, then the sheet's own view.
                           if (analyse) {
                              table.onRowOutput(new TableAnalyser(outputSupplier));
                           } else if (suggestOps != null) {
                              table.onRowOutput(new OpGenerator(sheet, suggestOps, outputSupplier));
                           } else {
                              sheet.registerView(table, outputSupplier);
                           }
                           // The caller's cacheUsage is passed only to the primary table's read.
                           sheet.readSource(table, maximumSize, cacheUsage);
                        } else {
                           try {
                              // Earlier tables read at least 100 rows, or more when the primary
                              // cap is higher: limit 10 gives max(11, 100) = 100, limit 500 gives
                              // 501, and no limit gives Integer.MAX_VALUE.
                              int maximumDependentSize = Math.max(maximumSize, 100);
                              sheet.readSource(table, maximumDependentSize, CacheUsage.USE_CACHE);
                           } catch (Exception e) {
                              if (e instanceof Source.UnsafeException) {
                                 throw e;
                              }
                           }
                        }
                     }
                  }
               } catch (Throwable e) {
                  // errorTitle is read only when options parsed to a real object, and sourceType
                  // only once the primary table's metadata was reached.
                  String errorTitle = jsonOptions.isNullObject() ? null : jsonOptions.optString("errorTitle");
                  String sourceType = primaryMetadata != null ? primaryMetadata.optString("sourceType") : null;
                  ErrorHandler error = new ErrorHandler(e, errorTitle, sourceType);
                  // Logging depends on the handler's classification, but the error is rendered
                  // into the multipart stream in every case, possibly after parts already written.
                  if (error.isFailure() && error.shouldBeLogged()) {
                     LOGGER.log(Level.WARNING, "Error in data preview", e);
                  }
                  error.renderView(outputSupplier);
               }
            }
         }

      };
   }

   /**
    * Config "ping" keeps an existing web session alive; any other config is a JSON object
    * previewed either as a single interaction or as a whole web instance.
    */
   public HttpResponse doPreviewWeb(
         @QueryParameter String config,
         @QueryParameter String variables,
         @QueryParameter String node,
         @QueryParameter String session) {
      // The executor is created from the node parameter when the action method is called, before
      // the response is generated.
      RemoteExecutor remote = RemoteExecutor.create(node);
      return new HttpResponse() {
         @Override
         public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node)
               throws IOException {
            try (Closeable userContext = RemoteUserContext.create()) {
               // The ping path writes no multipart body: status 200 if the session answered for
               // the current user, otherwise 404.
               if ("ping".equals(config)) {
                  boolean ok = WebKeepAlive.ping(session, User.current(), remote);
                  rsp.sendError(ok ? 200 : 404);
               } else {
                  rsp.setContentType(MultipartOutput.CONTENT_TYPE);
                  try (MultipartOutput multipartOutput = new MultipartOutput(rsp.getOutputStream())) {
                     View.OutputSupplier outputSupplier = (fileExt, contentType, contentId) -> multipartOutput.newPart(contentId, contentType);
                     try {
                        JSONObject jsonConfig = JSONObject.fromObject(config);
                        // A config with an "op" key is treated as one interaction; without it the
                        // whole instance is previewed with the variables.
                        if (jsonConfig.has("op")) {
                           WebInteraction.preview(jsonConfig, session, remote, outputSupplier);
                        } else {
                           WebInstance.preview(jsonConfig, variables, session, remote, outputSupplier);
                        }
                     } catch (Throwable e) {
                        // Web preview errors always use this fixed title and no source type.
                        ErrorHandler error = new ErrorHandler(e, "Preview Not Available", null);
                        if (error.isFailure() && error.shouldBeLogged()) {
                           LOGGER.log(Level.WARNING, "Error in web preview", e);
                        }
                        error.renderView(outputSupplier);
                     }
                  }
               }
            }
         }

      };
   }

   /**
    * Parses config and passes it with the raw variables string to FileManager.preview; failures
    * become an error part in the multipart stream.
    */
   public HttpResponse doPreviewFileManager(
         @QueryParameter String config,
         @QueryParameter String variables) {
      return new HttpResponse() {
         @Override
         public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node)
               throws IOException {
            try (Closeable userContext = RemoteUserContext.create()) {
               rsp.setContentType(MultipartOutput.CONTENT_TYPE);
               try (MultipartOutput multipartOutput = new MultipartOutput(rsp.getOutputStream())) {
                  View.OutputSupplier outputSupplier = (fileExt, contentType, contentId) -> multipartOutput.newPart(contentId, contentType);
                  try {
                     JSONObject jsonConfig = JSONObject.fromObject(config);
                     FileManager.preview(jsonConfig, variables, outputSupplier);
                  } catch (Throwable e) {
                     ErrorHandler error = new ErrorHandler(e, "Preview Not Available", null);
                     if (error.isFailure() && error.shouldBeLogged()) {
                        LOGGER.log(Level.WARNING, "Error in file manager preview", e);
                     }
                     error.renderView(outputSupplier);
                  }
               }
            }
         }

      };
   }

   /**
    * The config, applied state and variables arrive as three JSON strings, each parsed before the
    * assistant preview runs.
    */
   public HttpResponse doPreviewAssistant(
         @QueryParameter String config,
         @QueryParameter String applied,
         @QueryParameter String variables) {
      return new HttpResponse() {
         @Override
         public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node)
               throws IOException {
            rsp.setContentType(MultipartOutput.CONTENT_TYPE);
            try (MultipartOutput multipartOutput = new MultipartOutput(rsp.getOutputStream())) {
               View.OutputSupplier outputSupplier = (fileExt, contentType, contentId) -> multipartOutput.newPart(contentId, contentType);
               try {
                  JSONObject jsonConfig = JSONObject.fromObject(config);
                  JSONObject jsonApplied = JSONObject.fromObject(applied);
                  JSONObject jsonVariables = JSONObject.fromObject(variables);
                  AssistantInstance.preview(jsonConfig, jsonApplied, jsonVariables, outputSupplier);
               } catch (Throwable e) {
                  ErrorHandler error = new ErrorHandler(e, "Preview Not Available", null);
                  if (error.isFailure() && error.shouldBeLogged()) {
                     LOGGER.log(Level.WARNING, "Error in assistant preview", e);
                  }
                  error.renderView(outputSupplier);
               }
            }
         }
      };
   }

   // Using POST to prevent CSRF.
   @RequirePOST
   public HttpResponse doAssistant(
         @QueryParameter String query,
         @QueryParameter String args,
         @QueryParameter String assistant,
         @QueryParameter String sessionId) {
      // Streams an AI controller's reply as server-sent events: an "output" event for each piece
      // of text and an "error" event for a ControllerException.
      return new HttpResponse() {
         @Override
         public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node)
               throws ServletException, IOException {
            try (Closeable userContext = RemoteUserContext.create()) {
               // The attachment is an optional file field of the multipart POST body.
               FileItem<?> attachment = req.getFileItem2("attachment");
               // An empty or missing args value gives null rather than an empty JSON object.
               JSONObject jsonArgs = StringUtils.isNotEmpty(args) ? JSONObject.fromObject(args) : null;
               Controller controller = Controller.get(assistant, Controller.class);
               // The session is looked up by session id together with the current user's id under
               // the "preview" scope, the same key doAssistantAbort uses.
               ControllerSession session = ControllerSession.get(sessionId, RemoteUserContext.getUserId(), "preview");
               rsp.setContentType("text/event-stream");
               // The stream and writer are closed when this try block ends.
               try (OutputStream stream = rsp.getOutputStream();
                    EventWriter writer = new EventWriter(stream)) {
                  // Text is JSON-quoted before sending, which escapes line breaks, so each event's
                  // data stays on a single data line.
                  session.startOutputThread(() -> {
                     // The job content lock is held while the controller processes the message and
                     // is released even when it throws.
                     try (Closeable lock = JobContent.lock(false)) {
                        controller.processMessage(query, attachment, jsonArgs, session,
                              outputText -> writer.sendEvent("output", JSONUtils.quote(outputText)));
                     } catch (ControllerImpl.ControllerException e) {
                        // Controller errors reach the client as an error event; other exceptions
                        // are only logged and the client gets no event for them.
                        writer.sendEvent("error", JSONUtils.quote(e.getMessage()));
                     } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "AI assistant failed", e);
                     }
                  });
               }
            }
         }
      };
   }

   // Using POST to prevent CSRF.
   @RequirePOST
   public HttpResponse doAssistantAbort(@QueryParameter String sessionId) {
      // Aborts the assistant session matching the id, the current user and the "preview" scope,
      // then replies 200.
      return new HttpResponse() {
         @Override
         public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node)
               throws ServletException, IOException {
            try (Closeable userContext = RemoteUserContext.create()) {
               ControllerSession.abort(sessionId, RemoteUserContext.getUserId(), "preview");
               rsp.setStatus(200);
            }
         }
      };
   }

   /**
    * Builds all sheets with no trusted scripts and a null sheet index, and lets the graph write
    * itself to the response; any exception is logged and answered with 500.
    */
   public HttpResponse doDependencyGraph(@QueryParameter String config) {
      return new HttpResponse() {
         @Override
         public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node)
               throws IOException {
            List<DataSheet> sheets = createSheets(config, null);
            try (DataSheet.Tables tables = DataSheet.createTables(sheets, null, Collections.emptyMap())) {
               DependencyGraph graph = DependencyGraph.create(tables);
               graph.generateResponse(rsp);
            } catch (Exception e) {
               LOGGER.log(Level.WARNING, "Error generating dependency graph", e);
               rsp.sendError(500);
            }
         }
      };
   }

   // Using POST to prevent CSRF.
   @RequirePOST
   public HttpResponse doGenerateTempToken(@QueryParameter String userId)
      throws IOException {
      // Only administrators may issue tokens; checkPermission throws AccessDeniedException
      // otherwise.
      checkPermission(Jenkins.ADMINISTER);
      // false means an unknown id is not created as a new user, so it is rejected with 400.
      User user = User.getById(userId, false);
      if (user == null) {
         return HttpResponses.errorWithoutStack(400, "Unknown user");
      }
      Descriptor<?> descriptor = Jenkins.get().getDescriptor(ApiTokenProperty.class);
      // The pattern match binds the descriptor that provides doGenerateNewToken; any other
      // descriptor type ends in a 500.
      if (!(descriptor instanceof ApiTokenProperty.DescriptorImpl tokenDescriptor)) {
         return HttpResponses.errorWithoutStack(500, "Internal error");
      }
      ApiTokenProperty tokenProperty = user.getProperty(ApiTokenProperty.class);
      // The fixed name marks tokens made here, so earlier ones can be found and revoked before a
      // new one is issued.
      String tempTokenName = "Alneren Temporary Token";
      if (tokenProperty != null) {
         // Revoke any earlier temporary token, looked up reflectively.
         try {
            // The token API is reached reflectively; any runtime or reflection failure ends
            // revocation and a new token is still generated.
            Method getTokenList = ApiTokenProperty.class.getMethod("getTokenList");
            Method revokeToken = ApiTokenProperty.class.getMethod("revokeToken", String.class);
            if (getTokenList != null && revokeToken != null) {
               for (Object token : Collection.class.cast(getTokenList.invoke(tokenProperty))) {
                  // Each token entry is read through its public name and uuid fields, and only
                  // entries with this exact name and a String uuid are revoked.
                  Object tokenName = token.getClass().getField("name").get(token);
                  Object tokenUuid = token.getClass().getField("uuid").get(token);
                  if (tempTokenName.equals(tokenName) && tokenUuid instanceof String) {
                     revokeToken.invoke(tokenProperty, tokenUuid);
                  }
               }
            }
         } catch (RuntimeException | ReflectiveOperationException e) {
         }
      }
      // The returned response carries the newly generated token for this user.
      return tokenDescriptor.doGenerateNewToken(user, tempTokenName, null, null);
   }

   @Exported
   public String getName() {
      // Exported so the client reads the same display name shown by Jenkins.
      return getDisplayName();
   }

   @Exported
   public SiteLicense getLicense() {
      // The license comes from the global configuration on every call.
      return Configuration.get().getLicense();
   }

   @Exported
   public boolean isLoggedIn() {
      // Login state is judged from the current request's authentication against the configured
      // license.
      return licenseTracker.isLoggedIn(Jenkins.getAuthentication2(), getLicense());
   }

   @Exported
   public List<String> getViews() {
      Jenkins jenkins = Jenkins.get();
      // Administrators see every view; other users see only views whose item list isn't empty.
      boolean isAdmin = jenkins.hasPermission(Jenkins.ADMINISTER);
      return jenkins.getViews().stream()
            .filter(view -> isAdmin || !view.getItems().isEmpty())
            .map(view -> view.getViewName()).collect(Collectors.toList());
   }

   /**
    * GET returns the notifications as a JSON array and POST replaces the whole list with the
    * body's array; other methods leave an empty response.
    */
   public HttpResponse doNotificationConfig() {
      return new HttpResponse() {
         @Override
         public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node)
               throws IOException {
            try {
               checkPermission(Jenkins.ADMINISTER);
               String method = req.getMethod();
               if (method.equals("GET")) {
                  // JsonHelper turns the notification objects into the array; POST uses the
                  // reverse mapping with Notification.class.
                  JSONArray config = JsonHelper.toJson(Configuration.get().getNotifications());
                  rsp.setContentType("application/json");
                  try (OutputStream stream = rsp.getOutputStream()) {
                     IOUtils.write(config.toString(), stream, StandardCharsets.UTF_8);
                  }
               } else if (method.equals("POST")) {
                  try (InputStream stream = req.getInputStream()) {
                     String config = IOUtils.toString(stream, StandardCharsets.UTF_8);
                     JSONArray json = JSONArray.fromObject(config);
                     Configuration.get().setNotifications(JsonHelper.fromJson(json, Notification.class));
                  }
               }
            } catch (Throwable e) {
               handleException(e, rsp, "Error configuring notifications");
            }
         }
      };
   }

   @Exported
   public boolean getAiEnabled() {
      // AI counts as enabled exactly when an auth value is set; null or empty means disabled.
      return !StringUtils.isEmpty(Configuration.get().getAiAuth());
   }

   /**
    * GET returns the AI configuration indented by 4 spaces and PUT replaces it with the body's
    * JSON object.
    */
   public HttpResponse doAiConfig() {
      return new HttpResponse() {
         @Override
         public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node)
               throws IOException {
            try {
               checkPermission(Jenkins.ADMINISTER);
               String method = req.getMethod();
               if (method.equals("GET")) {
                  rsp.setContentType("application/json");
                  try (OutputStream stream = rsp.getOutputStream()) {
                     JSONObject config = Configuration.get().getAiConfig();
                     IOUtils.write(config.toString(4), stream, StandardCharsets.UTF_8);
                  }
               } else if (method.equals("PUT")) {
                  try (InputStream stream = req.getInputStream()) {
                     String config = IOUtils.toString(stream, StandardCharsets.UTF_8);
                     Configuration.get().setAiConfig(JSONObject.fromObject(config));
                  }
               }
            } catch (Throwable e) {
               handleException(e, rsp, "Error configuring AI properties");
            }
         }
      };
   }

   @Exported
   public List<TargetFormat> getAiTargetFormats() {
      // Lists every known target format for the exported API.
      return TargetFormat.all();
   }

   /**
    * A format is identified by name and group: GET returns its stored config text unchanged, POST
    * stores the body as text without parsing it, DELETE removes it.
    */
   public HttpResponse doAiTargetFormat(@QueryParameter String name, @QueryParameter String group) {
      return new HttpResponse() {
         @Override
         public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node)
               throws IOException {
            try {
               checkPermission(Jenkins.ADMINISTER);
               String method = req.getMethod();
               if (method.equals("GET")) {
                  TargetFormat format = TargetFormat.get(name, group);
                  rsp.setContentType("application/json");
                  try (OutputStream stream = rsp.getOutputStream()) {
                     IOUtils.write(format.getConfig(), stream, StandardCharsets.UTF_8);
                  }
               } else if (method.equals("POST")) {
                  try (InputStream stream = req.getInputStream()) {
                     String config = IOUtils.toString(stream, StandardCharsets.UTF_8);
                     TargetFormat.set(name, group, config);
                  }
               } else if (method.equals("DELETE")) {
                  TargetFormat.delete(name, group);
               }
            } catch (Throwable e) {
               handleException(e, rsp, "Error configuring target format " + name);
            }
         }
      };
   }

   /**
    * A GET keeps this request open as an event stream until a write to it fails; other methods get
    * an empty response.
    */
   public HttpResponse doJobRunNotification() {
      return new HttpResponse() {
         @Override
         public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node)
               throws IOException {
            if (req.getMethod().equals("GET")) {
               rsp.setContentType("text/event-stream");
               try (OutputStream stream = rsp.getOutputStream()) {
                  EventMonitor.writeToStream(stream);
               }
            }
         }
      };
   }

   /**
    * Reads or sets which controller serves the home and spreadsheet assistants. PUT stores a
    * missing key as an empty string through optString and then saves.
    */
   public HttpResponse doAiControllerAssignments() {
      return new HttpResponse() {
         @Override
         public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node)
               throws IOException {
            try {
               checkPermission(Jenkins.ADMINISTER);
               Configuration config = Configuration.get();
               String method = req.getMethod();
               if (method.equals("GET")) {
                  rsp.setContentType("application/json");
                  try (OutputStream stream = rsp.getOutputStream()) {
                     JSONObject usage = new JSONObject();
                     usage.put("home", config.getAiHomeAssistant());
                     usage.put("spreadsheet", config.getAiSpreadsheetAssistant());
                     IOUtils.write(usage.toString(4), stream, StandardCharsets.UTF_8);
                  }
               } else if (method.equals("PUT")) {
                  try (InputStream stream = req.getInputStream()) {
                     String usageString = IOUtils.toString(stream, StandardCharsets.UTF_8);
                     JSONObject usage = JSONObject.fromObject(usageString);
                     config.setAiHomeAssistant(usage.optString("home"));
                     config.setAiSpreadsheetAssistant(usage.optString("spreadsheet"));
                     config.save();
                  }
               }
            } catch (Throwable e) {
               handleException(e, rsp, "Error configuring AI assistants");
            }
         }
      };
   }

   @Exported
   public Map<String, Object> getAiHomeController() {
      // Info map of the controller named by the home assistant setting, or null (see
      // getAiController).
      return getAiController(config -> config.getAiHomeAssistant());
   }

   @Exported
   public Map<String, Object> getAiSpreadsheetController() {
      // Same as the home lookup but keyed by the spreadsheet assistant setting.
      return getAiController(config -> config.getAiSpreadsheetAssistant());
   }

   /**
    * Returns null when AI is disabled or no controller has the configured name; with duplicate
    * names the first match in list order wins.
    */
   private Map<String, Object> getAiController(Function<Configuration, String> nameSource) {
      if (getAiEnabled()) {
         Configuration config = Configuration.get();
         String name = nameSource.apply(config);
         return config.getAiControllers().stream()
            .filter(controller -> controller.getName().equals(name))
            .map(controller -> controller.getInfo())
            .findFirst().orElse(null);
      } else {
         return null;
      }
   }

   @Exported
   public List<Map<String, Object>> getAiControllers() {
      // Info for all configured controllers, taken as prepared by the configuration.
      return Configuration.get().getAiControllerInfo();
   }

   /**
    * The three controller endpoints differ only in the class passed to getControllerConfig.
    */
   public HttpResponse doInternalControllerConfig(@QueryParameter String name) {
      return getControllerConfig(name, InternalController.class);
   }

   public HttpResponse doSlackControllerConfig(@QueryParameter String name) {
      return getControllerConfig(name, SlackController.class);
   }

   public HttpResponse doEmailControllerConfig(@QueryParameter String name) {
      return getControllerConfig(name, EmailController.class);
   }

   @Exported
   public List<String> getDatabases() {
      // One exported getter per resource kind, each returning only the names of resources of that
      // class.
      return Configuration.get().getResourceNames(DatabaseResource.class);
   }

   @Exported
   public List<String> getFileLocations() {
      return Configuration.get().getResourceNames(FileSystemResource.class);
   }

   @Exported
   public List<String> getSftpSites() {
      return Configuration.get().getResourceNames(SftpResource.class);
   }

   @Exported
   public List<String> getSmtpServers() {
      return Configuration.get().getResourceNames(SmtpResource.class);
   }

   @Exported
   public List<String> getImapServers() {
      return Configuration.get().getResourceNames(ImapResource.class);
   }

   @Exported
   public List<String> getJmsBrokers() {
      return Configuration.get().getResourceNames(JmsResource.class);
   }

   @Exported
   public List<SlackResource> getSlackWorkspaces() {
      // Slack workspaces are returned as resource objects rather than as names.
      return Configuration.get().getResources().stream()
         .filter(SlackResource.class::isInstance)
         .map(SlackResource.class::cast)
         .collect(Collectors.toList());
   }

   public HttpResponse doDatabaseConfig(@QueryParameter String name) {
      // Each resource kind's config endpoint delegates to getResourceConfig with its class.
      return getResourceConfig(name, DatabaseResource.class);
   }

   public HttpResponse doFileLocationConfig(@QueryParameter String name) {
      return getResourceConfig(name, FileSystemResource.class);
   }

   public HttpResponse doSftpSiteConfig(@QueryParameter String name) {
      return getResourceConfig(name, SftpResource.class);
   }

   public HttpResponse doSmtpServerConfig(@QueryParameter String name) {
      return getResourceConfig(name, SmtpResource.class);
   }

   public HttpResponse doImapServerConfig(@QueryParameter String name) {
      return getResourceConfig(name, ImapResource.class);
   }

   public HttpResponse doJmsBrokerConfig(@QueryParameter String name) {
      return getResourceConfig(name, JmsResource.class);
   }

   public HttpResponse doSlackWorkspaceConfig(@QueryParameter String name) {
      return getResourceConfig(name, SlackResource.class);
   }

   /**
    * Listing exists only for file system and SFTP resources, the enumerable kinds.
    */
   public HttpResponse doEnumFileLocation(
      @QueryParameter String name,
      @QueryParameter String path,
      @QueryParameter String cacheUsage) {
      return enumerateResource(name, path, cacheUsage, FileSystemResource.class);
   }

   public HttpResponse doEnumSftpSite(
      @QueryParameter String name,
      @QueryParameter String path,
      @QueryParameter String cacheUsage) {
      return enumerateResource(name, path, cacheUsage, SftpResource.class);
   }

   /**
    * Writes and deletes accept only POST requests.
    */
   @RequirePOST
   public HttpResponse doWriteToFileLocation(
      @QueryParameter String name,
      @QueryParameter String path) {
      return writeToResource(name, path, FileSystemResource.class);
   }

   @RequirePOST
   public HttpResponse doWriteToSftpSite(
      @QueryParameter String name,
      @QueryParameter String path) {
      return writeToResource(name, path, SftpResource.class);
   }

   @RequirePOST
   public HttpResponse doDeleteFromFileLocation(
      @QueryParameter String name,
      @QueryParameter String path) {
      return deleteFromResource(name, path, FileSystemResource.class);
   }

   @RequirePOST
   public HttpResponse doDeleteFromSftpSite(
      @QueryParameter String name,
      @QueryParameter String path) {
      return deleteFromResource(name, path, SftpResource.class);
   }

   public String getIconFileName() {
      // A null icon keeps the action out of the Jenkins menus while its URL still answers.
      return null;
   }

   public String getDisplayName() {
      return Messages.DataPreview_DisplayName();
   }

   public String getUrlName() {
      // Fixed URL segment under the Jenkins root where every do* endpoint of this action is
      // reached.
      return "alneren";
   }

   /**
    * GET returns the named controller's config, or that of an empty default when none exists; POST
    * creates it from the body's JSON; DELETE removes it. Permission errors go through
    * handleException like any other failure.
    */
   private HttpResponse getControllerConfig(String name, Class<? extends Controller> type) {
      return new HttpResponse() {
         @Override
         public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node)
               throws IOException {
            try {
               checkPermission(Jenkins.ADMINISTER);
               String method = req.getMethod();
               if (method.equals("GET")) {
                  JSONObject config = Controller.getOrEmpty(name, type).getConfig();
                  rsp.setContentType("application/json");
                  try (OutputStream stream = rsp.getOutputStream()) {
                     IOUtils.write(config.toString(), stream, StandardCharsets.UTF_8);
                  }
               } else if (method.equals("POST")) {
                  try (InputStream stream = req.getInputStream()) {
                     String config = IOUtils.toString(stream, StandardCharsets.UTF_8);
                     Controller.create(name, type, JSONObject.fromObject(config));
                  }
               } else if (method.equals("DELETE")) {
                  Controller.delete(name, type);
               }
            } catch (Throwable e) {
               handleException(e, rsp, "Error configuring assistant " + name);
            }
         }
      };
   }

   /**
    * Same GET/POST/DELETE scheme as getControllerConfig, applied to resources of the given class.
    */
   private HttpResponse getResourceConfig(String name, Class<? extends Resource> type) {
      return new HttpResponse() {
         @Override
         public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node)
               throws IOException {
            try {
               checkPermission(Jenkins.ADMINISTER);
               String method = req.getMethod();
               if (method.equals("GET")) {
                  JSONObject config = Resource.getOrEmpty(name, type).getConfig();
                  rsp.setContentType("application/json");
                  try (OutputStream stream = rsp.getOutputStream()) {
                     IOUtils.write(config.toString(), stream, StandardCharsets.UTF_8);
                  }
               } else if (method.equals("POST")) {
                  try (InputStream stream = req.getInputStream()) {
                     String config = IOUtils.toString(stream, StandardCharsets.UTF_8);
                     Resource.create(name, type, JSONObject.fromObject(config));
                  }
               } else if (method.equals("DELETE")) {
                  Resource.delete(name, type);
               }
            } catch (Throwable e) {
               handleException(e, rsp, "Error configuring resource " + name);
            }
         }
      };
   }

   /**
    * Looks the resource up by name and class and lets it write the listing of the path straight
    * into the response, with the cache mode parsed from the query.
    */
   private HttpResponse enumerateResource(
      String name, String path, String cacheUsage, Class<? extends EnumerableResource> type) {
      return new HttpResponse() {
         @Override
         public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node)
               throws IOException {
            try (Closeable userContext = RemoteUserContext.create()) {
               EnumerableResource resource = Resource.get(name, type);
               resource.enumerateToHttp(path, CacheUsage.fromString(cacheUsage), rsp);
            } catch (Throwable e) {
               handleException(e, rsp, "Error enumerating resource " + name);
            }
         }
      };
   }

   /**
    * The upload comes from the multipart field "file"; it is saved under the resolved directory
    * with the uploaded file's own name, and both streams are closed after the copy.
    */
   private HttpResponse writeToResource(
      String name, String path, Class<? extends EnumerableResource> type) {
      return new HttpResponse() {
         @Override
         public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node)
               throws IOException {
            try (Closeable userContext = RemoteUserContext.create()) {
               checkPermission(Jenkins.ADMINISTER);
               FileItem<?> file = req.getFileItem2("file");
               FileDriver driver = FileDriver.create(type, name);
               Path destination = driver.resolveDirectoryPath(path).resolve(file.getName());
               try (InputStream in = file.getInputStream();
                    OutputStream out = driver.newOutputStream(destination, true)) {
                  IOUtils.copy(in, out);
               }
            } catch (Throwable e) {
               handleException(e, rsp, "Error writing to " + name);
            }
         }
      };
   }

   private HttpResponse deleteFromResource(
      String name, String path, Class<? extends EnumerableResource> type) {
      return new HttpResponse() {
         @Override
         public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node)
               throws IOException {
            try (Closeable userContext = RemoteUserContext.create()) {
               checkPermission(Jenkins.ADMINISTER);
               // The path is split into directory and file name: "logs/a.txt" gives "logs" and
               // "a.txt", while "a.txt" gives "" and "a.txt".
               Path parent = Path.of(path).getParent();
               Path child = Path.of(path).getFileName();
               String directory = parent != null ? parent.toString() : "";
               String filename = child != null ? child.toString() : "";
               FileDriver driver = FileDriver.create(type, name);
               // Paths are resolved with the ALL wildcard setting, so a name may match several
               // files; deletion proceeds only when exactly one matches, and otherwise
               // NoSuchFileException is reported.
               List<Path> paths = driver.resolvePaths(directory, filename, ResourceWildcards.ALL);
               if (paths.size() != 1) {
                  throw new NoSuchFileException(filename);
               }
               driver.deleteFile(paths.get(0));
            } catch (Throwable e) {
               handleException(e, rsp, "Error deleting from " + name);
            }
         }
      };
   }

   /**
    * Without a running Jenkins instance the request is denied instead of failing on null;
    * otherwise Jenkins throws AccessDeniedException when the current user lacks the permission.
    */
   private void checkPermission(Permission permission) {
      Jenkins instance = Jenkins.getInstanceOrNull();
      if (instance == null) {
         throw new AccessDeniedException("Jenkins instance not available");
      }
      instance.checkPermission(permission);
   }

   /**
    * Every failure gets an error response from ErrorHandler; only the logging depends on the type.
    */
   private void handleException(Throwable e, StaplerResponse2 rsp, String logMessage)
         throws IOException {
      // Avoid spurious log entries if permissions are not set.
      boolean forbidden = e instanceof AccessDeniedException;
      if (!forbidden) {
         LOGGER.log(Level.WARNING, logMessage, e);
      }
      ErrorHandler.sendErrorResponse(rsp, e);
   }

   /**
    * Trusted scripts stay registered only while the DataSheet objects are built and are
    * unregistered when the try ends, even if parsing fails. Config must be a JSON array of
    * objects, one per sheet, kept in array order.
    */
   private static List<DataSheet> createSheets(String config, String trustedScripts) throws IOException {
      try (Closeable trustedRegistration = GroovyUtils.registerAdminTrustedScripts(trustedScripts)) {
         List<DataSheet> sheets = new ArrayList<>();
         JSONArray json = JSONArray.fromObject(config);
         for (int i = 0; i < json.size(); i++) {
            sheets.add(new DataSheet(json.getJSONObject(i)));
         }
         return sheets;
      }
   }

   /**
    * A null string gives an empty immutable map; otherwise each value becomes its string form, so
    * {"n":5,"s":"x"} gives "5" and "x".
    */
   private static Map<String, String> createVariables(String json) {
      if (json == null) {
         return Collections.emptyMap();
      } else {
         Map<String, String> variables = new HashMap<>();
         JSONObject.fromObject(json).forEach((k, v) -> variables.put(k, String.valueOf(v)));
         return variables;
      }
   }

   /**
    * Writes server-sent event lines as UTF-8 text to the response stream.
    */
   private static class EventWriter implements Closeable {
      private final Writer writer;

      public EventWriter(OutputStream stream) {
         this.writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
      }

      @Override
      public void close() throws IOException {
         writer.close();
      }

      /**
       * The format strings use \n rather than %n so the line ending stays the same on every
       * platform.
       */
      @SuppressFBWarnings("VA_FORMAT_STRING_USES_NEWLINE")
      public boolean sendEvent(String event, String data) {
         try {
            writer.write(String.format("event: %s\n", event));
            writer.write(String.format("data: %s\n", data));
            writer.flush();
            return true;
         } catch (IOException e) {
            return false;
         }
      }
   }

   /**
    * The listener list is shared by all event streams and every access to it synchronizes on the
    * list.
    */
   private static class EventMonitor {
      private static final List<Listener> listeners = new ArrayList<>();

      /**
       * Blocks the request thread until a send to this stream fails, then removes its listener and
       * closes the writer. A stream receives no failure, and so stays registered, until some event
       * is sent.
       */
      public static void writeToStream(OutputStream stream) throws IOException {
         try (EventWriter writer = new EventWriter(stream)) {
            Listener listener;
            synchronized (listeners) {
               listener = new Listener(writer);
               listeners.add(listener);
            }
            // The wait happens outside the lock so senders and other streams are not blocked by
            // it.
            listener.waitUntilClosed();
            synchronized (listeners) {
               listeners.remove(listener);
            }
         }
      }

      /**
       * The last build is read on the caller's thread; building the JSON and writing to every
       * stream happen on a new thread, so the Jenkins callback returns without waiting for those
       * writes.
       */
      private static void sendEventAsync(String event, Job<?, ?> job) {
         Run<?, ?> build = job.getLastBuild();
         new Thread(() -> {
            sendEvent(event, job, build);
         }).start();
      }

      private static void sendEventAsync(String event, Run<?, ?> build) {
         // For a run, the job is its parent and the run itself is reported as the last build.
         Job<?, ?> job = build.getParent();
         new Thread(() -> {
            sendEvent(event, job, build);
         }).start();
      }

      /**
       * The data is built once and written to each listener under the lock; a listener whose write
       * fails is only signalled here and is removed later by its own writeToStream.
       */
      private static <T> void sendEvent(String event, Job<?, ?> job, Run<?, ?> build) {
         String data = createEventData(job, build);
         synchronized (listeners) {
            for (Listener listener : listeners) {
               listener.sendEvent(event, data);
            }
         }
      }

      /**
       * Fields describe the job; lastBuild is added only when a build exists, and its result only
       * once the build has one.
       */
      private static <T> String createEventData(Job<?, ?> job, Run<?, ?> build) {
         JSONObject data = new JSONObject();
         data.put("name", job.getName());
         data.put("displayName", job.getDisplayName());
         data.put("description", job.getDescription());
         data.put("buildable", job.isBuildable());
         data.put("inQueue", job.isInQueue());
         data.put("onDemand", job.getProperty(OnDemandProperty.class) != null);
         if (build != null) {
            data.put("lastBuild", new JSONObject());
            JSONObject buildData = data.getJSONObject("lastBuild");
            buildData.put("building", build.isBuilding());
            buildData.put("timestamp", build.getTimeInMillis());
            buildData.put("duration", build.getDuration());
            Result result = build.getResult();
            if (result != null) {
               buildData.put("result", result.toString());
            }
         }
         return data.toString();
      }

      /**
       * The latch, with a count of 1, is released by the first failed write to the stream.
       */
      private static class Listener {
         private EventWriter writer;
         private CountDownLatch closed;

         public Listener(EventWriter writer) {
            this.writer = writer;
            this.closed = new CountDownLatch(1);
         }

         public void sendEvent(String event, String data) {
            if (!writer.sendEvent(event, data)) {
               closed.countDown();
            }
         }

         /**
          * Interruption also ends the wait, so the stream is removed as if its client had gone.
          */
         public void waitUntilClosed() {
            try {
               closed.await();
            } catch (InterruptedException e) {
            }
         }
      }

      /**
       * Sends "started" when a run begins and "stopped" when it is finalized.
       */
      @Extension
      public static class RunEvents extends RunListener<Run<?,?>> {

         @Override
         public void onStarted(Run<?, ?> run, TaskListener listener) {
            EventMonitor.sendEventAsync("started", run);
         }

         @Override
         public void onFinalized(Run<?, ?> run) {
            EventMonitor.sendEventAsync("stopped", run);
         }
      }

      /**
       * Sends "queued" only for tasks that are jobs; the snapshot uses the job's current last
       * build, not the queued item.
       */
      @Extension
      public static class QueueEvents extends QueueListener {
         @Override
         public void onEnterBuildable(Queue.BuildableItem item) {
            if (item.task instanceof Job) {
               EventMonitor.sendEventAsync("queued", (Job<?, ?>)item.task);
            }
         }
      }
   }
}
