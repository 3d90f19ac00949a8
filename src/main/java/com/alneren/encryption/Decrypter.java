package com.alneren.encryption;

import hudson.util.Secret;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts data encrypted with a password in the format of OpenSSL's {@code enc} command with PBKDF2, e.g. made by
 * {@code openssl enc -aes-256-cbc -pbkdf2 -salt -pass pass:PASSWORD -in data.csv -out data.csv.enc}.
 * <p>
 * Format: the 8 ASCII bytes {@code Salted__}, an 8-byte random salt, then the ciphertext. The key and the 16-byte IV
 * are, in that order, the first key length + 16 bytes of PBKDF2-HMAC-SHA256 over the password (UTF-8) and the salt with
 * 10000 iterations (the defaults of {@code -pbkdf2}). CBC ciphers pad with PKCS#7; CTR ciphers do not pad.
 */
public class Decrypter {

    private static final byte[] MAGIC = "Salted__".getBytes(StandardCharsets.US_ASCII);
    private static final int SALT_LENGTH = 8;
    private static final int IV_LENGTH = 16;
    private static final int ITERATIONS = 10000;
    private static final List<String> CIPHERS = List.of(
            "aes-256-cbc", "aes-192-cbc", "aes-128-cbc", "aes-256-ctr", "aes-192-ctr", "aes-128-ctr");

    private final String transformation;
    private final int keyLength;
    private final Secret password;

    /**
     * @param cipher   The OpenSSL name of the cipher, one of {@link #supportedCiphers()}.
     * @param password The password the data was encrypted with.
     */
    public Decrypter(String cipher, Secret password) {
        if (!CIPHERS.contains(cipher)) {
            throw new IllegalArgumentException("Unsupported cipher: " + cipher);
        }
        this.transformation = cipher.endsWith("-cbc") ? "AES/CBC/PKCS5Padding" : "AES/CTR/NoPadding";
        this.keyLength = Integer.parseInt(cipher.substring(4, 7)) / 8;
        this.password = password;
    }

    /** Returns the OpenSSL names of the ciphers that can be decrypted. */
    public static List<String> supportedCiphers() {
        return CIPHERS;
    }

    /** Tells whether the stream starts with the header of salted, password-encrypted data; reads the header. */
    public static boolean isEncrypted(InputStream stream) throws IOException {
        return Arrays.equals(stream.readNBytes(MAGIC.length), MAGIC);
    }

    /** Reads the header from the stream and returns a stream of the decrypted data that follows it. */
    public CipherInputStream decrypt(InputStream stream) throws IOException {
        byte[] header = stream.readNBytes(MAGIC.length + SALT_LENGTH);
        if (header.length < MAGIC.length + SALT_LENGTH || !Arrays.equals(header, 0, MAGIC.length, MAGIC, 0, MAGIC.length)) {
            throw new IOException("Content is not encrypted with a salted password");
        }
        try {
            byte[] salt = Arrays.copyOfRange(header, MAGIC.length, header.length);
            PBEKeySpec keySpec = new PBEKeySpec(password.getPlainText().toCharArray(), salt, ITERATIONS, (keyLength + IV_LENGTH) * 8);
            byte[] keyAndIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(keySpec).getEncoded();
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(keyAndIv, 0, keyLength, "AES"),
                    new IvParameterSpec(keyAndIv, keyLength, IV_LENGTH));
            return new CipherInputStream(stream, cipher);
        } catch (GeneralSecurityException e) {
            throw new IOException("Decryption failed: " + e.getMessage(), e);
        }
    }
}
