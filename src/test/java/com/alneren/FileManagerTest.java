/*
 * Runs FileManagerBuilder jobs through the launcher's build command and checks the files they
 * leave on disk. Before each test, createFiles lays out dir/files and dir/sftp, and an SFTP server
 * is started over dir/sftp. createHome then writes a home whose Configuration.xml names the
 * resources files and remote, and whose job config holds the ops as JSON. build passes the job's
 * parameters to Main.run and keeps the printed output in log for assertion messages. It returns
 * the exit status, which the tests expect to be 0 on success and 1 on a failed build.
 */
package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;

/** FileManagerBuilder jobs run by the launcher's build command over a file-system resource "files" and an SFTP resource "remote". */
class FileManagerTest {

    /** Every operation, within one server and across the two, in each conflict mode. */
    static final String OPS = "[{id:'server',type:'filesystem',name:'files'},{id:'mkdir',name:'moved'},"
            + "{id:'mkdir',name:'tmp'},{id:'rmdir',name:'tmp'},{id:'rename',oldName:'old.txt',newName:'new.txt'},"
            + "{id:'delete',names:['junk.txt']},{id:'exists',var:'hasA',name:'a.txt'},"
            + "{id:'if',test:'hasA',ops:[{id:'copy',names:['a.txt','*.csv']},{id:'cd',path:'out'},{id:'paste',conflict:'skip'}]},"
            + "{id:'copy',names:'=upload'},{id:'paste',conflict:'fail'},"
            + "{id:'cut',names:['c.csv']},{id:'cd',path:'/moved'},{id:'paste',conflict:'fail'},"
            + "{id:'cd',path:'/'},{id:'copy',names:['a.txt']},{id:'server',type:'sftp',name:'remote'},{id:'cd',path:'in'},"
            + "{id:'paste',conflict:'replace'},{id:'cut',names:'=\"r\"&\".txt\"'},{id:'server',type:'filesystem',name:'files'},"
            + "{id:'cd',path:'out'},{id:'paste',conflict:'fail'},"
            + "{id:'group',ops:[{id:'cd',path:'/'},{id:'copy',names:['pack.zip']},{id:'mkdir',name:'unzipped'},"
            + "{id:'cd',path:'unzipped'},{id:'unzip'}]},"
            + "{id:'cd',path:'/out'},{id:'save',names:['*.txt','upload']}]";

    @TempDir
    Path dir;

    /**
     * Started afresh before each test over dir/sftp, so remote paths are relative to that folder.
     */
    SshServer sftp;

    /**
     * Output of the most recent build, used as the assertion message so that failures show it.
     */
    String log;

    @BeforeEach
    void startSftp() throws Exception {
        // The folders must exist before the SFTP server starts, because it serves dir/sftp.
        createFiles(dir);
        sftp = LocalServers.sftp(dir.resolve("sftp"), "sam", "pw");
    }

    @AfterEach
    void stopSftp() throws Exception {
        sftp.stop();
    }

    /** The folders the ops work on: dir/files for "files" and dir/sftp for the SFTP server. */
    static void createFiles(Path dir) throws Exception {
        // createDirectories makes files/out, and its parent, files, is where the ops work.
        Path files = Files.createDirectories(dir.resolve("files/out")).getParent();
        for (String name : new String[] {"a.txt", "b.csv", "c.csv", "old.txt", "junk.txt"}) {
            // Each file holds its own name, so a copy shows which file it came from.
            Files.writeString(files.resolve(name), name);
        }
        // out/b.csv differs from files/b.csv, so a paste in skip mode can be seen to leave it
        // alone.
        Files.writeString(files.resolve("out/b.csv"), "kept");
        zip(files.resolve("pack.zip"), "x/y.txt", "z.txt");
        // The remote in/a.txt starts with different content, so a replacing paste can be seen.
        Files.writeString(Files.createDirectories(dir.resolve("sftp/in")).resolve("a.txt"), "old a");
        Files.writeString(dir.resolve("sftp/in/r.txt"), "r");
    }

