/*
 * Starts one web front with the job "job" (sheets T and M, assistant job helper) and the jobs
 * echo, plain, b, helper and dated, then configures b over HTTP. Build 1 of job then starts b
 * build 1 as a downstream trigger. Tests read build logs and archives under the shared home. The
 * echo build numbers are read with getNextBuildNumber rather than fixed, because the macro sheet M
 * and several tests all start echo builds.
 */
package com.alneren;

import static com.alneren.CrossJobTest.csv;
import static com.alneren.CrossJobTest.dataBuilder;
import static com.alneren.CrossJobTest.sheet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.model.AbstractBuild;
import hudson.model.AbstractProject;
import hudson.model.Result;
import hudson.model.TaskListener;
import hudson.security.ACL;
import hudson.security.ACLContext;

import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs started by other jobs under the web front: upstream triggers, detached builds, the explaining assistant job,
 * SourceMacro's preview and parameters given through buildWithParameters (5 DataBuilder builds).
 */
class UpstreamTriggerTest extends WebTestSupport {
    static Path home;

    @BeforeAll
    static void startAndBuild() throws Exception {
        // One string parameter per name in the list, matching the placeholders that the helper
        // job's text sheet reads.
        String strings = "";
        for (String name : List.of("job", "build", "sheet", "column", "description", "design", "row")) {
            strings += "<hudson.model.StringParameterDefinition><name>" + name + "</name></hudson.model.StringParameterDefinition>";
        }
        // T holds A,B data with Total = A*2, plus a description and design for Total that
        // explainCell passes to the helper. M runs echo as a macro, giving T as the file parameter
        // Files/Data.csv. The dated job has a date parameter with a default, and one row that
        // copies it into Day.
        home = start(JSONObject.fromObject("{'sheets':[{'name':'T','source':{'id':'text','content':'A,B\\n1,x\\n2,y\\n'},"
                + "'ops':[{'id':'convert','type':'csv'}," + DataBuilderJobTest.addColumn("Total", "=A*2") + "],'view':{'id':'table'},"
                + "'columnInfo':{'Total':{'description':'twice A','design':'double'}}},"
                + sheet("M", "{'id':'macro','job':'echo','file':'Data.csv','params':{'Files/Data.csv':'T'}}") + "],'assistantJob':'helper'}"),
                Map.of("echo", CrossJobTest.ECHO, "plain", "<project/>",
                        "b", "<project/>",
                        "helper", "<project><properties>" + CrossJobTest.parameters(strings) + "</properties><builders>"
                                + dataBuilder(List.of(sheet("R", "{'id':'text','content':'%column% (%description%, %design%) of %sheet% in %job% #%build%: %row%'}")))
                                + "</builders></project>",
                        "dated", "<project><properties>" + CrossJobTest.parameters("<com.alneren.DateParameterDefinition><name>D</name>"
                                + "<defaultValue>2025-12-24</defaultValue></com.alneren.DateParameterDefinition>") + "</properties><builders>"
                                + dataBuilder(List.of("{'name':'S','source':{'id':'range','size':'1'},'ops':[" + DataBuilderJobTest.addColumn("Day", "=D")
                                        + "],'view':{'id':'table'}}")) + "</builders></project>"));
        // b, configured over HTTP, reads job's default artifact and is started by it with its default Site; its assistant job does not exist
        assertEquals(200, postXml("job/b/config.xml", "alice", "<project><properties>" + CrossJobTest.parameters("<hudson.model.StringParameterDefinition>"
                + "<name>Site</name><defaultValue>depot</defaultValue></hudson.model.StringParameterDefinition>") + "</properties><builders>" + dataBuilder(List.of(sheet("S", "{'id':'job','job':'job'}")))
                .replace("]}</config>", "],\"assistantJob\":\"nope\"}</config>") + "</builders></project>").statusCode());
        // Build 1 of job completes and starts b. Waiting on b also covers job itself.
        assertEquals(201, post("job/job/build", "alice", Map.of()).statusCode());
        waitFor("b", 1);
    }

