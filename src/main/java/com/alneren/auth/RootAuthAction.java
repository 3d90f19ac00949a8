/*
 * A root action at the "auth" URL that reports the caller's global permissions and, for the
 * built-in user database, the known users. It also exposes admin-only endpoints to read or switch
 * the security realm, read or replace role definitions (Roles), read or replace role assignments
 * (RoleAssignments), and look up a sid's full name. Each endpoint returns an HttpResponse whose
 * generateResponse checks Jenkins.ADMINISTER before doing any work, and most of them log failures
 * and pass them to ErrorHandler. Its ACL is the Jenkins root ACL, so every permission check here
 * is instance-wide.
 */
package com.alneren.auth;

import com.alneren.ErrorHandler;
import com.michelin.cio.hudson.plugins.rolestrategy.AuthorizationType;
import com.michelin.cio.hudson.plugins.rolestrategy.PermissionEntry;
import com.michelin.cio.hudson.plugins.rolestrategy.Role;
import com.michelin.cio.hudson.plugins.rolestrategy.RoleMap;
import com.synopsys.arc.jenkins.plugins.rolestrategy.RoleType;

import hudson.Extension;
import hudson.model.Api;
import hudson.model.Computer;
import hudson.model.Descriptor;
import hudson.model.RootAction;
import hudson.model.View;
import hudson.security.ACL;
import hudson.security.AccessControlled;
import hudson.security.HudsonPrivateSecurityRealm;
import hudson.security.Permission;
import hudson.security.SecurityRealm;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.acegisecurity.acls.sid.PrincipalSid;
import org.apache.commons.io.IOUtils;
import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;
import org.kohsuke.stapler.WebMethod;
import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;
import org.kohsuke.stapler.interceptor.RequirePOST;
import org.springframework.security.core.Authentication;

@Extension
@ExportedBean
public class RootAuthAction implements RootAction, AccessControlled {
    private static final Logger LOGGER = Logger.getLogger(RootAuthAction.class.getName());

    public Api getApi() {
        return new Api(this);
    }

    @Override
    public ACL getACL() {
        // Allow users with Overall/Read to read permissions from this
        // RootAction.
        return Jenkins.get().getACL();
    }

    @Override
    public String getIconFileName() {
        // A null icon keeps the action out of the side panel while its URL stays reachable.
        return null;
    }

    @Override
    public String getDisplayName() {
        return "Authorization";
    }

    @Override
    public String getUrlName() {
        // Endpoints live under this segment, for example auth/roles.json and
        // auth/roleAssignments.json.
        return "auth";
    }

    @Exported
    public List<String> getPermissions() {
        // Names are built from Permission.name. For example, View.CONFIGURE becomes
        // "ConfigureView", Computer.CREATE becomes "CreateComputer", and ADMINISTER is added
        // unsuffixed.
        List<String> permissions = new ArrayList<>();
        Authentication authentication = Jenkins.getAuthentication2();
        for (Permission permission : View.PERMISSIONS) {
            if (hasPermission2(authentication, permission)) {
                // A "View" suffix keeps these apart from the Item
                // permissions of the same name.
                permissions.add(permission.name + "View");
            }
        }
        // Creating a node also needs configure rights, either directly or
        // through the node owner role.
        if (hasPermission2(authentication, Computer.CREATE)) {
            // Example: a user with Computer.CREATE but without Computer.CONFIGURE gets
            // "CreateComputer" only if canOwnNodes finds them in the "@UserOwner" agent role.
            if (hasPermission2(authentication, Computer.CONFIGURE)) {
                permissions.add(Computer.CREATE.name + "Computer");
            } else if (canOwnNodes(authentication)) {
                permissions.add(Computer.CREATE.name + "Computer");
            }
        }
        if (hasPermission2(authentication, Jenkins.ADMINISTER)) {
            permissions.add(Jenkins.ADMINISTER.name);
        }
        return permissions;
    }

    @Exported
    public List<String[]> getEditableSids() {
        // Only the built-in user database can list its users. Any other realm yields an empty
        // list. Each element is a pair of [display name, user id].
        SecurityRealm realm = Jenkins.get().getSecurityRealm();
        if (!(realm instanceof HudsonPrivateSecurityRealm)) {
            return Collections.emptyList();
        }
        return ((HudsonPrivateSecurityRealm) realm).getAllUsers().stream().map(user -> {
            String name = user.getDisplayName();
            String sid = user.getId();
            return new String[]{name, sid};
        }).collect(Collectors.toList());
    }

