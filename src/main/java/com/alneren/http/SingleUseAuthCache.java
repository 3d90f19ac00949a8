/*
 * Auth cache that holds exactly one host and scheme pair: put overwrites any earlier entry, and
 * get, remove and clear act only on that entry. Hosts are compared after the scheme's default port
 * is filled in, so a host given without a port and the same host with its explicit default port
 * count as one key.
 */
package com.alneren.http;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScheme;
import org.apache.http.client.AuthCache;
import org.apache.http.conn.UnsupportedSchemeException;
import org.apache.http.impl.conn.DefaultSchemePortResolver;

public class SingleUseAuthCache implements AuthCache {
    private HttpHost hostKey;
    private AuthScheme authScheme;

    @Override
    public void put(HttpHost host, AuthScheme authScheme) {
        this.hostKey = getKey(host);
        this.authScheme = authScheme;
    }

    @Override
    public AuthScheme get(HttpHost host) {
        // Returns null for any other host, and for every host when nothing is stored.
        if (getKey(host).equals(hostKey)) {
            return authScheme;
        }

        return null;
    }

    @Override
    public void remove(HttpHost host) {
        if (getKey(host).equals(hostKey)) {
            clear();
        }
    }

    @Override
    public void clear() {
        this.hostKey = null;
        this.authScheme = null;
    }

    /**
     * For example, an https host with port -1 becomes the same host with port 443; a scheme that
     * cannot be resolved leaves the host unchanged, port included.
     */
    private static HttpHost getKey(HttpHost host) {
        if (host.getPort() <= 0) {
            try {
                int port = DefaultSchemePortResolver.INSTANCE.resolve(host);
                host = new HttpHost(host.getHostName(), port, host.getSchemeName());
            } catch (UnsupportedSchemeException error) {
                // unknown scheme: keep the host as given
            }
        }

        return host;
    }
}
