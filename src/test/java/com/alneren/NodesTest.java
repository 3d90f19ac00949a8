/*
 * Tests agents created over HTTP, queue rules that keep jobs off agents, file locations on an
 * agent, and the generated agent policy. startFront starts the front with six jobs, adds carol,
 * gives bob global Computer.CREATE, and grants agent permissions through the @UserOwner role. It
 * then creates bobnode as bob and restricted as alice. One test restarts the server with an agent
 * port, which replaces the shared server and url fields used by all later requests.
 */
package com.alneren;

import static com.alneren.AuthWebTest.error;
import static com.alneren.AuthWebTest.postBody;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.michelin.cio.hudson.plugins.rolestrategy.PermissionEntry;
import com.michelin.cio.hudson.plugins.rolestrategy.Role;
import com.michelin.cio.hudson.plugins.rolestrategy.RoleBasedAuthorizationStrategy;
import com.synopsys.arc.jenkins.plugins.rolestrategy.RoleType;

import hudson.model.AbstractBuild;
import hudson.model.AbstractProject;
import hudson.model.Computer;
import hudson.model.Queue;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.security.HudsonPrivateSecurityRealm;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Main;

/**
 * Agents created over HTTP, the queue keeping jobs off nodes, files read and written through an agent, and the
 * agent policy. Bob may create agents and owns those he creates; carol is a plain user.
 */
class NodesTest extends WebTestSupport {
    /**
     * A job property that makes bob the job's owner.
     */
    static final String OWNER = "<properties><com.alneren.auth.JobAuthProperty><ownerId>bob</ownerId></com.alneren.auth.JobAuthProperty></properties>";
    /**
     * A DataBuilder step with no sheets.
     */
    static final String EMPTY_DATA = "<builders><com.alneren.DataBuilder><config>{\"sheets\":[]}</config></com.alneren.DataBuilder></builders>";
    /**
     * Sheet S reads in/sales.csv, with a header, from the location named remote and writes itself
     * to out in the same location; a test registers that location later.
     */
    static final String REMOTE_DATA = "<builders><com.alneren.DataBuilder><config>{\"sheets\":[{\"name\":\"S\",\"source\":{\"id\":\"file\",\"location\":\"remote\","
            + "\"path\":\"in/sales.csv\",\"hasHeader\":true},\"view\":{\"id\":\"table\"}}],\"outputs\":[{\"id\":\"file\",\"location\":\"remote\",\"path\":\"out\","
            + "\"refs\":[\"S\"]}]}</config></com.alneren.DataBuilder></builders>";

    /**
     * The remote root /srv/agent reappears as the FilePermission path in the generated policy.
     */
    static final String AGENT = "<slave><remoteFS>/srv/agent</remoteFS><labelString>linux</labelString></slave>";

    /**
     * Kept static so that restart can rewrite this home's config.xml.
     */
    static Path home;

    @BeforeAll
    static void startFront() throws Exception {
        // bobs and unowned are both pinned to bobnode, but only bobs has an owner. importer runs
        // Import Artifacts on restricted. data has a DataBuilder step and a bobnode label. remote
        // and remote2 differ only in the owner.
        home = start(DataBuilderJobTest.sheets(), Map.of(
                "bobs", "<project><assignedNode>bobnode</assignedNode>" + OWNER + "</project>",
                "unowned", "<project><assignedNode>bobnode</assignedNode></project>",
                "importer", "<project><assignedNode>restricted</assignedNode><builders><com.alneren.ArtifactImport><job>bobs</job></com.alneren.ArtifactImport></builders></project>",
                "data", "<project><assignedNode>bobnode</assignedNode>" + EMPTY_DATA + "</project>",
                "remote", "<project>" + OWNER + REMOTE_DATA + "</project>",
                "remote2", "<project>" + REMOTE_DATA + "</project>"));
        ((HudsonPrivateSecurityRealm) Jenkins.get().getSecurityRealm()).createAccount("carol", "pw");
        RoleBasedAuthorizationStrategy roles = RoleBasedAuthorizationStrategy.getInstance();
        roles.getRoleMap(RoleType.Global).addRole(new Role("agents", Pattern.compile(".*"), Set.of(Computer.CREATE), ""), Set.of(PermissionEntry.user("bob")));
        // Carol holds this role too, yet later gets no permission on bob's node.
        roles.getRoleMap(RoleType.Slave).addRole(new Role("@UserOwner", Pattern.compile(".*"), Set.of(Computer.CONFIGURE, Computer.CONNECT), ""),
                Set.of(PermissionEntry.user("bob"), PermissionEntry.user("carol")));
        // Since bob creates this agent, his id is stored as its owner, as the next test checks in
        // the file.
        assertEquals(200, postBody("computer/doCreateItem?name=bobnode", "bob", AGENT).statusCode());
        // restricted carries RestrictBuildersProperty, which later refuses the Import Artifacts
        // step.
        assertEquals(200, postBody("computer/doCreateItem?name=restricted", "alice",
                "<slave><nodeProperties><com.alneren.auth.RestrictBuildersProperty/></nodeProperties></slave>").statusCode());
    }

