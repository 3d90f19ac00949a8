package com.alneren.auth;

import hudson.model.User;
import hudson.security.SecurityRealm;
import hudson.security.UserMayOrMayNotExistException2;

import java.util.function.Function;

import jenkins.model.Jenkins;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Turns matrix sids, with an optional "u:" or "g:" prefix, into display names using the current
 * security realm.
 */
public class NameLookup {
    // This is the SID of the anonymous user.
    private final static String ANONYMOUS_USER = "anonymous";
    // This is the SID of the group that all authenticated users belong to.
    private final static String AUTHENTICATED_GROUP = SecurityRealm.AUTHENTICATED_AUTHORITY2.getAuthority();
    private SecurityRealm realm;

    /**
     * With no realm every lookup returns null, so callers fall back to showing the raw sid.
     */
    public NameLookup() {
        try {
            realm = Jenkins.get().getSecurityRealm();
        } catch (RuntimeException e) {
            // Jenkins not ready
            realm = null;
        }
    }

    // Returns null if the SID cannot be resolved
    public String getFullNameForSid(String sid) {
        if (realm == null) {
            return null;
        }
        // The built-in anonymous and authenticated sids match with or without their prefix.
        if (specialMatch(sid, ANONYMOUS_USER, "u:")) {
            return "Anonymous";
        }
        if (specialMatch(sid, AUTHENTICATED_GROUP, "g:")) {
            return "Authenticated Group";
        }
        if (sid.startsWith("u:")) {
            // A "u:" sid that names no user resolves to null, with no fallback to groups.
            return getUserName(sid.substring(2), s -> null);
        }
        if (sid.startsWith("g:")) {
            return getGroupName(sid.substring(2));
        }
        // Unprefixed SID: try user then group
        return getUserName(sid, this::getGroupName);
    }

    private static boolean specialMatch(String sid, String specialId, String prefix) {
        return sid.equals(specialId) || sid.equals(prefix + specialId);
    }

    private String getUserName(String sid, Function<String, String> notFound) {
        try {
            realm.loadUserByUsername2(sid);
            // Called only after the realm has confirmed the user. Passing true creates the user
            // record if it does not exist yet.
            User u = User.getById(sid, true);
            return u.getFullName();
        } catch (UserMayOrMayNotExistException2 e) {
            return sid; // user may exist, so return it.
        } catch (UsernameNotFoundException e) {
            // Not a user, let the caller decide
            return notFound.apply(sid);
        }
    }

    private String getGroupName(String sid) {
        try {
            realm.loadGroupByGroupname2(sid, false);
            // For example, "devs" becomes "Devs Group".
            return StringUtils.capitalize(sid) + " Group";
        } catch (UsernameNotFoundException e) {
            return null;
        }
    }
}
