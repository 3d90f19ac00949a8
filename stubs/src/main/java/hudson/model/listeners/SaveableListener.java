// Stand-in for Jenkins core's hudson.model.listeners.SaveableListener: told when a configuration is saved.
package hudson.model.listeners;

import hudson.XmlFile;
import hudson.model.Saveable;

import jenkins.model.Jenkins;

public abstract class SaveableListener {
    public void onChange(Saveable o, XmlFile file) {
    }

    public static void fireOnChange(Saveable o, XmlFile file) {
        Jenkins jenkins = Jenkins.getInstanceOrNull();
        if (jenkins == null) return;
        for (SaveableListener l : jenkins.getExtensionList(SaveableListener.class)) l.onChange(o, file);
    }
}
