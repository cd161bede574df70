/*
 * Produces a lowercase hexadecimal SHA-256 digest of a string through the public one-argument
 * digest, which delegates to private overloads for hashing and hex formatting. Blank input returns
 * an empty string without hashing.
 */
package com.solvavo.middleware.utilities;

import com.wellato.mobilefabric.temenos.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang3.StringUtils;

public final class DigestUtil {
	private static final Logger LOGGER = Logger.getLogger(DigestUtil.class);
	
	private static final String DIGEST_ALGORITHM  = "SHA-256";
	
	public static String digest(String plainText) {
		return digest(plainText, DIGEST_ALGORITHM);
	}
	
	private static String digest(String plainText,  String algorithm) {
		
		if(StringUtils.isBlank(plainText)) {
			return StringUtils.EMPTY;
		}
		
		byte[] mdbytes = digest(EncodeUtils.getBytes(plainText), algorithm);
		
		StringBuilder hexString = new StringBuilder();
	    	for (byte mdbyte : mdbytes) {
	        	// Masking with 0xff turns a negative byte into 0 to 255, so -1 becomes "ff".
	        	// Values below 16 give one digit, so 10 gives "a", which is padded to "0a". This
	        	// keeps two characters per byte, 64 in all for SHA-256.
	        	String hex=Integer.toHexString(0xff & mdbyte);
	        	if(hex.length()==1) {
				hexString.append('0');
			}
	        	hexString.append(hex);
	    	}
	    return hexString.toString();
	}
	
	private static byte[] digest(byte[] dataBytes, String algorithm) {
		
		// Stays empty if the algorithm is unavailable, so the caller returns an empty string after
		// the error is logged.
		byte[] mdbytes = new byte[0];
		
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(dataBytes, 0, dataBytes.length);
			mdbytes = md.digest();
		} catch (NoSuchAlgorithmException e) {
			LOGGER.E().errorLog(Logger.T,e.getMessage(),e);
		} 
		return mdbytes;
	}

	private DigestUtil() { }
}
