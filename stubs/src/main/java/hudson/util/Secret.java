// Stand-in for Jenkins core's hudson.util.Secret: a confidential string, stored encrypted as "{base64}" with
// AES and a key kept in the home folder (secrets/hudson.util.Secret); a string that is not such a value is
// taken as the plain text.
package hudson.util;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jenkins.model.Jenkins;

public final class Secret implements Serializable {
    private static final byte VERSION = 1;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<File, SecretKeySpec> KEYS = new HashMap<>();

    private final String value;

    private Secret(String value) {
        this.value = value;
    }

    public String getPlainText() {
        return value;
    }

    public String getEncryptedValue() {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The bytes are the version, the 16-byte IV, then the ciphertext; Jenkins also writes
            // the IV and data lengths, so values encrypted by one are not read by the other.
            byte[] all = new byte[1 + iv.length + encrypted.length];
            all[0] = VERSION;
            System.arraycopy(iv, 0, all, 1, iv.length);
            System.arraycopy(encrypted, 0, all, 1 + iv.length, encrypted.length);
            return "{" + Base64.getEncoder().encodeToString(all) + "}";
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Secret decrypt(String data) {
        if (data == null || data.length() < 3 || data.charAt(0) != '{' || data.charAt(data.length() - 1) != '}') return null;
        try {
            byte[] all = Base64.getDecoder().decode(data.substring(1, data.length() - 1));
            if (all.length < 33 || all[0] != VERSION) return null;
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(Arrays.copyOfRange(all, 1, 17)));
            return new Secret(new String(cipher.doFinal(all, 17, all.length - 17), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return null;
        }
    }

    /** The key of the home folder, made at first use; outside a Jenkins a key of this JVM. */
    private static synchronized SecretKeySpec key() {
        Jenkins j = Jenkins.getInstanceOrNull();
        File file = j == null ? null : new File(j.getRootDir(), "secrets/hudson.util.Secret");
        return KEYS.computeIfAbsent(file == null ? new File("") : file, f -> {
            try {
                byte[] key;
                if (file != null && file.exists()) {
                    // The file's bytes are used as the key as they stand, and a new key is written
                    // the same way; Jenkins keeps this key file encrypted with secrets/master.key.
                    key = Files.readAllBytes(file.toPath());
                } else {
                    key = new byte[16];
                    RANDOM.nextBytes(key);
                    if (file != null) {
                        Files.createDirectories(file.getParentFile().toPath());
                        Files.write(file.toPath(), key);
                    }
                }
                return new SecretKeySpec(key, "AES");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static Secret fromString(String data) {
        if (data == null) data = "";
        Secret s = decrypt(data);
        return s != null ? s : new Secret(data);
    }

    public static String toString(Secret s) {
        return s == null ? "" : s.value;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Secret && ((Secret) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
