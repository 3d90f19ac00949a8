/*
 * Adds a download to each agent's page that produces a Java security policy file tailored to that
 * agent. The Factory attaches a ComputerPolicyAction to every Computer. The action shares the
 * computer's ACL and, on request, derives the server address, the agent listener address and the
 * agent's remote root. It then feeds fixed and derived permission entries through PolicyBuilder,
 * which accumulates a single grant block and writes it as UTF-8 into a response marked as an
 * attachment named agent.policy.
 */
package com.alneren.remoting;

import hudson.Extension;
import hudson.TcpSlaveAgentListener;
import hudson.model.Action;
import hudson.model.Computer;
import hudson.model.Node;
import hudson.model.Slave;
import hudson.security.ACL;
import hudson.security.AccessControlled;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;

import jenkins.model.Jenkins;
import jenkins.model.JenkinsLocationConfiguration;
import jenkins.model.TransientActionFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

/**
 * An action on a computer node that generates a policy file.
 * 
 */
public class ComputerPolicyAction implements Action, AccessControlled {
	/**
	 * The computer whose ACL guards this action and whose node supplies the remote root directory.
	 */
	private final Computer computer;
	
	public ComputerPolicyAction(Computer computer) {
		this.computer = computer;
	}
	
	@Override
	public ACL getACL() {
		return computer.getACL();
	}
	
	@Override
	public String getIconFileName() {
		// With no icon and no display name the action is kept out of the side panel, while its URL
		// under "policy" can still be requested.
		return null;
	}
	
	@Override
	public String getDisplayName() {
		return null;
	}
	
	@Override
	public String getUrlName() {
		return "policy";
	}
	
	/**
	 * Generates and returns the policy file for this node.
	 * 
	 * 
	 * @param req
	 *            the user's request.
	 * @param rsp
	 *            the user's response.
	 * @throws IOException
	 *             if a file IO error occurs.
	 * @throws URISyntaxException
	 *             if the server URL to build is invalid.
	 */
	public void doGenerate(StaplerRequest2 req, StaplerResponse2 rsp) throws IOException, URISyntaxException {
		// The CONNECT permission is checked against this computer's ACL before anything is
		// generated.
		checkPermission(Computer.CONNECT);
		
		// Get the server address
		String urlString = JenkinsLocationConfiguration.get().getUrl();
		// When no Jenkins URL is configured, the code falls back to localhost over HTTP.
		URL url = new URI(urlString != null ? urlString : "http://localhost").toURL();
		
		String host = url.getHost();
		// Without an explicit port the scheme default is used, e.g. an https URL with no port
		// gives 443, so serverAddress becomes "host:443".
		int serverPort = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
		
		TcpSlaveAgentListener listener = Jenkins.get().tcpSlaveAgentListener;
		// The port is 0 when there is no inbound agent listener.
		int listenerPort = listener != null ? listener.getPort() : 0;
		
		String serverAddress = host + ":" + serverPort;
		String listenerAddress = host + ":" + listenerPort;
		
		Node node = computer.getNode();
		// Only Slave nodes have a remote root; any other node gets an empty string, which leaves
		// the targets below as "" and "\-".
		String remoteFolder = node instanceof Slave ? ((Slave) node).getRemoteFS() : "";
		
		PolicyBuilder policy = new PolicyBuilder();
		
		policy.comment("Uncomment the permissions below to allow batch file jobs to run on this node.");
		// These entries are written prefixed with // so the user can enable them by editing the
		// downloaded file.
		policy.commentedOut(() -> {
			policy.permission("java.io.FilePermission", "<<ALL FILES>>", "execute");
			policy.permission("java.lang.reflect.ReflectPermission", "suppressAccessChecks");
		});
		policy.linebreak();
		
		policy.comment("Add entries like the ones below to allow remote filesystem access.");
		policy.commentedOut(() -> {
			policy.permission("java.io.FilePermission", "c:\\path\\to\\readonly\\folder", "read");
			policy.permission("java.io.FilePermission", "c:\\path\\to\\readonly\\folder\\-", "read");
			policy.permission("java.io.FilePermission", "c:\\path\\to\\writeable\\folder", "read, write");
			policy.permission("java.io.FilePermission", "c:\\path\\to\\writeable\\folder\\-", "read, write, delete");
		});
		policy.linebreak();
		
		policy.comment("The address of the Jenkins server.");
		policy.permission("java.net.SocketPermission", serverAddress, "connect, resolve");
		policy.linebreak();
		
		policy.comment("The address of the Jenkins agent listener.");
		policy.permission("java.net.SocketPermission", listenerAddress, "connect, resolve");
		policy.linebreak();
		
		policy.comment("The \"Remote root directory\" used by the agent.");
		policy.permission("java.io.FilePermission", remoteFolder, "read, write, execute");
		// In policy files a trailing \- covers every file and directory beneath the folder, while
		// the entry above covers the folder itself.
		policy.permission("java.io.FilePermission", remoteFolder + "\\-", "read, readlink, write, execute, delete");
		policy.linebreak();
		
		policy.comment("The system TEMP directory.");
		// ${java.io.tmpdir} is written literally and left for the policy parser to expand as a
		// system property.
		policy.permission("java.io.FilePermission", "${java.io.tmpdir}/-", "read, write, delete");
		policy.linebreak();
		
		policy.comment("Properties that require write access.");
		policy.permission("java.util.PropertyPermission", "jnidispatch.path", "write");
		policy.permission("java.util.PropertyPermission", "jna.loaded", "write");
		policy.linebreak();
		
		policy.comment("An undefined set of properties requiring read access.");
		policy.permission("java.util.PropertyPermission", "*", "read");
		policy.linebreak();
		
		policy.comment("Various additional permissions required by the agent.");
		policy.permission("java.util.logging.LoggingPermission", "control");
		policy.permission("java.io.SerializablePermission", "enableSubstitution");
		policy.permission("java.net.NetPermission", "getProxySelector");
		policy.linebreak();
		
		policy.comment("An undefined set of runtime permissions required by the agent.");
		policy.permission("java.lang.RuntimePermission", "*");
		
		// Octet-stream with an attachment disposition makes browsers save the result as
		// agent.policy instead of showing it.
		rsp.setContentType("application/octet-stream");
		rsp.setHeader("Content-Disposition", "attachment; filename=agent.policy");
		
		try (OutputStream stream = rsp.getOutputStream()) {
			policy.saveToStream(stream);
		}
	}
	
