/*
 * Runs the e-mail assistant against local servers. GreenMail provides IMAP and SMTP, and
 * OpenAiServer is started on a free port. The front is served from a home whose Configuration.xml
 * is edited to add an inbox, an outbox, the EmailController joining them, and the AI URL. A mail
 * sent to the bot must be followed by a reply in the same thread, as shown by its subject,
 * recipient and threading headers. Everything started here is stopped in the finally block, even
 * when an assertion fails.
 */
package com.alneren;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import jenkins.model.Jenkins;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;
import standin.OpenAiServer;

import static com.alneren.DataBuilderJobTest.createHome;
import static com.alneren.DataBuilderJobTest.sheets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The e-mail assistant: a mail that reaches its inbox (GreenMail over IMAP) is answered by mail in the same thread. */
class EmailControllerTest {
    @TempDir
    Path dir;

    @Test
    void aMailInTheInboxIsAnsweredInItsThread() throws Exception {
        GreenMail mail = LocalServers.mail();
        // The bot's account, used by both mail resources to read and to send.
        mail.setUser("bot@localhost", "bot", "pw");
        // Port 0 lets the system choose a free port, which is read back with getAddress to build
        // aiUrl.
        HttpServer ai = OpenAiServer.start(0, "sk-1");
        Path home = createHome(dir, sheets());
        Path file = home.resolve("com.alneren.Configuration.xml");
        String server = "<host>127.0.0.1</host><security>none</security><user>bot</user><password>pw</password>";
        // Replacing the closing resources tag puts both mail resources inside it and adds
        // aiControllers, aiUrl and aiAuth after it at the same level.
        Files.writeString(file, Files.readString(file).replace("</resources>", "<com.alneren.resources.ImapResource><name>inbox</name>"
                + server + "<port>" + mail.getImap().getPort() + "</port></com.alneren.resources.ImapResource>"
                + "<com.alneren.resources.SmtpResource><name>outbox</name>" + server + "<port>" + mail.getSmtp().getPort()
                + "</port><from>bot@localhost</from></com.alneren.resources.SmtpResource></resources><aiControllers>"
                + "<com.alneren.ai.EmailController><name>mail</name><imapServer>inbox</imapServer><smtpServer>outbox</smtpServer>"
                + "<sourceJobs/><runnableJobs/><vectorStores/></com.alneren.ai.EmailController></aiControllers>"
                + "<aiUrl>http://127.0.0.1:" + ai.getAddress().getPort() + "</aiUrl><aiAuth>ai</aiAuth>"));
        // The AI key is written into the home before the server starts, and it matches the one
        // OpenAiServer was started with.
        AiAssistantTest.aiKey(home, "sk-1");
        // The server listens on a free port, and its log goes to a buffer that is never read.
        Server web = Main.serve(home.toFile(), 0, new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        try {
            // Ann's question is sent straight to GreenMail's SMTP, not through the front.
            GreenMailUtil.sendTextEmail("bot@localhost", "ann@localhost", "Stock", "How many pears are left?", mail.getSmtp().getServerSetup());
            // Two messages must arrive within 30 seconds: the question and then the reply, which
            // GreenMail also receives because the recipient is local.
            assertTrue(mail.waitForIncomingEmail(30000, 2));
            MimeMessage question = mail.getReceivedMessages()[0];
            MimeMessage answer = mail.getReceivedMessages()[1];
            assertEquals("Re: Stock", answer.getSubject());
            assertEquals("ann@localhost", answer.getAllRecipients()[0].toString());
            // getHeader with a delimiter joins repeated values, so each header must hold exactly
            // the question's Message-ID.
            assertEquals(question.getMessageID(), answer.getHeader("In-Reply-To", " "));
            assertEquals(question.getMessageID(), answer.getHeader("References", " "));
            // Once trimmed, the reply body is the question's own text.
            assertEquals("How many pears are left?", GreenMailUtil.getBody(answer).trim());
        } finally {
            web.stop();
            Jenkins.get().cleanUp();
            ai.stop(0);
            mail.stop();
        }
    }
}
