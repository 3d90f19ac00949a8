// Stand-in for the credentials plugin's com.cloudbees.plugins.credentials.CredentialsMatcher: a predicate on credentials.
package com.cloudbees.plugins.credentials;

import java.io.Serializable;

@FunctionalInterface
public interface CredentialsMatcher extends Serializable {
    boolean matches(Credentials item);
}
