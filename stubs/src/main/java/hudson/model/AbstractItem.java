// Stand-in for Jenkins core's hudson.model.AbstractItem: an item with a name and description, whose
// configuration is config.xml in its folder (jobs/NAME), read and written with Items.XSTREAM2.
package hudson.model;

import hudson.XmlFile;
import hudson.model.listeners.SaveableListener;
import hudson.security.ACL;

import java.io.File;
import java.io.IOException;

import jenkins.model.Jenkins;

import org.apache.commons.io.FileUtils;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;
import org.kohsuke.stapler.WebMethod;

public abstract class AbstractItem extends Actionable implements Item {
    protected transient ItemGroup<?> parent;
    protected transient String name;
    protected volatile String description;
    protected volatile String displayName;

    protected AbstractItem(ItemGroup<?> parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    @Override
    public ItemGroup<? extends Item> getParent() {
        return (ItemGroup<? extends Item>) parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName != null ? displayName : name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) throws IOException {
        this.description = description;
        save();
    }

    @Override
    public String getFullName() {
        // Returns the bare name, ignoring the parent. In Jenkins the full name of an item in a
        // folder is prefixed with the parent's full name and a slash.
        return name;
    }

    @Override
    public String getFullDisplayName() {
        return getDisplayName();
    }

    @Override
    public String getUrl() {
        // Neither the parent's URL nor any encoding is applied. Jenkins prefixes the parent's URL
        // and escapes the name with Util.rawEncode.
        return "job/" + name + "/";
    }

    public String getAbsoluteUrl() {
        return Jenkins.get().getRootUrl() + getUrl();
    }

    @Override
    public File getRootDir() {
        return new File(new File(Jenkins.get().getRootDir(), "jobs"), name);
    }

    public XmlFile getConfigFile() {
        return Items.getConfigFile(getRootDir());
    }

    /** Called after the item was read from config.xml (or created), to set what is not persisted. */
    public void onLoad(ItemGroup<? extends Item> parent, String name) throws IOException {
        this.parent = parent;
        this.name = name;
    }

    @Override
    public synchronized void save() throws IOException {
        getConfigFile().write(this);
        SaveableListener.fireOnChange(this, getConfigFile());
    }

    /** config.xml: GET gives this item's configuration; POST replaces it, read into this item (then SaveableListener.onChange). */
    @WebMethod(name = "config.xml")
    public void doConfigDotXml(StaplerRequest2 req, StaplerResponse2 rsp) throws IOException {
        if (req.getMethod().equals("POST")) {
            checkPermission(CONFIGURE);
            Items.XSTREAM2.fromXML(req.getInputStream(), this);
            onLoad(getParent(), name);
            getConfigFile().write(this);
            Jenkins.get().rebuildDependencyGraph();
            SaveableListener.fireOnChange(this, getConfigFile());
        } else {
            checkPermission(EXTENDED_READ);
            rsp.setContentType("application/xml;charset=UTF-8");
            rsp.getWriter().print(getConfigFile().asString());
        }
    }

    @Override
    public ACL getACL() {
        return Jenkins.get().getAuthorizationStrategy().getACL(this);
    }

    @Override
    public void delete() throws IOException, InterruptedException {
        checkPermission(DELETE);
        Jenkins.get().removeItem((TopLevelItem) this);
        FileUtils.deleteDirectory(getRootDir());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getFullName() + "]";
    }
}
