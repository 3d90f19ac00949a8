/*
 * Builds and sends one email for each run. open() runs first: it registers every referenced sheet,
 * and the reply-to sheet, as dependencies and prepares lazy suppliers for the address, cc and
 * subject. The returned AutoCloseable does the work in close(). It evaluates those values, records
 * them as report properties and runs the rule check. Then it builds a single-part or multipart
 * MIME message, adds threading headers taken from the reply-to table's metadata, and sends it
 * through the configured SMTP resource. A transport listener turns undelivered or partially
 * delivered events into report failures.
 */
package com.alneren.output;

import com.alneren.Configuration;
import com.alneren.JUnitReport;
import com.alneren.ListUtils;
import com.alneren.TableConverter;
import com.alneren.TableDependencyManager;
import com.alneren.TableManager;
import com.alneren.TableProgress;
import com.alneren.resources.Resource;
import com.alneren.resources.SmtpResource;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.util.ListBoxModel;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Transport;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

public class OutputEmail extends Output {
    public static final String id = "email";

    public String server;
    public String to;
    public String cc;
    public String subject;
    public String body;
    public List<Object> attach;
    public String inReplyTo;
    public String rule;

    @DataBoundConstructor
    public OutputEmail(String server, String to, String cc, String subject, String body, List<Object> attach, String inReplyTo, String rule, Boolean disabled) {
        super(disabled);
        this.server = server;
        this.to = to;
        this.cc = cc;
        this.subject = subject;
        this.body = body;
        this.attach = attach;
        this.inReplyTo = inReplyTo;
        this.rule = rule;
    }

    @DataBoundSetter
    public void setAttachAsString(String attachAsString) {
        // Replaces any list passed to the constructor with the list parsed from the text form.
        this.attach = ListUtils.stringToList(attachAsString, false);
    }

    public String getAttachAsString() {
        return ListUtils.stringFromList(attach);
    }

    @Override
    public AutoCloseable open(OutputDependencyManager dependencies, Map<String, ?> variables, JUnitReport report, TableProgress.Step progressStep) throws Exception {
        // The values are not read here; the suppliers are only called in close().
        Supplier<String> toSupplier = evaluate("to address", to, dependencies, variables, true);
        Supplier<String> ccSupplier = evaluate("cc address", cc, dependencies, variables, false);
        Supplier<String> subjectSupplier = evaluate("message subject", subject, dependencies, variables, false);
        Runnable ruleCheck = initRule(rule, dependencies, variables);

        // The value -1 means no reply-to sheet; addMessageReplyHeaders() returns at once on it.
        int inReplyToIndex = (inReplyTo != null) ? dependencies.add(inReplyTo) : -1;

        List<Object> refs = new ArrayList<>();
        // The body is added before any attachment so that it becomes content part 0.
        // addPartContent() can only show part 0 inline. An empty body is skipped, which makes the
        // first attachment part 0.
        if (body != null && ! body.isEmpty()) {
            refs.add(body);
        }
        if (attach != null) {
            refs.addAll(attach);
        }
        List<OutputCollector> contentList = OutputCollector.create(dependencies, refs, progressStep);

        return new AutoCloseable() {
            @Override
            public void close() throws Exception {
                try (Closeable timer = report.measureTimeElapsed()) {
                    String to = toSupplier.get();
                    String cc = ccSupplier.get();
                    String subject = subjectSupplier.get();

                    // Properties are set before the rule check, so the report shows them even when
                    // the rule throws.
                    report.setProperty("Server", server);
                    report.setProperty("To", to);
                    if (StringUtils.isNotEmpty(cc)) {
                        report.setProperty("Cc", cc);
                    }
                    report.setProperty("Subject", subject);
                    report.setProperty("Body", body);
                    report.setProperty("Attachments", ListUtils.stringFromList(attach));

                    // If the rule throws, no message is built and nothing is sent.
                    ruleCheck.run();

                    SmtpResource smtp = Resource.get(server, SmtpResource.class);
                    MimeMessage message = smtp.createMessage();
                    message.addRecipients(MimeMessage.RecipientType.TO, to);
                    if (StringUtils.isNotEmpty(cc)) {
                        message.addRecipients(MimeMessage.RecipientType.CC, cc);
                    }
                    message.setSubject(subject, "UTF-8");

                    addMessageContent(message, contentList);
                    // This runs after the subject is set above, because it may replace that
                    // subject with a "Re: " form.
                    addMessageReplyHeaders(message, inReplyToIndex, dependencies);

                    try (Transport transport = smtp.createTransport()) {
                        ResultBuilder resultBuilder = new ResultBuilder(report);
                        // The listener is attached before sending, so delivery events reach the
                        // report. The try-with-resources block closes the transport afterwards.
                        transport.addTransportListener(resultBuilder);
                        transport.sendMessage(message, message.getAllRecipients());
                    }
                }
            }
        };
    }

