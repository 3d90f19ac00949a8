package com.alneren.ai;

import com.alneren.Configuration;
import com.alneren.resources.ImapResource;
import com.alneren.resources.Resource;
import com.alneren.resources.SmtpResource;
import com.alneren.sources.SourceEmail;

import hudson.Extension;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.util.ListBoxModel;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;

/**
 * Adds a {@link Controller} implementation which watches an email inbox and answers each new message by email.
 * Requires an {@link ImapResource} to read the messages and an {@link SmtpResource} to send the answers,
 * and includes all of the standard AI controller capabilities.
 */
public class EmailController extends Controller {
    private static final Logger LOGGER = Logger.getLogger( EmailController.class.getName() );
    private static final String FOLDER = "INBOX";
    /**
     * Ten seconds between polls.
     */
    private static final long POLL_INTERVAL_MILLISECONDS = 10 * 1000;
    private String imapServer;
    private String smtpServer;

    /**
     * Creates a new instance of the controller with no fields set
     */
    public EmailController() {
        imapServer = "";
        smtpServer = "";
    }

    /**
     * Creates an instance of the controller from a JSON configuration object
     * @param config current controller configuration settings
     */
    public EmailController(JSONObject config) {
        super( config );
        // optString gives an empty string for a missing key.
        imapServer = config.optString( "imapServer" );
        smtpServer = config.optString( "smtpServer" );
    }

    /**
     * Creates an instance of the controller from the configuration settings in the web portal
     * @param name The name of the controller
     * @param imapServer The IMAP resource name of the inbox to read
     * @param smtpServer The SMTP resource name used to send the answers
     * @param assistantId The assistant ID alias to use
     * @param instructions Instructions to the AI on how to respond to messages (Optional)
     * @param sourceJobs One or more Alneren jobs which insert into or update the data source (Optional)
     * @param runnableJobs One or more jobs (Alneren or Jenkins) which can be run by the AI (Optional)
     * @param vectorStores One or more vector stores to index for File Search (Optional)
     * @param allowNewTables If true, the AI can create its own tables (Optional)
     * @param directJob A single job to be run directly when a user sends a message (Optional)
     */
    @DataBoundConstructor
    public EmailController(String name, String imapServer, String smtpServer, String assistantId, String instructions, List<Object> sourceJobs, List<Object> runnableJobs, List<Object> vectorStores, boolean allowNewTables, String directJob) {
        super( name, assistantId, instructions, sourceJobs, runnableJobs, vectorStores, allowNewTables, directJob );
        this.imapServer = imapServer;
        this.smtpServer = smtpServer;
    }

    /**
     * The name of the IMAP resource whose inbox is read
     * @return imapServer
     */
    public String getImapServer() { return imapServer; }

    /**
     * The name of the SMTP resource used for answers
     * @return smtpServer
     */
    public String getSmtpServer() { return smtpServer; }

    @Override
    public JSONObject getConfig() {
        return super.getConfig( config -> {
            config.put( "imapServer", imapServer );
            config.put( "smtpServer", smtpServer );
        } );
    }

    private static class Monitor {
        private final EmailController controller;
        private final ImapResource imap;
        private final SmtpResource smtp;
        private final Thread poller;
        private long nextUid;

        public static Monitor create(EmailController controller) {
            try {
                return new Monitor( controller );
            } catch( Exception e ) {
                LOGGER.log( Level.SEVERE, "Email monitor failed to start", e );
                return null;
            }
        }

        public Monitor(EmailController controller) throws Exception {
            this.controller = controller;
            this.imap = Resource.get( controller.imapServer, ImapResource.class );
            this.smtp = Resource.get( controller.smtpServer, SmtpResource.class );
            try( Store store = imap.createStore(); Folder folder = openFolder( store ) ) {
                int count = folder.getMessageCount();
                // Starts after the newest message present, so older messages are never answered.
                // An empty folder starts at UID 1. Assumes the store's folders support UIDs.
                nextUid = count > 0 ? ((UIDFolder)folder).getUID( folder.getMessage( count ) ) + 1 : 1;
            }
            poller = new Thread( this::poll, "Email monitor: " + controller.imapServer );
            // A daemon thread does not keep the JVM alive.
            poller.setDaemon( true );
            poller.start();
        }

