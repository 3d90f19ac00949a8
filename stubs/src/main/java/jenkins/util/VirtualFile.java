// Stand-in for Jenkins core's jenkins.util.VirtualFile: a read-only view of a file tree (a build's artifacts).
package jenkins.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;

public abstract class VirtualFile implements Comparable<VirtualFile>, Serializable {
    public abstract String getName();

    public abstract URI toURI();

    public abstract VirtualFile getParent();

    public abstract boolean isDirectory() throws IOException;

    public abstract boolean isFile() throws IOException;

    public abstract boolean exists() throws IOException;

    public abstract VirtualFile[] list() throws IOException;

    public abstract VirtualFile child(String name);

    public abstract long length() throws IOException;

    public abstract long lastModified() throws IOException;

    public abstract InputStream open() throws IOException;

    @Override
    public int compareTo(VirtualFile o) {
        return getName().compareToIgnoreCase(o.getName());
    }

    public static VirtualFile forFile(File f) {
        return new FileVF(f);
    }

    private static final class FileVF extends VirtualFile {
        private final File f;

        FileVF(File f) {
            this.f = f;
        }

        public String getName() {
            return f.getName();
        }

        public URI toURI() {
            return f.toURI();
        }

        public VirtualFile getParent() {
            return new FileVF(f.getParentFile());
        }

        public boolean isDirectory() {
            return f.isDirectory();
        }

        public boolean isFile() {
            return f.isFile();
        }

        public boolean exists() {
            return f.exists();
        }

        public VirtualFile[] list() {
            File[] files = f.listFiles();
            return files == null ? new VirtualFile[0] : Arrays.stream(files).map(FileVF::new).sorted().toArray(VirtualFile[]::new);
        }

        public VirtualFile child(String name) {
            return new FileVF(new File(f, name));
        }

        public long length() {
            return f.length();
        }

        public long lastModified() {
            return f.lastModified();
        }

        public InputStream open() throws IOException {
            if (f.isDirectory()) throw new FileNotFoundException(f + " is a directory");
            return Files.newInputStream(f.toPath());
        }

        @Override
        public String toString() {
            return f.getPath();
        }
    }
}