    /**
     * Example: metadata with subject "Status", message-id "<a@b>" and references "<x@y>". This
     * sets the subject to "Re: Status", References to "<x@y> <a@b>" and In-Reply-To to "<a@b>". If
     * the message-id is blank, nothing changes. Any runtime or messaging error is swallowed, so
     * the mail is still sent without threading headers.
     */
    private void addMessageReplyHeaders(MimeMessage message, int inReplyToIndex, OutputDependencyManager dependencies) {
        if (inReplyToIndex == -1) {
            return;
        }
        try {
            TableDependencyManager tableDependencies = dependencies.getTableDependencies();
            TableManager originTable = tableDependencies.getResolved(inReplyToIndex, inReplyTo, false);

            JSONObject metadata = originTable.metadata();
            String subject = metadata.optString("subject", "");
            String messageId = metadata.optString("message-id");
            String references = metadata.optString("references");

            if (StringUtils.isNotBlank(messageId)) {
                // The check is case-insensitive, so "re: x" or "RE: x" is left as it is instead of
                // becoming "Re: re: x".
                if (!subject.toUpperCase().startsWith("RE:")) {
                    subject = "Re: " + subject;
                }
                if (StringUtils.isBlank(references)) {
                    references = messageId;
                } else {
                    references += ' ' + messageId;
                }
                message.setSubject(subject, "UTF-8");
                message.addHeader("References", references);
                message.addHeader("In-Reply-To", messageId);
            }
        } catch (RuntimeException | MessagingException e) {
            // ignore
        }
    }

    private void addMessageContent(MimeMessage message, List<OutputCollector> contentList) throws MessagingException {
        // A single content goes straight into the message with no multipart wrapper. An empty list
        // falls into the else branch and sets a multipart with no parts.
        if (contentList.size() == 1) {
            addPartContent(message, 0, contentList.get(0));
        } else {
            MimeMultipart multipart = new MimeMultipart();
            for (int i = 0; i < contentList.size(); ++i) {
                MimeBodyPart attachPart = new MimeBodyPart();
                addPartContent(attachPart, i, contentList.get(i));
                multipart.addBodyPart(attachPart);
            }
            message.setContent(multipart);
        }
    }

    private void addPartContent(MimePart part, int partNumber, OutputCollector content) throws MessagingException {
        String mimeType = content.getMimeType();

        // Inline display needs all three: a plain-text or HTML type, the reference equal to the
        // body, and position 0. Anything else becomes a named attachment.
        boolean inline = (mimeType.equals("text/plain") || mimeType.equals("text/html")) &&
                content.getRef().equals(body) && partNumber == 0;

        part.setDisposition(inline ? Part.INLINE : Part.ATTACHMENT);
        if (!inline) {
            part.setFileName(content.getFilename());
        }

        // The inline flag is passed through, so the collector can pick a different charset for
        // inline text than for attachments.
        Charset charset = content.getCharset(inline);
        String contentType = TableConverter.createContentType(mimeType, charset);

        // The DataHandler wraps no object; the content is streamed from the collector only when
        // the message is written out during sending.
        part.setDataHandler(new DataHandler(null, contentType) {
            @Override public void writeTo(OutputStream os) throws IOException { content.writeTo(os); }
        });

        // Example: "text/csv" and "application/xml" get quoted-printable encoding, while
        // "image/png" gets base64.
        boolean textLike = mimeType.startsWith("text/") || mimeType.endsWith("/xml");
        part.setHeader("Content-Transfer-Encoding", textLike ? "quoted-printable" : "base64");
    }

    /**
     * Each event that is not a delivery is recorded as a report failure. A successful delivery
     * records nothing.
     */
    private static class ResultBuilder implements TransportListener {
        private final JUnitReport report;

        public ResultBuilder(JUnitReport report) throws IOException {
            this.report = report;
        }

        @Override public void messageDelivered(TransportEvent e) {}

        @Override public void messageNotDelivered(TransportEvent e) {
            report.reportFailure("Not Delivered");
        }

        @Override public void messagePartiallyDelivered(TransportEvent e) {
            report.reportFailure("Partially Delivered");
        }
    }

    @Extension
    public static class OutputDescriptor extends Descriptor<Output> {
        @Override
        public String getDisplayName() {
            return "Send Email";
        }

        /**
         * Fills the server choice with the names of all configured SMTP resources.
         */
        public ListBoxModel doFillServerItems() {
            ListBoxModel items = new ListBoxModel();
            Configuration.get().getResourceNames(SmtpResource.class).forEach(items::add);
            return items;
        }
    }
}