    /**
     * The lookup runs as the system user so that the test thread's permissions do not filter it.
     */
    static AbstractProject<?, ?> job(String name) {
        try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
            return Jenkins.get().getItemByFullName(name, AbstractProject.class);
        }
    }

    /**
     * Polls every 100 ms, up to 600 times, until the build exists and has stopped building. It may
     * return null if the build never appears.
     */
    static AbstractBuild<?, ?> waitFor(String name, int number) throws Exception {
        AbstractProject<?, ?> job = job(name);
        for (int i = 0; i < 600 && (job.getBuildByNumber(number) == null || job.getBuildByNumber(number).isBuilding()); i++) {
            Thread.sleep(100);
        }
        // the build's downstream triggers follow its completion
        Thread.sleep(500);
        return job.getBuildByNumber(number);
    }

    static String log(String job, int build) throws Exception {
        return Files.readString(home.resolve("jobs/" + job + "/builds/" + build + "/log"));
    }

    @Test
    void completedUpstreamBuildStartsTheJobThatReadsIt() throws Exception {
        // The log's first line names the upstream cause.
        assertTrue(log("b", 1).startsWith("Started by upstream project \"job\" build number 1\n"), log("b", 1));
        // A triggered build gets the parameter's default value.
        assertEquals("depot", waitFor("b", 1).getEnvironment(TaskListener.NULL).get("Site"));
        // b archives T as built in job build 1: Total is 1*2 = 2 and 2*2 = 4.
        assertEquals(csv("\"A\",\"B\",\"Total\"", "1,\"x\",2", "2,\"y\",4"), Files.readString(home.resolve("jobs/b/builds/1/archive/Index.csv")));
    }

    @Test
    void detachedBuildsCancelTheirTriggersButNotMacroBuilds() throws Exception {
        // Read before the detached build, because its macro sheet M starts the next echo build.
        int echo = job("echo").getNextBuildNumber();
        assertEquals(201, post("job/job/detached/build", "alice", Map.of()).statusCode());
        // This is job's second build, after the one from the setup.
        assertEquals(Result.SUCCESS, waitFor("job", 2).getResult());
        assertTrue(log("job", 2).contains("Downstream builds were not triggered, as this is a detached build"), log("job", 2));
        // b's last build is still 1, so the detached build triggered nothing.
        assertEquals(1, waitFor("b", 1).getParent().getLastBuild().getNumber());
        // The macro build of echo is still started, and its cause names the detached build.
        assertTrue(log("echo", echo).startsWith("Started by upstream project \"job\" build number 2"), log("echo", echo));
        // A detached build of a job that does not exist answers 404.
        assertEquals(404, post("job/nope/detached/build", "alice", Map.of()).statusCode());
    }

    @Test
    void fileParametersFilesAreGivenAsVariablesAndRemoved() throws Exception {
        int number = job("echo").getNextBuildNumber();
        String boundary = "b0undary";
        // A multipart body with a file part named Files/Data.csv and a plain Label field. The
        // boundary must match the one in the Content-Type header.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"Files/Data.csv\"; filename=\"in.csv\"\r\n"
                + "Content-Type: text/csv\r\n\r\nA\n7\n\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"Label\"\r\n\r\nup\r\n--"
                + boundary + "--\r\n";
        assertEquals(201, send(request("job/echo/detached/buildWithParameters", "alice")
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))).statusCode());
        AbstractBuild<?, ?> build = waitFor("echo", number);
        // The uploaded file is archived unchanged.
        assertEquals("A\n7\n", Files.readString(home.resolve("jobs/echo/builds/" + number + "/archive/Data.csv")));
        Path workspace = home.resolve("workspace/echo");
        // The environment maps the file name to its workspace path.
        assertEquals(workspace.resolve("Files/Data.csv").toString(), build.getEnvironment(TaskListener.NULL).get("Data.csv"));
        // The uploaded files folder is deleted from the workspace after the build.
        assertFalse(Files.exists(workspace.resolve("Files")));
        assertTrue(log("echo", number).contains("Downstream builds were not triggered"), log("echo", number));
    }

    @Test
    void explainCellAsksTheAssistantJob() throws Exception {
        // Row 1 is the second data row (A=2, B=y, Total=4). The helper job expands the column, its
        // description and design, the sheet, the job, the build number and the row as
        // pretty-printed JSON.
        JSONObject answer = JSONObject.fromObject(get("job/job/1/alneren/explainCell?path=T.csv&column=Total&row=1", "alice").body());
        assertEquals("Total (twice A, double) of T in job #1: {\n    \"A\": \"2\",\n    \"B\": \"y\",\n    \"Total\": \"4\"\n}",
                answer.getString("assistantResponse"));
        // without its assistant job, the formula is explained (A has none)
        assertEquals("{}", get("job/b/1/alneren/explainCell?path=Index.csv&column=A&row=1", "alice").body());
    }

    @Test
    void macroPreviewReadsTheLastSuccessfulBuild() throws Exception {
        // With no file given, the macro preview shows what b's last successful build produced.
        assertEquals(csv("\"A\",\"B\",\"Total\"", "1,\"x\",2", "2,\"y\",4"), preview("[" + sheet("M", "{'id':'macro','job':'b'}") + "]").get("root"));
        // plain has never built, so the preview reports an error instead of a table.
        assertEquals("{\"type\":\"error\",\"title\":\"Sheet Not Available\",\"detail\":\"Build not found for job: plain\"}",
                preview("[" + sheet("M", "{'id':'macro','job':'plain'}") + "]").get("root"));
    }

    @Test
    void dateParameterThroughBuildWithParameters() throws Exception {
        // The posted D replaces the default date.
        assertEquals(201, post("job/dated/buildWithParameters", "alice", Map.of("D", "2026-02-28")).statusCode());
        waitFor("dated", 1);
        assertEquals(csv("\"N\",\"Day\"", "1,\"2026-02-28\""), Files.readString(home.resolve("jobs/dated/builds/1/archive/Index.csv")));
    }
}
