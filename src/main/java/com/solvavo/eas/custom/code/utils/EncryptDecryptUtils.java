package com.solvavo.eas.custom.code.utils;

import org.apache.commons.lang3.StringUtils;

import com.solvavo.middleware.common.EncryptDecryptText;

/**
 * Encrypts short values (download cache keys) into tokens that can stand in a URL path: the
 * server's AES text encryption, with its Base64 made URL safe ('-' and '_' instead of '+' and '/',
 * no padding).
 */
public final class EncryptDecryptUtils {

    private static final String AES_PREFIX = "{ServerAES}";

    private EncryptDecryptUtils() {
    }

    /** The URL-safe token of the text, or null for null. */
    public static String encrypt(String plainText) {
        String encrypted = EncryptDecryptText.encryptText(plainText);
        if (encrypted == null) {
            return null;
        }
        String base64 = StringUtils.removeStart(encrypted, AES_PREFIX);
        return StringUtils.stripEnd(base64.replace('+', '-').replace('/', '_'), "=");
    }

    /** The text of a token made by {@link #encrypt(String)}; null when it cannot be decrypted. */
    public static String decrypt(String token) {
        if (StringUtils.isBlank(token)) {
            return null;
        }
        StringBuilder base64 = new StringBuilder(token.replace('-', '+').replace('_', '/'));
        while (base64.length() % 4 != 0) {
            base64.append('=');
        }
        String plain = EncryptDecryptText.decryptText(AES_PREFIX + base64);
        // decryptText hands back its input when it cannot decrypt it
        return plain == null || plain.startsWith(AES_PREFIX) ? null : plain;
    }
}
