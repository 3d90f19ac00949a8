/*
 * Supplies an Apache HttpClient auth scheme that answers an HTTP challenge by sending the
 * credentials' password as a bearer token, in the Authorization header or, for a proxy challenge,
 * the Proxy-Authorization header.
 */
package com.alneren.http;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AUTH;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.impl.auth.RFC2617Scheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

/**
 * Authenticates requests with {@code Authorization: Bearer <token>}, the token being the
 * {@link BearerCredentials} password.
 */
public class BearerScheme extends RFC2617Scheme {
    private static final long serialVersionUID = 1L;

    private boolean complete;

    @Override
    public String getSchemeName() {
        return "bearer";
    }

    @Override
    public boolean isConnectionBased() {
        return false;
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public void processChallenge(Header header) throws MalformedChallengeException {
        super.processChallenge(header);
        // The scheme reports itself complete only after a challenge has been parsed; before that,
        // isComplete gives false.
        complete = true;
    }

    @Override
    public Header authenticate(Credentials credentials, HttpRequest request, HttpContext context) {
        // The proxy or server header is picked from the parsed challenge, so processChallenge must
        // run first; the credentials' user name is never sent.
        return new BasicHeader(isProxy() ? AUTH.PROXY_AUTH_RESP : AUTH.WWW_AUTH_RESP, "Bearer " + credentials.getPassword());
    }

    @Override
    @Deprecated
    public Header authenticate(Credentials credentials, HttpRequest request) {
        // The context is never read by the three-argument form, so passing null loses nothing.
        return authenticate(credentials, request, null);
    }
}
