/*
 * A string credential whose secret is an OAuth access token obtained with a client-credentials
 * grant from the configured endpoint. getSecret reuses the cached token until it expires. After
 * that it posts a form with the client id, secret, optional scope and grant type, then reads
 * access_token and expires_in from the JSON reply. The token fields are transient, so a reloaded
 * credential fetches a new token on first use. Request and parse failures surface as
 * RuntimeException.
 */
package com.alneren.auth;

import com.cloudbees.plugins.credentials.CredentialsScope;
import com.cloudbees.plugins.credentials.impl.BaseStandardCredentials;
import com.alneren.http.HttpUtils;

import hudson.Extension;
import hudson.util.Secret;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.jenkinsci.plugins.plaincredentials.StringCredentials;
import org.kohsuke.stapler.DataBoundConstructor;

public class OAuthCredentials extends BaseStandardCredentials implements StringCredentials {
    private static final long serialVersionUID = 6386822044679153701L;
    private final String oauthEndpoint;
    private final String clientId;
    private final Secret clientSecret;
    private final String oauthScope;

    /**
     * Transient: the token and its expiry are never stored with the credential and are null after
     * loading.
     */
    private transient Secret token;
    private transient Instant tokenExpiryTime;

    @DataBoundConstructor
    public OAuthCredentials(CredentialsScope scope, String id, String description, String oauthEndpoint,
                            String clientId, String clientSecret, String oauthScope) {
        super(scope, id, description);
        this.oauthEndpoint = oauthEndpoint;
        this.clientId = clientId;
        this.clientSecret = Secret.fromString(clientSecret);
        this.oauthScope = oauthScope;
    }

    public String getOauthEndpoint() {
        return oauthEndpoint;
    }

    public String getClientId() {
        return clientId;
    }

    public Secret getClientSecret() {
        return clientSecret;
    }

    public String getOauthScope() {
        return oauthScope;
    }

    @Override
    public Secret getSecret() {
        // A missing or expired token triggers a blocking HTTP request on the caller's thread.
        if (tokenExpired()) {
            generateToken();
        }
        return token;
    }

    private boolean tokenExpired() {
        if (token == null || tokenExpiryTime == null) {
            return true;
        }
        // The token counts as valid up to and including its expiry instant.
        return Instant.now().isAfter(tokenExpiryTime);
    }

    private void generateToken() {
        // Cleared first so that a failed request leaves no stale token, and the next call tries
        // again.
        token = null;
        tokenExpiryTime = null;
        CloseableHttpClient httpClient = HttpUtils.createClient();
        HttpUriRequest request = createTokenRequest();
        HttpClientContext context = HttpClientContext.create();
        try (CloseableHttpResponse response = httpClient.execute(request, context)) {
            StatusLine status = response.getStatusLine();
            // Integer division accepts any 2xx: 204 / 100 = 2 passes, while 401 / 100 = 4 fails.
            if (status.getStatusCode() / 100 != 2) {
                String reason = status.getReasonPhrase();
                throw new RuntimeException("OAuth token request failed: " + reason);
            }
            HttpEntity entity = response.getEntity();
            String type = HttpUtils.getContentType(entity);
            // A prefix match, so e.g. "application/json;charset=UTF-8" is accepted.
            if (!type.startsWith("application/json")) {
                throw new RuntimeException("Unsupported OAuth token response");
            }
            try (InputStream inputStream = entity.getContent()) {
                String responseBody = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                JSONObject responseObject = JSONObject.fromObject(responseBody);
                // e.g. expires_in 3600 sets expiry to now + 3599 s. A missing value gives 0, so
                // expiry is one second in the past and the next call fetches again.
                long expires_in = responseObject.optLong("expires_in", 0L);
                // getString throws when access_token is absent, leaving the token null.
                token = Secret.fromString(responseObject.getString("access_token"));
                tokenExpiryTime = Instant.now().plus(expires_in - 1L, ChronoUnit.SECONDS);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private HttpUriRequest createTokenRequest() {
        List<BasicNameValuePair> parameters = new ArrayList<>();
        // client_id and scope are sent only when non-empty; client_secret is always sent.
        if (StringUtils.isNotEmpty(clientId)) {
            parameters.add(new BasicNameValuePair("client_id", clientId));
        }
        parameters.add(new BasicNameValuePair("client_secret", clientSecret.getPlainText()));
        if (StringUtils.isNotEmpty(oauthScope)) {
            parameters.add(new BasicNameValuePair("scope", oauthScope));
        }
        parameters.add(new BasicNameValuePair("grant_type", "client_credentials"));
        HttpEntity oauthParameters = new UrlEncodedFormEntity(parameters, StandardCharsets.UTF_8);

        // The parameters go as a URL-encoded form body in a POST.
        return RequestBuilder.create("POST")
                .setUri(oauthEndpoint)
                .setEntity(oauthParameters)
                .build();
    }

    @Extension
    public static class Descriptor extends BaseStandardCredentialsDescriptor {
        @Override
        public String getDisplayName() {
            return "OAuth Token";
        }
    }
}