    /** A zip whose entries hold their own names. */
    static void zip(Path file, String... entries) throws Exception {
        // Each entry's content is its name in UTF-8. Names may contain folders, or ../ as in the
        // zip-slip check.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(entry.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** A home with the resources "files" (dir/files) and "remote" (the SFTP server over dir/sftp) and job "job" of the ops. */
    Path createHome(String ops) throws Exception {
        // Creates dir/home/jobs/job; its grandparent, dir/home, is the home.
        Path home = Files.createDirectories(dir.resolve("home/jobs/job")).getParent().getParent();
        // Both resources are READWRITE. remote's path / is the SFTP server's root, which is
        // dir/sftp.
        Files.writeString(home.resolve("com.alneren.Configuration.xml"), "<com.alneren.Configuration><resources>"
                + "<com.alneren.resources.FileSystemResource><name>files</name><path>" + dir.resolve("files")
                + "</path><access>READWRITE</access><node></node></com.alneren.resources.FileSystemResource>"
                + "<com.alneren.resources.SftpResource><name>remote</name><host>127.0.0.1</host><port>" + sftp.getPort()
                + "</port><user>sam</user><password>pw</password><path>/</path><access>READWRITE</access>"
                + "</com.alneren.resources.SftpResource></resources></com.alneren.Configuration>");
        String config = new JSONObject().element("ops", JSONArray.fromObject(ops)).toString();
        // The JSON is escaped for XML text, ampersand first so that the later entities are not
        // escaped twice; the cut op in OPS contains an &.
        Files.writeString(home.resolve("jobs/job/config.xml"), "<project><builders><com.alneren.FileManagerBuilder><config>"
                + config.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</config></com.alneren.FileManagerBuilder></builders></project>");
        return home;
    }

    int build(Path home, String... parameters) throws Exception {
        // Arguments are build, the home, the job name, then each parameter as given, for example
        // upload=@ followed by a file path.
        List<String> args = new ArrayList<>(List.of("build", home.toString(), "job"));
        args.addAll(List.of(parameters));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int status = Main.run(args.toArray(new String[0]), new PrintStream(out, true, StandardCharsets.UTF_8));
        log = out.toString(StandardCharsets.UTF_8);
        return status;
    }

    String read(String path) throws Exception {
        return Files.readString(dir.resolve(path));
    }

    @Test
    void everyOperationOnBothServers() throws Exception {
        Path home = createHome(OPS);
        Path upload = Files.writeString(dir.resolve("upload.txt"), "uploaded");

        // Traced: files gains moved, tmp comes and goes, old.txt becomes new.txt and junk.txt is
        // deleted. hasA holds, so a.txt, b.csv and c.csv are pasted into out in skip mode, and
        // out/b.csv stays as kept. The upload parameter is pasted into out under the name upload.
        // c.csv is then cut from out into /moved. a.txt replaces remote in/a.txt, and r.txt, named
        // by the formula "r"&".txt", is cut from remote into files/out. pack.zip is unzipped into
        // unzipped. Finally *.txt and upload in out go to the archive.
        assertEquals(0, build(home, "upload=@" + upload), log);
        assertTrue(Files.isDirectory(dir.resolve("files/moved")), log);
        assertFalse(Files.exists(dir.resolve("files/tmp")));
        assertEquals("old.txt", read("files/new.txt"));
        assertFalse(Files.exists(dir.resolve("files/old.txt")));
        assertFalse(Files.exists(dir.resolve("files/junk.txt")));
        assertEquals("a.txt", read("files/out/a.txt"));
        assertEquals("kept", read("files/out/b.csv"));
        assertEquals("uploaded", read("files/out/upload"));
        assertEquals("c.csv", read("files/moved/c.csv"));
        assertFalse(Files.exists(dir.resolve("files/out/c.csv")));
        assertEquals("a.txt", read("sftp/in/a.txt"));
        assertEquals("r", read("files/out/r.txt"));
        assertFalse(Files.exists(dir.resolve("sftp/in/r.txt")));
        assertEquals("x/y.txt", read("files/unzipped/x/y.txt"));
        assertEquals("z.txt", read("files/unzipped/z.txt"));
        assertEquals("a.txt", read("home/jobs/job/builds/1/archive/a.txt"));
        assertEquals("r", read("home/jobs/job/builds/1/archive/r.txt"));
        assertEquals("uploaded", read("home/jobs/job/builds/1/archive/upload"));
    }

    @Test
    void sftpWildcardWithOneMatchGivesTheFilesName() throws Exception {
        // x.csv is the only CSV file at the SFTP root, so *.csv matches exactly one file, which
        // keeps its real name in in/ and in the archive.
        Files.writeString(dir.resolve("sftp/x.csv"), "x");
        Path home = createHome("[{id:'server',type:'sftp',name:'remote'},{id:'copy',names:['*.csv']},{id:'cd',path:'in'},"
                + "{id:'paste',conflict:'fail'},{id:'save',names:['*.csv']}]");
        assertEquals(0, build(home), log);
        assertEquals("x", read("sftp/in/x.csv"));
        assertEquals("x", read("home/jobs/job/builds/1/archive/x.csv"));
    }

    @Test
    void mistakesFailTheBuildWithTheCodesMessage() throws Exception {
        // The entry ../evil.txt resolves against files/unzipped to files/evil.txt, outside the
        // target folder.
        zip(dir.resolve("files/evil.zip"), "../evil.txt");
        Path home = createHome("[{id:'server',type:'filesystem',name:'files'},{id:'copy',names:['evil.zip']},"
                + "{id:'mkdir',name:'unzipped'},{id:'cd',path:'unzipped'},{id:'unzip'}]");
        assertEquals(1, build(home), log);
        // The build's error is printed as ERROR together with the code's message.
        assertTrue(log.contains("ERROR: Zip entry is outside of the target directory: ../evil.txt"), log);
        assertFalse(Files.exists(dir.resolve("files/evil.txt")));

        // createHome rewrites the same dir/home, so the earlier home path still points at the new
        // job. The server type names a resource that Configuration.xml lacks, which fails the
        // build.
        createHome("[{id:'server',type:'sftp',name:'nowhere'}]");
        assertEquals(1, build(home), log);
        assertTrue(log.contains("ERROR: Data source not found: nowhere"), log);
    }
}
