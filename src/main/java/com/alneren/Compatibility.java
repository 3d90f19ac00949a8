/*
 * Keeps configuration saved under the legacy package name loadable after the classes moved to
 * com.alneren. A legacy id is derived by replacing the new package prefix in a class name with the
 * legacy one. getConfigFile falls back to the legacy-named global config file when only that
 * exists. addAliases registers legacy class names with the XStream instances that read global and
 * job configuration.
 */
package com.alneren;

import com.alneren.auth.JobAuthProperty;
import com.alneren.resources.DatabaseResource;
import com.alneren.resources.FileSystemResource;
import com.alneren.resources.FileSystemResourceTrigger;
import com.alneren.resources.SftpResource;
import com.alneren.resources.SftpResourceTrigger;
import com.alneren.resources.SlackResource;
import com.alneren.resources.SmtpResource;

import hudson.XmlFile;
import hudson.init.InitMilestone;
import hudson.init.Initializer;
import hudson.model.Descriptor;
import hudson.model.Items;
import hudson.util.XStream2;

import java.io.File;

import jenkins.model.Jenkins;

public class Compatibility {

    private static final String NEW_PACKAGE_PREFIX = "com.alneren.";
    private static final String LEGACY_PACKAGE_PREFIX = "org.ibboost.orqa.jenkins.datatransform.";

    /**
     * Returns the configuration file of a descriptor, using the legacy id if only that file exists.
     */
    public static XmlFile getConfigFile(Descriptor<?> descriptor) {
        // If the new file is missing but the legacy one exists, the legacy file is returned.
        // Otherwise the new file is returned even if it doesn't exist yet, so saves go to the new
        // name.
        File rootDir = Jenkins.get().getRootDir();
        XmlFile newFile = new XmlFile(new File(rootDir, descriptor.getId() + ".xml"));
        if (!newFile.exists()) {
            XmlFile oldFile = new XmlFile(new File(rootDir, legacyId(descriptor.clazz) + ".xml"));
            if (oldFile.exists()) {
                return oldFile;
            }
        }
        return newFile;
    }

    /**
     * Runs before PLUGINS_STARTED so the aliases are in place before saved configuration is
     * loaded.
     */
    @Initializer(before = InitMilestone.PLUGINS_STARTED)
    public static void addAliases() {
        // An XmlFile with an empty path is created only to reach the default XStream that XmlFile
        // uses for global configuration files.
        XStream2 configStream = (XStream2) new XmlFile(new File("")).getXStream();
        addAliases(configStream, Configuration.class);
        addAliases(configStream, FileSystemResource.class, DatabaseResource.class, SftpResource.class, SmtpResource.class, SlackResource.class);
        // Items.XSTREAM2 reads job configuration, so builders, job properties and triggers are
        // aliased there.
        addAliases(Items.XSTREAM2, DataBuilder.class, GroovyBuilder.class);
        addAliases(Items.XSTREAM2, JobAuthProperty.class, OnDemandProperty.class, RunModifierProperty.class);
        addAliases(Items.XSTREAM2, FileSystemResourceTrigger.class, SftpResourceTrigger.class);
    }

    private static void addAliases(XStream2 xStream, Class<?>... classes) {
        for (Class<?> cls : classes) {
            xStream.addCompatibilityAlias(legacyId(cls), cls);
        }
    }

    private static String legacyId(Class<?> cls) {
        // For example, com.alneren.DataBuilder becomes
        // org.ibboost.orqa.jenkins.datatransform.DataBuilder.
        return cls.getName().replace(NEW_PACKAGE_PREFIX, LEGACY_PACKAGE_PREFIX);
    }

}
