package com.wellato.api.gateway;

import com.wellato.api.auth.common.Integrity;
import com.wellato.api.auth.common.ResultCode;
import com.wellato.api.auth.jwt.common.TokenSerDe;
import com.wellato.api.common.IToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The signed-in user of one request, read from an authorization token that
 * {@link GatewayHelper#createGateway} has checked (signature with a stored key, expiry).
 *
 * Claims read: "sub" user id, "_app" app id (with "_app_name" and
 * "_app_baseid"), "_puid" numeric user id, "email", "given_name",
 * "family_name"; "_prov" maps each identity provider to its "security" attributes (backend tokens)
 * and "profile" attributes; "_perms" maps resource paths to the allowed methods ("*" for all);
 * "_ik" is the base64 key for request and response integrity (HMAC-SHA256), and its presence
 * makes integrity checks required.
 */
public class Gateway {

    static final String CLAIM_USER_ID = "sub";
    static final String CLAIM_APP_ID = "_app";
    static final String CLAIM_APP_NAME = "_app_name";
    static final String CLAIM_APP_BASE_ID = "_app_baseid";
    static final String CLAIM_EMAIL = "email";
    static final String CLAIM_FIRST_NAME = "given_name";
    static final String CLAIM_LAST_NAME = "family_name";
    static final String CLAIM_PROVIDERS = "_prov";
    static final String CLAIM_PERMISSIONS = "_perms";
    static final String CLAIM_INTEGRITY_KEY = "_ik";

    private static final String HMAC = "HmacSHA256";

    private final GatewayConfig gatewayConfig;
    private final TokenSerDe.Token token;
    private final String requestId;

    Gateway(GatewayConfig gatewayConfig, TokenSerDe.Token token, String requestId) {
        this.gatewayConfig = gatewayConfig;
        this.token = token;
        this.requestId = requestId;
    }

    /**
     * The same checked token for another request.
     */
    Gateway forRequest(String otherRequestId) {
        return new Gateway(gatewayConfig, token, otherRequestId);
    }

    public GatewayConfig getGatewayConfig() {
        return gatewayConfig;
    }

    public String getRequestId() {
        return requestId;
    }

    public IToken getClaimsToken() {
        return token;
    }

    public String getUserId() {
        return claimText(CLAIM_USER_ID);
    }

    public String getAppId() {
        return claimText(CLAIM_APP_ID);
    }

    public String getEmailId() {
        return claimText(CLAIM_EMAIL);
    }

    public String getFirstName() {
        return claimText(CLAIM_FIRST_NAME);
    }

    public String getLastName() {
        return claimText(CLAIM_LAST_NAME);
    }

    /**
     * @return the "_puid" claim, 0 when the token has none or it is not a number
     */
    public long getPUID() {
        return token.getPuid();
    }

    /**
     * The app of the token: "app_id" (the "_app" claim), plus "app_name" and "baseid" from the
     * "_app_name" and "_app_baseid" claims when present.
     *
     * @throws GatewayException when the token names no app
     */
    public Map<String, Object> getAppAttributes() throws GatewayException {
        String appId = getAppId();
        if (StringUtils.isBlank(appId)) {
            throw error(ResultCode.FAILURE_PERMISSION_DENIED, 401, "The token names no app", null);
        }
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("app_id", appId);
        attributes.put("app_name", claimText(CLAIM_APP_NAME));
        attributes.put("baseid", claimText(CLAIM_APP_BASE_ID));
        return attributes;
    }

    /**
     * The security attributes (backend tokens) the identity provider gave at sign-in.
     *
     * @param refresh true asks for fresh values; the token holds the values of its sign-in, so a
     *        refresh gives the same values until the client signs in again
     * @throws GatewayException when the token has no attributes for the provider
     */
    public Map<String, Object> getSecurityAttributes(String providerName, boolean refresh) throws GatewayException {
        return providerAttributes(providerName, "security");
    }

    /**
     * The user profile the identity provider gave at sign-in.
     *
     * @throws GatewayException when the token has no attributes for the provider
     */
    public Map<String, Object> getUserAttributes(String providerName) throws GatewayException {
        return providerAttributes(providerName, "profile");
    }

    /**
     * True when a "_perms" entry covers the resource (the same path or a parent path) and lists
     * the method, case-insensitively, or "*".
     */
    public boolean hasPermission(String resourcePath, String requestedPerm) throws GatewayException {
        if (StringUtils.isBlank(resourcePath)) {
            return false;
        }
        Object permissions = token.getClaim(CLAIM_PERMISSIONS);
        if (!(permissions instanceof Map)) {
            return false;
        }
        String path = StringUtils.removeEnd(resourcePath, "/");
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) permissions).entrySet()) {
            String granted = StringUtils.removeEnd(String.valueOf(entry.getKey()), "/");
            boolean covers = path.equals(granted) || path.startsWith(granted + "/");
            if (covers && allowsMethod(entry.getValue(), requestedPerm)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the token carries an integrity key.
     */
    public boolean isIntegrityCheckOrEncryptionRequired() {
        return StringUtils.isNotBlank(claimText(CLAIM_INTEGRITY_KEY));
    }

    /**
     * Checks the integrity header of a request: base64 HMAC-SHA256 of the body with the
     * token's integrity key. Multipart and binary bodies are not hashed (only a header must be
     * present) and are handed on unread. Without an integrity key in the token the check passes.
     *
     * @return the result; its stream gives the body
     */
    public Integrity checkRequestIntegrity(String integrityHeader, InputStream body, boolean binary)
            throws GatewayException {
        if (!isIntegrityCheckOrEncryptionRequired()) {
            return new Integrity(null, true, body);
        }
        if (binary) {
            return new Integrity(integrityHeader, StringUtils.isNotBlank(integrityHeader), body);
        }
        byte[] bytes;
        try {
            bytes = body == null ? new byte[0] : IOUtils.toByteArray(body);
        } catch (IOException e) {
            throw error(ResultCode.FAILURE_INTEGRITY_CHECK, 400, "Unable to read the request body", e);
        }
        String expected = hmac(ResultCode.FAILURE_INTEGRITY_CHECK, bytes);
        boolean passed = integrityHeader != null && MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.US_ASCII), integrityHeader.trim().getBytes(StandardCharsets.US_ASCII));
        return new Integrity(expected, passed, new ByteArrayInputStream(bytes));
    }

    /**
     * The integrity header of a response: base64 HMAC-SHA256, with the token's integrity key,
     * of the request's integrity header followed by the body, so the response is tied to its
     * request.
     */
    public Integrity generateResponseIntegrity(String requestIntegrityHeader, byte[] body, String mimeType)
            throws GatewayException {
        byte[] prefix = StringUtils.defaultString(requestIntegrityHeader).getBytes(StandardCharsets.US_ASCII);
        byte[] content = body == null ? new byte[0] : body;
        byte[] signed = new byte[prefix.length + content.length];
        System.arraycopy(prefix, 0, signed, 0, prefix.length);
        System.arraycopy(content, 0, signed, prefix.length, content.length);
        return new Integrity(hmac(ResultCode.FAILURE_GENERATE_INTEGRITY_HEADER, signed), true,
                new ByteArrayInputStream(content));
    }

    /**
     * The integrity header of a response whose body is passed through unread: the HMAC
     * covers only the request's integrity header.
     */
    public Integrity generateResponseIntegrity(String requestIntegrityHeader, String mimeType, boolean passThrough)
            throws GatewayException {
        return generateResponseIntegrity(requestIntegrityHeader, new byte[0], mimeType);
    }

    private Map<String, Object> providerAttributes(String providerName, String kind) throws GatewayException {
        Object providers = token.getClaim(CLAIM_PROVIDERS);
        if (providers instanceof Map && providerName != null) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) providers).entrySet()) {
                if (providerName.equalsIgnoreCase(String.valueOf(entry.getKey())) && entry.getValue() instanceof Map) {
                    Object attributes = ((Map<?, ?>) entry.getValue()).get(kind);
                    if (attributes instanceof Map) {
                        Map<String, Object> result = new LinkedHashMap<>();
                        for (Map.Entry<?, ?> attribute : ((Map<?, ?>) attributes).entrySet()) {
                            result.put(String.valueOf(attribute.getKey()), attribute.getValue());
                        }
                        return result;
                    }
                    return Collections.emptyMap();
                }
            }
        }
        throw error(ResultCode.FAILURE_PERMISSION_DENIED, 401,
                "No attributes for identity provider " + providerName, null);
    }

    private static boolean allowsMethod(Object methods, String requestedPerm) {
        if (methods instanceof Collection) {
            for (Object method : (Collection<?>) methods) {
                if ("*".equals(String.valueOf(method)) || String.valueOf(method).equalsIgnoreCase(requestedPerm)) {
                    return true;
                }
            }
            return false;
        }
        return methods != null
                && ("*".equals(methods.toString()) || methods.toString().equalsIgnoreCase(requestedPerm));
    }

    private String hmac(ResultCode failure, byte[] content) throws GatewayException {
        String key = claimText(CLAIM_INTEGRITY_KEY);
        if (StringUtils.isBlank(key)) {
            throw error(failure, 400, "The token has no integrity key", null);
        }
        try {
            Mac mac = Mac.getInstance(HMAC);
            mac.init(new SecretKeySpec(Base64.getDecoder().decode(key), HMAC));
            return Base64.getEncoder().encodeToString(mac.doFinal(content));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw error(failure, 400, "Invalid integrity key", e);
        }
    }

    private GatewayException error(ResultCode code, int status, String details, Throwable cause) {
        return new com.wellato.api.gateway.exception.GatewayException(
                Error.create(null, code, details, status, requestId, cause));
    }

    private String claimText(String name) {
        Object value = token.getClaim(name);
        return value == null ? null : value.toString();
    }
}
