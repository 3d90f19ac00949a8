/*
 * An optional job property that holds an owner user id and an authorization matrix. In config.xml
 * the matrix is written as one element per permission, whose text is a space-separated list of
 * prefixed SIDs. The setters turn an empty owner into null and wrap the matrix in the nested
 * Permissions holder, which the custom converter writes and reads. The static create, getOwnerId
 * and isOwner give other code per-job access. reconfigure and readResolve keep non-administrators
 * from changing the property: their form submissions keep the current instance, and parsing during
 * a request on a job returns that job's existing property instead of the parsed one. The
 * descriptor fills the owner list from all users and the SID list from the "@UserAuthorized"
 * project role.
 */
package com.alneren.auth;

import com.alneren.Messages;
import com.synopsys.arc.jenkins.plugins.rolestrategy.RoleType;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.model.Job;
import hudson.model.JobProperty;
import hudson.model.User;
import hudson.security.AccessControlled;
import hudson.security.AuthorizationMatrixProperty;
import hudson.security.Permission;
import hudson.util.ListBoxModel;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import jenkins.model.Jenkins;
import jenkins.model.OptionalJobProperty;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.jenkinsci.plugins.matrixauth.AuthorizationType;
import org.jenkinsci.plugins.matrixauth.PermissionEntry;
import org.jenkinsci.plugins.matrixauth.inheritance.InheritParentStrategy;
import org.kohsuke.stapler.AncestorInPath;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest2;

public class JobAuthProperty extends OptionalJobProperty<Job<?, ?>> {
    /**
     * null means no owner; setOwnerId never stores an empty string.
     */
    private String ownerId = null;
    /**
     * null when no matrix is set; the wrapper lets the converter control the matrix's XML form.
     */
    private Permissions permissions = null;

    public static JobAuthProperty create(Job<?, ?> job) throws IOException {
        JobAuthProperty prop = job.getProperty(JobAuthProperty.class);
        if (prop == null) {
            // addProperty attaches the new property to the job and saves the job, which is where
            // the IOException can come from.
            job.addProperty(prop = new JobAuthProperty());
        }
        return prop;
    }

    @DataBoundConstructor
    public JobAuthProperty() {
    }

    @DataBoundSetter
    public void setOwnerId(String ownerId) {
        // e.g. the "- No Owner -" option submits "", which is stored as null.
        this.ownerId = StringUtils.isEmpty(ownerId) ? null : ownerId;
    }

    @DataBoundSetter
    public void setAuthMatrix(AuthorizationMatrixProperty authMatrix) {
        // The given matrix is wrapped as is; null clears it.
        permissions = authMatrix != null ? new Permissions(authMatrix) : null;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public static String getOwnerId(Job<?, ?> job) {
        JobAuthProperty prop = job.getProperty(JobAuthProperty.class);
        return prop != null ? prop.getOwnerId() : null;
    }

    public AuthorizationMatrixProperty getAuthMatrix() {
        return permissions != null ? permissions.authMatrix : null;
    }

    public static boolean isOwner(Job<?, ?> job) {
        User user = User.current();
        String ownerId = getOwnerId(job);
        // Compared by identity, so this is true only when the lookup yields the same object as
        // User.current(). It is false with no logged-in user, no owner, or an id that getById with
        // create=false does not resolve.
        return user != null && ownerId != null && user == User.getById(ownerId, false);
    }

    @Override
    public JobProperty<?> reconfigure(StaplerRequest2 req, JSONObject form) throws Descriptor.FormException {
        // Only an administrator can change this
        AccessControlled context = req.findAncestorObject(AccessControlled.class);
        // Non-administrators, and contexts that are not a Job, get this instance back unchanged,
        // so their form edits are ignored.
        if (context instanceof Job && ((Job) context).hasPermission(Jenkins.ADMINISTER)) {
            return super.reconfigure(req, form);
        }
        return this;
    }

    protected Object readResolve() throws ObjectStreamException {
        // Only use the configured JobAuthProperty if a Job exists in the invoking request and the
        // user is not an administrator, otherwise return default configuration (this)
        StaplerRequest2 req = Stapler.getCurrentRequest2();
        // Outside a request there is no context, so the parsed values are kept.
        AccessControlled context = req != null ? req.findAncestorObject(AccessControlled.class) : null;
        // While a non-administrator works on a job, parsed values are replaced by what the job
        // already holds.
        if (context instanceof Job && !((Job) context).hasPermission(Jenkins.ADMINISTER)) {
            JobAuthProperty existing = ((Job<?, ?>) context).getProperty(JobAuthProperty.class);
            // A job with no property yet gets an empty one, so nothing from the input takes
            // effect.
            return existing != null ? existing : new JobAuthProperty();
        }
        return this;
    }

    /*
     * This internal class is required so that the Authorization Matrix can be configured through
     * config.xml.
     */

    public static class Permissions {
        private final AuthorizationMatrixProperty authMatrix;

        private Permissions(AuthorizationMatrixProperty authMatrix) {
            this.authMatrix = authMatrix;
        }

        public static final class ConverterImpl implements Converter {
            public ConverterImpl() {
            }

            @Override
            public boolean canConvert(Class type) {
                // Matches the exact class only.
                return type.equals(Permissions.class);
            }

            @Override
            public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
                Permissions permissions = (Permissions) source;
                // Writes one child element per granted permission, named by
                // AuthUtils.permissionToString; permissions that map to null are left out.
                permissions.authMatrix.getGrantedPermissionEntries().forEach((permission, permissionEntry) -> {
                    String name = AuthUtils.permissionToString(permission);
                    if (name != null) {
                        writer.startNode(name);
                        // e.g. a user entry and a group entry become "u:someuser g:somegroup".
                        writer.setValue(permissionEntry.stream()
                                .map(ConverterImpl::permissionEntryToSid)
                                .collect(Collectors.joining(" ")));
                        writer.endNode();
                    }
                });
            }

            @Override
            public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
                // Children whose names do not map to a permission are skipped; if a permission
                // appears twice, the later element replaces the earlier one. Each moveDown is
                // paired with a moveUp.
                Map<Permission, Set<PermissionEntry>> permissions = new HashMap<>();
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    Permission permission = AuthUtils.permissionFromString(reader.getNodeName());
                    if (permission != null) {
                        permissions.put(permission, Arrays.stream(reader.getValue().split(" "))
                                .map(ConverterImpl::sidToPermissionEntry)
                                .collect(Collectors.toSet()));
                    }
                    reader.moveUp();
                }
                // The rebuilt matrix always uses InheritParentStrategy.
                return new Permissions(new AuthorizationMatrixProperty(permissions, new InheritParentStrategy()));
            }

