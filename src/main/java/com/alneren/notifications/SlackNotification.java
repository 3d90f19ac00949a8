/*
 * Posts a failure message to Slack. reportFailure formats the message and turns it into Block Kit
 * blocks through createMessageBlocks. It then resolves the named workspace resource and sends the
 * blocks either through an incoming webhook or through the chat.postMessage API method. The
 * descriptor lists the configured Slack resources for the workspace drop-down.
 */
package com.alneren.notifications;

import com.alneren.Configuration;
import com.alneren.resources.Resource;
import com.alneren.resources.SlackResource;

import hudson.Extension;
import hudson.model.Build;
import hudson.model.Descriptor;
import hudson.model.Project;
import hudson.util.ListBoxModel;

import java.util.Collections;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.kohsuke.stapler.DataBoundConstructor;

public class SlackNotification extends Notification {

  public static final String id = "slack";

  public String workspace;
  public String channel;

  @DataBoundConstructor
  public SlackNotification(String workspace, String channel, Boolean disabled) {
    super(disabled);
    this.workspace = workspace;
    this.channel = channel;
  }

  @Override
  public String getName() {
    return "Slack";
  }

  @Override
  public void reportFailure(Build<?, ?> run) throws Exception {
    Project<?, ?> project = run.getProject();
    String projectName = project.getDisplayName();
    int runId = run.getNumber();
    String runUrl = createUrl(project.getName(), runId);

    String message = String.format("%s run #%d has failed", projectName, runId);
    JSONArray blocks = createMessageBlocks(message, runUrl);

    SlackResource slack = Resource.get(workspace, SlackResource.class);
    // A webhook posts to a destination fixed by the webhook itself, so channel is only used on the
    // API path.
    if (slack.isWebhook()) {
      JSONObject json = new JSONObject();
      json.put("blocks", blocks);
      slack.postToWebhook(json);
    } else {
      // The arguments after the method name are passed as alternating name and value pairs.
      slack.executeCommand("chat.postMessage", "blocks", blocks, "channel", channel);
    }
  }

  @SuppressWarnings("unchecked")
  private static JSONArray createMessageBlocks(String message, String runUrl) {
    JSONArray blocks = new JSONArray();

    JSONObject block = new JSONObject();
    JSONObject blockText = new JSONObject();
    blockText.put("type", "plain_text");
    blockText.put("text", message);
    block.put("type", "section");
    block.put("text", blockText);
    blocks.add(block);

    if (runUrl != null) {
      block = new JSONObject();
      JSONObject button = new JSONObject();
      JSONObject buttonText = new JSONObject();
      buttonText.put("type", "plain_text");
      buttonText.put("text", "View Results");
      button.put("type", "button");
      button.put("url", runUrl);
      button.put("text", buttonText);
      block.put("type", "actions");
      // The button sits in a one-item list, which becomes a JSON array of elements.
      block.put("elements", Collections.singletonList(button));
      blocks.add(block);
    }

    return blocks;
  }

  @Extension
  public static class NotificationDescriptor extends Descriptor<Notification> {
    @Override
    public String getDisplayName() {
      return "Post to Slack";
    }

    public ListBoxModel doFillWorkspaceItems() {
      ListBoxModel items = new ListBoxModel();
      Configuration.get().getResourceNames(SlackResource.class).forEach(items::add);
      return items;
    }
  }
}