	/**
	 * Builder class for generating a policy file.
	 */
	private static class PolicyBuilder {
		private final StringBuilder sb = new StringBuilder();
		/**
		 * While true, permission lines are written as // comments; comment and blank lines are
		 * unaffected.
		 */
		private boolean commentOut = false;
		
		public PolicyBuilder() {
			sb.append("grant {\n");
		}
		
		/**
		 * The closing "};" is written only to the stream, not appended to sb. Closing the writer
		 * also closes the given stream.
		 */
		public void saveToStream(OutputStream stream) throws IOException {
			try (OutputStreamWriter writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8)) {
				writer.write(sb.toString());
				writer.write("};\n");
			}
		}
		
		public void permission(String id, String value) {
			permission(id, value, null);
		}
		
		/**
		 * Target and actions are Java-escaped, so a Windows path like c:\path is written as
		 * c:\\path, as policy strings require. With null actions only the quoted target follows
		 * the permission class name.
		 */
		public void permission(String id, String target, String actions) {
			sb.append("  ");
			
			if (commentOut) {
				sb.append("// ");
			}
			
			sb.append("permission ").append(id);
			sb.append(" \"").append(StringEscapeUtils.escapeJava(target));
			
			if (actions != null) {
				sb.append("\", \"").append(StringEscapeUtils.escapeJava(actions));
			}
			
			sb.append("\";\n");
		}
		
		public void comment(String text) {
			sb.append("  // ").append(text).append('\n');
		}
		
		/**
		 * The flag is set only while run executes, so entries written inside are commented out and
		 * later ones are not.
		 */
		public void commentedOut(Runnable run) {
			commentOut = true;
			run.run();
			commentOut = false;
		}
		
		public void linebreak() {
			sb.append('\n');
		}
	}
	
	/**
	 * A factory for ComputerPolicyAction that adds it to each Computer page.
	 */
	@Extension
	public static class Factory extends TransientActionFactory<Computer> {
		@Override
		public Class<Computer> type() {
			return Computer.class;
		}
		
		@Override
		public Collection<? extends Action> createFor(Computer target) {
			// A fresh action is built each time the computer's actions are collected; nothing is
			// stored on the computer.
			return Collections.singleton(new ComputerPolicyAction(target));
		}
	}
}
