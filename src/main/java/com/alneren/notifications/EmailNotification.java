/*
 * Sends a plain-text email when a build fails. reportFailure builds a subject and a body from the
 * project's display name and build number, and adds a link to the run when one can be derived. It
 * then looks up the named SMTP resource, which supplies both the message and the transport that
 * sends it. The nested descriptor fills the server drop-down with the names of the configured SMTP
 * resources.
 */
package com.alneren.notifications;

import com.alneren.Configuration;
import com.alneren.resources.Resource;
import com.alneren.resources.SmtpResource;

import hudson.Extension;
import hudson.model.Build;
import hudson.model.Descriptor;
import hudson.model.Project;
import hudson.util.ListBoxModel;

import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.kohsuke.stapler.DataBoundConstructor;

public class EmailNotification extends Notification {

  public static final String id = "email";

  public String server;
  public String to;

  @DataBoundConstructor
  public EmailNotification(String server, String to, Boolean disabled) {
    super(disabled);
    this.server = server;
    this.to = to;
  }

  @Override
  public String getName() {
    return "Email";
  }

  @Override
  public void reportFailure(Build<?, ?> run) throws Exception {
    Project<?, ?> project = run.getProject();
    String projectName = project.getDisplayName();
    int runId = run.getNumber();
    // Null when no frontend link can be derived, in which case the body carries only the failure
    // line.
    String runUrl = createUrl(project.getName(), runId);

    String subject = String.format("%s (#%d) has failed", projectName, runId);
    String body = String.format("%s run #%d has failed", projectName, runId);
    if (runUrl != null) {
      // The link goes on its own line, separated by CRLF.
      body += "\r\n" + runUrl;
    }

    SmtpResource smtp = Resource.get(server, SmtpResource.class);
    MimeMessage message = smtp.createMessage();
    // The whole to string is parsed as one address list, so a single field can hold several
    // comma-separated addresses.
    message.addRecipients(MimeMessage.RecipientType.TO, to);
    message.setSubject(subject, "UTF-8");
    message.setDisposition("inline");
    message.setContent(body, "text/plain;charset=UTF-8");
    // try-with-resources closes the transport after sending, even when sendMessage throws; the
    // exception still reaches the caller.
    try (Transport transport = smtp.createTransport()) {
      transport.sendMessage(message, message.getAllRecipients());
    }
  }

  @Extension
  public static class NotificationDescriptor extends Descriptor<Notification> {
    @Override
    public String getDisplayName() {
      return "Send Email";
    }

    public ListBoxModel doFillServerItems() {
      ListBoxModel items = new ListBoxModel();
      Configuration.get().getResourceNames(SmtpResource.class).forEach(items::add);
      return items;
    }
  }
}
