/*
 * Drives the authorization endpoints over HTTP against one Jenkins server that is started for the
 * whole class, and checks what each account may see and change there. The @BeforeAll setup adds
 * two accounts and rewrites the global role map. Every test then shares that server, so roles,
 * assignments, owners and the realm admin left by one test can still be in place when another
 * runs. The helpers wrap the inherited request and send calls to issue PUT and POST bodies. They
 * also flatten a refused response to its status and X-Error-Message header, and reduce an object's
 * auth/api/json to its permissions list.
 */
package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alneren.auth.JobAuthProperty;
import com.michelin.cio.hudson.plugins.rolestrategy.PermissionEntry;
import com.michelin.cio.hudson.plugins.rolestrategy.Role;
import com.michelin.cio.hudson.plugins.rolestrategy.RoleBasedAuthorizationStrategy;
import com.michelin.cio.hudson.plugins.rolestrategy.RoleMap;
import com.synopsys.arc.jenkins.plugins.rolestrategy.RoleType;

import hudson.model.Item;
import hudson.model.Job;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.security.HudsonPrivateSecurityRealm;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /auth, the job, run and computer authorization actions, owners and role macros, through HTTP. Every logged-in user
 * has Overall/Read only; bob may also create jobs; carol and dave are plain users.
 */
class AuthWebTest extends WebTestSupport {
    @BeforeAll
    static void startFront() throws Exception {
        // Starts the server with the shared sheets and an extra job named plain whose config is an
        // empty project; plain is the job the role and macro tests grant or hide.
        start(DataBuilderJobTest.sheets(), Map.of("plain", "<project/>"));
        // The cast holds only while the started server uses the private security realm, which is
        // where the extra accounts are created.
        HudsonPrivateSecurityRealm realm = (HudsonPrivateSecurityRealm) Jenkins.get().getSecurityRealm();
        realm.createAccount("carol", "pw");
        realm.createAccount("dave", "pw");
        RoleMap global = RoleBasedAuthorizationStrategy.getInstance().getRoleMap(RoleType.Global);
        // The existing user role is removed first so that the role added next, with Overall/Read
        // alone, takes its place.
        global.removeRole(global.getRole("user"));
        // Granting to the group authenticated gives every logged-in account Read, and nothing
        // more, at the root.
        global.addRole(new Role("user", Pattern.compile(".*"), Set.of(Jenkins.READ), ""), Set.of(PermissionEntry.group("authenticated")));
        // Item.CREATE goes to bob alone, which is why createItem later succeeds for bob and
        // returns 403 for carol.
        global.addRole(new Role("creator", Pattern.compile(".*"), Set.of(Item.CREATE), ""), Set.of(PermissionEntry.user("bob")));
    }

    static HttpResponse<String> put(String path, String user, String body) throws Exception {
        return send(request(path, user).PUT(HttpRequest.BodyPublishers.ofString(body)));
    }

    /**
     * Joins the status and the error header, e.g. "400 nobody" for status 400 with header nobody;
     * a missing header leaves a trailing space after the status.
     */
    static String error(HttpResponse<String> rsp) {
        return rsp.statusCode() + " " + rsp.headers().firstValue("X-Error-Message").orElse("");
    }

    /**
     * The path is empty for the root or ends with a slash; any status other than 200 comes back as
     * its bare number, so an item hidden from the user reads as "404".
     */
    static String permissions(String path, String user) throws Exception {
        HttpResponse<String> rsp = get(path + "auth/api/json", user);
        return rsp.statusCode() == 200 ? JSONObject.fromObject(rsp.body()).getString("permissions") : String.valueOf(rsp.statusCode());
    }

