// Stand-in for the script-security plugin's org.jenkinsci.plugins.scriptsecurity.scripts.ApprovalContext: who
// configured a script and where (user id, item full name, and a key that a newer version of the script replaces).
package org.jenkinsci.plugins.scriptsecurity.scripts;

import hudson.model.Item;
import hudson.model.User;

import jenkins.model.Jenkins;

public final class ApprovalContext {
    private final String user;
    private final String item;
    private final String key;

    private ApprovalContext(String user, String item, String key) {
        this.user = user;
        this.item = item;
        this.key = key;
    }

    public static ApprovalContext create() {
        return new ApprovalContext(null, null, null);
    }

    public ApprovalContext withUser(String user) {
        return new ApprovalContext(user, item, key);
    }

    /** Records the user the current thread acts as, if any. */
    public ApprovalContext withCurrentUser() {
        User u = User.current();
        return u == null ? this : withUser(u.getId());
    }

    public ApprovalContext withItem(Item item) {
        return item == null ? this : new ApprovalContext(user, item.getFullName(), key);
    }

    public ApprovalContext withKey(String key) {
        return new ApprovalContext(user, item, key);
    }

    /** The item, whose full name is also the key. */
    public ApprovalContext withItemAsKey(Item item) {
        return item == null ? this : new ApprovalContext(user, item.getFullName(), item.getFullName());
    }

    public String getUser() {
        return user;
    }

    public Item getItem() {
        Jenkins j = Jenkins.getInstanceOrNull();
        return j == null || item == null ? null : j.getItemByFullName(item);
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "user=" + user + ", item=" + item + ", key=" + key;
    }
}
