package com.alneren.auth;

import com.cloudbees.plugins.credentials.CredentialsScope;
import com.cloudbees.plugins.credentials.impl.BaseStandardCredentials;

import hudson.Extension;
import hudson.util.Secret;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jenkinsci.plugins.plaincredentials.StringCredentials;
import org.kohsuke.stapler.DataBoundConstructor;

/**
 * Jenkins string credential whose secret is a TOTP code, computed afresh on each getSecret call
 * from a stored base32 key.
 */
public class TotpCredentials extends BaseStandardCredentials implements StringCredentials {
	private static final long serialVersionUID = -4679638417751421512L;

	private static final int DEFAULT_TIME_STEP = 30;
	private static final int DEFAULT_DIGITS = 6;

	private final Secret key;
	private final Integer timeStep;
	private final Integer digits;

	@DataBoundConstructor
	public TotpCredentials(CredentialsScope scope, String id, String description, String key, Integer timeStep, Integer digits) {
		super(scope, id, description);
		this.key = Secret.fromString(key);
		this.timeStep = timeStep;
		this.digits = digits;
	}

	public Secret getKey() { return key; }
	/**
	 * A null time step or digit count falls back to 30 seconds and 6 digits.
	 */
	public int getTimeStep() { return timeStep != null ? timeStep : DEFAULT_TIME_STEP; }
	public int getDigits() { return digits != null ? digits : DEFAULT_DIGITS; }

	@Override
	public Secret getSecret() {
		try {
			byte[] keyBytes = decodeBase32Key(key.getPlainText());
			String algorithm = "HmacSHA1";
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(keyBytes, algorithm));

			// Hack - If the TOTP expires within 3 seconds then delay until the next TOTP key.
			long time = java.time.Instant.now().getEpochSecond();
			int timeStep = getTimeStep();
			long counter = Math.floorDiv(time, timeStep);
			// Seconds left in the current window. For example, time 100 with step 30 gives counter
			// 3 and 120 - 100 = 20.
			long timeRemaining = (counter + 1) * timeStep - time;
			// With under 3 seconds left, wait for the next window so the returned code stays valid
			// a while after it is handed out.
			if (timeRemaining < 3) {
				Thread.sleep(timeRemaining * 1000L);
				counter += 1;
			}

			time = java.time.Instant.now().getEpochSecond();
			long timeActive = time - counter * timeStep;
			// Never return a code during the first second of its window.
			if (timeActive < 1) {
				// Wait for the first second to pass before providing a token.
				Thread.sleep(1000);
			}

			// The HMAC input is the counter as 8 big-endian bytes.
			byte[] hash = mac.doFinal(ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(counter).array());
			// The low nibble of the last byte picks an offset of 0..15. With a 20-byte SHA-1 hash,
			// offset + 4 always fits.
			int offset = hash[hash.length - 1] & 0x0F;
			// Clearing the sign bit keeps the modulo below non-negative.
			int hashInteger = ByteBuffer.wrap(hash, offset, 4).order(ByteOrder.BIG_ENDIAN).getInt() & 0x7FFFFFFF;

			int digits = getDigits();
			// For 6 digits the modulus is 1000000. Above 9 digits the int cast overflows.
			String code = Integer.toString(hashInteger % (int)Math.pow(10, digits));
			// Left-pad with zeros, so 42 becomes "000042".
			while (code.length() < digits) {
				code = "0" + code;
			}
			return Secret.fromString(code);
		} catch (NoSuchAlgorithmException | InvalidKeyException | InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] decodeBase32Key(String input) {
		// Case and whitespace are ignored, so lowercase or space-grouped keys decode the same.
		input = input.toUpperCase().replaceAll("\\s", "");

		// 32 characters that can be encoded.
		final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

		// Reading buffer keeps track of the bits to be read. base32 reads
		// 5 bits at a time.
		int accumulator = 0;
		// The accumulator never holds more than 12 bits: at most 7 left over plus 5 new.
		int accumulatedBits = 0;

		// Each input character carries 5 bits; trailing partial bits are dropped.
		byte[] output = new byte[input.length() * 5 / 8];
		int outputIndex = 0;

		// Process all bytes in key.
		for (int inputIndex = 0; inputIndex < input.length(); inputIndex++) {
			// Read in the values from the platform's base32 alphabet.
			int value = alphabet.indexOf(input.charAt(inputIndex));
			if (value < 0) {
				// Any character outside the alphabet, including '=' padding, is rejected.
				throw new IllegalArgumentException("Invalid character in key");
			}

			// append 5 new read bits to the reading buffer.
			accumulator = (accumulator << 5) + value;
			accumulatedBits += 5;

			// Once there are at least 8 bits in the buffer do processing.
			if (accumulatedBits >= 8) {
				// Process the leftmost 8 bits
				// 1. Shift them to the rightmost location
				// 2. Select them by bit-masking
				accumulatedBits -= 8;
				// The cast keeps only the low 8 bits of the shifted value.
				output[outputIndex++] = (byte) (accumulator >> accumulatedBits);

				// 3. Keep the remaining bits that have not been read yet.
				int unusedMask = (1 << accumulatedBits) - 1;
				accumulator &= unusedMask;
			}
		}
		return output;
	}

	@Extension
	public static class Descriptor extends BaseStandardCredentialsDescriptor {
		@Override public String getDisplayName() { return "Time-Based One-Time Password"; }
	}
}
