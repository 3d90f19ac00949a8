// Stand-in for Jenkins core's hudson.FilePath: a file or folder; agents are not rebuilt, so every path is local.
package hudson;

import hudson.remoting.LocalChannel;
import hudson.remoting.VirtualChannel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public final class FilePath implements Serializable {
    private final File file;

    public FilePath(File file) {
        this.file = file;
    }

    /**
     * The channel is ignored and the path is always local, unlike Jenkins, where the channel
     * selects the agent the path lives on.
     */
    public FilePath(VirtualChannel channel, String remote) {
        this(new File(remote));
    }

    public FilePath(FilePath base, String rel) {
        this(new File(rel).isAbsolute() ? new File(rel) : new File(base.file, rel));
    }

    public String getRemote() {
        return file.getPath();
    }

    public String getName() {
        return file.getName();
    }

    public VirtualChannel getChannel() {
        return LocalChannel.INSTANCE;
    }

    /**
     * Always false in this stub; in Jenkins it is true for a path on an agent.
     */
    public boolean isRemote() {
        return false;
    }

    public FilePath child(String rel) {
        return new FilePath(this, rel);
    }

    public FilePath getParent() {
        File parent = file.getParentFile();
        return parent == null ? null : new FilePath(parent);
    }

    public boolean exists() throws IOException, InterruptedException {
        return file.exists();
    }

    public boolean isDirectory() throws IOException, InterruptedException {
        return file.isDirectory();
    }

    public long length() throws IOException, InterruptedException {
        return file.length();
    }

    public long lastModified() throws IOException, InterruptedException {
        return file.lastModified();
    }

    public void mkdirs() throws IOException, InterruptedException {
        Files.createDirectories(file.toPath());
    }

    public InputStream read() throws IOException, InterruptedException {
        return Files.newInputStream(file.toPath());
    }

    public String readToString() throws IOException, InterruptedException {
        return Files.readString(file.toPath(), Charset.defaultCharset());
    }

    /** Opens the file for writing, creating its folders first. */
    public OutputStream write() throws IOException, InterruptedException {
        File parent = file.getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        return Files.newOutputStream(file.toPath());
    }

    public void write(String content, String encoding) throws IOException, InterruptedException {
        try (OutputStream out = write()) {
            out.write(encoding == null ? content.getBytes(Charset.defaultCharset()) : content.getBytes(encoding));
        }
    }

    public boolean delete() throws IOException, InterruptedException {
        return Files.deleteIfExists(file.toPath());
    }

    public void deleteRecursive() throws IOException, InterruptedException {
        FileUtils.deleteDirectory(file);
        Files.deleteIfExists(file.toPath());
    }

    public void deleteContents() throws IOException, InterruptedException {
        if (file.isDirectory()) FileUtils.cleanDirectory(file);
    }

    public List<FilePath> list() throws IOException, InterruptedException {
        List<FilePath> list = new ArrayList<>();
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) list.add(new FilePath(f));
        }
        return list;
    }

    public void copyTo(FilePath target) throws IOException, InterruptedException {
        try (OutputStream out = target.write()) {
            Files.copy(file.toPath(), out);
        }
    }

    public void copyTo(OutputStream out) throws IOException, InterruptedException {
        Files.copy(file.toPath(), out);
    }

    public void copyFrom(InputStream in) throws IOException, InterruptedException {
        try (OutputStream out = write()) {
            in.transferTo(out);
        }
    }

    public void copyFrom(FilePath src) throws IOException, InterruptedException {
        src.copyTo(this);
    }

    public void renameTo(FilePath target) throws IOException, InterruptedException {
        Files.move(file.toPath(), target.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public URI toURI() {
        return file.toURI();
    }

    @Override
    public String toString() {
        return getRemote();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FilePath && ((FilePath) o).file.equals(file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }
}
