/*
 * Holds the settings of one SMTP server and makes JavaMail messages and connected transports from
 * them. Both go through one Session built on first use, whose properties follow the security
 * setting: ssl turns on SMTP over TLS, starttls requires StartTLS, and any other value adds no TLS
 * setting. getConfig and the JSONObject constructor use the same keys, with the password written
 * in encrypted form.
 */
package com.alneren.resources;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.util.ListBoxModel;
import hudson.util.Secret;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;

public class SmtpResource extends Resource {
    private String name;
    private String host;
    private int port;
    private String security;
    private String user;
    private Secret password;
    private String from;

    /**
     * Transient, so it is not saved and is rebuilt on first use after loading; the fields have no
     * setters, so it never goes out of step with them.
     */
    private transient Session session;

    public SmtpResource() {
        name = "";
        host = "";
        // The defaults pair port 465 with ssl.
        port = 465;
        security = "ssl";
        user = "";
        password = Secret.fromString("");
        from = "";
    }

    public SmtpResource(JSONObject config) {
        name = config.getString("name");
        host = config.getString("host");
        // Every key is required here: getString and getInt throw when one is missing.
        port = config.getInt("port");
        security = config.getString("security");
        user = config.getString("user");
        // Secret.fromString also accepts the encrypted form getConfig writes, so a saved config
        // reads back to the same password.
        password = Secret.fromString(config.getString("password"));
        from = config.getString("from");
    }

    @DataBoundConstructor
    public SmtpResource(String name, String host, int port, String security, String user, Secret password, String from) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.security = security;
        this.user = user;
        this.password = password;
        this.from = from;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getSecurity() {
        return security;
    }

    public String getUser() {
        return user;
    }

    public Secret getPassword() {
        return password;
    }

    public String getFrom() {
        return from;
    }

    @Override
    public JSONObject getConfig() {
        JSONObject config = new JSONObject();
        config.put("name", name);
        config.put("host", host);
        config.put("port", port);
        config.put("security", security);
        config.put("user", user);
        config.put("password", password.getEncryptedValue());
        config.put("from", from);
        return config;
    }

    public MimeMessage createMessage() throws MessagingException {
        MimeMessage message = new MimeMessage(getSession());
        // The sender address is parsed here, so an invalid from fails with an AddressException, a
        // kind of MessagingException, when a message is created.
        message.setFrom(new InternetAddress(from));
        return message;
    }

    public Transport createTransport() throws MessagingException {
        Transport transport = getSession().getTransport("smtp");
        // An empty user connects without authentication; the caller owns the returned, already
        // connected transport and must close it.
        if (StringUtils.isEmpty(user)) {
            transport.connect(host, port, null, null);
        }
        else {
            transport.connect(host, port, user, Secret.toString(password));
        }
        return transport;
    }

    /**
     * synchronized so concurrent first calls build a single Session.
     */
    private synchronized Session getSession() {
        if (session == null) {
            Properties sessionProperties = new Properties();
            sessionProperties.put("mail.transport.protocol", "smtp");
            sessionProperties.put("mail.smtp.host", host);
            sessionProperties.put("mail.smtp.port", port);
            // Matching ignores case, so "SSL" and "ssl" behave alike; "none" and unknown values
            // add no TLS property.
            if (security.equalsIgnoreCase("ssl")) {
                sessionProperties.put("mail.smtp.ssl.enable", true);
            }
            else if (security.equalsIgnoreCase("starttls")) {
                sessionProperties.put("mail.smtp.starttls.enable", true);
                sessionProperties.put("mail.smtp.starttls.required", true);
            }
            // With quitwait false, closing the transport does not wait for the server's reply to
            // QUIT.
            sessionProperties.put("mail.smtp.quitwait", false);
            // getInstance rather than getDefaultInstance, so each resource gets its own Session
            // with its own properties.
            session = Session.getInstance(sessionProperties);
        }
        return session;
    }

    @Extension
    public static class ResourceDescriptor extends Descriptor<Resource> {
        @Override
        public String getDisplayName() {
            return "SMTP Server";
        }

        /**
         * The option values are the strings getSession compares against.
         */
        public ListBoxModel doFillSecurityItems() {
            ListBoxModel items = new ListBoxModel();
            items.add(new ListBoxModel.Option("SSL/TLS", "ssl"));
            items.add(new ListBoxModel.Option("StartTLS", "starttls"));
            items.add(new ListBoxModel.Option("None", "none"));
            return items;
        }
    }
}
