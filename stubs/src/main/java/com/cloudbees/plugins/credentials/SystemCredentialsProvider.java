// Stand-in for the credentials plugin's com.cloudbees.plugins.credentials.SystemCredentialsProvider: the global
// credentials store, kept in credentials.xml in the home folder (secrets encrypted as hudson.util.Secret).
// To add one: SystemCredentialsProvider.getInstance().getCredentials().add(c); then save().
package com.cloudbees.plugins.credentials;

import hudson.XmlFile;
import hudson.model.Saveable;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

public class SystemCredentialsProvider implements Saveable {
    private static final Logger LOGGER = Logger.getLogger(SystemCredentialsProvider.class.getName());
    private static SystemCredentialsProvider instance;
    private static Jenkins loadedFor;

    private List<Credentials> credentials = new CopyOnWriteArrayList<>();

    /** The store of the running Jenkins, read from its home folder at first use. */
    public static synchronized SystemCredentialsProvider getInstance() {
        Jenkins j = Jenkins.get();
        if (instance == null || loadedFor != j) {
            SystemCredentialsProvider p = new SystemCredentialsProvider();
            XmlFile file = getConfigFile(j);
            if (file.exists()) {
                try {
                    file.unmarshal(p);
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Failed to load " + file, e);
                }
            }
            if (p.credentials == null) p.credentials = new CopyOnWriteArrayList<>();
            instance = p;
            loadedFor = j;
        }
        return instance;
    }

    private static XmlFile getConfigFile(Jenkins j) {
        return new XmlFile(new File(j.getRootDir(), "credentials.xml"));
    }

    /** The stored credentials; a live list, saved by save(). */
    public List<Credentials> getCredentials() {
        return credentials;
    }

    @Override
    public synchronized void save() throws IOException {
        getConfigFile(Jenkins.get()).write(this);
    }
}
