// Stand-in for Jenkins core's hudson.XmlFile: an object stored as XML with XStream.
package hudson;

import hudson.util.XStream2;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

public final class XmlFile {
    /** The XStream of the global configuration files. */
    private static final XStream2 DEFAULT_XSTREAM = new XStream2();

    private final XStream xs;
    private final File file;

    public XmlFile(File file) {
        this(DEFAULT_XSTREAM, file);
    }

    public XmlFile(XStream xs, File file) {
        this.xs = xs;
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public XStream getXStream() {
        return xs;
    }

    public boolean exists() {
        return file.exists();
    }

    public void delete() throws IOException {
        Files.deleteIfExists(file.toPath());
    }

    public Object read() throws IOException {
        try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return xs.fromXML(r);
        } catch (XStreamException | Error e) {
            throw new IOException("Unable to read " + file, e);
        }
    }

    /** Reads the file's fields into an existing object. */
    public Object unmarshal(Object o) throws IOException {
        try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return xs.fromXML(r, o);
        } catch (XStreamException | Error e) {
            throw new IOException("Unable to read " + file, e);
        }
    }

    public void write(Object o) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        File tmp = new File(file.getPath() + ".tmp");
        try (Writer w = Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8)) {
            // This declares XML 1.0, while Jenkins' XmlFile declares version 1.1.
            w.write("<?xml version='1.0' encoding='UTF-8'?>\n");
            xs.toXML(o, w);
        }
        Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    public String asString() throws IOException {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return file.toString();
    }
}
