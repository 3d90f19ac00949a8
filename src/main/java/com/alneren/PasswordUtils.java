package com.alneren;

import com.cloudbees.plugins.credentials.CredentialsMatchers;
import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.common.StandardCredentials;
import com.cloudbees.plugins.credentials.common.StandardListBoxModel;
import com.cloudbees.plugins.credentials.common.StandardUsernamePasswordCredentials;

import hudson.security.ACL;
import hudson.util.ListBoxModel;
import hudson.util.Secret;

import java.util.Collections;

import jenkins.model.Jenkins;

import org.apache.commons.lang.StringUtils;
import org.jenkinsci.plugins.plaincredentials.StringCredentials;

/**
 * Passwords of sources, archives and ops, referenced by the id of a stored credential:
 * a secret text, or the password of a username/password credential.
 */
public class PasswordUtils {

    /** The password of the credential with the given id; null when no id is given. */
    public static Secret getPassword(String id) {
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        StandardCredentials credentials = CredentialsMatchers.firstOrNull(
                CredentialsProvider.lookupCredentialsInItemGroup(StandardCredentials.class, Jenkins.get(), ACL.SYSTEM2, Collections.emptyList()),
                CredentialsMatchers.withId(id));
        if (credentials instanceof StringCredentials) {
            return ((StringCredentials) credentials).getSecret();
        }
        if (credentials instanceof StandardUsernamePasswordCredentials) {
            return ((StandardUsernamePasswordCredentials) credentials).getPassword();
        }
        throw new RuntimeException("Password not found: " + id);
    }

    public static ListBoxModel fillPasswordIdItems() {
        return new StandardListBoxModel().includeEmptyValue()
                .includeAs(ACL.SYSTEM2, Jenkins.get(), StandardCredentials.class, Collections.emptyList());
    }
}