        private void shutdown() {
            // The interrupt ends the sleep with InterruptedException, which ends the poll loop.
            poller.interrupt();
        }

        private static Folder openFolder(Store store) throws MessagingException {
            Folder folder = store.getFolder( FOLDER );
            // Opened read-only, so messages are not changed in the mailbox.
            folder.open( Folder.READ_ONLY );
            return folder;
        }

        private void poll() {
            try {
                while( !poller.isInterrupted() ) {
                    Thread.sleep( POLL_INTERVAL_MILLISECONDS );
                    readNewMessages();
                }
            } catch( InterruptedException e ) {
                // monitor shut down
            }
        }

        private void readNewMessages() {
            try( Store store = imap.createStore(); Folder folder = openFolder( store ) ) {
                UIDFolder uidFolder = (UIDFolder)folder;
                // An IMAP range "n:*" returns the last message even when its UID is below n, so
                // each UID is checked.
                for( Message message : uidFolder.getMessagesByUID( nextUid, UIDFolder.LASTUID ) ) {
                    long uid = uidFolder.getUID( message );
                    if( uid >= nextUid ) {
                        nextUid = uid + 1;
                        // Copied so the message can still be read after the folder and store are
                        // closed below.
                        MimeMessage copy = new MimeMessage( (MimeMessage)message );
                        // One thread per message, so a slow answer does not delay polling. nextUid
                        // is only advanced on the poller thread.
                        new Thread( () -> onMessage( copy ) ).start();
                    }
                }
            } catch( MessagingException e ) {
                LOGGER.log( Level.WARNING, "Email monitor failed to read messages", e );
            }
        }

        private void onMessage(MimeMessage message) {
            try {
                Address[] replyTo = message.getReplyTo();
                // getReplyTo falls back to the From addresses, so the sender is the user whenever
                // it is an internet address.
                String user = replyTo != null && replyTo.length > 0 && replyTo[0] instanceof InternetAddress
                        ? ((InternetAddress)replyTo[0]).getAddress() : null;
                String thread = getThreadId( message );
                String text = cleanInput( readText( message ) );
                // The system ACL context is restored when the try block ends, along with releasing
                // the lock.
                try( Closeable lock = JobContent.lock( false ); ACLContext context = ACL.as2( ACL.SYSTEM2 ) ) {
                    ControllerSession session = ControllerSession.get( thread, user, "email" );
                    controller.processMessage( text, session, response -> sendReply( message, response ) );
                } catch( ControllerImpl.ControllerException | IOException e ) {
                    // These errors are answered to the sender with their message. Any other
                    // exception is only logged.
                    sendReply( message, e.getMessage() );
                }
            } catch( Exception e ) {
                LOGGER.log( Level.SEVERE, "Email message could not be processed", e );
            }
        }

        private static String getThreadId(MimeMessage message) throws MessagingException {
            // The first References entry is the thread's root, and sendReply keeps it first. So
            // replies to replies map to the same session, and a new message starts its own thread
            // under its own ID.
            String references = message.getHeader( "References", " " );
            if( StringUtils.isNotBlank( references ) )
                return references.trim().split( "\\s+" )[0];
            String inReplyTo = message.getHeader( "In-Reply-To", " " );
            if( StringUtils.isNotBlank( inReplyTo ) )
                return inReplyTo.trim();
            return message.getMessageID();
        }

