// Stand-in for the script-security plugin's org.jenkinsci.plugins.scriptsecurity.sandbox.groovy.SecureGroovyScript:
// a Groovy script with its sandbox flag (no additional classpath). A script outside the sandbox must be approved
// (ScriptApproval) before it runs; saving it registers it for approval.
package org.jenkinsci.plugins.scriptsecurity.sandbox.groovy;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import hudson.model.Item;
import hudson.model.TaskListener;

import org.jenkinsci.plugins.scriptsecurity.scripts.ApprovalContext;
import org.jenkinsci.plugins.scriptsecurity.scripts.ScriptApproval;
import org.jenkinsci.plugins.scriptsecurity.scripts.languages.GroovyLanguage;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest2;

public final class SecureGroovyScript {
    private final String script;
    private final boolean sandbox;

    @DataBoundConstructor
    public SecureGroovyScript(String script, boolean sandbox) {
        this.script = script == null ? "" : script;
        this.sandbox = sandbox;
    }

    public String getScript() {
        return script;
    }

    public boolean isSandbox() {
        return sandbox;
    }

    /**
     * Registers a non-sandboxed script for approval in the context; inside ScriptApproval.allowAdminApproval()
     * an administrator's script is approved at once.
     */
    public SecureGroovyScript configuring(ApprovalContext context) {
        if (!sandbox) {
            ScriptApproval.get().configuring(script, GroovyLanguage.get(), context, ScriptApproval.isAdminApprovalAllowed());
        }
        return this;
    }

    /** configuring() with the current user and the item of the current request, which also keys the approval. */
    public SecureGroovyScript configuringWithKeyItem() {
        Item item = currentItem();
        return configuring(ApprovalContext.create().withCurrentUser().withItemAsKey(item));
    }

    /** configuring() with the current user and the item of the current request. */
    public SecureGroovyScript configuringWithNonKeyItem() {
        Item item = currentItem();
        return configuring(ApprovalContext.create().withCurrentUser().withItem(item));
    }

    private static Item currentItem() {
        StaplerRequest2 req = Stapler.getCurrentRequest2();
        return req == null ? null : req.findAncestorObject(Item.class);
    }

    /** Runs the script: in the sandbox's compiler configuration, or, outside it, only once approved. */
    public Object evaluate(ClassLoader loader, Binding binding, TaskListener listener) throws Exception {
        ClassLoader parent = loader != null ? loader : getClass().getClassLoader();
        if (sandbox) {
            return new GroovyShell(parent, binding, GroovySandbox.createSecureCompilerConfiguration()).evaluate(script);
        }
        String approved = ScriptApproval.get().using(script, GroovyLanguage.get());
        return new GroovyShell(parent, binding).evaluate(approved);
    }
}
