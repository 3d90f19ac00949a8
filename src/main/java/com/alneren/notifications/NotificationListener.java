/*
 * After each build finishes with a result worse than success, runs every enabled configured
 * notification in turn.
 */
package com.alneren.notifications;

import com.alneren.Configuration;
import com.alneren.ErrorHandler;

import hudson.Extension;
import hudson.model.Build;
import hudson.model.Result;
import hudson.model.TaskListener;
import hudson.model.listeners.RunListener;

@Extension
public class NotificationListener extends RunListener<Build<?, ?>> {

  @Override
  public void onCompleted(Build<?, ?> run, TaskListener listener) {
    Result result = run.getResult();
    if (result != null && result.isWorseThan(Result.SUCCESS)) {
      for (Notification notification : Configuration.get().getNotifications()) {
        // Each notification is guarded separately, so one failing channel does not stop the rest;
        // its error is written to the build's own log instead of failing the run.
        try {
          if (!notification.disabled) {
            notification.reportFailure(run);
          }
        } catch (Exception ex) {
          String notificationType = notification.getName();
          String errorMessage = ErrorHandler.messageFromException(ex);
          listener.error("%s notification error: %s", notificationType, errorMessage);
        }
      }
    }
  }
}
