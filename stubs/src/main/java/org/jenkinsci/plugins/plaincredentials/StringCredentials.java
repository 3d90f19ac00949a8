// Stand-in for the plain-credentials plugin's org.jenkinsci.plugins.plaincredentials.StringCredentials: a secret text.
package org.jenkinsci.plugins.plaincredentials;

import com.cloudbees.plugins.credentials.common.StandardCredentials;

import hudson.util.Secret;

public interface StringCredentials extends StandardCredentials {
    Secret getSecret();
}
