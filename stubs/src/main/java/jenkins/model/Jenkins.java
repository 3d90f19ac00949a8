// Stand-in for Jenkins core's jenkins.model.Jenkins: the singleton over a home folder. Starting it runs the
// @Initializer methods by milestone, finds the @Extension objects through the SezPoz index, loads the agent nodes
// (nodes/NAME/config.xml) and the jobs (jobs/NAME/config.xml) with their builds, and starts their triggers.
package jenkins.model;

import hudson.DescriptorExtensionList;
import hudson.ExtensionList;
import hudson.XmlFile;
import hudson.init.InitMilestone;
import hudson.init.Initializer;
import hudson.init.Terminator;
import hudson.model.AbstractItem;
import hudson.model.AbstractProject;
import hudson.model.Computer;
import hudson.model.DependencyGraph;
import hudson.model.Describable;
import hudson.model.Descriptor;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.Items;
import hudson.model.Job;
import hudson.model.Label;
import hudson.model.Node;
import hudson.model.Queue;
import hudson.model.TopLevelItem;
import hudson.model.View;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.security.AuthorizationStrategy;
import hudson.security.Permission;
import hudson.security.PermissionGroup;
import hudson.security.SecurityRealm;
import hudson.slaves.NodeProperty;
import hudson.slaves.NodePropertyDescriptor;
import hudson.util.DescribableList;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.java.sezpoz.Index;
import net.java.sezpoz.IndexItem;

