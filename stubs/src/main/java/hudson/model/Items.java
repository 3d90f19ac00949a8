// Stand-in for Jenkins core's hudson.model.Items: the XStream of job configurations (config.xml).
package hudson.model;

import hudson.XmlFile;
import hudson.util.XStream2;

import java.io.File;

import com.thoughtworks.xstream.XStream;

public class Items {
    public static final XStream2 XSTREAM2 = new XStream2();
    public static final XStream XSTREAM = XSTREAM2;

    static {
        XSTREAM2.alias("project", FreeStyleProject.class);
        XSTREAM2.alias("slave", Slave.class);
    }

    public static XmlFile getConfigFile(File dir) {
        return new XmlFile(XSTREAM, new File(dir, "config.xml"));
    }
}
