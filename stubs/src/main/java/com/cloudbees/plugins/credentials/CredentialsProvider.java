// Stand-in for the credentials plugin's com.cloudbees.plugins.credentials.CredentialsProvider: looks up the
// credentials of the system store that an authentication may use in a context, and tracks their use by builds.
package com.cloudbees.plugins.credentials;

import hudson.model.ItemGroup;
import hudson.model.Run;
import hudson.security.ACL;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

import org.springframework.security.core.Authentication;

public abstract class CredentialsProvider {
    private static final Logger LOGGER = Logger.getLogger(CredentialsProvider.class.getName());

    /**
     * The stored credentials of the type. Only the SYSTEM authentication (or null, taken as SYSTEM) sees the
     * system store; SYSTEM-scoped credentials only in the context of Jenkins itself. Domains are not modelled,
     * so the requirements are ignored.
     */
    public static <C extends Credentials> List<C> lookupCredentialsInItemGroup(Class<C> type, ItemGroup<?> itemGroup,
            Authentication authentication, List<?> domainRequirements) {
        List<C> result = new ArrayList<>();
        if (authentication != null && !ACL.SYSTEM_USERNAME.equals(authentication.getName())) return result;
        Jenkins j = Jenkins.get();
        boolean root = itemGroup == null || itemGroup == j;
        // Only the system store is read here, unlike the plugin, which gathers credentials from
        // every registered provider.
        for (Credentials c : SystemCredentialsProvider.getInstance().getCredentials()) {
            if (!type.isInstance(c)) continue;
            if (c.getScope() == CredentialsScope.SYSTEM && !root) continue;
            result.add(type.cast(c));
        }
        return result;
    }

    /**
     * The credentials with the id that the build may use, tracked as used: those of the system store outside the
     * SYSTEM scope, which is for Jenkins itself. Builds run as SYSTEM and folders are not modelled.
     */
    public static <C extends Credentials> C findCredentialById(String id, Class<C> type, Run<?, ?> run) {
        for (Credentials c : SystemCredentialsProvider.getInstance().getCredentials()) {
            if (type.isInstance(c) && c.getScope() != CredentialsScope.SYSTEM && CredentialsMatchers.withId(id).matches(c)) {
                return track(run, type.cast(c));
            }
        }
        return null;
    }

    /** Notes that a build used the credentials (the stand-in keeps no fingerprints; it logs the use). */
    public static <C extends Credentials> C track(Run<?, ?> build, C credentials) {
        if (build != null && credentials != null) {
            LOGGER.log(Level.FINE, "{0} used credentials {1}", new Object[] {build, credentials});
        }
        return credentials;
    }
}