import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;
import org.kohsuke.stapler.interceptor.RequirePOST;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class Jenkins extends Node implements ItemGroup<TopLevelItem> {
    private static final Logger LOGGER = Logger.getLogger(Jenkins.class.getName());

    public static final PermissionGroup PERMISSIONS = new PermissionGroup(Jenkins.class, "Overall");
    public static final Permission ADMINISTER = new Permission(PERMISSIONS, "Administer", null);
    public static final Permission READ = new Permission(PERMISSIONS, "Read", ADMINISTER);

    private static volatile Jenkins theInstance;

    public final transient File root;
    private transient volatile List<Object> extensions;
    private final transient Map<String, TopLevelItem> items = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final transient Queue queue = new Queue();
    private transient volatile DependencyGraph dependencyGraph = new DependencyGraph();
    private final transient Map<Class<?>, List<?>> extensionLists = new ConcurrentHashMap<>();
    private transient String rootUrl;

    private volatile AuthorizationStrategy authorizationStrategy = new AuthorizationStrategy.Unsecured();
    private volatile SecurityRealm securityRealm = SecurityRealm.NO_AUTHENTICATION;
    private DescribableList<NodeProperty<?>, NodePropertyDescriptor> nodeProperties = new DescribableList<>();
    private transient List<Node> nodes = new ArrayList<>();
    private int slaveAgentPort = -1;
    private List<View> views = new ArrayList<>();

    /** The agent port configured (slaveAgentPort, -1 for none); agents connect to no port here. */
    public transient hudson.TcpSlaveAgentListener tcpSlaveAgentListener;

    /** Starts Jenkins over the home folder. */
    public Jenkins(File root) throws IOException {
        this.root = root;
        theInstance = this;
        try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
            XmlFile config = getConfigFile();
            if (config.exists()) config.unmarshal(this);
            if (nodeProperties == null) nodeProperties = new DescribableList<>();
            File[] nodeDirs = new File(root, "nodes").listFiles(File::isDirectory);
            for (File dir : nodeDirs != null ? nodeDirs : new File[0]) nodes.add((Node) Items.getConfigFile(dir).read());
            if (slaveAgentPort != -1) tcpSlaveAgentListener = new hudson.TcpSlaveAgentListener(slaveAgentPort);
            if (views == null) views = new ArrayList<>();
            if (views.isEmpty()) views.add(new View.AllView("all"));
            List<IndexItem<Initializer, Void>> initializers = new ArrayList<>();
            Index.load(Initializer.class, Void.class, getPluginClassLoader()).forEach(initializers::add);
            initializers.sort(Comparator.comparingInt(Jenkins::slot));
            for (InitMilestone m : InitMilestone.values()) {
                attain(m);
                for (IndexItem<Initializer, Void> i : initializers) {
                    if (slot(i) == m.ordinal()) invoke(i);
                }
            }
        }
    }

    /** The milestone right after which an initializer runs: its "after", but before its "before". */
    private static int slot(IndexItem<Initializer, Void> i) {
        return Math.min(i.annotation().after().ordinal(), i.annotation().before().ordinal() - 1);
    }

    private static void invoke(IndexItem<?, Void> i) {
        try {
            Method m = (Method) i.element();
            m.setAccessible(true);
            // A failure is only logged and start goes on, where Jenkins stops starting when a
            // fatal initializer fails. The method is also called with no arguments, so only static
            // methods without parameters work, where Jenkins can pass parameters such as the
            // Jenkins instance.
            m.invoke(null);
        } catch (Exception | LinkageError e) {
            LOGGER.log(Level.SEVERE, "Failed to run " + i.className() + "." + i.memberName(), e);
        }
    }

    private void attain(InitMilestone m) throws IOException {
        if (m == InitMilestone.PLUGINS_STARTED) {
            extensions = ExtensionList.loadAll(getPluginClassLoader());
        } else if (m == InitMilestone.JOB_LOADED) {
            loadJobs();
        } else if (m == InitMilestone.COMPLETED) {
            for (AbstractProject<?, ?> p : getAllItems(AbstractProject.class)) p.startTriggers(false);
        }
    }

    private void loadJobs() {
        File[] dirs = new File(root, "jobs").listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                XmlFile config = Items.getConfigFile(dir);
                if (!config.exists()) continue;
                try {
                    TopLevelItem item = (TopLevelItem) config.read();
                    ((AbstractItem) item).onLoad(this, dir.getName());
                    items.put(dir.getName(), item);
                } catch (IOException | RuntimeException e) {
                    LOGGER.log(Level.SEVERE, "Failed to load job " + dir.getName(), e);
                }
            }
        }
        rebuildDependencyGraph();
    }

    /** Runs the @Terminator methods. */
    public void cleanUp() {
        // Terminators run in index order with no arguments and their milestones are ignored, and
        // nothing else is stopped, unlike Jenkins's cleanUp, which also shuts down the queue and
        // the nodes.
        Index.load(Terminator.class, Void.class, getPluginClassLoader()).forEach(Jenkins::invoke);
        theInstance = null;
    }

    private static ClassLoader getPluginClassLoader() {
        // The plugin class loader is this class's own loader, where Jenkins uses a class loader
        // spanning all installed plugins.
        return Jenkins.class.getClassLoader();
    }

    public static Jenkins get() {
        Jenkins j = theInstance;
        if (j == null) throw new IllegalStateException("Jenkins has not been started, or was already shut down");
        return j;
    }

    public static Jenkins getInstanceOrNull() {
        return theInstance;
    }

    /** The authentication the current thread acts as (anonymous when none). */
    public static Authentication getAuthentication2() {
        Authentication a = SecurityContextHolder.getContext().getAuthentication();
        return a != null ? a : ACL.ANONYMOUS;
    }

    public File getRootDir() {
        return root;
    }

    public String getRootUrl() {
        // Only the value given to setRootUrl, null until then, where Jenkins falls back to the
        // configured location or the current request.
        return rootUrl;
    }

    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }

    private XmlFile getConfigFile() {
        return new XmlFile(Items.XSTREAM, new File(root, "config.xml"));
    }

    @Override
    public synchronized void save() throws IOException {
        getConfigFile().write(this);
    }

    //// extensions and descriptors

    @SuppressWarnings("unchecked")
    public <T> List<T> getExtensionList(Class<T> type) {
        List<Object> all = extensions;
        if (all == null) return new ArrayList<>();
        return (List<T>) extensionLists.computeIfAbsent(type, t -> {
            List<Object> list = new ArrayList<>();
            for (Object o : all) {
                if (t.isInstance(o)) list.add(o);
            }
            return list;
        });
    }

    /** The descriptors of the subtypes of a describable type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends Describable<T>, D extends Descriptor<T>> DescriptorExtensionList<T, D> getDescriptorList(Class<T> type) {
        DescriptorExtensionList<T, D> list = new DescriptorExtensionList<>();
        for (Descriptor d : getExtensionList(Descriptor.class)) {
            if (type.isAssignableFrom(d.clazz)) list.add((D) d);
        }
        return list;
    }

    public Descriptor getDescriptor(Class<? extends Describable> type) {
        for (Descriptor<?> d : getExtensionList(Descriptor.class)) {
            if (d.clazz == type) return d;
        }
        return null;
    }

    public Descriptor getDescriptor(String id) {
        for (Descriptor<?> d : getExtensionList(Descriptor.class)) {
            if (d.getId().equals(id)) return d;
        }
        return null;
    }

    public Descriptor getDescriptorOrDie(Class<? extends Describable> type) {
        Descriptor d = getDescriptor(type);
        if (d == null) throw new AssertionError(type + " is missing its descriptor");
        return d;
    }

    public <T extends Descriptor> T getDescriptorByType(Class<T> type) {
        for (Descriptor<?> d : getExtensionList(Descriptor.class)) {
            if (d.getClass() == type) return type.cast(d);
        }
        return null;
    }

    //// items

    @Override
    public String getFullName() {
        return "";
    }

    @Override
    public String getUrl() {
        return "";
    }

    @Override
    public String getDisplayName() {
        return "Jenkins";
    }

    @Override
    public synchronized Collection<TopLevelItem> getItems() {
        List<TopLevelItem> list = new ArrayList<>();
        for (TopLevelItem i : items.values()) {
            if (i.hasPermission(Item.READ)) list.add(i);
        }
        return list;
    }

    @Override
    public synchronized TopLevelItem getItem(String name) {
        TopLevelItem i = items.get(name);
        return i != null && i.hasPermission(Item.READ) ? i : null;
    }

    public <T extends Item> List<T> getAllItems(Class<T> type) {
        // Only top-level items are looked at, where Jenkins also walks nested item groups such as
        // folders.
        List<T> list = new ArrayList<>();
        for (TopLevelItem i : getItems()) {
            if (type.isInstance(i)) list.add(type.cast(i));
        }
        return list;
    }

    public List<Job> getAllJobs() {
        return getAllItems(Job.class);
    }

    public Item getItemByFullName(String fullName) {
        // Only top-level names are found, so a nested path such as a/b gives null, unlike Jenkins.
        return fullName == null ? null : getItem(fullName.startsWith("/") ? fullName.substring(1) : fullName);
    }

    public <T extends Item> T getItemByFullName(String fullName, Class<T> type) {
        Item i = getItemByFullName(fullName);
        return type.isInstance(i) ? type.cast(i) : null;
    }

    @Override
    public File getRootDirFor(TopLevelItem child) {
        return new File(new File(root, "jobs"), child.getName());
    }

    /** Adds a new item, saved to its config.xml. */
    public synchronized <T extends TopLevelItem> T putItem(T item) throws IOException {
        items.put(item.getName(), item);
        item.save();
        hudson.model.listeners.ItemListener.fireOnCreated(item);
        rebuildDependencyGraph();
        return item;
    }

    /** POST /createItem?name=NAME with a config.xml body: a new job, read as at start (then ItemListener.onCreated). */
    @RequirePOST
    public void doCreateItem(StaplerRequest2 req, StaplerResponse2 rsp) throws IOException {
        checkPermission(Item.CREATE);
        // The name is not checked here: a missing name is not rejected, and an item already under
        // that name is replaced in the map, where Jenkins refuses both with an error.
        TopLevelItem item = (TopLevelItem) Items.XSTREAM2.fromXML(req.getInputStream());
        ((AbstractItem) item).onLoad(this, req.getParameter("name"));
        putItem(item);
    }

    public synchronized void removeItem(TopLevelItem item) {
        items.remove(item.getName());
        rebuildDependencyGraph();
    }

    public File getWorkspaceFor(TopLevelItem item) {
        return new File(new File(root, "workspace"), item.getName());
    }

    public Collection<View> getViews() {
        return new ArrayList<>(views);
    }

    public View getView(String name) {
        for (View v : views) {
            if (v.getViewName().equals(name)) return v;
        }
        return null;
    }

    /** Adds a view, saved in config.xml. */
    public void addView(View view) throws IOException {
        views.add(view);
        save();
    }

    public Queue getQueue() {
        return queue;
    }

    public DependencyGraph getDependencyGraph() {
        return dependencyGraph;
    }

    public void rebuildDependencyGraph() {
        dependencyGraph = DependencyGraph.build(this);
    }

    //// security

    public AuthorizationStrategy getAuthorizationStrategy() {
        return authorizationStrategy;
    }

    public void setAuthorizationStrategy(AuthorizationStrategy a) {
        this.authorizationStrategy = a;
    }

    public SecurityRealm getSecurityRealm() {
        return securityRealm;
    }

    public void setSecurityRealm(SecurityRealm securityRealm) {
        this.securityRealm = securityRealm;
    }

    @Override
    public ACL getACL() {
        return authorizationStrategy.getRootACL();
    }

    //// the built-in node

    @Override
    public String getNodeName() {
        return "";
    }

    @Override
    public String getLabelString() {
        return "";
    }

    @Override
    public DescribableList<NodeProperty<?>, NodePropertyDescriptor> getNodeProperties() {
        return nodeProperties;
    }

    private final transient Computer builtIn = new Computer(this);

    @Override
    public Computer toComputer() {
        return builtIn;
    }

    public List<Node> getNodes() {
        return new ArrayList<>(nodes);
    }

    /** Adds an agent node, saved in nodes/NAME/config.xml. */
    public void addNode(Node node) throws IOException {
        // A node whose name is already used is appended again, where Jenkins replaces the node of
        // that name.
        nodes.add(node);
        node.save();
        NodeListener.fireOnCreated(node);
    }

    public Computer[] getComputers() {
        List<Computer> list = new ArrayList<>();
        list.add(builtIn);
        for (Node n : nodes) list.add(n.toComputer());
        return list.toArray(new Computer[0]);
    }

    public Label getLabel(String expr) {
        // A new Label each call, where Jenkins parses the expression and returns a cached
        // instance.
        return expr == null ? null : new Label(expr);
    }
}
