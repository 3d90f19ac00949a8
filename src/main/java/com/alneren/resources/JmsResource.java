/*
 * Holds the settings for a named JMS broker and opens connections to it. The connection factory is
 * looked up through JNDI, using the configured initial-context factory class and provider URL. The
 * lookup runs under a class loader that also sees any jar placed in the jms-drivers folder of the
 * Jenkins root directory, so broker client libraries can be added without bundling them. The
 * looked-up factory is cached for later connections. getConfig and the JSON constructor save and
 * reload the settings, with the password encrypted.
 */
package com.alneren.resources;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.util.Secret;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Stream;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;

public class JmsResource extends Resource {
    private String name;
    private String factory;
    private String url;
    private String user;
    private Secret password;

    private transient ConnectionFactory connectionFactory;

    public JmsResource() {
        name = "";
        factory = "";
        url = "";
        user = "";
        password = Secret.fromString("");
    }

    /**
     * Every key must exist in the JSON, because getString throws on a missing key. The password
     * may be the encrypted value that getConfig writes.
     */
    public JmsResource(JSONObject config) {
        name = config.getString("name");
        factory = config.getString("factory");
        url = config.getString("url");
        user = config.getString("user");
        password = Secret.fromString(config.getString("password"));
    }

    @DataBoundConstructor
    public JmsResource(String name, String factory, String url, String user, Secret password) {
        this.name = name;
        this.factory = factory;
        this.url = url;
        this.user = user;
        this.password = password;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getFactory() {
        return factory;
    }

    public String getUrl() {
        return url;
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
        config.put("factory", factory);
        config.put("url", url);
        config.put("user", user);
        config.put("password", password.getEncryptedValue());
        return config;
    }

    /**
     * Each call creates a new Connection that the caller owns and must close. The factory itself
     * is created only once.
     */
    public Connection createConnection() throws JMSException, NamingException, IOException {
        ConnectionFactory connectionFactory = createConnectionFactory();
        // When the user name is empty, the connection is opened without credentials, so a broker
        // that allows anonymous access needs no user.
        if (!StringUtils.isEmpty(user) && password != null) {
            return connectionFactory.createConnection(user, password.getPlainText());
        }
        return connectionFactory.createConnection();
    }

    /**
     * Synchronized, and cached in a transient field, so the JNDI lookup runs once per loaded
     * object, even when callers race. If the lookup throws, nothing is cached, and the next call
     * tries again.
     */
    private synchronized ConnectionFactory createConnectionFactory() throws NamingException, IOException {
        if (connectionFactory == null) {
            // InitialContext loads the INITIAL_CONTEXT_FACTORY class through the thread's context
            // class loader. That loader is swapped for the driver loader during the lookup, and
            // the finally block puts it back even when the lookup fails.
            ClassLoader saveClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(createClassLoader());

                Properties environment = new Properties();
                environment.put(InitialContext.INITIAL_CONTEXT_FACTORY, factory);
                // With no URL set, the provider uses its own default location.
                if (!StringUtils.isEmpty(url)) {
                    environment.put(InitialContext.PROVIDER_URL, url);
                }
                Context context = new InitialContext(environment);
                try {
                    // The factory is always looked up under the fixed JNDI name
                    // "ConnectionFactory".
                    connectionFactory = (ConnectionFactory)context.lookup("ConnectionFactory");
                }
                finally {
                    // Only the naming context is closed; the factory it returned stays in use.
                    context.close();
                }
            }
            finally {
                Thread.currentThread().setContextClassLoader(saveClassLoader);
            }
        }
        return connectionFactory;
    }

    /**
     * Builds a new loader each time it is called, which happens only while no factory is cached
     * yet.
     */
    private static ClassLoader createClassLoader() throws IOException {
        List<URL> driverUrls = new ArrayList<>();
        Jenkins jenkins = Jenkins.getInstanceOrNull();
        if (jenkins != null) {
            Path driversPath = jenkins.getRootDir().toPath().resolve("jms-drivers");
            // A missing folder gives an empty stream, so the loader adds nothing to the plugin's
            // own classes. The try-with-resources block closes the directory listing.
            try (Stream<Path> driversStream = Files.isDirectory(driversPath) ? Files.list(driversPath) : Stream.empty()) {
                driversStream.forEach(driverPath -> {
                    try {
                        String driverName = String.valueOf(driverPath.getFileName());
                        // The suffix test ignores case, so "Client.JAR" is included. Files.list
                        // does not recurse, so jars inside subfolders are ignored.
                        if (driverName.toLowerCase(Locale.ROOT).endsWith(".jar")) {
                            driverUrls.add(driverPath.toUri().toURL());
                        }
                    }
                    catch (MalformedURLException e) {
                        // skip drivers whose path cannot be turned into a URL
                    }
                });
            }
        }
        URL[] driverUrlArray = driverUrls.toArray(new URL[driverUrls.size()]);
        // The plugin's class loader is the parent. Under the usual parent-first delegation,
        // classes the plugin already sees take precedence over the driver jars.
        return new URLClassLoader(driverUrlArray, JmsResource.class.getClassLoader());
    }

    @Extension
    public static class ResourceDescriptor extends Descriptor<Resource> {
        @Override
        public String getDisplayName() {
            return "JMS Broker";
        }
    }
}