        private static String readText(MimeMessage message) throws Exception {
            SourceEmail.PartMatch match = SourceEmail.PartMatch.findByType( message, "text/plain" );
            if( match.isEmpty() )
                match = SourceEmail.PartMatch.findByType( message, null );
            if( match.isEmpty() )
                return StringUtils.defaultString( message.getSubject() );
            Charset charset = match.getCharset();
            try( InputStream stream = match.getInputStream() ) {
                return IOUtils.toString( stream, charset != null ? charset : StandardCharsets.UTF_8 );
            }
        }

        private static String cleanInput(String text) {
            // Drops quoted lines starting with '>' together with their line breaks, e.g. "Yes\n>
            // old\n" gives "Yes".
            return text.replaceAll( "(?m)^>.*(\r?\n|$)", "" ).trim();
        }

        private void sendReply(MimeMessage message, String text) {
            try {
                MimeMessage reply = smtp.createMessage();
                reply.setRecipients( Message.RecipientType.TO, message.getReplyTo() );
                String subject = StringUtils.defaultString( message.getSubject() );
                // Checked case-insensitively, so no "Re: Re:" chain is built.
                if( !subject.toUpperCase().startsWith( "RE:" ) )
                    subject = "Re: " + subject;
                reply.setSubject( subject, "UTF-8" );
                String messageId = message.getMessageID();
                if( messageId != null ) {
                    String references = message.getHeader( "References", " " );
                    reply.setHeader( "In-Reply-To", messageId );
                    // The original ID is appended so the thread root stays first.
                    reply.setHeader( "References", StringUtils.isBlank( references ) ? messageId : references + " " + messageId );
                }
                reply.setText( text, "UTF-8" );
                try( Transport transport = smtp.createTransport() ) {
                    transport.sendMessage( reply, reply.getAllRecipients() );
                }
            } catch( MessagingException e ) {
                LOGGER.log( Level.SEVERE, "Email response could not be sent", e );
            }
        }

    }

    /**
     * Descriptor for the email controller, which also manages the email monitors for the configured inboxes
     */
    @Extension
    public static class ControllerDescriptor extends hudson.model.Descriptor<Controller> implements Controller.Refreshable {

        private List<Monitor> monitors;

        {
            monitors = new ArrayList<>();
        }

        /**
         * Set the name of this controller class for the configuration screen
         * @return the displayed class name
         */
        @Override
        public String getDisplayName() {
            return "Email Assistant";
        }

        /**
         * Gets the list of available IMAP resources to populate the imapServer field
         * @return list of IMAP resources
         */
        @SuppressWarnings( "unused" )
        public ListBoxModel doFillImapServerItems() {
            ListBoxModel items = new ListBoxModel();
            Configuration.get().getResourceNames( ImapResource.class ).forEach( items::add );
            return items;
        }

        /**
         * Gets the list of available SMTP resources to populate the smtpServer field
         * @return list of SMTP resources
         */
        @SuppressWarnings( "unused" )
        public ListBoxModel doFillSmtpServerItems() {
            ListBoxModel items = new ListBoxModel();
            Configuration.get().getResourceNames( SmtpResource.class ).forEach( items::add );
            return items;
        }

        @Override
        public void refresh(Configuration configuration) {
            // Old monitors are stopped before new ones start, so an inbox is never polled twice.
            monitors.forEach( Monitor::shutdown );
            monitors.clear();
            Set<String> imapServers = new HashSet<>();
            configuration.getAiControllers().stream()
                    .filter( EmailController.class::isInstance )
                    .map( EmailController.class::cast )
                    .forEach( controller -> {
                        // Only the first controller per IMAP resource gets a monitor; later ones
                        // are logged and skipped.
                        if( !imapServers.add( controller.imapServer ) )
                            LOGGER.log( Level.SEVERE, "IMAP server used more than once: " + controller.imapServer );
                        else {
                            Monitor monitor = Monitor.create( controller );
                            // A monitor that failed to start has already been logged and is left
                            // out.
                            if( monitor != null )
                                monitors.add( monitor );
                        }
                    } );
        }

    }

}
