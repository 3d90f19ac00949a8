/*
 * Caps concurrent web users per site licence by keeping users in least-recently-seen order. Each
 * check moves the caller to the newest end and evicts the oldest users while the count exceeds the
 * licence maximum.
 */
package com.alneren.license;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

public class LicenseTracker {
    private LinkedHashSet<String> loggedInUsers = new LinkedHashSet<String>();
    private Set<String> evictedUsers = new HashSet<String>();

    /**
     * Users are keyed by name plus remote address, so one name from two addresses counts twice;
     * non-web authentications are always admitted. An evicted key gets false once and is then
     * forgotten, so its next check readmits it. With a maximum of 2, checks by A, B and C evict A;
     * A's next check returns false; A's following check returns true and evicts B.
     */
    public synchronized boolean isLoggedIn(Authentication user, SiteLicense license) {
        Object userDetails = user.getDetails();

        if (!(userDetails instanceof WebAuthenticationDetails)) {
            return true;
        }

        String userName = user.getName();
        String userAddress = ((WebAuthenticationDetails) userDetails).getRemoteAddress();
        String userId = userName + "\t" + userAddress;

        if (evictedUsers.contains(userId)) {
            evictedUsers.remove(userId);
            return false;
        }

        // Removing before adding moves an existing key to the end, because a LinkedHashSet keeps
        // its first insertion position when the same key is added again.
        loggedInUsers.remove(userId);
        loggedInUsers.add(userId);

        while (loggedInUsers.size() > license.getMaximumUsers()) {
            String evictId = loggedInUsers.iterator().next();
            loggedInUsers.remove(evictId);
            evictedUsers.add(evictId);
        }

        return true;
    }
}
