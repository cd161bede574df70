package com.wellato.adapter.commons.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Decrypts the values adapters hand out in URLs and headers (e.g. the file service tokens). A value
 * is "{ServerAES}" (optional) followed by the base64 of AES/CBC/PKCS5 cipher text; key and IV are the
 * two halves of SHA-256 applied 1000 times to the security key followed by eight zero bytes, as the
 * server's own encryption makes them (com.solvavo.middleware.common.EncryptDecryptText.encryptText).
 * The security key is set once at start up ({@link #setSecurityKey}).
 */
public final class EncryptDecryptText {

    private static final Logger LOGGER = LogManager.getLogger(EncryptDecryptText.class);
    private static final String PREFIX = "{ServerAES}";
    private static final EncryptDecryptText INSTANCE = new EncryptDecryptText();

    private static volatile String securityKey;

    private EncryptDecryptText() {
    }

    public static void setSecurityKey(String key) {
        securityKey = key;
    }

    public static EncryptDecryptText getInstance() {
        return INSTANCE;
    }

    /**
     * The plain text of an encrypted value; null when the value is blank, no security key is set or
     * the value cannot be decrypted (plain text is never passed through).
     */
    public String decryptText(String encrypted) {
        String key = securityKey;
        if (StringUtils.isBlank(encrypted) || StringUtils.isEmpty(key)) {
            return null;
        }
        String body = encrypted.startsWith(PREFIX) ? encrypted.substring(PREFIX.length()) : encrypted;
        byte[] keyAndIv = derive(key);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 16, "AES"),
                    new IvParameterSpec(keyAndIv, 16, 16));
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(body.trim()));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LOGGER.debug("Value could not be decrypted", e);
            return null;
        } finally {
            Arrays.fill(keyAndIv, (byte) 0);
        }
    }

    private static byte[] derive(String key) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] digest = key.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < 1000; i++) {
                sha.reset();
                sha.update(digest);
                digest = sha.digest(new byte[8]);
            }
            return digest;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }
}
