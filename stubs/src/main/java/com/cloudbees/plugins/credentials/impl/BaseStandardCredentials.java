// Stand-in for the credentials plugin's com.cloudbees.plugins.credentials.impl.BaseStandardCredentials: the base
// of credentials with a scope, an id (a random UUID when none is given) and a description.
package com.cloudbees.plugins.credentials.impl;

import com.cloudbees.plugins.credentials.Credentials;
import com.cloudbees.plugins.credentials.CredentialsScope;
import com.cloudbees.plugins.credentials.common.StandardCredentials;

import hudson.model.Descriptor;

import java.util.UUID;

public abstract class BaseStandardCredentials implements StandardCredentials {
    private static final long serialVersionUID = 1L;

    private final CredentialsScope scope;
    private final String id;
    private final String description;

    public BaseStandardCredentials(CredentialsScope scope, String id, String description) {
        this.scope = scope;
        this.id = id == null || id.trim().isEmpty() ? UUID.randomUUID().toString() : id.trim();
        this.description = description == null ? "" : description;
    }

    @Override
    public CredentialsScope getScope() {
        return scope == null ? CredentialsScope.GLOBAL : scope;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDescription() {
        return description == null ? "" : description;
    }

    /** Credentials are the same when their ids are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof StandardCredentials && id.equals(((StandardCredentials) o).getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }

    /** The descriptor of a credentials type, nested in the credentials class. */
    public abstract static class BaseStandardCredentialsDescriptor extends Descriptor<Credentials> {
        protected BaseStandardCredentialsDescriptor() {
        }
    }
}
