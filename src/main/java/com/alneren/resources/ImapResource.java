/*
 * Holds the settings for a named IMAP server connection and opens mail stores with them. The
 * no-argument, JSON and data-bound constructors give a blank form, a reload from saved JSON and a
 * web form submission. getConfig writes the settings back to JSON with the password encrypted.
 * createStore connects through a javax.mail Session that is built lazily from the host, port and
 * security mode and is then reused.
 */
package com.alneren.resources;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.util.ListBoxModel;
import hudson.util.Secret;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.DataBoundConstructor;

public class ImapResource extends Resource {
    private String name;
    private String host;
    private int port;
    private String security;
    private String user;
    private Secret password;

    private transient Session session;

    /**
     * Defaults for a new, blank entry, as made by Resource.getOrEmpty: port 993 with SSL/TLS, and
     * empty text for every other field.
     */
    public ImapResource() {
        name = "";
        host = "";
        port = 993;
        security = "ssl";
        user = "";
        password = Secret.fromString("");
    }

    /**
     * Every key must be present, because json-lib's getString and getInt throw when a key is
     * missing. The password can be the encrypted form that getConfig writes, since
     * Secret.fromString accepts that form.
     */
    public ImapResource(JSONObject config) {
        name = config.getString("name");
        host = config.getString("host");
        port = config.getInt("port");
        security = config.getString("security");
        user = config.getString("user");
        password = Secret.fromString(config.getString("password"));
    }

    @DataBoundConstructor
    public ImapResource(String name, String host, int port, String security, String user, Secret password) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.security = security;
        this.user = user;
        this.password = password;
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

    @Override
    public JSONObject getConfig() {
        JSONObject config = new JSONObject();
        config.put("name", name);
        config.put("host", host);
        config.put("port", port);
        config.put("security", security);
        config.put("user", user);
        // Only the encrypted value goes into the JSON, so the saved configuration never holds the
        // plain password.
        config.put("password", password.getEncryptedValue());
        return config;
    }

    /**
     * Each call opens and connects a new Store, and the caller must close it. Only the Session is
     * shared between calls.
     */
    public Store createStore() throws MessagingException {
        Store store = getSession().getStore("imap");
        store.connect(user, Secret.toString(password));
        return store;
    }

    /**
     * Synchronized so that concurrent callers build only one Session. The field is transient, so
     * after a reload the Session is built again from the stored settings.
     */
    private synchronized Session getSession() {
        if (session == null) {
            Properties sessionProperties = new Properties();
            sessionProperties.put("mail.transport.protocol", "imap");
            sessionProperties.put("mail.imap.host", host);
            sessionProperties.put("mail.imap.port", port);
            // The accepted values are the ones the descriptor offers. "none", or any other value,
            // sets neither property, so the connection is unencrypted.
            if (security.equalsIgnoreCase("ssl")) {
                sessionProperties.put("mail.imap.ssl.enable", true);
            }
            else if (security.equalsIgnoreCase("starttls")) {
                sessionProperties.put("mail.imap.starttls.required", true);
            }
            sessionProperties.put("mail.imap.quitwait", false);
            session = Session.getInstance(sessionProperties);
        }
        return session;
    }

    @Extension
    public static class ResourceDescriptor extends Descriptor<Resource> {
        @Override
        public String getDisplayName() {
            return "IMAP Server";
        }

        /**
         * The option values are the strings stored in the security field and tested in getSession.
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
