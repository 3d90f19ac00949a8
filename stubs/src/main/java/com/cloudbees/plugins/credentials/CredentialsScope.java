// Stand-in for the credentials plugin's com.cloudbees.plugins.credentials.CredentialsScope: where a credential
// may be used (GLOBAL: by jobs and Jenkins; SYSTEM: by Jenkins itself only).
package com.cloudbees.plugins.credentials;

public enum CredentialsScope {
    SYSTEM,
    GLOBAL
}
