/*
 * Adapts a Jenkins Secret token to the HTTP client's credentials type for the bearer scheme
 * registered by HttpUtils.initAuth; it exposes the token only as the plain-text password and has
 * no principal.
 */
package com.alneren.http;

import hudson.util.Secret;

import java.security.Principal;

import org.apache.http.auth.Credentials;

public class BearerCredentials implements Credentials {
    private final Secret token;

    public BearerCredentials(Secret token) {
        this.token = token;
    }

    @Override
    public Principal getUserPrincipal() {
        return null;
    }

    @Override
    public String getPassword() {
        return Secret.toString(token);
    }
}
