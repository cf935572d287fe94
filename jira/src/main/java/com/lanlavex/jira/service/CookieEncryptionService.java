/*
 * Encrypts and decrypts strings with Triple DES, Base64-encoding the ciphertext. Each call passes
 * a secret key, and a non-empty key that differs from the current one rebuilds the shared key spec
 * first. The last key given therefore stays in effect for later calls, and the random key set at
 * construction is used until then. Every operation derives a SecretKey and a new Cipher from the
 * current spec. Empty or null input returns an empty string without touching the cipher.
 */
package com.lanlavex.jira.service;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CookieEncryptionService implements ICookieEncryptionService {

	private static final Logger log = LoggerFactory.getLogger(CookieEncryptionService.class);
	/**
	 * Without a mode or padding in the name, Cipher.getInstance leaves both to the provider's
	 * defaults.
	 */
	private static final String DESEDE_ENCRYPTION_SCHEME = "DESede";
	private SecretKeyFactory myKeyFactory;
	private DESedeKeySpec myKeySpec;

	// Until a secret key is configured, cookies are encrypted with a random key of this instance's own.
	private String secretKey = randomKey();

	public CookieEncryptionService() throws EncryptionException {

		try {
			// DESedeKeySpec reads only the first 24 bytes; the random key's 32 Base64 characters
			// give 32 bytes, so the last 8 are ignored.
			myKeySpec = new DESedeKeySpec(secretKey.getBytes(StandardCharsets.UTF_8));
			myKeyFactory = SecretKeyFactory.getInstance(DESEDE_ENCRYPTION_SCHEME);
		} catch (Exception e) {
			log.error("This shouldn't really occur", e);
			throw new EncryptionException("Failed to initialise", e);
		}
	}

	private void updateSecretKeyIfNeeded(String secretKey) {
		// Null or empty keys keep the current key. A configured key under 24 bytes in UTF-8 makes
		// DESedeKeySpec throw, and this surfaces as EncryptionException.
		if (secretKey != null && !secretKey.equals("") && !secretKey.equals(this.secretKey)) {
			this.secretKey = secretKey;
			try {
				myKeySpec = new DESedeKeySpec(secretKey.getBytes(StandardCharsets.UTF_8));
				myKeyFactory = SecretKeyFactory.getInstance(DESEDE_ENCRYPTION_SCHEME);
			} catch (Exception e) {
				log.error("This shouldn't really occur", e);
				throw new EncryptionException("Failed to initialise", e);
			}
		}
	}
	
	@Override
	public String encrypt(String stringToEncrypt, String secretKey) throws EncryptionException {
		// This runs before the empty check, so even an empty string switches the key.
		updateSecretKeyIfNeeded(secretKey);

		if (StringUtils.isEmpty(stringToEncrypt)) {
			return "";
		}

		try {
			byte[] encrypted = getEncrypter().doFinal(stringToEncrypt.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(encrypted);
		} catch (Exception e) {
			throw new EncryptionException("Failed to encrypt.", e);
		}
	}

	@Override
	public String decrypt(String data, String secretKey) throws EncryptionException {
		updateSecretKeyIfNeeded(secretKey);

		if (StringUtils.isEmpty(data)) {
			return"";
		}

		try {
			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
			// which the basic encoder in encrypt never emits.
			byte[] encrypted = Base64.getMimeDecoder().decode(data);
			return new String(getDecrypter().doFinal(encrypted), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new EncryptionException("Failed to decrypt.", e);
		}
	}

	private static String randomKey() {
		byte[] key = new byte[24];
		new SecureRandom().nextBytes(key);
		return Base64.getEncoder().encodeToString(key);
	}

	private SecretKey generateSecret() throws InvalidKeySpecException {
		return myKeyFactory.generateSecret(myKeySpec);
	}

	private Cipher getDecrypter() throws InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException {
		SecretKey secretKey = generateSecret();
		Cipher decrypter = newCipher();
		decrypter.init(Cipher.DECRYPT_MODE, secretKey);
		return decrypter;
	}

	private Cipher getEncrypter() throws InvalidKeySpecException, InvalidKeyException {
		SecretKey secretKey = generateSecret();

		Cipher encrypter = null;
		try {
			encrypter = newCipher();
		} catch (NoSuchPaddingException | NoSuchAlgorithmException e) {
			// Provider lookup failures become unchecked here, and encrypt then wraps them in
			// EncryptionException like its other errors.
			throw new RuntimeException(e);
		}
		encrypter.init(Cipher.ENCRYPT_MODE, secretKey);
		return encrypter;
	}

	private static Cipher newCipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
		return Cipher.getInstance(DESEDE_ENCRYPTION_SCHEME);
	}
	
}
