/*
 * Tests the email source and the email output against one GreenMail server shared by the class.
 * startFront delivers one message to bob's inbox. It also defines sheets that list the folder and
 * read the body, the attachment names and a CSV attachment of UID 1, plus two outputs. Then it
 * registers the IMAP and SMTP resources and runs build 1 once. The first two tests only inspect
 * that build's archive and the mail GreenMail received. The third test previews the folder
 * directly to check caching and a failed IMAP login.
 */
package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Email Reader source over IMAP and the Send Email output over SMTP, against GreenMail. */
class EmailTest extends WebTestSupport {
    /**
     * Shared by all tests and stopped in stopMail.
     */
    static GreenMail mail;
    /**
     * Kept so that a later test can deliver more mail to the same inbox.
     */
    static GreenMailUser bob;
    /**
     * Archive folder of build 1, set once in startFront.
     */
    static Path archive;

    /** A message from Ann to Bob with a plain-text body and two attachments. */
    static final String MESSAGE = String.join("\r\n", "From: Ann <ann@localhost>", "To: bob@localhost", "Subject: Sales",
            "Message-ID: <sales-1@localhost>", "Date: Mon, 7 Dec 2026 10:00:00 +0000", "MIME-Version: 1.0",
            "Content-Type: multipart/mixed; boundary=b", "", "--b", "Content-Type: text/plain; charset=UTF-8", "", "Hello Bob",
            "--b", "Content-Type: text/csv; name=sales.csv", "Content-Disposition: attachment; filename=sales.csv", "",
            "Region,Quantity", "North,10", "--b", "Content-Type: text/plain; name=notes.txt",
            "Content-Disposition: attachment; filename=notes.txt", "", "notes", "--b--", "");

    /**
     * Builds an email source on IMAP resource imap, folder INBOX. type selects what is read: empty
     * lists the folder, text the body, filenames the attachment names, file one attachment. more
     * is appended inside source as it stands, so it must begin with a comma.
     */
    static String sheet(String name, String type, String more) {
        return "{'name':'" + name + "','source':{'id':'email','server':'imap','folder':'INBOX','type':'" + type + "'" + more
                + "},'view':{'id':'table'}}";
    }

