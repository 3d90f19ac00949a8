// Stand-in for the credentials plugin's com.cloudbees.plugins.credentials.common.StandardUsernamePasswordCredentials:
// a username with its password.
package com.cloudbees.plugins.credentials.common;

import hudson.util.Secret;

public interface StandardUsernamePasswordCredentials extends StandardCredentials {
    String getUsername();

    Secret getPassword();
}
