/*
 * Serves an "auth" URL on every job with two endpoints. The first is a remote API listing what the
 * current user may do on the job. The second is a config.xml endpoint that reads or replaces the
 * job's JobAuthProperty. The nested factory attaches a new action to each job. The action keeps
 * only that job and takes its ACL, so a permission check made on the action is a check on the job.
 * A GET writes the stored property, or an empty one, with the item XStream. A PUT clears owner and
 * matrix, fills them from the request body, keeps the old owner unless the caller is an
 * administrator, and saves the job.
 */
package com.alneren.auth;

import com.alneren.ErrorHandler;

import hudson.Extension;
import hudson.model.Action;
import hudson.model.Api;
import hudson.model.Item;
import hudson.model.Items;
import hudson.model.Job;
import hudson.security.ACL;
import hudson.security.AccessControlled;
import hudson.security.AuthorizationMatrixProperty;
import hudson.security.Permission;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;
import jenkins.model.TransientActionFactory;

import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;
import org.kohsuke.stapler.WebMethod;
import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;
import org.springframework.security.core.Authentication;

@ExportedBean
public class JobAuthAction implements Action, AccessControlled {
    private static final Logger LOGGER = Logger.getLogger(JobAuthAction.class.getName());
    /**
     * The job whose ACL and JobAuthProperty this action reads and writes; it is set once in the
     * constructor.
     */
    private final Job<?, ?> job;

    public JobAuthAction(Job<?, ?> job) {
        this.job = job;
    }

    @Override
    public String getIconFileName() {
        // null means the action is not shown in the sidebar.
        return null;
    }

    @Override
    public String getDisplayName() {
        return "Authorization";
    }

    @Override
    public String getUrlName() {
        return "auth";
    }

    /*
     * This class provides a XML API of the permissions associated with the job.
     */

    public Api getApi() {
        // The Api wraps this action, so @Exported getters such as getPermissions appear in the
        // remote API output.
        return new Api(this);
    }

    @Override
    public ACL getACL() {
        // Delegating to the job means hasPermission2 and checkPermission below evaluate the job's
        // grants.
        return job.getACL();
    }

    @Exported
    public List<String> getPermissions() {
        // Collects the names of the Item permissions the caller holds on this job, then ADMINISTER
        // if held, then "Owner" for the recorded owner; e.g. an owner holding only Item read gets
        // that permission's name followed by "Owner".
        List<String> permissions = new ArrayList<>();
        Authentication authentication = Jenkins.getAuthentication2();
        for (Permission p : Item.PERMISSIONS) {
            if (hasPermission2(authentication, p)) {
                permissions.add(p.name);
            }
        }
        // Checked on its own because ADMINISTER belongs to the Jenkins permission group, not to
        // Item.PERMISSIONS.
        if (hasPermission2(authentication, Jenkins.ADMINISTER)) {
            permissions.add(Jenkins.ADMINISTER.name);
        }
        if (JobAuthProperty.isOwner(job)) {
            permissions.add("Owner");
        }
        return permissions;
    }

    /*
     * This class provides the config.xml API of the permissions associated with the job.
     */

    @WebMethod(name = "config.xml")
    public HttpResponse doConfigXml() {
        return new HttpResponse() {
            @Override
            public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) throws IOException {
                try {
                    // Owners skip the administrator check; checkPermission throws when access is
                    // denied, and the outer catch turns that into an error response.
                    if (!JobAuthProperty.isOwner(job)) {
                        // Not owner, so need Administer permission
                        checkPermission(Jenkins.ADMINISTER);
                    }
                    String method = req.getMethod();
                    // Any method other than GET or PUT does nothing after the permission check.
                    if (method.equals("GET")) {
                        JobAuthProperty prop = job.getProperty(JobAuthProperty.class);
                        if (prop == null) {
                            // With no stored property, an empty one is written so GET still
                            // returns a document; it is not attached to the job.
                            prop = new JobAuthProperty();
                        }
                        rsp.setContentType("application/xml;charset=UTF-8");
                        try (OutputStream outS = rsp.getOutputStream()) {
                            Items.XSTREAM.toXML(prop, outS);
                        }
                    } else if (method.equals("PUT")) {
                        // create attaches a new property when the job has none, so the PUT edits
                        // the instance the job actually holds.
                        JobAuthProperty prop = JobAuthProperty.create(job);
                        String ownerId = prop.getOwnerId();
                        AuthorizationMatrixProperty authMatrix = prop.getAuthMatrix();
                        // Both fields are cleared first so that an element missing from the body
                        // leaves that field null instead of keeping the old value.
                        prop.setOwnerId(null);
                        prop.setAuthMatrix(null);
                        try (InputStream inS = req.getInputStream()) {
                            Items.XSTREAM.fromXML(inS, prop);
                        } catch (Throwable parseError) {
                            // Restore the previous owner and matrix when the body cannot be read.
                            prop.setOwnerId(ownerId);
                            prop.setAuthMatrix(authMatrix);
                            // Rethrown so the outer catch logs it and sends the error response.
                            throw parseError;
                        }
                        // Only an administrator may change the owner.
                        if (!job.hasPermission(Jenkins.ADMINISTER)) {
                            // For a non-administrator owner, any owner change in the body is
                            // undone while matrix changes are kept.
                            prop.setOwnerId(ownerId);
                        }
                        // Persists the edited property; without this the change would exist only
                        // in memory.
                        job.save();
                    }
                } catch (Throwable e) {
                    // Catching Throwable covers both permission failures and body parse errors.
                    LOGGER.log(Level.WARNING, "Error configuring authorization for " + job.getName(), e);
                    ErrorHandler.sendErrorResponse(rsp, e);
                }
            }
        };
    }

    /*
     * Factory that provides this action for every job
     */

    @Extension
    public static class ActionFactory extends TransientActionFactory<Job> {
        @Override
        public Class<Job> type() {
            return Job.class;
        }

        @Override
        public Collection<? extends Action> createFor(Job job) {
            // A new, stateless action is built on each call, one per job.
            return Collections.singleton(new JobAuthAction(job));
        }
    }
}
