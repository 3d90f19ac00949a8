/*
 * Checks, through HTTP, the SVG dependency graphs of a job and of a view, the next timer
 * executions of a view as JSON, and how an administrator manages another user's tokens and
 * settings. startFront creates the jobs, a SingleJobView named single showing up, and the account
 * carol. It then rewrites the roles: authenticated users get only overall read, and bob gets item
 * read on job, up and out. Each test compares what alice, bob and carol see.
 */
package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.michelin.cio.hudson.plugins.rolestrategy.PermissionEntry;
import com.michelin.cio.hudson.plugins.rolestrategy.Role;
import com.michelin.cio.hudson.plugins.rolestrategy.RoleBasedAuthorizationStrategy;
import com.michelin.cio.hudson.plugins.rolestrategy.RoleMap;
import com.synopsys.arc.jenkins.plugins.rolestrategy.RoleType;

import hudson.model.Item;
import hudson.model.User;
import hudson.security.HudsonPrivateSecurityRealm;

import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jenkins.model.Jenkins;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job and view dependency graphs, a view's next timer executions and a user's configuration, through HTTP.
 * Jobs: "job" reads "up" (automatic) and "passive" (passive) and writes a file; "up" runs on a timer and feeds
 * "out"; "off", disabled, reads "job". Bob reads only job, up and out; carol reads no job.
 */
class JobViewUserWebTest extends WebTestSupport {
    /**
     * A TimerTrigger element; %s receives the cron spec.
     */
    static final String TIMER = "<triggers><hudson.triggers.TimerTrigger><spec>%s</spec></hudson.triggers.TimerTrigger></triggers>";

    @BeforeAll
    static void startFront() throws Exception {
        // Sheet S reads Index.csv from up. Sheet P reads passive with autorun false, which the
        // graph draws as a dashed link. The file output writes S to data/out.
        JSONObject job = JSONObject.fromObject("{'sheets':[{'name':'S','source':{'id':'job','job':'up','file':'Index.csv'},'view':{'id':'table'}},"
                + "{'name':'P','source':{'id':'job','job':'passive','file':'Index.csv','autorun':false},'view':{'id':'table'}}],"
                + "'outputs':[{'id':'file','location':'data','path':'out','refs':['S']}]}");
        // up runs every five minutes at a hashed minute and has a job output to out. passive runs
        // daily at 03:00. off would run every minute but is disabled.
        start(job, Map.of(
                "up", "<project>" + String.format(TIMER, "H/5 * * * *") + "<builders><com.alneren.DataBuilder><config>"
                        + "{\"sheets\":[],\"outputs\":[{\"id\":\"job\",\"job\":\"out\"}]}</config></com.alneren.DataBuilder></builders></project>",
                "passive", "<project>" + String.format(TIMER, "0 3 * * *") + "</project>",
                "out", "<project/>",
                "off", "<project><disabled>true</disabled>" + String.format(TIMER, "* * * * *") + "<builders><com.alneren.DataBuilder><config>"
                        + "{\"sheets\":[{\"name\":\"J\",\"source\":{\"id\":\"job\",\"job\":\"job\",\"file\":\"Index.csv\"}}]}"
                        + "</config></com.alneren.DataBuilder></builders></project>"));
        SingleJobView single = new SingleJobView("single");
        single.setJobName("up");
        Jenkins.get().addView(single);
        ((HudsonPrivateSecurityRealm) Jenkins.get().getSecurityRealm()).createAccount("carol", "pw");
        RoleMap global = RoleBasedAuthorizationStrategy.getInstance().getRoleMap(RoleType.Global);
        // The global user role is replaced so that authenticated users keep only Jenkins.READ;
        // access to items then comes only from project roles.
        global.removeRole(global.getRole("user"));
        global.addRole(new Role("user", Pattern.compile(".*"), Set.of(Jenkins.READ), ""), Set.of(PermissionEntry.group("authenticated")));
        // The pattern job|up|out gives bob read on those three jobs, and carol gets no project
        // role.
        RoleBasedAuthorizationStrategy.getInstance().getRoleMap(RoleType.Project)
                .addRole(new Role("some", Pattern.compile("job|up|out"), Set.of(Item.READ), ""), Set.of(PermissionEntry.user("bob")));
    }

