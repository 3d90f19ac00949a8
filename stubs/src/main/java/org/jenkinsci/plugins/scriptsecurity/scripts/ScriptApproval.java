// Stand-in for the script-security plugin's org.jenkinsci.plugins.scriptsecurity.scripts.ScriptApproval: the
// administrator's list of approved scripts (by SHA-1 of "language:script") and the scripts waiting for approval,
// kept in scriptApproval.xml in the home folder.
package org.jenkinsci.plugins.scriptsecurity.scripts;

import hudson.Extension;
import hudson.XmlFile;
import hudson.model.RootAction;
import hudson.model.Saveable;
import hudson.security.ACL;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerResponse2;
import org.kohsuke.stapler.interceptor.RequirePOST;

public class ScriptApproval implements Saveable {
    private static final Logger LOGGER = Logger.getLogger(ScriptApproval.class.getName());
    private static final ThreadLocal<Boolean> ADMIN_APPROVAL = ThreadLocal.withInitial(() -> false);
    private static ScriptApproval instance;
    private static Jenkins loadedFor;

    private LinkedHashSet<String> approvedScriptHashes = new LinkedHashSet<>();
    private List<PendingScript> pendingScripts = new ArrayList<>();

    /** The approvals of the running Jenkins, read from its home folder at first use. */
    public static synchronized ScriptApproval get() {
        Jenkins j = Jenkins.get();
        if (instance == null || loadedFor != j) {
            ScriptApproval a = new ScriptApproval();
            XmlFile file = getConfigFile(j);
            if (file.exists()) {
                try {
                    file.unmarshal(a);
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Failed to load " + file, e);
                }
            }
            if (a.approvedScriptHashes == null) a.approvedScriptHashes = new LinkedHashSet<>();
            if (a.pendingScripts == null) a.pendingScripts = new ArrayList<>();
            instance = a;
            loadedFor = j;
        }
        return instance;
    }

    private static XmlFile getConfigFile(Jenkins j) {
        return new XmlFile(new File(j.getRootDir(), "scriptApproval.xml"));
    }

    public static String hash(String script, String language) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update((language + ":" + script).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A scope of the current thread in which configuring(...) approves the scripts an administrator configures. */
    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    public static Scope allowAdminApproval() {
        boolean previous = ADMIN_APPROVAL.get();
        ADMIN_APPROVAL.set(true);
        return () -> ADMIN_APPROVAL.set(previous);
    }

    public static boolean isAdminApprovalAllowed() {
        return ADMIN_APPROVAL.get();
    }

    /**
     * Called when a script is saved: an unapproved script becomes pending (replacing a pending script of the same
     * context key), or is approved at once if approveIfAdmin and the current user (not SYSTEM, e.g. while loading
     * jobs from disk) is an administrator.
     */
    public synchronized String configuring(String script, Language language, ApprovalContext context, boolean approveIfAdmin) {
        if (script == null) return null;
        String hash = hash(script, language.getName());
        if (approvedScriptHashes.contains(hash)) return script;
        boolean system = ACL.SYSTEM_USERNAME.equals(Jenkins.getAuthentication2().getName());
        boolean changed;
        if (approveIfAdmin && !system && Jenkins.get().hasPermission(Jenkins.ADMINISTER)) {
            approvedScriptHashes.add(hash);
            pendingScripts.removeIf(p -> p.getHash().equals(hash));
            changed = true;
        } else {
            String key = context == null ? null : context.getKey();
            changed = key != null && pendingScripts.removeIf(p -> key.equals(p.getContext().getKey()) && !p.getHash().equals(hash));
            if (pendingScripts.stream().noneMatch(p -> p.getHash().equals(hash))) {
                pendingScripts.add(new PendingScript(script, language, context == null ? ApprovalContext.create() : context));
                changed = true;
            }
        }
        if (changed) saveQuietly();
        return script;
    }

    public synchronized boolean isScriptApproved(String script, Language language) {
        return script != null && approvedScriptHashes.contains(hash(script, language.getName()));
    }

    /** The script, if approved; else throws. */
    public synchronized String using(String script, Language language) throws UnapprovedUsageException {
        if (script == null || script.isEmpty()) return script;
        String hash = hash(script, language.getName());
        if (!approvedScriptHashes.contains(hash)) throw new UnapprovedUsageException(hash);
        return script;
    }

    /** Approves a script known to be safe, without a permission check. */
    public synchronized void preapprove(String script, Language language) {
        String hash = hash(script, language.getName());
        approvedScriptHashes.add(hash);
        pendingScripts.removeIf(p -> p.getHash().equals(hash));
        saveQuietly();
    }

    /** Approves a pending (or any) script by its hash; needs Overall/Administer. */
    public synchronized void approveScript(String hash) throws IOException {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER);
        approvedScriptHashes.add(hash);
        pendingScripts.removeIf(p -> p.getHash().equals(hash));
        save();
    }

    public synchronized Set<PendingScript> getPendingScripts() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(pendingScripts));
    }

    public synchronized Set<String> getApprovedScriptHashes() {
        return Collections.unmodifiableSet(new TreeSet<>(approvedScriptHashes));
    }

    @Override
    public synchronized void save() throws IOException {
        getConfigFile(Jenkins.get()).write(this);
    }

    private void saveQuietly() {
        try {
            save();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to save script approvals", e);
        }
    }

    /** The administrator's page at /scriptApproval: GET lists the pending scripts as JSON, POST approveScript?hash=H approves one. */
    @Extension
    public static final class Page implements RootAction {
        @Override
        public String getUrlName() {
            return "scriptApproval";
        }

        @Override
        public String getIconFileName() {
            return null;
        }

        @Override
        public String getDisplayName() {
            return "In-process Script Approval";
        }

        /**
         * Answers with JSON here, where the plugin renders an HTML page at this URL.
         */
        public void doIndex(StaplerResponse2 rsp) throws IOException {
            Jenkins.get().checkPermission(Jenkins.ADMINISTER);
            JSONArray pending = new JSONArray();
            for (PendingScript p : get().getPendingScripts()) {
                pending.add(new JSONObject().element("hash", p.getHash()).element("language", p.getLanguage())
                        .element("script", p.getScript()).element("context", p.getContext().toString()));
            }
            rsp.setContentType("application/json;charset=UTF-8");
            rsp.getWriter().print(pending);
        }

        @RequirePOST
        public void doApproveScript(@QueryParameter String hash) throws IOException {
            get().approveScript(hash);
        }
    }

    /** A script waiting for an administrator's approval. */
    public static final class PendingScript {
        private final String script;
        private final String language;
        private final ApprovalContext context;

        PendingScript(String script, Language language, ApprovalContext context) {
            this.script = script;
            this.language = language.getName();
            this.context = context;
        }

        public String getScript() {
            return script;
        }

        public String getLanguage() {
            return language;
        }

        public ApprovalContext getContext() {
            return context == null ? ApprovalContext.create() : context;
        }

        public String getHash() {
            return hash(script, language);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof PendingScript && ((PendingScript) o).getHash().equals(getHash());
        }

        @Override
        public int hashCode() {
            return getHash().hashCode();
        }
    }
}
