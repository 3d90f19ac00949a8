/*
 * Helpers for outgoing HTTP requests inside Jenkins: a credential dropdown for configuration
 * forms, a lazily created client shared by all callers, and per-request context setup. initAuth
 * looks up a stored credential by id. For a secret-text or username/password credential, it
 * pre-registers a bearer or basic scheme with matching credentials in the request context, so the
 * client sends them on the first request rather than waiting for a challenge. Credential use is
 * recorded against the active run from RunContext, when there is one.
 */
package com.alneren.http;

import com.cloudbees.plugins.credentials.Credentials;
import com.cloudbees.plugins.credentials.CredentialsMatchers;
import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.common.StandardCredentials;
import com.cloudbees.plugins.credentials.common.StandardListBoxModel;
import com.cloudbees.plugins.credentials.common.StandardUsernamePasswordCredentials;
import com.alneren.RunContext;

import hudson.model.Item;
import hudson.model.Run;
import hudson.security.ACL;
import hudson.util.ListBoxModel;
import hudson.util.Secret;

import java.net.MalformedURLException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.function.Consumer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import jenkins.model.Jenkins;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.jenkinsci.plugins.plaincredentials.StringCredentials;

public class HttpUtils {
    private static CloseableHttpClient httpClient = null;

    /**
     * Users without configure permission on the Jenkins root see only the empty choice and the
     * value already saved, so stored credential ids are listed only for users who hold that
     * permission.
     */
    public static ListBoxModel fillAuthItems(String currentAuth) {
        if (!Jenkins.get().hasPermission(Item.CONFIGURE)) {
            return new StandardListBoxModel()
                .includeEmptyValue()
                .includeCurrentValue(currentAuth);
        }

        return new StandardListBoxModel()
            .includeEmptyValue()
            .includeMatchingAs(
                ACL.SYSTEM2,
                Jenkins.get(),
                StandardCredentials.class,
                Collections.emptyList(),
                CredentialsMatchers.always()
            )
            .includeCurrentValue(currentAuth);
    }

    /**
     * Returns an empty string, never null, when the entity has no Content-Type header.
     */
    public static String getContentType(HttpEntity entity) {
        Header type = entity.getContentType();
        return (type != null ? type.getValue() : "");
    }

    /**
     * Synchronized so that concurrent first calls create a single client; the same instance is
     * returned afterwards, so closing it affects every later caller.
     */
    public static synchronized CloseableHttpClient createClient() {
        if (httpClient == null) {
            httpClient = HttpClients.createDefault();
        }

        return httpClient;
    }

    public static void disableCertificateVerification(HttpClientContext context) throws GeneralSecurityException {
        SSLContextBuilder sslContextBuilder = new SSLContextBuilder();
        sslContextBuilder.loadTrustMaterial(null, new TrustSelfSignedStrategy());

        context.setAttribute("http.socket-factory-registry", RegistryBuilder.create()
            .register("http", PlainConnectionSocketFactory.getSocketFactory())
            .register("https", new SSLConnectionSocketFactory(sslContextBuilder.build(), new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession sslSession) {
                    return true;
                }
            }))
            .build()
        );
    }

    /**
     * A null authId leaves the context untouched. An id that matches no credential, or matches one
     * of another type, still installs an empty cache and provider, so no scheme is pre-selected.
     */
    public static void initAuth(HttpUriRequest request, HttpClientContext context, String authId) throws MalformedURLException {
        if (authId != null) {
            URI uri = request.getURI();
            // The port is -1 when the URI has none; SingleUseAuthCache fills in the scheme's
            // default port, so lookups for the same host still match.
            HttpHost authHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
            AuthScope authScope = new AuthScope(authHost);

            AuthCache authCache = new SingleUseAuthCache();
            BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();

            // The lookup runs as the system user across the Jenkins root, the same scope
            // fillAuthItems offers to users with configure permission.
            StandardCredentials credentials = CredentialsMatchers.firstOrNull(
                CredentialsProvider.lookupCredentialsInItemGroup(StandardCredentials.class, Jenkins.get(), ACL.SYSTEM2, Collections.emptyList()),
                CredentialsMatchers.withId(authId)
            );

            // Each block runs only when the credential is of its type. A later block overwrites
            // the single cache entry and the scope's credentials set by an earlier one.
            withCredentials(StringCredentials.class, credentials, (tokenCredentials) -> {
                authCache.put(authHost, new BearerScheme());

                Secret token = tokenCredentials.getSecret();
                credentialsProvider.setCredentials(
                    authScope,
                    new BearerCredentials(token)
                );
            });

            withCredentials(StandardUsernamePasswordCredentials.class, credentials, (basicCredentials) -> {
                authCache.put(authHost, new BasicScheme());

                String username = basicCredentials.getUsername();
                String password = Secret.toString(basicCredentials.getPassword());
                credentialsProvider.setCredentials(
                    authScope,
                    new UsernamePasswordCredentials(username, password)
                );
            });

            context.setAuthCache(authCache);
            context.setCredentialsProvider(credentialsProvider);

            Run<?, ?> run = RunContext.getActiveRun();

            // Tracking needs both an active run and a credential that was found.
            if (run != null && credentials != null) {
                CredentialsProvider.track(run, credentials);
            }
        }
    }

    /**
     * Does nothing for a null credential or one that is not an instance of type.
     */
    private static <T extends Credentials> void withCredentials(Class<T> type, Credentials credentials, Consumer<T> action) {
        if (credentials != null && type.isInstance(credentials)) {
            action.accept(type.cast(credentials));
        }
    }
}