    /**
     * Joins the matches with commas. If the regex has two groups, each match gives group1:group2,
     * as in class "new" and id "id-job" giving new:job. No match gives an empty string.
     */
    static String matches(String regex, String text) {
        List<String> found = new ArrayList<>();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) found.add(m.groupCount() == 2 ? m.group(1) + ":" + m.group(2) : m.group(1));
        return String.join(",", found);
    }

    @Test
    void jobGraphShowsReadableUpstreamDownstreamAndSourceJobs() throws Exception {
        String svg = get("job/job/dependency/graph", "alice").body();
        // node names in order, each followed by its trigger (timer) or output (file) icon
        assertEquals("job,\uED25,up,\uEC92,out,passive,\uEC92,off,\uEC92", matches("<text x=\"\\d+\" y=\"\\d+\">([^<]*)</text>", svg));
        // The split length minus one counts the occurrences of "<line ", here four edges.
        assertEquals(4, svg.split("<line ").length - 1, svg);
        // Only the link from passive, read with autorun false, is wrapped in the dashed group.
        assertEquals(1, svg.split("<g stroke-dasharray=\"4,4\"><line [^>]*/></g>").length - 1, svg); // passive

        svg = get("job/job/dependency/graph", "bob").body();
        // Bob cannot read passive or off, so those nodes and their edges are dropped, leaving two
        // lines.
        assertEquals("job,\uED25,up,\uEC92,out", matches("<text x=\"\\d+\" y=\"\\d+\">([^<]*)</text>", svg));
        assertEquals(2, svg.split("<line ").length - 1, svg);
        // A job bob cannot read answers 404 rather than 403.
        assertEquals(404, get("job/passive/dependency/graph", "bob").statusCode());
    }

    @Test
    void viewGraphMarksJobsByStatusWithinTheView() throws Exception {
        var rsp = get("view/all/dependency/graph", "alice");
        assertEquals("image/svg+xml", rsp.headers().firstValue("Content-Type").orElse(""));
        // No job has been built, so each one is new, except off, which is marked disabled.
        assertEquals("new:job,new:up,new:out,new:passive,disabled:off", matches("<g class=\"(\\w+)\" id=\"id-(\\w+)\">", rsp.body()));
        assertTrue(rsp.body().contains("<pattern height=\"1.0\" id=\"running-pattern\""));
        assertEquals("new:job,new:up,new:out", matches("<g class=\"(\\w+)\" id=\"id-(\\w+)\">", get("view/all/dependency/graph", "bob").body()));
        // Carol can read no job in the view, so the reply is 204 with no content.
        assertEquals(204, get("view/all/dependency/graph", "carol").statusCode());
        assertEquals(404, get("view/single/dependency/graph", "alice").statusCode());
    }

    @Test
    void nextExecutionsListEnabledTimerJobsOfTheView() throws Exception {
        long now = System.currentTimeMillis();
        JSONArray builds = JSONObject.fromObject(get("view/all/nextExecutions/api/json", "alice").body()).getJSONArray("builds");
        // off is left out because it is disabled, and job and out have no timer.
        assertEquals("passive,up", matches("\"name\":\"(\\w+)\"", builds.toString()));
        // The next 03:00 in local time is today if it is still ahead, otherwise tomorrow: at 02:59
        // it is today, at 03:00 or later it is tomorrow.
        ZonedDateTime three = ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS).withHour(3);
        if (!three.isAfter(ZonedDateTime.now())) three = three.plusDays(1);
        assertEquals(three.toInstant().toEpochMilli(), builds.getJSONObject(0).getLong("time"));
        long up = builds.getJSONObject(1).getLong("time");
        // A H/5 firing time falls on a whole minute within five minutes of now. The lower bound
        // allows for a time up to a minute before now.
        assertTrue(up % 60000 == 0 && up > now - 60000 && up <= now + 5 * 60000, String.valueOf(up - now));

        builds = JSONObject.fromObject(get("view/single/nextExecutions/api/json", "bob").body()).getJSONArray("builds");
        // The single view lists only up, at the same time the all view gave for it.
        assertEquals("[{\"_class\":\"com.alneren.NextExecutionViewAction$Build\",\"name\":\"up\",\"time\":" + up + "}]", builds.toString());
        // Carol reads no job, so her list is empty.
        assertEquals("[]", JSONObject.fromObject(get("view/all/nextExecutions/api/json", "carol").body()).getString("builds"));
    }

    @Test
    void administratorsListTokensAndConfigureUsers() throws Exception {
        // alice creates a temporary token for bob; the reply data holds its uuid and its secret
        // value.
        JSONObject generated = JSONObject.fromObject(post("alneren/generateTempToken?userId=bob", "alice", Map.of()).body());
        String uuid = generated.getJSONObject("data").getString("tokenUuid");
        String token = generated.getJSONObject("data").getString("tokenValue");
        JSONObject listed = JSONArray.fromObject(get("user/bob/userConfig/getApiTokens", "alice").body()).getJSONObject(0);
        assertEquals("Alneren Temporary Token", listed.getString("name"));
        assertEquals(uuid, listed.getString("uuid"));
        // A fresh token has a use count of zero and no lastUse field.
        assertEquals(0, listed.getInt("useCount"));
        assertFalse(listed.has("lastUse"));
        // The token value serves as the password in Basic authentication as bob.
        String basic = Base64.getEncoder().encodeToString(("bob:" + token).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, send(request("api/json", null).header("Authorization", "Basic " + basic)).statusCode());
        listed = JSONArray.fromObject(get("user/bob/userConfig/getApiTokens", "alice").body()).getJSONObject(0);
        assertEquals(1, listed.getInt("useCount"));
        // A single request counts one use and sets lastUse to no earlier than created.
        assertTrue(listed.getLong("lastUse") >= listed.getLong("created"));
        // Bob may not list even his own tokens.
        assertEquals(403, get("user/bob/userConfig/getApiTokens", "bob").statusCode());

        // The form carries the JSON settings and, as a separate field, the job for the home page.
        Map<String, String> form = Map.of("json", "{'fullName':'Bob Smith','com.alneren.UserHomeProperty':{}}", "homepage.job", "up");
        assertEquals(403, post("user/bob/userConfig/update", "bob", form).statusCode());
        // update accepts only POST, so a GET gives 405.
        assertEquals(405, get("user/bob/userConfig/update", "alice").statusCode());
        assertEquals(200, post("user/bob/userConfig/update", "alice", form).statusCode());
        User bob = User.getById("bob", false);
        assertEquals("Bob Smith", bob.getFullName());
        assertEquals("up", bob.getProperty(UserHomeProperty.class).getJob());
        // This second update sends no fullName. The home job changes, while the full name set
        // earlier stays.
        assertEquals(200, post("user/bob/userConfig/update", "alice", Map.of("json", "{'com.alneren.UserHomeProperty':{}}", "homepage.job", "job")).statusCode());
        assertEquals("job", User.getById("bob", false).getProperty(UserHomeProperty.class).getJob());
        assertEquals("Bob Smith", User.getById("bob", false).getFullName());
    }
}
