// Stand-in for Jenkins core's hudson.model.listeners.ItemListener: told when items are created.
package hudson.model.listeners;

import hudson.model.Item;

import jenkins.model.Jenkins;

public abstract class ItemListener {
    public void onCreated(Item item) {
    }

    public static void fireOnCreated(Item item) {
        for (ItemListener l : Jenkins.get().getExtensionList(ItemListener.class)) l.onCreated(item);
    }
}
