/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding using a raw key and IV supplied by the
 * caller, and carries ciphertext as Base64 text; both sides must use the same key bytes and IV.
 */
package com.wellato.util;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class AESencrp {
	public static String encryptStrong(String Data,IvParameterSpec ivSpec,byte[] keyValueStrong) throws Exception {
	      Key key = generateStrongKey(keyValueStrong);
	      Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
	      c.init(Cipher.ENCRYPT_MODE, key, ivSpec);
	      // Text bytes use the platform default charset, and decryptStrong uses the same default
	      // to rebuild the string.
	      byte[] encVal=c.doFinal(Data.getBytes());
	      String encryptedValue=new BASE64Encoder().encode(encVal);
	      return encryptedValue;      
	}
	public static String decryptStrong(String encryptedData,IvParameterSpec ivSpec,byte[] keyValueStrong) throws Exception {
	      Key key = generateStrongKey(keyValueStrong);
	      Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
	      c.init(Cipher.DECRYPT_MODE, key, ivSpec);
	      byte[] decordedValue=new BASE64Decoder().decodeBuffer(encryptedData);
	      byte[] decValue=null; 
	      try{
	    	  // A failure here, such as bad padding from a wrong key or IV, is swallowed and a
	    	  // single space is returned instead.
	    	  decValue = c.doFinal(decordedValue);
	      }catch(Exception e){ 
	    	  decValue=null;
	      }
	      String decryptedValue = "";
	      if (decValue!=null){
	    	  decryptedValue = new String(decValue);
	      }else{
	    	  decryptedValue = new String(" ");
	      }
	      return decryptedValue;
	      
	}
	private static Key generateStrongKey(byte[] keyValueStrong) throws Exception {
	      Key key = new SecretKeySpec(keyValueStrong,"AES");
	      return key;
	}

}
