/*
 * Base class for failure notifiers: subclasses supply a name and reportFailure, and share helpers
 * that build a link to a run on the frontend.
 */
package com.alneren.notifications;

import hudson.model.Build;
import hudson.model.Describable;

import java.net.URI;

import org.jenkinsci.plugins.corsfilter.AccessControlsFilter;

public abstract class Notification implements Describable<Notification> {

  public boolean disabled;

  protected Notification(Boolean disabled) {
    // Null counts as false, so an unset checkbox leaves the notification enabled.
    this.disabled = Boolean.TRUE.equals(disabled);
  }

  public abstract String getName();

  public abstract void reportFailure(Build<?, ?> run) throws Exception;

  public static String frontendUrl() {
    // The frontend host is only known when exactly one CORS origin is allowed
    String origins = AccessControlsFilter.DESCRIPTOR.getAllowedOrigins();
    String[] originList = origins.split(",");
    return (originList.length == 1) ? originList[0] : null;
  }

  /**
   * Any failure, including a malformed host, yields null so callers just leave the link out; the
   * absolute path replaces any path the origin carries.
   */
  protected static String createUrl(String jobName, int runId) {
    try {
      String host = frontendUrl();
      if (host == null) return null;

      String path = String.format("/jobs/%s/%d", jobName, runId);
      return new URI(host).resolve(path).toString();
    } catch (Exception e) {
      return null;
    }
  }
}
