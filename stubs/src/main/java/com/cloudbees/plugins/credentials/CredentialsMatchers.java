// Stand-in for the credentials plugin's com.cloudbees.plugins.credentials.CredentialsMatchers: common matchers
// and the search of a list with one.
package com.cloudbees.plugins.credentials;

import com.cloudbees.plugins.credentials.common.StandardCredentials;

public final class CredentialsMatchers {
    private CredentialsMatchers() {
    }

    public static CredentialsMatcher always() {
        return c -> true;
    }

    /** Matches the credential whose id is the given one. */
    public static CredentialsMatcher withId(String id) {
        return c -> id != null && c instanceof StandardCredentials && id.equals(((StandardCredentials) c).getId());
    }

    /** The first of the credentials the matcher accepts, or null. */
    public static <C extends Credentials> C firstOrNull(Iterable<C> credentials, CredentialsMatcher matcher) {
        if (credentials == null) return null;
        for (C c : credentials) {
            if (c != null && matcher.matches(c)) return c;
        }
        return null;
    }
}