    /** Stops the web front and serves the home folder again, with its agent port set. */
    static void restart(int agentPort) throws Exception {
        // Saving first puts the agents and roles on disk before the home is served again.
        Jenkins.get().save();
        stop();
        Path config = home.resolve("config.xml");
        // Replaces the disabled value -1 with the given port; if config.xml has no such element,
        // the file stays unchanged.
        Files.writeString(config, Files.readString(config).replace("<slaveAgentPort>-1<", "<slaveAgentPort>" + agentPort + "<"));
        // Web port 0 picks a free port, and the server log goes to a discarded stream.
        server = Main.serve(home.toFile(), 0, new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        url = Jenkins.get().getRootUrl();
    }

    @Test
    void agentsCreatedOverHttpAreKeptOwnedAndGiveTheirPolicy() throws Exception {
        assertEquals(403, postBody("computer/doCreateItem?name=carols", "carol", AGENT).statusCode());
        // Bob's only global permission is CreateComputer.
        assertEquals("[\"CreateComputer\"]", JSONObject.fromObject(get("auth/api/json", "bob").body()).getString("permissions"));
        // The owner property is written right after labelString in the indented config.xml.
        assertTrue(Files.readString(home.resolve("nodes/bobnode/config.xml")).contains("<remoteFS>/srv/agent</remoteFS>\n  <labelString>linux</labelString>\n"
                + "  <nodeProperties>\n    <com.alneren.auth.ComputerAuthProperty>\n      <ownerId>bob</ownerId>\n"));
        assertTrue(Files.readString(home.resolve("nodes/restricted/config.xml")).contains("<nodeProperties>\n    <com.alneren.auth.RestrictBuildersProperty/>\n"));

        restart(41234);
        // The owner gets Configure, Create and Connect on his own agent.
        assertEquals("{\"_class\":\"com.alneren.auth.ComputerAuthAction\",\"permissions\":[\"Configure\",\"Create\",\"Connect\"]}",
                get("computer/bobnode/auth/api/json", "bob").body());
        assertEquals("{\"_class\":\"com.alneren.auth.ComputerAuthAction\",\"permissions\":[]}", get("computer/bobnode/auth/api/json", "carol").body());
        HttpResponse<String> policy = get("computer/bobnode/policy/generate", "bob");
        assertEquals("attachment; filename=agent.policy", policy.headers().firstValue("Content-Disposition").orElse(""));
        String server = url.substring("http://".length(), url.length() - 1);
        // The policy grants socket access to the server and to the agent port 41234 on localhost,
        // and file access to the remote root.
        assertTrue(policy.body().contains("  // The address of the Jenkins server.\n  permission java.net.SocketPermission \"" + server + "\", \"connect, resolve\";\n\n"
                + "  // The address of the Jenkins agent listener.\n  permission java.net.SocketPermission \"localhost:41234\", \"connect, resolve\";\n\n"
                + "  // The \"Remote root directory\" used by the agent.\n  permission java.io.FilePermission \"/srv/agent\", \"read, write, execute\";\n"), policy.body());
        assertEquals(403, get("computer/bobnode/policy/generate", "carol").statusCode());
    }

    /** The queue item of the job, once it gives why it waits. */
    static JSONObject queued(String job) throws Exception {
        // Polls every 100 ms until the job's item has a why field; the loop has no timeout.
        while (true) {
            for (Object o : JSONObject.fromObject(get("queue/api/json", "alice").body()).getJSONArray("items")) {
                JSONObject item = (JSONObject) o;
                if (item.getJSONObject("task").getString("name").equals(job) && item.has("why")) return item;
            }
            Thread.sleep(100);
        }
    }

    /** Builds the job, giving the node it was built on and its result. */
    static String build(String job) throws Exception {
        // Runs as SYSTEM2 so that scheduling is not limited by permissions; get() waits for the
        // build to finish.
        try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
            AbstractBuild<?, ?> build = (AbstractBuild<?, ?>) Jenkins.get().getItemByFullName(job, AbstractProject.class).scheduleBuild2(0).get();
            // getBuiltOnStr is empty for the built-in node, which is why results read " SUCCESS".
            return build.getBuiltOnStr() + " " + build.getResult();
        }
    }