    static HttpResponse<String> postBody(String path, String user, String body) throws Exception {
        return send(request(path, user).POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    @Test
    void authApiSecurityRealmFullNamesAndLogin() throws Exception {
        JSONObject api = JSONObject.fromObject(get("auth/api/json", "alice").body());
        assertEquals("[\"CreateView\",\"DeleteView\",\"ConfigureView\",\"ReadView\",\"CreateComputer\",\"Administer\"]", api.getString("permissions"));
        // Each editable sid comes back as an id and full-name pair, and the two accounts added in
        // setup are listed with the others.
        assertEquals("[[\"alice\",\"alice\"],[\"bob\",\"bob\"],[\"carol\",\"carol\"],[\"dave\",\"dave\"]]", api.getString("editableSids"));
        // bob's Overall/Read is not part of the listed root permissions, so he gets an empty list.
        assertEquals("[]", permissions("", "bob"));

        assertEquals("hudson.security.HudsonPrivateSecurityRealm", get("auth/getSecurityRealm", "alice").body());
        assertEquals("403 Forbidden", error(get("auth/getSecurityRealm", "bob")));
        String realm = "{'admin':'%s','config':{'$class':'hudson.security.HudsonPrivateSecurityRealm','allowsSignup':false}}";
        // An admin that names no existing account is refused with 400, and the header carries the
        // name.
        assertEquals("400 nobody", error(postBody("auth/setSecurityRealm", "alice", String.format(realm, "nobody"))));
        assertEquals("[]", permissions("", "dave"));
        // Once dave is the realm's admin, his root permissions equal the ones alice got above;
        // this stays in effect for the rest of the class.
        assertEquals(200, postBody("auth/setSecurityRealm", "alice", String.format(realm, "dave")).statusCode());
        assertEquals(api.getString("permissions"), permissions("", "dave"));

        // The u: and g: prefixes pick a user or a group sid; a user's full name here is the
        // account id itself.
        assertEquals("bob", get("auth/getFullName?sid=u:bob", "alice").body());
        assertEquals("Authenticated Group", get("auth/getFullName?sid=g:authenticated", "alice").body());
        HttpResponse<String> unknown = get("auth/getFullName?sid=u:nobody", "alice");
        assertEquals(400, unknown.statusCode());
        assertTrue(unknown.body().contains("Unknown sid"), unknown.body());

        // no licence: the login is tracked, with no limit of users, and the licence shows why it is missing
        JSONObject preview = JSONObject.fromObject(get("alneren/api/json", "bob").body());
        assertTrue(preview.getBoolean("loggedIn"));
        assertEquals("Unlicensed", preview.getJSONObject("license").getString("licensee"));
        assertEquals("The licence for this server could not be found.", preview.getJSONObject("license").getString("errorMessage"));
    }

    @Test
    void rolesAndRoleAssignmentsOverJson() throws Exception {
        // The pattern pl.* matches the job plain but not the job named job, as the 404 below
        // confirms.
        String readers = "{'itemRoles':[{'name':'readers','pattern':'pl.*','permissions':['Read','Build','Run.Update']}]}";
        assertEquals("403 Forbidden", error(put("auth/roles.json", "bob", readers)));
        assertEquals(200, put("auth/roles.json", "alice", readers).statusCode());
        // The stored role comes back with its permissions in name order, and Discover is added
        // beside the three that were sent.
        assertEquals("{\"itemRoles\":[{\"name\":\"readers\",\"pattern\":\"pl.*\",\"permissions\":[\"Build\",\"Discover\",\"Read\",\"Run.Update\"]}]}",
                get("auth/roles.json", "alice").body());
        // an unknown permission is looked up as null, which the set of editable permissions refuses
        assertEquals("400 NullPointerException", error(put("auth/roles.json", "alice", "{'itemRoles':[{'name':'x','pattern':'.*','permissions':['Fly']}]}")));

        assertEquals("404", permissions("job/plain/", "carol"));
        // The global and agent lists are empty here, yet the creator role keeps u:bob afterwards,
        // as checked below.
        String assign = "{'globalRoles':[],'itemRoles':[{'name':'readers','sids':['u:carol']}],'agentRoles':[]}";
        assertEquals("403 Forbidden", error(put("auth/roleAssignments.json", "carol", assign)));
        assertEquals(200, put("auth/roleAssignments.json", "alice", assign).statusCode());
        JSONObject assigned = JSONObject.fromObject(get("auth/roleAssignments.json", "alice").body());
        assertEquals("[{\"name\":\"readers\",\"sids\":[\"u:carol\"]}]", assigned.getString("itemRoles"));
        // Index 1 is read because the user role from setup takes the first place in the global
        // list.
        assertEquals("{\"name\":\"creator\",\"sids\":[\"u:bob\"]}", assigned.getJSONArray("globalRoles").getString(1));
        assertEquals("Authenticated Group", assigned.getJSONObject("fullNames").getString("g:authenticated"));
        // Through readers, carol now sees plain, with the job-level permissions Read, Discover,
        // Build and Cancel.
        assertEquals("[\"Read\",\"Discover\",\"Build\",\"Cancel\"]", permissions("job/plain/", "carol"));
        assertEquals("404", permissions("job/job/", "carol"));

        // Emptying the item roles drops readers and its assignment, so plain goes back to 404 for
        // carol.
        assertEquals(200, put("auth/roles.json", "alice", "{'itemRoles':[]}").statusCode());
        assertEquals("{\"itemRoles\":[]}", get("auth/roles.json", "alice").body());
        assertEquals("404", permissions("job/plain/", "carol"));
    }

    @Test
    void ownersMacroRolesAndPermissionsOfJobsRunsAndComputers() throws Exception {
        // Three roles with names starting with @: the assertions below show @UserOwner acting only
        // on jobs the user owns, @Unowned on jobs without an owner, and @UserAuthorized through a
        // job's own matrix.
        assertEquals(200, put("auth/roles.json", "alice", "{'itemRoles':[{'name':'@UserOwner','pattern':'.*','permissions':['Read','Configure','Run.Update']},"
                + "{'name':'@Unowned','pattern':'.*','permissions':['Read']},{'name':'@UserAuthorized','pattern':'.*','permissions':['Read','Build']}]}").statusCode());
        assertEquals(200, put("auth/roleAssignments.json", "alice", "{'globalRoles':[],'agentRoles':[],'itemRoles':[{'name':'@UserOwner','sids':['g:authenticated']},"
                + "{'name':'@Unowned','sids':['u:carol']},{'name':'@UserAuthorized','sids':['u:carol']}]}").statusCode());
        // carol lacks Item.CREATE, so she cannot create the job; bob creates it and is recorded as
        // its owner.
        assertEquals(403, postBody("createItem?name=bobs", "carol", "<project/>").statusCode());
        assertEquals(200, postBody("createItem?name=bobs", "bob", "<project/>").statusCode());
        // Runs as the system so that the lookup does not depend on the test thread's own
        // authentication.
        try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
            assertEquals("bob", JobAuthProperty.getOwnerId(Jenkins.get().getItemByFullName("bobs", Job.class)));
        }
        // the owner configures the job and sees its builds; carol reads unowned jobs only
        assertEquals("[\"Create\",\"Configure\",\"Read\",\"Discover\",\"ExtendedRead\",\"Owner\"]", permissions("job/bobs/", "bob"));
        // @UserOwner is assigned to every authenticated user, but bob does not own plain, so it
        // stays hidden from him.
        assertEquals("404", permissions("job/plain/", "bob"));
        assertEquals("[\"Read\",\"Discover\"]", permissions("job/plain/", "carol"));
        assertEquals("404", permissions("job/bobs/", "carol"));

        // the owner grants carol Read through the job's matrix, and cannot give the job away
        String matrix = "<com.alneren.auth.JobAuthProperty><ownerId>carol</ownerId><permissions><Read>u:carol</Read></permissions></com.alneren.auth.JobAuthProperty>";
        // carol does not own plain, so she may not write its authorization config.
        assertEquals("403 Forbidden", error(put("job/plain/auth/config.xml", "carol", matrix)));
        assertEquals(200, put("job/bobs/auth/config.xml", "bob", matrix).statusCode());
        // a body that cannot be read leaves the owner and the matrix as they were
        assertNotEquals(200, put("job/bobs/auth/config.xml", "bob", "<com.alneren.auth.JobAuthProperty><ownerId>").statusCode());
        // The owner's PUT kept ownerId bob and stored only the matrix; the failed PUT before it
        // changed neither.
        assertEquals("<com.alneren.auth.JobAuthProperty>\n  <ownerId>bob</ownerId>\n  <permissions>\n    <Read>u:carol</Read>\n  </permissions>\n"
                + "</com.alneren.auth.JobAuthProperty>", get("job/bobs/auth/config.xml", "bob").body());
        assertEquals("[\"Read\",\"Discover\"]", permissions("job/bobs/", "carol"));
        // The same body sent by alice does move ownership, so carol gains the owner permissions
        // and bob loses all access.
        assertEquals(200, put("job/bobs/auth/config.xml", "alice", matrix).statusCode());
        assertEquals("[\"Configure\",\"Read\",\"Discover\",\"ExtendedRead\",\"Owner\"]", permissions("job/bobs/", "carol"));
        assertEquals("404", permissions("job/bobs/", "bob"));

        // 201 means the build was queued; the poll below waits until run 1 exists, with no time
        // limit.
        assertEquals(201, post("job/bobs/build?delay=0", "alice", Map.of()).statusCode());
        while (get("job/bobs/1/auth/api/json", "alice").statusCode() == 404) Thread.sleep(100);
        // As the owner, carol gets Update on the run, which comes from Run.Update in @UserOwner.
        assertEquals("[\"Update\"]", permissions("job/bobs/1/", "carol"));
        assertEquals("[\"Delete\",\"Update\",\"Artifacts\",\"Administer\"]", permissions("job/bobs/1/", "alice"));
        assertEquals("[\"Configure\",\"Delete\",\"Create\",\"Connect\",\"Build\",\"Administer\"]", permissions("computer/(built-in)/", "alice"));
        // No agent role is assigned, so bob sees no permissions on the built-in node.
        assertEquals("[]", permissions("computer/(built-in)/", "bob"));
    }
}
