/*
 * Checks the e-mail of a failed build end to end: GreenMail receives the message, and a
 * notification that names an unregistered server is logged as an error while the next one still
 * sends.
 */
package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** A failed build sends the e-mail of an EmailNotification, linking the build in the front end (the CORS origin). */
class NotificationTest extends WebTestSupport {

    @Test
    void failedBuildSendsTheEmailWithTheBuildsLink() throws Exception {
        // Stopped in the finally block, so the SMTP port is released even when an assert fails.
        GreenMail mail = LocalServers.mail();
        try {
            // The sheet reads in/missing.csv, which is never written, so build 1 fails.
            Path home = start(DataBuilderJobTest.sheets(DataBuilderJobTest.fileSheet("Missing", "in/missing.csv")));
            Files.writeString(home.resolve("org.jenkinsci.plugins.corsfilter.AccessControlsFilter.xml"),
                    "<org.jenkinsci.plugins.corsfilter.AccessControlsFilter_-DescriptorImpl><allowedOrigins>http://front.example:8081"
                    + "</allowedOrigins></org.jenkinsci.plugins.corsfilter.AccessControlsFilter_-DescriptorImpl>");
            // Registers the config under the name smtp, on GreenMail's own port, with no security
            // and empty credentials.
            EmailTest.register("smtpServerConfig", "smtp", "{\"name\":\"smtp\",\"host\":\"127.0.0.1\",\"port\":" + mail.getSmtp().getPort()
                    + ",\"security\":\"none\",\"user\":\"\",\"password\":\"\",\"from\":\"jenkins@localhost\"}");
            // The first notification names the unregistered server "missing" and the second names
            // smtp. So exactly one message is expected, and the first failure must land in the
            // build log.
            assertEquals(200, send(request("alneren/notificationConfig", "alice").header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("[{\"id\":\"email\",\"server\":\"missing\",\"to\":\"ops@localhost\"},"
                            + "{\"id\":\"email\",\"server\":\"smtp\",\"to\":\"ops@localhost\"}]"))).statusCode());
            SourcesTest.build(1);
            // the listener runs once the build is complete
            assertTrue(mail.waitForIncomingEmail(10000, 1));

            MimeMessage sent = mail.getReceivedMessages()[0];
            assertEquals("job (#1) has failed", sent.getSubject());
            // The link is the allowed origin plus jobs/job/1, and the body's lines end in CRLF.
            assertEquals("job run #1 has failed\r\nhttp://front.example:8081/jobs/job/1", GreenMailUtil.getBody(sent));
            String log = Files.readString(home.resolve("jobs/job/builds/1/log"));
            assertTrue(log.contains("ERROR: Email notification error: Data source not found: missing"), log);
        } finally {
            mail.stop();
        }
    }
}