    /**
     * Writes the current realm's descriptor id as plain text.
     */
    public HttpResponse doGetSecurityRealm() {
        return new HttpResponse() {
            @Override
            public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) throws IOException {
                try {
                    Jenkins jenkins = Jenkins.get();
                    jenkins.checkPermission(Jenkins.ADMINISTER);
                    SecurityRealm realm = jenkins.getSecurityRealm();
                    String realmId = realm.getDescriptor().getId();
                    rsp.setContentType("text/plain");
                    try (OutputStream stream = rsp.getOutputStream()) {
                        IOUtils.write(realmId, stream, StandardCharsets.UTF_8);
                    }
                } catch (Throwable e) {
                    LOGGER.log(Level.WARNING, "Error reading security realm", e);
                    ErrorHandler.sendErrorResponse(rsp, e);
                }
            }
        };
    }

    @RequirePOST
    public HttpResponse doSetSecurityRealm() {
        return new HttpResponse() {
            @Override
            public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) throws IOException {
                try {
                    Jenkins jenkins = Jenkins.get();
                    jenkins.checkPermission(Jenkins.ADMINISTER);
                    try (InputStream stream = req.getInputStream()) {
                        String jsonString = IOUtils.toString(stream, StandardCharsets.UTF_8);
                        JSONObject json = JSONObject.fromObject(jsonString);
                        String adminName = json.getString("admin");
                        JSONObject config = json.getJSONObject("config");

                        String realmId = config.getString("$class");
                        Descriptor<SecurityRealm> descriptor = SecurityRealm.all().findByName(realmId);
                        if (descriptor == null) {
                            throw new RuntimeException("Unknown security realm: " + realmId);
                        }
                        SecurityRealm newRealm = descriptor.newInstance(req, config);

                        // Make sure we don't lock ourselves out: go back to the
                        // original realm if the admin user can't be loaded or
                        // given the admin role.
                        SecurityRealm originalRealm = jenkins.getSecurityRealm();
                        // The new realm is installed first, then the admin user is loaded through
                        // it and given the global "admin" role. If any step throws, including the
                        // save, the original realm is put back and the error is rethrown to the
                        // outer handler.
                        try {
                            jenkins.setSecurityRealm(newRealm);
                            // The returned user is unused. The call only proves that the name
                            // resolves, because Spring Security's loadUserByUsername throws for an
                            // unknown user.
                            newRealm.loadUserByUsername2(adminName);
                            RoleMap globalRoles = AuthUtils.getRoleMapOfType(RoleType.Global);
                            Role adminRole = globalRoles.getRole("admin");
                            globalRoles.assignRole(adminRole, PermissionEntry.user(adminName));
                            jenkins.save();
                        } catch (Throwable e) {
                            jenkins.setSecurityRealm(originalRealm);
                            throw e;
                        }
                    }
                } catch (Throwable e) {
                    LOGGER.log(Level.WARNING, "Error updating security realm", e);
                    ErrorHandler.sendErrorResponse(rsp, e);
                }
            }
        };
    }

    @WebMethod(name = "roles.json")
    public HttpResponse doRolesJson() {
        return new HttpResponse() {
            @Override
            public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) throws IOException {
                try {
                    checkPermission(Jenkins.ADMINISTER);
                    String method = req.getMethod();
                    if (method.equals("GET")) {
                        JSONObject json = Roles.getAsJSON();
                        rsp.setContentType("application/json");
                        try (OutputStream stream = rsp.getOutputStream()) {
                            IOUtils.write(json.toString(), stream, StandardCharsets.UTF_8);
                        }
                    } else if (method.equals("PUT")) {
                        try (InputStream stream = req.getInputStream()) {
                            String jsonString = IOUtils.toString(stream, StandardCharsets.UTF_8);
                            JSONObject json = JSONObject.fromObject(jsonString);
                            Roles.updateFromJSON(json);
                        }
                    }
                } catch (Throwable e) {
                    LOGGER.log(Level.WARNING, "Error configuring roles", e);
                    ErrorHandler.sendErrorResponse(rsp, e);
                }
            }
        };
    }

    @WebMethod(name = "roleAssignments.json")
    public HttpResponse doRoleAssignmentsJson() {
        return new HttpResponse() {
            @Override
            public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) throws IOException {
                try {
                    checkPermission(Jenkins.ADMINISTER);
                    String method = req.getMethod();
                    if (method.equals("GET")) {
                        JSONObject json = RoleAssignments.getAsJSON();
                        rsp.setContentType("application/json");
                        try (OutputStream stream = rsp.getOutputStream()) {
                            IOUtils.write(json.toString(), stream, StandardCharsets.UTF_8);
                        }
                    } else if (method.equals("PUT")) {
                        try (InputStream stream = req.getInputStream()) {
                            String jsonString = IOUtils.toString(stream, StandardCharsets.UTF_8);
                            JSONObject json = JSONObject.fromObject(jsonString);
                            RoleAssignments.updateFromJSON(json);
                        }
                    }
                } catch (Throwable e) {
                    LOGGER.log(Level.WARNING, "Error configuring role assignments", e);
                    ErrorHandler.sendErrorResponse(rsp, e);
                }
            }
        };
    }

    /**
     * Unlike the other endpoints, this one has no catch. An unknown sid, where the lookup returns
     * null, gets a 400 response with "Unknown sid".
     */
    public HttpResponse doGetFullName(@QueryParameter String sid) {
        return new HttpResponse() {
            @Override
            public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) throws IOException {
                checkPermission(Jenkins.ADMINISTER);
                String fullName = new NameLookup().getFullNameForSid(sid);
                if (fullName != null) {
                    rsp.setContentType("text/plain; charset=UTF-8");
                    try (OutputStream stream = rsp.getOutputStream()) {
                        IOUtils.write(fullName, stream, StandardCharsets.UTF_8);
                    }
                } else {
                    rsp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown sid");
                }
            }
        };
    }

    static boolean canOwnNodes(Authentication authentication) {
        String authenticationSid = new PrincipalSid(authentication).getPrincipal();
        return RoleAssignments.roleEntries(RoleType.Slave, "@UserOwner").anyMatch(roleEntries -> {
            Role role = roleEntries.getKey();
            if (role.hasPermission(Computer.CONFIGURE)) {
                return roleEntries.getValue().stream().anyMatch(entry -> {
                    if (entry.getType() == AuthorizationType.GROUP) {
                        return false;
                    }
                    return entry.getSid().equals(authenticationSid);
                });
            }
            return false;
        });
    }
}
