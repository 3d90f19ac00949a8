// Stand-in for Jenkins core's jenkins.security.ApiTokenProperty: a user's API tokens (only their SHA-256 kept),
// which log the user in over HTTP Basic in place of the password.
package jenkins.security;

import hudson.Extension;
import hudson.model.User;
import hudson.model.UserProperty;
import hudson.model.UserPropertyDescriptor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.HttpResponse;

public class ApiTokenProperty extends UserProperty {
    private final List<TokenInfoAndStats> tokens = new ArrayList<>();

    public static class TokenInfoAndStats {
        public final String uuid;
        public final String name;
        public final Date creationDate;
        public Date lastUseDate;
        public int useCounter;
        private final String hash;

        TokenInfoAndStats(String name, String hash) {
            this.uuid = UUID.randomUUID().toString();
            this.name = name;
            this.creationDate = new Date();
            this.hash = hash;
        }
    }

    public synchronized Collection<TokenInfoAndStats> getTokenList() {
        return new ArrayList<>(tokens);
    }

    public synchronized void revokeToken(String uuid) throws IOException {
        tokens.removeIf(t -> t.uuid.equals(uuid));
        user.save();
    }

    /** Whether the value is one of the tokens; a match counts as a use. */
    public synchronized boolean matchesPassword(String value) throws IOException {
        String hash = hash(value);
        for (TokenInfoAndStats t : tokens) {
            if (MessageDigest.isEqual(t.hash.getBytes(StandardCharsets.US_ASCII), hash.getBytes(StandardCharsets.US_ASCII))) {
                t.lastUseDate = new Date();
                t.useCounter++;
                user.save();
                return true;
            }
        }
        return false;
    }

    private synchronized String addToken(String name) throws IOException {
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        String value = "11" + HexFormat.of().formatHex(random);
        tokens.add(new TokenInfoAndStats(name, hash(value)));
        user.save();
        return value;
    }

    private static String hash(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Extension
    public static final class DescriptorImpl extends UserPropertyDescriptor {
        public DescriptorImpl() {
            super(ApiTokenProperty.class);
        }

        @Override
        public UserProperty newInstance(User user) {
            return new ApiTokenProperty();
        }

        /** Makes a new token for the user and answers {"status":"ok","data":{tokenName,tokenUuid,tokenValue}}. */
        public HttpResponse doGenerateNewToken(User u, String newTokenName, String expirationDate, String tokenType) throws IOException {
            // This stub checks no caller; Jenkins answers forbidden unless the current user may
            // make tokens for this user.
            ApiTokenProperty p = u.getProperty(ApiTokenProperty.class);
            if (p == null) {
                p = new ApiTokenProperty();
                u.addProperty(p);
            }
            String name = newTokenName == null || newTokenName.isBlank() ? "Token created on " + new Date() : newTokenName;
            String value = p.addToken(name);
            String uuid = p.tokens.get(p.tokens.size() - 1).uuid;
            JSONObject data = new JSONObject();
            data.put("tokenName", name);
            data.put("tokenUuid", uuid);
            data.put("tokenValue", value);
            JSONObject json = new JSONObject();
            json.put("status", "ok");
            json.put("data", data);
            return (req, rsp, node) -> {
                rsp.setContentType("application/json;charset=UTF-8");
                rsp.getWriter().print(json);
            };
        }
    }
}
