package com.alneren;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** The outside servers the tests reach, started in-process from their real packages on free ports of 127.0.0.1. */
final class LocalServers {

    private LocalServers() {
    }

    /** An SFTP server (Apache MINA SSHD) with one password user, rooted in {@code root}; its port is {@code getPort()}. */
    static SshServer sftp(Path root, String user, String password) throws IOException {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 takes a free port, read afterwards with getPort().
        server.setPort(0);
        // The host key goes in a new temp folder and is generated there.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Files.createTempDirectory("sftp").resolve("hostkey.ser")));
        // Only this one user and password are accepted.
        server.setPasswordAuthenticator((name, secret, session) -> user.equals(name) && password.equals(secret));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // Remote paths resolve under root, so the remote "/" is root.
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
        return server;
    }

    /** An SMTP and IMAP server (GreenMail); {@code getSmtp().getPort()} and {@code getImap().getPort()} give the ports. */
    static GreenMail mail() {
        // Port 0 gives each protocol its own free port.
        GreenMail mail = new GreenMail(new ServerSetup[] {
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)});
        mail.start();
        return mail;
    }
}
