package com.solvavo.middleware.common;

import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.ServerPropertiesUtils;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class which encrypts/decrypts text using the AES with CBC algorithm, using a
 * key provided in the server properties.
 */
public final class EncryptDecryptText {
	private static final Logger LOGGER = LogManager.getLogger(EncryptDecryptText.class);

	private static final int SIXTEEN_BYTE_KEY = 16;
	private static final String LEGACY_SECRET_KEY = ServerPropertiesUtils.getInstance().getProperty(
			"server.legacy.key");

	private static final String UPDATED_SECRET_KEY = ServerPropertiesUtils.getInstance().getProperty(
			"server.encryption.key");

	private EncryptDecryptText() {
	}

	public static String encryptText(String plainText) {
		if (plainText != null) {
			/*
			 * The return of the encryption routine is Base64 encoded and
			 * prepends the AES identifier {ServerAES}.
			 */
			return "{ServerAES}"
					+ new String(Base64Coder.encode(EncryptDecryptText.encryptBytes(EncodeUtils.getBytes(plainText))));
		} else
			return null;
	}

	public static String decryptText(String encryptedText) {
		if (encryptedText != null && encryptedText.startsWith("{ServerAES}")) {
			// {ServerAES} identifier denotes AES Encryption. The whole string
			// is passed on to decryptTextLegacy.
			return decryptTextLegacy(encryptedText);
		} else
			// String not encrypted
			return encryptedText;
	}

	public static String decryptTextLegacy(String encryptedValue) {
		try {
			if (encryptedValue == null)
				return encryptedValue;

			byte[] pw;

			/*
			 * The return of the encryption routine is Base64 encoded and
			 * prepends the AES identifier {ServerAES}.
			 */
			if (encryptedValue.startsWith("{ServerAES}")) {

				// Strip the AES identifier from the string.
				encryptedValue = encryptedValue
						.replace("{ServerAES}", "");
				pw = EncodeUtils.getBytes(EncryptDecryptText.UPDATED_SECRET_KEY);
			} else {
				pw = EncodeUtils.getBytes(EncryptDecryptText.LEGACY_SECRET_KEY);
			}

			return new String(EncryptDecryptText.decryptBytes(Base64Coder.decode(encryptedValue), pw));
		} catch (IllegalArgumentException ex) {
			// Base64Coder.decode() throws IllegalArgumentException Illegal
			// character, if string is not base64 compatible.
			LOGGER.info("Given encrypted text is not Base64 compatible, it seems plain text", ex);
		} catch (Exception ex) {
			LOGGER.error("Exception caught while decrypting data - ", ex);
		}

		return encryptedValue;
	}

	/**
	 * Encrypt a byte array using AES with CBC. Use decryptBytes to reverse.
	 */
	public static byte[] encryptBytes(final byte[] bytes) {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			byte[] pw = EncodeUtils.getBytes(EncryptDecryptText.UPDATED_SECRET_KEY);
			for (int i = 0; i < 1000; i++) {
				// concatenate password and salt
				byte[] concatPwSalt = new byte[pw.length + salt.length];
				System.arraycopy(pw, 0, concatPwSalt, 0, pw.length);
				System.arraycopy(salt, 0, concatPwSalt, pw.length, salt.length);

				// zero out old hash
				java.util.Arrays.fill(pw, (byte) 0x00);

				// new hash
				sha.reset();
				pw = sha.digest(concatPwSalt);

				// zero out concatenated value
				java.util.Arrays.fill(concatPwSalt, (byte) 0x00);
			}

			byte[] key = new byte[SIXTEEN_BYTE_KEY];
			byte[] IV = new byte[SIXTEEN_BYTE_KEY];
			System.arraycopy(pw, 0, key, 0, SIXTEEN_BYTE_KEY);
			System.arraycopy(pw, SIXTEEN_BYTE_KEY, IV, 0, SIXTEEN_BYTE_KEY);

			// zero out pw
			java.util.Arrays.fill(pw, (byte) 0x00);

			// do the encryption
			Cipher eCipher1 = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKey eKey = new SecretKeySpec(key, "AES");
			IvParameterSpec pspec = new IvParameterSpec(IV);

			eCipher1.init(Cipher.ENCRYPT_MODE, eKey, pspec);

			// zero out AES key and IV
			java.util.Arrays.fill(key, (byte) 0x00);
			java.util.Arrays.fill(IV, (byte) 0x00);

			return eCipher1.doFinal(bytes);
		} catch (Exception ex) {
			LOGGER.error("Exception caught while encrypting data ", ex);
		}

		return bytes;
	}

	/**
	 * Decrypt a byte array using AES with CBC. Use encryptBytes to reverse.
	 */
	public static byte[] decryptBytes(final byte[] encryptedValue, byte[] pw) {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");

			if (pw == null)
				pw = EncodeUtils.getBytes(EncryptDecryptText.UPDATED_SECRET_KEY);

			for (int i = 0; i < 1000; i++) {
				// concatenate password and salt
				byte[] concatPwSalt = new byte[pw.length + salt.length];
				System.arraycopy(pw, 0, concatPwSalt, 0, pw.length);
				System.arraycopy(salt, 0, concatPwSalt, pw.length, salt.length);

				// zero out old hash
				java.util.Arrays.fill(pw, (byte) 0x00);

				// new hash
				sha.reset();
				pw = sha.digest(concatPwSalt);
				// zero out concatenated value
				java.util.Arrays.fill(concatPwSalt, (byte) 0x00);
			}

			byte[] key = new byte[SIXTEEN_BYTE_KEY];
			byte[] IV = new byte[SIXTEEN_BYTE_KEY];
			System.arraycopy(pw, 0, key, 0, SIXTEEN_BYTE_KEY);
			System.arraycopy(pw, SIXTEEN_BYTE_KEY, IV, 0, SIXTEEN_BYTE_KEY);

			// zero out pw
			java.util.Arrays.fill(pw, (byte) 0x00);

			// do the decryption
			Cipher eCipher2 = Cipher.getInstance("AES/CBC/PKCS5Padding");

			SecretKey eKey = new SecretKeySpec(key, "AES");

			IvParameterSpec pspec = new IvParameterSpec(IV);

			eCipher2.init(Cipher.DECRYPT_MODE, eKey, pspec);

			// zero out AES key and IV
			java.util.Arrays.fill(key, (byte) 0x00);
			java.util.Arrays.fill(IV, (byte) 0x00);

			return eCipher2.doFinal(encryptedValue);
		} catch (Exception ex) {
			LOGGER.error("Exception caught while decrypting data ", ex);
		}

		return encryptedValue;
	}

	private static byte[] salt = { 0, 0, 0, 0, 0, 0, 0, 0 };
}