    @Test
    void queueKeepsJobsOffNodesThatRefuseThem() throws Exception {
        assertEquals("bobnode SUCCESS", build("bobs"));
        // a job with a DataBuilder step runs on the built-in node, whatever its own label
        assertEquals(" SUCCESS", build("data"));
        // 201 means the build was queued.
        assertEquals(201, post("job/unowned/build?delay=0", "alice", Map.of()).statusCode());
        assertEquals(201, post("job/importer/build?delay=0", "alice", Map.of()).statusCode());
        assertEquals("This node is private to its owner", queued("unowned").getString("why"));
        assertEquals("This node may not run the build step Import Artifacts", queued("importer").getString("why"));
        // Cancels the blocked items so they do not stay in the queue for later tests.
        for (Queue.Item item : Jenkins.get().getQueue().getItems()) Jenkins.get().getQueue().cancel(item);
    }

    @Test
    void fileLocationsOnAnAgentAreUsedByItsOwnerOnly() throws Exception {
        for (String location : new String[] {"remote", "lost"}) {
            // remote points to bobnode and lost to a node name that does not exist; both use the
            // path dir/data.
            String config = "{'name':'" + location + "','path':'" + dir.resolve("data") + "','node':'" + (location.equals("remote") ? "bobnode" : "nowhere") + "'}";
            assertEquals(200, send(request("alneren/fileLocationConfig?name=" + location, "alice").header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(config))).statusCode());
        }
        // Bob owns bobnode, so he may list in/, whose first entry is sales.csv.
        assertTrue(get("alneren/enumFileLocation?name=remote&path=in", "bob").body().startsWith("[[\"sales.csv\","));
        // error gives the status code and message: carol is refused because the node is private to
        // bob.
        assertEquals("400 This node is private to its owner", error(get("alneren/enumFileLocation?name=remote&path=in", "carol")));
        assertEquals("400 nowhere is not a recognised node name", error(get("alneren/enumFileLocation?name=lost&path=in", "alice")));

        // bob's job reads and writes through his agent; a job without owner may not use it
        assertEquals(" SUCCESS", build("remote"));
        // In the written CSV each alphabetic word is quoted and each line ends with CRLF, so
        // Region becomes "Region" while numbers stay bare.
        assertEquals(DataBuilderJobTest.SALES_CSV.replaceAll("([A-Za-z]+)", "\"$1\"").replace("\n", "\r\n"), Files.readString(dir.resolve("data/out/S.csv")));
        assertEquals(" FAILURE", build("remote2"));
        // remote2 has no owner, so its first sheet fails with the private-node error in build 1's
        // log.
        assertTrue(Files.readString(home.resolve("jobs/remote2/builds/1/log")).contains("ERROR: Sheet #1 failed. This node is private to its owner\n"));
    }
}
