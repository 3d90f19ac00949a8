/*
 * Step that resolves a stored credential before the run and exposes it to later steps as context
 * variables. preRun must be called first, because it looks up the credential ID against the active
 * build, and run throws when nothing was found. A secret-text credential sets password, and a
 * username/password credential sets both username and password. When a build is active, the
 * credential's use is tracked against it.
 */
package com.alneren.web;

import com.cloudbees.plugins.credentials.Credentials;
import com.cloudbees.plugins.credentials.CredentialsMatchers;
import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.common.StandardCredentials;
import com.cloudbees.plugins.credentials.common.StandardListBoxModel;
import com.cloudbees.plugins.credentials.common.StandardUsernamePasswordCredentials;
import com.alneren.RunContext;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.model.Item;
import hudson.model.Run;
import hudson.security.ACL;
import hudson.util.ListBoxModel;

import java.util.Collections;
import java.util.function.Consumer;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.plaincredentials.StringCredentials;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.QueryParameter;
import org.openqa.selenium.WebDriver;

/**
 * Loads credentials into the script session.
 */
public class WebOpCredentials extends WebOp {
	private static final long serialVersionUID = 8453636788146176311L;
	public static final String id = "credentials"; 

	public final String auth;
	/**
	 * Set only in preRun. It stays null when no build is active or when the ID matches no
	 * credential.
	 */
	private StandardCredentials credentials;

	@DataBoundConstructor
	public WebOpCredentials(String auth, String label) {
        super(label);
		this.auth = auth;
	}
	
	@Override
	public String getDescription() {
		return formatDescription("Load credentials for %s", auth);
	}
	
	@Override
    public void preRun() {
        String credentialsId = auth;
        Run<?, ?> run = RunContext.getActiveRun();
        // The lookup needs a Run for its context. With no active run it is skipped, credentials
        // stays null, and run then throws.
        credentials = run == null ? null
                : CredentialsProvider.findCredentialById(credentialsId, StandardCredentials.class, run);
    }
	
	@Override
	public void run(WebDriver driver, WebContext context) {
		if (credentials == null) {
			throw new IllegalArgumentException("Credentials not found");
		}

        // Both type checks apply only to a credential that implements both interfaces. In that
        // case the username/password branch runs second, so its password overwrites the secret
        // text.
        withCredentials(StringCredentials.class, credentials, x -> {
            context.setVariable("password", x.getSecret());
        });

        withCredentials(StandardUsernamePasswordCredentials.class, credentials, x -> {
            context.setVariable("username", x.getUsername());
            context.setVariable("password", x.getPassword());
        });

        Run<?, ?> run = RunContext.getActiveRun();
        if(run != null){
            CredentialsProvider.track(run, credentials);
        }
	}

    /**
     * Runs the action only when credentials is non-null and an instance of the given type, and
     * passes it already cast.
     */
    private static <T extends Credentials> void withCredentials(Class<T> type, Credentials credentials, Consumer<T> action) {
        if (credentials != null && type.isInstance(credentials)) {
            action.accept(type.cast(credentials));
        }
    }

	@SuppressWarnings("serial")
	@Extension
    public static class WebOpDescriptor extends Descriptor<WebOp> {
        @Override
        public String getDisplayName() {
            return "Load credentials";
        }

        /**
         * Without configure permission the list holds only an empty entry and the current value.
         * Only users with that permission see every credential matched under the system identity.
         */
        public ListBoxModel doFillAuthItems(@QueryParameter String auth) {
            if (!Jenkins.get().hasPermission(Item.CONFIGURE)) {
                return new StandardListBoxModel()
                        .includeEmptyValue()
                        .includeCurrentValue(auth);
            }
            return new StandardListBoxModel()
                    .includeEmptyValue()
                    .includeCurrentValue(auth)
                    .includeMatchingAs(
                            ACL.SYSTEM2,
                            Jenkins.get(),
                            StandardCredentials.class,
                            Collections.emptyList(),
                            CredentialsMatchers.always()
                    );
        }
    }
}
