// Stand-in for the credentials plugin's com.cloudbees.plugins.credentials.Credentials: a stored secret of some kind.
package com.cloudbees.plugins.credentials;

import hudson.model.Describable;

import java.io.Serializable;

public interface Credentials extends Describable<Credentials>, Serializable {
    CredentialsScope getScope();
}
