/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding. The key and IV both come
 * from a configured secret hashed repeatedly with SHA-256. encryptText runs encryptBytes with the
 * updated secret, Base64-encodes the result and adds the marker prefix. decryptText strips that
 * marker to pick the updated secret, or else uses the legacy secret, and passes it to
 * decryptBytes. Decryption failures hand back the input rather than throwing, while encryption
 * failures throw IllegalStateException.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.utilities.EncodeUtils;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * 
 * 
 * This class is responsible for encrypting and decrypting the data
 * 
 *
 */

public final class EncryptDecryptText {

	private static final Logger LOGGER = Logger.getLogger(EncryptDecryptText.class);

	/**
	 * Number of SHA-256 rounds; both encryptBytes and decryptBytes must use the same count or they
	 * derive different keys.
	 */
	private static int iterationCount = 1000;
	private static byte[] salt = { 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Presence of this marker at the start of a stored value is what makes decryptText choose the
	 * updated key.
	 */
	private static final String keyPrefix = "{ServerAES}";
	public static final String LEGACY_KEY = "server.legacy.key";
	public static final String UPDATED_KEY = "server.encryption.key";
	
	/**
	 * Both secrets are read once, when the class is initialised, so later property changes are not
	 * seen.
	 */
	private static final String legacy_secret_key = ServerPropertiesUtil.getInstance().getProperty(LEGACY_KEY);
	private static final String updated_secret_key = ServerPropertiesUtil.getInstance().getProperty(UPDATED_KEY);

	private EncryptDecryptText() {
		//All methods are static methods;
	}

    /**
     * Encrypts the given text with the updated key and marks it with the key prefix.
     *
     * @param plain
     *            the plain string.
     * @return the encrypted string.
     */

    public static String encryptText( String plain ) {
    	if(plain != null) {
    		return keyPrefix + new String(Base64Coder.encode(encryptBytes(EncodeUtils.getBytes(plain))));
    	}
    	else {
    		return null;
    	}
    }

    /**
     * Decrypts with the updated key when the text carries the key prefix,
     * otherwise with the legacy key.
     */
    
    public static String decryptText(String encrypted) {
    	try {
    		if(encrypted == null) {
    			return encrypted;
    		}
    		
    		byte[] pw;
			if(encrypted.startsWith(keyPrefix)) {
				// String.replace removes every occurrence of the marker, not only the leading one.
				encrypted = encrypted.replace(keyPrefix, "");
				pw = EncodeUtils.getBytes(updated_secret_key);
			} else {
				pw = EncodeUtils.getBytes(legacy_secret_key);
			}
			
			// The plain bytes become a String using the platform default charset.
			return  new String(decryptBytes(Base64Coder.decode(encrypted), pw));
			
		} catch (IllegalArgumentException e) {
			// Returns the input as given, with the marker already removed if it was present.
			LOGGER.info("Given encrypted text is not Base64 compatible, it seems plain text", e);
			return encrypted;
		} catch (Exception e) {
			LOGGER.error("Exception caught while decrypting data - ", e);
			return encrypted;
		}
		
	}    
    public static byte[] encryptBytes(final byte[] plainBytes) {
    	try {
	    	byte[] result;
	    	MessageDigest shaDigest = MessageDigest.getInstance("SHA-256");
			byte[] pw = EncodeUtils.getBytes(updated_secret_key);
	
			// Each round hashes the previous value followed by the salt; after the first round pw
			// is a 32-byte digest.
			for (int i = 0; i < iterationCount; i++) {
				byte[] saltedData = new byte[pw.length + salt.length];
				System.arraycopy(pw, 0, saltedData, 0, pw.length);
				System.arraycopy(salt, 0, saltedData, pw.length, salt.length);
				// In decryptBytes this clears the caller's array on the first round.
				Arrays.fill(pw, (byte) 0);
				shaDigest.reset();
				pw = shaDigest.digest(saltedData);
				Arrays.fill(saltedData, (byte) 0);
			}
	
			byte[] key = new byte[16];
			byte[] iv = new byte[16];
			// The first 16 digest bytes become the AES-128 key and the last 16 become the IV.
			System.arraycopy(pw, 0, key, 0, 16);
			System.arraycopy(pw, 16, iv, 0, 16);
			Arrays.fill(pw, (byte) 0);
	
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
	
			// SecretKeySpec and IvParameterSpec keep their own copies, so clearing these arrays
			// leaves the initialised cipher unaffected.
			Arrays.fill(key, (byte) 0);
			Arrays.fill(iv, (byte) 0);
	
			result = cipher.doFinal(plainBytes);
			return result;
		} catch (Exception e) {
			LOGGER.error("Exception caught while encrypting data ", e);
			throw new IllegalStateException("Unable to encrypt data", e);
		}
    }

    /**
     * Derives the key and IV exactly as encryptBytes does; a null pw falls back to the updated
     * secret.
     */
    public static byte[] decryptBytes(final byte[] encryptedBytes, byte[] pw) {
    	try {
			byte[] result;
			MessageDigest shaDigest = MessageDigest.getInstance("SHA-256");
	
			//Caution : pw is directly used and being overwritten
			if(pw == null) {
				pw = EncodeUtils.getBytes(updated_secret_key);
			}
			
			for (int i = 0; i < iterationCount; i++) {
				byte[] saltedData = new byte[pw.length + salt.length];
				System.arraycopy(pw, 0, saltedData, 0, pw.length);
				System.arraycopy(salt, 0, saltedData, pw.length, salt.length);
				Arrays.fill(pw, (byte) 0);
				shaDigest.reset();
				pw = shaDigest.digest(saltedData);
				Arrays.fill(saltedData, (byte) 0);
			}
	
			byte[] key = new byte[16];
			byte[] iv = new byte[16];
			System.arraycopy(pw, 0, key, 0, 16);
			System.arraycopy(pw, 16, iv, 0, 16);
			Arrays.fill(pw, (byte) 0);
	
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
	
			Arrays.fill(key, (byte) 0);
			Arrays.fill(iv, (byte) 0);
	
			result = cipher.doFinal(encryptedBytes);
	
			return result;
		} catch (Exception ex) {
			LOGGER.error("Exception caught while decrypting data ", ex);
			// On failure the ciphertext itself is returned, so decryptText then turns ciphertext
			// bytes into a String.
			return encryptedBytes;
		}
	}

 
}