            // Matches standard Authorization Matrix scheme
            private static String permissionEntryToSid(PermissionEntry permissionEntry) {
                // USER gets "u:", GROUP gets "g:", and any other type stays unprefixed; this is
                // the inverse of sidToPermissionEntry.
                switch (permissionEntry.getType()) {
                    case USER:
                        return "u:" + permissionEntry.getSid();
                    case GROUP:
                        return "g:" + permissionEntry.getSid();
                    default:
                        return permissionEntry.getSid();
                }
            }

            private static PermissionEntry sidToPermissionEntry(String sid) {
                // e.g. "g:devs" becomes GROUP "devs", and a bare "devs" becomes EITHER "devs".
                if (sid.startsWith("u:")) {
                    return new PermissionEntry(AuthorizationType.USER, sid.substring(2));
                } else if (sid.startsWith("g:")) {
                    return new PermissionEntry(AuthorizationType.GROUP, sid.substring(2));
                } else {
                    return new PermissionEntry(AuthorizationType.EITHER, sid);
                }
            }
        }
    }

    @Extension
    public static class PropertyDescriptor extends OptionalJobPropertyDescriptor {
        @Override
        public String getDisplayName() {
            return Messages.JobAuthProperty_DisplayName();
        }

        public ListBoxModel doFillOwnerIdItems(@AncestorInPath Job<?, ?> job) {
            List<ListBoxModel.Option> userList = new ArrayList<>();
            String ownerId = getOwnerId(job);
            // The empty value is selected when there is no owner; setOwnerId turns it into null.
            // Each user below is selected when its id equals the owner id.
            userList.add(new ListBoxModel.Option("- No Owner -", "", ownerId == null));
            User.getAll().forEach(user -> {
                String uid = user.getId();
                String name = user.getDisplayName();
                userList.add(new ListBoxModel.Option(name, uid, uid.equals(ownerId)));
            });
            return new ListBoxModel(userList);
        }

        public ListBoxModel doFillSidItems() {
            ListBoxModel model = new ListBoxModel();
            // The set removes SIDs that appear in more than one role entry.
            Set<String> sids = new HashSet<>();
            // Collect the users / groups assigned to the "@UserAuthorized" project role
            RoleAssignments.roleEntries(RoleType.Project, "@UserAuthorized")
                    .forEach(entries -> RoleAssignments.permissionEntriesToSids(entries.getValue()).forEach(sids::add));
            // Groups sort first; "u:" and unprefixed SIDs share rank 1 as users.
            Function<String, Integer> order = sid -> sid.startsWith("g:") ? 0 : 1;
            NameLookup nameLookup = new NameLookup();
            sids.stream()
                    .map(sid -> {
                        String name = nameLookup.getFullNameForSid(sid);
                        if (name == null) {
                            // The raw SID is shown when it cannot be resolved.
                            name = sid; // user or group doesn't exist
                        }
                        return new ListBoxModel.Option(name, sid);
                    })
                    // Sort on group - user, name.
                    .sorted((a, b) -> {
                        // e.g. "g:devs" against "u:someuser" gives 0 - 1 = -1, so the group comes
                        // first; equal ranks fall back to case-insensitive display names.
                        int diff = order.apply(a.value) - order.apply(b.value);
                        if (diff == 0) {
                            diff = a.name.compareToIgnoreCase(b.name);
                        }
                        return diff;
                    })
                    .forEach(model::add);
            return model;
        }
    }
}