    /** Registers a resource through /alneren/NAMEConfig. */
    static void register(String endpoint, String name, String json) throws Exception {
        assertEquals(200, send(request("alneren/" + endpoint + "?name=" + name, "alice").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))).statusCode());
    }

    static void registerImap(String name, String password) throws Exception {
        // Uses bob's account on the GreenMail IMAP port, and the password alone decides whether
        // login succeeds.
        register("imapServerConfig", name, "{\"name\":\"" + name + "\",\"host\":\"127.0.0.1\",\"port\":" + mail.getImap().getPort()
                + ",\"security\":\"none\",\"user\":\"bob\",\"password\":\"" + password + "\"}");
    }

    @BeforeAll
    static void startFront() throws Exception {
        mail = LocalServers.mail();
        bob = mail.setUser("bob@localhost", "bob", "secret");
        // Delivered before any sheet reads the folder, so this message is the one the sheets read
        // as UID 1.
        bob.deliver(GreenMailUtil.newMimeMessage(MESSAGE));
        // File picks attachments by *.csv, which matches only sales.csv. Note is plain text used
        // as the mail body.
        JSONArray sheets = JSONArray.fromObject("[" + String.join(",", sheet("Folder", "", ""), sheet("Body", "text", ",'uid':'1'"),
                sheet("Names", "filenames", ",'uid':'1'"), sheet("File", "file", ",'uid':'1','filename':'*.csv'"),
                "{'name':'Note','source':{'id':'text','content':'See the names.'},'view':{'id':'table'}}") + "]");
        // The first output answers the message Body was read from, with Note as body and Names and
        // File attached. The second sends through resource wrong, whose login fails.
        start(new JSONObject().element("sheets", sheets).element("outputs", JSONArray.fromObject("[{'id':'email','server':'smtp',"
                + "'to':'ann@localhost','subject':'Names','body':'Note','attach':['Names','File'],'inReplyTo':'Body'},"
                + "{'id':'email','server':'wrong','to':'ann@localhost','subject':'Wrong','body':'Note'}]")));
        // Registration goes through the running front, so it comes after start and before the
        // build that needs it.
        registerImap("imap", "secret");
        // The smtp resource has an empty user and password, and GreenMail still accepts its mail.
        register("smtpServerConfig", "smtp", "{\"name\":\"smtp\",\"host\":\"127.0.0.1\",\"port\":" + mail.getSmtp().getPort()
                + ",\"security\":\"none\",\"user\":\"\",\"password\":\"\",\"from\":\"bob@localhost\"}");
        // wrong logs in as bob with a bad password, so its send fails.
        register("smtpServerConfig", "wrong", "{\"name\":\"wrong\",\"host\":\"127.0.0.1\",\"port\":" + mail.getSmtp().getPort()
                + ",\"security\":\"none\",\"user\":\"bob\",\"password\":\"wrong\",\"from\":\"bob@localhost\"}");
        // Run once for the class, and both first tests read its results.
        SourcesTest.build(1);
        archive = dir.resolve("home/jobs/job/builds/1/archive");
    }

    @AfterAll
    static void stopMail() {
        mail.stop();
    }

    @Test
    void readerListsTheFolderAndReadsBodyAttachmentNamesAndAttachment() throws Exception {
        // The first listed row is UID 1 from Ann with subject Sales. Only the start is compared,
        // because the Date column follows.
        assertTrue(Files.readString(archive.resolve("Folder.csv")).startsWith(SourcesTest.csv(
                "\"UID\",\"From\",\"Address\",\"Subject\",\"Date\"") + "1,\"Ann\",\"ann@localhost\",\"Sales\","));
        assertEquals("Hello Bob", Files.readString(archive.resolve("Body.txt")));
        // Names lists both attachment names in the order they appear in the message.
        assertEquals(SourcesTest.csv("\"Filename\"", "\"sales.csv\"", "\"notes.txt\""), Files.readString(archive.resolve("Names.csv")));
        // File holds the attachment as sent: CRLF line ends from the MIME text and no final line
        // break, since the CRLF before --b belongs to the boundary.
        assertEquals("Region,Quantity\r\nNorth,10", Files.readString(archive.resolve("File.csv")));
    }

    @Test
    void sendEmailRepliesWithTheBodyInlineAndTheAttachments() throws Exception {
        // GreenMail keeps every message it received, the original included. The reply is picked as
        // the one whose raw text contains Names.
        MimeMessage sent = Arrays.stream(mail.getReceivedMessages()).filter(m -> GreenMailUtil.getWholeMessage(m).contains("Names"))
                .findFirst().orElseThrow();
        String raw = GreenMailUtil.getWholeMessage(sent);
        // Replying to Body replaces the configured subject Names with Re: followed by the original
        // subject.
        assertEquals("Re: Sales", sent.getSubject());
        assertEquals("<sales-1@localhost>", sent.getHeader("In-Reply-To")[0]);
        assertEquals("<sales-1@localhost>", sent.getHeader("References")[0]);
        // Note's text is sent as an inline part, not as an attachment.
        assertTrue(raw.contains("Content-Disposition: inline\r\n\r\nSee the names.\r\n"), raw);
        assertTrue(raw.contains("Content-Disposition: attachment; filename=Names.csv\r\n\r\n\"Filename\"\r\n\"sales.csv\""), raw);
        String report = Files.readString(archive.resolve("Reports/JUnit/Report.xml"));
        // The failing output does not stop the build; its error is recorded in the JUnit report
        // with the SMTP server's reply text.
        assertTrue(report.contains("error message=\"535 5.7.8  Authentication credentials invalid"), report);
        assertTrue(raw.contains("Content-Disposition: attachment; filename=File.csv\r\n\r\nRegion,Quantity\r\nNorth,10\r\n"), raw);
    }

    @Test
    void previewKeepsTheFolderInTheCacheAndGivesTheServersMessage() throws Exception {
        // F lists the folder in the same way as the Folder sheet.
        String folder = sheet("F", "", "");
        assertTrue(DatabaseTest.preview(folder, "use_cache").contains("\"Sales\""));
        // Only the subject changes, since replace is case-sensitive and the Message-ID is written
        // in lower case.
        bob.deliver(GreenMailUtil.newMimeMessage(MESSAGE.replace("Sales", "Later")));
        assertFalse(DatabaseTest.preview(folder, "use_cache").contains("\"Later\""));
        // refresh_cache reads the folder again, so the new message appears, whereas use_cache
        // still showed the earlier listing.
        assertTrue(DatabaseTest.preview(folder, "refresh_cache").contains("\"Later\""));

        registerImap("wrong", "wrong");
        // With the bad password, the IMAP server's login message appears as the problem detail.
        String wrong = DatabaseTest.preview(folder.replace("'imap'", "'wrong'"), "no_cache");
        assertTrue(wrong.contains("\"detail\":\"LOGIN failed. Invalid login/password for user id bob\""), wrong);
    }
}
