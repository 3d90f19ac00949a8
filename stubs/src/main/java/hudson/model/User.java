// Stand-in for Jenkins core's hudson.model.User: a user of the host, with properties (kept in users/ID/config.xml) and the actions
// of TransientUserActionFactory extensions (served at user/ID/URLNAME).
package hudson.model;

import hudson.XmlFile;
import hudson.security.ACL;
import hudson.security.AccessControlled;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class User extends AbstractModelObject implements AccessControlled, Saveable {
    private static final Logger LOGGER = Logger.getLogger(User.class.getName());
    /**
     * Ids match without regard to case whatever the security realm is; Jenkins takes this rule
     * from the realm's id strategy.
     */
    private static final Map<String, User> USERS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private static Jenkins loadedFor;

    private final String id;
    private volatile String fullName;
    private final List<UserProperty> properties = new ArrayList<>();

    private User(String id) {
        this.id = id;
        this.fullName = id;
    }

    private static synchronized Map<String, User> users() {
        Jenkins j = Jenkins.get();
        if (loadedFor != j) {
            USERS.clear();
            loadedFor = j;
            File[] dirs = new File(j.getRootDir(), "users").listFiles(File::isDirectory);
            if (dirs != null) {
                for (File dir : dirs) {
                    XmlFile f = new XmlFile(Items.XSTREAM, new File(dir, "config.xml"));
                    if (!f.exists()) continue;
                    try {
                        User u = (User) f.read();
                        u.properties.forEach(p -> p.setUser(u));
                        USERS.put(u.id, u);
                    } catch (IOException e) {
                        LOGGER.log(Level.WARNING, "Failed to load user " + dir, e);
                    }
                }
            }
        }
        return USERS;
    }

    public static User getById(String id, boolean create) {
        if (id == null) return null;
        synchronized (User.class) {
            User u = users().get(id);
            if (u == null && create) {
                u = new User(id);
                for (UserPropertyDescriptor d : UserProperty.all()) {
                    UserProperty p = d.newInstance(u);
                    if (p != null) u.addPropertyNoSave(p);
                }
                USERS.put(id, u);
            }
            return u;
        }
    }

    public static User current() {
        Authentication a = Jenkins.getAuthentication2();
        if (ACL.isAnonymous2(a) || ACL.SYSTEM_USERNAME.equals(a.getName())) return null;
        return getById(a.getName(), true);
    }

    public static Collection<User> getAll() {
        synchronized (User.class) {
            return Collections.unmodifiableList(new ArrayList<>(users().values()));
        }
    }

    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return getFullName();
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String name) {
        this.fullName = name == null || name.trim().isEmpty() ? id : name.trim();
    }

    public String getUrl() {
        // The id goes into the path unencoded, while Jenkins URL-encodes it.
        return "user/" + id;
    }

    public <T extends UserProperty> T getProperty(Class<T> clazz) {
        for (UserProperty p : properties) {
            if (clazz.isInstance(p)) return clazz.cast(p);
        }
        return null;
    }

    public List<UserProperty> getAllProperties() {
        return Collections.unmodifiableList(properties);
    }

    private void addPropertyNoSave(UserProperty p) {
        properties.removeIf(x -> x.getClass() == p.getClass());
        p.setUser(this);
        properties.add(p);
    }

    public synchronized void addProperty(UserProperty p) throws IOException {
        addPropertyNoSave(p);
        save();
    }

    /** The actions the TransientUserActionFactory extensions contribute. */
    public List<Action> getTransientActions() {
        List<Action> actions = new ArrayList<>();
        for (TransientUserActionFactory f : Jenkins.get().getExtensionList(TransientUserActionFactory.class)) {
            actions.addAll(f.createFor(this));
        }
        return actions;
    }

    /** The action whose URL name is the token (user/ID/TOKEN). */
    public Object getDynamic(String token) {
        for (Action a : getTransientActions()) {
            if (token.equals(a.getUrlName())) return a;
        }
        return null;
    }

    /** The authentication of this user, as the security realm gives it. */
    public Authentication impersonate2() {
        List<SimpleGrantedAuthority> authorities = new ArrayList<>();
        authorities.add(new SimpleGrantedAuthority("authenticated"));
        // Every user gets just the "authenticated" authority and the realm is not asked; Jenkins
        // loads the user's details, groups included, from the security realm.
        return new UsernamePasswordAuthenticationToken(id, "", authorities);
    }

    @Override
    public synchronized void save() throws IOException {
        if (hudson.BulkChange.contains(this)) return;
        // The file is always users/ID/config.xml and no SaveableListener is told; Jenkins names
        // user folders through users/users.xml and fires SaveableListener.fireOnChange after
        // writing.
        new XmlFile(Items.XSTREAM, new File(new File(new File(Jenkins.get().getRootDir(), "users"), id), "config.xml")).write(this);
    }

    @Override
    public ACL getACL() {
        return Jenkins.get().getAuthorizationStrategy().getACL(this);
    }

    @Override
    public String toString() {
        return id;
    }
}
