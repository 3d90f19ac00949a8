package com.alneren;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.model.AbstractProject;
import hudson.model.Run;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import jenkins.model.Jenkins;

import org.apache.sshd.server.SshServer;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;

/** File-system and SFTP resource triggers under the launcher's serve: a new file matching the glob starts a build. */
class ResourceTriggerTest {

    @TempDir
    Path dir;

    /**
     * Polls up to 300 times, 100 ms apart (about 30 seconds). It returns a build's log only once
     * that build exists and has finished, and otherwise fails the test.
     */
    static String waitForLog(String job, int number) throws Exception {
        for (int i = 0; i < 300; i++) {
            Run<?, ?> build = Jenkins.get().getItemByFullName(job, AbstractProject.class).getBuildByNumber(number);
            if (build != null && !build.isBuilding()) return build.getLog();
            Thread.sleep(100);
        }
        throw new AssertionError("No build " + number + " of " + job);
    }

    @Test
    void newFilesMatchingTheGlobStartBuilds() throws Exception {
        Path root = Files.createDirectories(dir.resolve("sftp/drop"));
        SshServer sftp = LocalServers.sftp(dir.resolve("sftp"), "u", "pw");
        Path home = DataBuilderJobTest.createHome(dir, DataBuilderJobTest.sheets());
        Path config = home.resolve("com.alneren.Configuration.xml");
        Files.writeString(config, Files.readString(config).replace("</resources>", "<com.alneren.resources.SftpResource>"
                + "<name>site</name><host>127.0.0.1</host><port>" + sftp.getPort() + "</port><user>u</user><password>pw"
                + "</password><path>/</path></com.alneren.resources.SftpResource></resources>"));
        Files.createDirectories(home.resolve("jobs/watch"));
        Files.writeString(home.resolve("jobs/watch/config.xml"), "<project><triggers>"
                + "<com.alneren.resources.FileSystemResourceTrigger><location>data</location><path>drop/*.csv</path><interval>1</interval>"
                + "</com.alneren.resources.FileSystemResourceTrigger>"
                + "<com.alneren.resources.SftpResourceTrigger><site>site</site><path>drop/*.csv</path><interval>1</interval>"
                + "</com.alneren.resources.SftpResourceTrigger></triggers></project>");
        // Port 0 and a print stream that goes nowhere keep the server's port and console output
        // out of the way.
        Server server = Main.serve(home.toFile(), 0, new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        try {
            // Waits two seconds, then checks that the job still has no build; data/drop is only
            // created after this.
            Thread.sleep(2000);
            assertNull(Jenkins.get().getItemByFullName("watch", AbstractProject.class).getLastBuild(), "no file matches yet");
            Files.createDirectories(dir.resolve("data/drop"));
            Files.writeString(dir.resolve("data/drop/new.csv"), "a\n1\n");
            String log = waitForLog("watch", 1);
            // The cause names the resource that changed: data for the local file, site for the
            // SFTP one.
            assertTrue(log.startsWith("Started by a change in data"), log);

            Files.writeString(root.resolve("new.csv"), "a\n1\n");
            log = waitForLog("watch", 2);
            assertTrue(log.startsWith("Started by a change in site"), log);
        } finally {
            // Runs even on failure: the server stops, Jenkins is cleaned up, and then the SFTP
            // server stops.
            server.stop();
            Jenkins.get().cleanUp();
            sftp.stop();
        }
    }
}
