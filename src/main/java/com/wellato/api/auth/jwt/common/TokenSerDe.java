/*
 * Turns compact JWT text into a Token, and signs header and claim maps back into compact text.
 * deserializeToken strips an optional Bearer prefix and splits the text on dots. It decodes the
 * header and claims as JSON maps and keeps the signing input and raw signature bytes for a later
 * verification. serializeToken encodes both maps and signs them with the RSA algorithm that
 * javaAlgorithm picks from the header's "alg". It then appends the unpadded signature. Both
 * directions share one Gson instance.
 */
package com.wellato.api.auth.jwt.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.wellato.api.auth.exceptions.InvalidTokenException;
import com.wellato.api.common.IToken;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Reads and writes compact JWTs (base64url header.claims.signature). Reading does not check the
 * signature: the gateway does that with the stored keys before it trusts a token.
 */
public final class TokenSerDe {

    // Whole numbers stay Long (a "_puid" of 42 reads back as 42, not 42.0).
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();
    /**
     * Makes Gson return a Map<String, Object>, with nested objects as maps and arrays as lists,
     * rather than a typed bean.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {
    }.getType();

    private TokenSerDe() {
    }

    /**
     * @throws InvalidTokenException when the text is not a compact JWT with JSON header and claims
     */
    public static Token deserializeToken(String token) throws InvalidTokenException {
        if (StringUtils.isBlank(token)) {
            throw new InvalidTokenException("Token is blank");
        }
        // The prefix match ignores case after trimming, so "  bearer abc.def.ghi " becomes
        // "abc.def.ghi".
        String text = token.trim();
        if (StringUtils.startsWithIgnoreCase(text, "Bearer ")) {
            text = text.substring("Bearer ".length()).trim();
        }
        // The -1 limit keeps trailing empty parts: "a.b." gives three parts with an empty
        // signature and passes, while "a.b" gives two and is rejected.
        String[] parts = text.split("\\.", -1);
        if (parts.length != 3) {
            throw new InvalidTokenException("Token does not have three parts");
        }
        try {
            // Gson returns null for empty or literal-null JSON, so the check below is needed. JSON
            // that is not an object, such as an array, throws JsonParseException instead.
            Map<String, Object> header = GSON.fromJson(decodeText(parts[0]), MAP_TYPE);
            Map<String, Object> claims = GSON.fromJson(decodeText(parts[1]), MAP_TYPE);
            if (header == null || claims == null) {
                throw new InvalidTokenException("Token header or claims are empty");
            }
            // An empty third part becomes a zero-length signature instead of going through the
            // decoder.
            byte[] signature = parts[2].isEmpty() ? new byte[0] : Base64.getUrlDecoder().decode(parts[2]);
            // The signing input keeps the received base64url text, because re-encoding the parsed
            // maps could change the bytes that the signature covers.
            return new Token(header, claims, parts[0] + "." + parts[1], signature);
        } catch (IllegalArgumentException | JsonParseException e) {
            throw new InvalidTokenException("Token is not valid base64url JSON", e);
        }
    }

    /**
     * Signs the header and claims with the private key (the header's "alg" picks the algorithm:
     * RS256, RS384 or RS512).
     */
    public static String serializeToken(Map<String, Object> header, Map<String, Object> claims, PrivateKey key)
            throws GeneralSecurityException {
        String signingInput = encodeText(GSON.toJson(header)) + "." + encodeText(GSON.toJson(claims));
        // A header without "alg" gives the text "null", which javaAlgorithm rejects with
        // GeneralSecurityException.
        Signature signature = Signature.getInstance(javaAlgorithm(String.valueOf(header.get("alg"))));
        signature.initSign(key);
        // Base64url output is pure ASCII, so these bytes match the text exactly.
        signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
        return signingInput + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign());
    }

    /**
     * The JCA name of a JWS algorithm; only the RSA ones are accepted.
     *
     * @throws GeneralSecurityException for any other algorithm (including "none")
     */
    public static String javaAlgorithm(String jwsAlgorithm) throws GeneralSecurityException {
        // Matching is exact and case-sensitive, so "rs256" is rejected like any other unknown
        // name.
        if ("RS256".equals(jwsAlgorithm)) {
            return "SHA256withRSA";
        }
        if ("RS384".equals(jwsAlgorithm)) {
            return "SHA384withRSA";
        }
        if ("RS512".equals(jwsAlgorithm)) {
            return "SHA512withRSA";
        }
        throw new GeneralSecurityException("Unsupported token algorithm: " + jwsAlgorithm);
    }

    private static String decodeText(String part) {
        return new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8);
    }

    private static String encodeText(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A read token: header, claims, and what its signature covers.
     */
    public static final class Token implements IToken {

        private final Map<String, Object> header;
        private final Map<String, Object> claims;
        private final String signingInput;
        private final byte[] signature;

        Token(Map<String, Object> header, Map<String, Object> claims, String signingInput, byte[] signature) {
            // The maps are copied into insertion-ordered maps and wrapped read-only, so getClaims
            // callers cannot change the top-level claims.
            this.header = Collections.unmodifiableMap(new LinkedHashMap<>(header));
            this.claims = Collections.unmodifiableMap(new LinkedHashMap<>(claims));
            this.signingInput = signingInput;
            // The signature is cloned here and again in getSignature, so neither the caller's
            // array nor a returned one can alter the stored bytes.
            this.signature = signature.clone();
        }

        @Override
        public Object getClaim(String name) {
            return claims.get(name);
        }

        @Override
        public Map<String, Object> getClaims() {
            return claims;
        }

        @Override
        public String getId() {
            // Returns null when absent, otherwise toString, so a numeric jti of 7 reads as "7".
            return text(claims.get("jti"));
        }

        @Override
        public String getUserId() {
            return text(claims.get("sub"));
        }

        @Override
        public long getPuid() {
            // Gson stores whole numbers as Long, so 42 returns directly and 42.9 truncates to 42.
            // The text "42" is parsed to 42, while "abc" or an absent claim gives 0.
            Object puid = claims.get("_puid");
            if (puid instanceof Number) {
                return ((Number) puid).longValue();
            }
            return NumberUtils.toLong(text(puid), 0L);
        }

        private static String text(Object value) {
            return value == null ? null : value.toString();
        }

        public Object getHeader(String name) {
            return header.get(name);
        }

        public String getSigningInput() {
            return signingInput;
        }

        public byte[] getSignature() {
            return signature.clone();
        }
    }
}
