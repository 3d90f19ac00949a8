/*
 * Posts collected output to a Slack workspace, either as one webhook message or through API calls
 * that send a text message or upload files. open looks up the workspace, builds the channel
 * supplier and rule check, and creates collectors for the message (first, when non-empty) followed
 * by the attachments; the sending happens in close. Webhook workspaces get every text-typed item
 * as an mrkdwn section with dividers between them. Other workspaces get chat.postMessage for a
 * lone plain-text message, or one files.upload per file with the message as the comment of the
 * first successful upload.
 */
package com.alneren.output;

import com.alneren.Configuration;
import com.alneren.JUnitReport;
import com.alneren.ListUtils;
import com.alneren.TableProgress;
import com.alneren.resources.Resource;
import com.alneren.resources.SlackResource;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.util.ListBoxModel;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

public class OutputSlack extends Output {
	
	public static final String id = "slack";
	
	public String workspace;
	public String channel;
	public String message;
	public List<Object> attach;
	public String rule;
	
	@DataBoundConstructor
	public OutputSlack(String workspace, String channel, String message, List<Object> attach, String rule, Boolean disabled) {
		super(disabled);
		
		this.workspace = workspace;
		this.channel = channel;
		this.message = message;
		this.attach = attach;
		this.rule = rule;
	}
	
	@DataBoundSetter
	public void setAttachAsString(String attachAsString) {
		this.attach = ListUtils.stringToList(attachAsString, false);
	}
	
	public String getAttachAsString() {
		return ListUtils.stringFromList(this.attach);
	}
	
	@Override
	public AutoCloseable open(OutputDependencyManager dependencies, Map<String, ?> variables, JUnitReport report, TableProgress.Step progressStep) throws Exception {
		SlackResource slack = Resource.get(workspace, SlackResource.class);
		
		// The last argument is the negation of isWebhook, so the channel is evaluated differently
		// for webhook and token workspaces.
		final Supplier<String> channelSupplier = evaluate("channel", channel, dependencies, variables, !slack.isWebhook());
		
		final Runnable ruleCheck = initRule(rule, dependencies, variables);
		
		List<Object> refs = new ArrayList<Object>();
		
		// The message goes into refs ahead of the attachments, which is why close treats the first
		// collected content as the message.
		if (message != null && !message.isEmpty()) {
			refs.add(message);
		}
		
		if (attach != null) {
			refs.addAll(attach);
		}
		
		final List<OutputCollector> contentList = OutputCollector.create(dependencies, refs, progressStep);
		
		return new AutoCloseable() {
			@Override
			public void close() throws Exception {
				try (Closeable timer = report.measureTimeElapsed()) {
					String channel = channelSupplier.get();
					
					report.setProperty("Workspace", workspace);
					report.setProperty("Channel", channel);
					report.setProperty("Message", message);
					report.setProperty("Attachments", ListUtils.stringFromList(attach));
					
					// The rule check runs after the report properties are set, so they are
					// recorded even if the check throws.
					ruleCheck.run();
					
					if (slack.isWebhook()) {
						JSONObject json = new JSONObject();
						json.put("blocks", new JSONArray());
						JSONArray blocks = json.getJSONArray("blocks");
						
						int contentUsed = 0;
						
						for (int i = 0; i < contentList.size(); i++) {
							String textContent = getTextContent(contentList.get(i), false);
							
							if (textContent != null) {
								// A divider goes before every section except the first, e.g. three
								// text items give section, divider, section, divider, section.
								if (contentUsed > 0) {
									blocks.add(new JSONObject());
									JSONObject divider = blocks.getJSONObject(blocks.size() - 1);
									divider.put("type", "divider");
								}
								
								blocks.add(new JSONObject());
								
								JSONObject section = blocks.getJSONObject(blocks.size() - 1);
								section.put("type", "section");
								section.put("text", new JSONObject());
								JSONObject sectionText = section.getJSONObject("text");
								sectionText.put("type", "mrkdwn");
								sectionText.put("text", textContent);
								
								contentUsed++;
							}
						}
						
						// The post happens before the count check, so text parts are delivered
						// even when some content is skipped; e.g. two text items and one PDF send
						// two sections, then contentUsed 2 is less than 3 and the exception is
						// thrown.
						slack.postToWebhook(json);
						
						if (contentUsed < contentList.size()) {
							throw new RuntimeException("Some content could not be sent as text");
						}
					} else {
						// Strict mode counts the first content as message text only when its type
						// is exactly text/plain; otherwise messageText stays null and that content
						// is uploaded as a file like the rest.
						String messageText = (message == null || message.isEmpty()) ? null : getTextContent(contentList.get(0), true);
						
						// A plain-text message with no attachments is sent as an ordinary chat
						// message instead of a file.
						if (messageText != null && contentList.size() == 1) {
							slack.executeCommand("chat.postMessage",
								"text", messageText,
								"channel", channel
							);
						} else {
							Exception fileException = null;
							
							// Index 0 is skipped only when it was already taken as the message
							// text.
							int firstFileOffset = (messageText == null) ? 0 : 1;
							
							for (int i = firstFileOffset; i < contentList.size(); i++) {
								try {
									OutputCollector file = contentList.get(i);
									
									slack.executeCommand("files.upload",
										"channels", channel,
										"file", getBinaryContent(file),
										"filename", file.getFilename(),
										"initial_comment", messageText
									);
									
									// Cleared after the first successful upload so the message
									// appears as a comment once; if an upload fails, the message
									// is carried over to the next one.
									messageText = null;
								} catch (SlackResource.SlackAPIException | IOException e) {
									// Failures are gathered as suppressed exceptions of one
									// RuntimeException, so the remaining files are still tried
									// before it is thrown after the loop.
									if (fileException == null) {
										fileException = new RuntimeException("Some files could not be sent");
									}
									
									fileException.addSuppressed(e);
								}
							}
							
							if (fileException != null) {
								throw fileException;
							}
						}
					}
				}
			}
		};
	}
	
	/**
	 * Returns null for content that is not accepted as text: strict accepts only text/plain, lax
	 * accepts any text/ type, e.g. text/html is rejected strictly but accepted laxly. Accepted
	 * content is decoded with the collector's charset.
	 */
	private static String getTextContent(OutputCollector content, boolean strict) throws IOException {
		String mimeType = content.getMimeType();
		
		if (strict && !mimeType.equals("text/plain")) {
			return null;
		} else if (!strict && !mimeType.startsWith("text/")) {
			return null;
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			content.writeTo(baos);
			
			return baos.toString(content.getCharset(true));
		}
	}
	
	/**
	 * Buffers the whole content in memory so it can be passed to the upload call as a byte array.
	 */
	private static byte[] getBinaryContent(OutputCollector content) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		content.writeTo(baos);
		
		return baos.toByteArray();
	}
	
	@Extension
	public static class OutputDescriptor extends Descriptor<Output> {
		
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
