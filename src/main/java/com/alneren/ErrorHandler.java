/*
 * Turns exceptions into user-facing messages, written either as problem JSON through a view's
 * output supplier or as an HTTP error carrying a header. The constructor classifies the error
 * once: the message comes from the deepest cause, failure is true unless the thrown object is a
 * NonFailureException, and logging is needed unless its exact class is expected. renderView then
 * writes the problem document and, when a source type was given, a separate metadata document.
 */
package com.alneren;

import com.alneren.views.View;

import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.openqa.selenium.WebDriverException;
import org.springframework.security.access.AccessDeniedException;

public class ErrorHandler {

  private static final Logger LOGGER = Logger.getLogger(ErrorHandler.class.getName());

  /**
   * Membership is by exact class via getClass, so subclasses of an expected exception are still
   * logged.
   */
  private static final Set<Class<?>> EXPECTED_EXCEPTIONS = createExpectedExceptions();

  private final String title;
  private final String sourceType;
  private final String message;
  private final boolean failure;
  private final boolean shouldBeLogged;

  public ErrorHandler(Throwable error, String title, String sourceType) {
    // A null or empty title falls back to the default.
    this.title = StringUtils.isNotEmpty(title) ? title : "Sheet Not Available";
    this.sourceType = sourceType;
    this.message = messageFromException(error);
    // Tested on the thrown object, not its root cause: a NonFailureException wrapped in another
    // exception still counts as a failure.
    this.failure = !(error instanceof NonFailureException);
    this.shouldBeLogged = !EXPECTED_EXCEPTIONS.contains(error.getClass());
  }

  public String getMessage() {
    return message;
  }

  public boolean isFailure() {
    return failure;
  }

  public boolean shouldBeLogged() {
    return shouldBeLogged;
  }

  public void renderView(View.OutputSupplier outputSupplier) {
    renderView(outputSupplier, "root");
  }

  public void renderView(View.OutputSupplier outputSupplier, String rootId) {
    try {
      // The problem document is written to the element given by rootId, which is "root" by
      // default.
      try (OutputStream stream = outputSupplier.get("problem", "application/problem+json", StandardCharsets.UTF_8, rootId)) {
        JSONObject json = new JSONObject();
        json.put("type", failure ? "error" : "info");
        json.put("title", title);
        json.put("detail", message);
        IOUtils.write(json.toString(), stream, StandardCharsets.UTF_8);
      }
      // Metadata is written only when a source type was given.
      if (sourceType != null) {
        try (OutputStream stream = outputSupplier.get(null, "application/json", StandardCharsets.UTF_8, "metadata")) {
          JSONObject metadata = new JSONObject();
          metadata.put("sourceType", sourceType);
          IOUtils.write(metadata.toString(), stream, StandardCharsets.UTF_8);
        }
      }
    } catch (IOException e) {
      LOGGER.log(Level.WARNING, "Failed to render error response", e);
    }
  }

  public static void sendErrorResponse(HttpServletResponse rsp, Throwable e) throws IOException {
    // Only a top-level AccessDeniedException gives 403 with a fixed text; anything else gives 400
    // with the root-cause message in the X-Error-Message header.
    boolean forbidden = e instanceof AccessDeniedException;
    String errorMessage = forbidden ? "Forbidden" : messageFromException(e);
    int errorCode = forbidden ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_BAD_REQUEST;
    rsp.setHeader("X-Error-Message", errorMessage);
    rsp.sendError(errorCode);
  }

  public static String messageFromException(Throwable e) {
    // Walks to the deepest cause, stopping on a self-referencing cause; e.g. RuntimeException
    // wrapping NoSuchFileException for "a.txt" yields "File not found: a.txt".
    while (e.getCause() != null && !e.getCause().equals(e)) {
      e = e.getCause();
    }
    String message = e.getMessage();
    if (e instanceof FileNotFoundException) {
      message = String.format("File not found: %s", e.getMessage());
    }
    if (e instanceof NoSuchFileException) {
      message = String.format("File not found: %s", ((NoSuchFileException) e).getFile());
    }
    if (e instanceof FileAlreadyExistsException) {
      message = String.format("File already exists: %s", e.getMessage());
    }
    if (e instanceof DirectoryNotEmptyException) {
      message = String.format("Directory not empty: %s", e.getMessage());
    }
    if (e instanceof InterruptedException) {
      message = "Operation aborted";
    }
    if (e instanceof WebDriverException) {
      // Uses the raw driver message with its first letter capitalised.
      message = StringUtils.capitalize(((WebDriverException) e).getRawMessage());
    }
    // A missing or empty message falls back to the class's simple name, e.g.
    // "NullPointerException".
    if (message == null || message.isEmpty()) {
      message = e.getClass().getSimpleName();
    }
    return message;
  }

  private static Set<Class<?>> createExpectedExceptions() {
    Set<Class<?>> expected = new HashSet<>();
    expected.add(NoSuchFileException.class);
    return expected;
  }

  /**
   * Thrown to report a condition that renderView shows with type "info" rather than "error".
   */
  public static class NonFailureException extends RuntimeException {

    private static final long serialVersionUID = 1l;

    public NonFailureException(String message) {
      super(message);
    }

  }

}
