/*
 * Checks incoming signed tokens and builds per-user gateways from them. It also creates the signed
 * tokens, RSA key pairs and trusted-server URLs used for server-to-server calls. In createGateway,
 * a token that misses the cache is parsed by TokenSerDe, then its signature is checked against a
 * key found in the database, then its times are checked; only then is a Gateway built and cached.
 * All callers share the static token cache. Failures surface as GatewayException carrying a result
 * code and an HTTP-like status: 401 for bad tokens, 500 for configuration, database or
 * key-generation problems.
 */
package com.wellato.api.gateway;

import com.wellato.api.auth.common.ResultCode;
import com.wellato.api.auth.exceptions.InvalidTokenException;
import com.wellato.api.auth.jwt.common.TokenSerDe;
import com.wellato.api.gateway.util.ServiceType;
import com.wellato.api.security.KonyJWTTokenSigningKeyInfo;
import com.wellato.middleware.dbcommons.DAOFactory;
import com.wellato.middleware.dbcommons.dao.TokenKeyStoreDAO;
import com.wellato.middleware.dbcommons.entity.TokenKeyStore;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes gateway configurations and gateways, and the tokens and keys of server-to-server calls.
 *
 * A gateway is made only for a token whose RS256/RS384/RS512 signature checks out against a key of
 * server_token_signing_key_store (found by the token's "kid" = pubkey_hash, else by its "iss" =
 * acs_name) and that has not expired ("exp", "nbf", one minute of clock skew). Checked tokens are
 * cached for IDENTITY_SESSION_TOKEN_CACHE_DURATION_MINS, never past their expiry.
 */
public final class GatewayHelper {

    private static final Logger LOGGER = LogManager.getLogger(GatewayHelper.class);

    /**
     * Tolerance in seconds applied to both "exp" and "nbf", and also added to the cache deadline
     * that verifyTimes returns.
     */
    private static final long CLOCK_SKEW_SECONDS = 60;
    /**
     * Lifetime of tokens made by generateKonyToken; with the skew a receiver applies, they may be
     * accepted up to a minute longer.
     */
    private static final long SERVER_TOKEN_LIFETIME_SECONDS = 300;
    private static final String ENGAGEMENT_CONTEXT = "/kpns";

    /**
     * Keyed by the raw token text and shared by all tenants and threads; entries hold their own
     * deadline in epoch milliseconds.
     */
    private static final Map<String, CachedGateway> TOKEN_CACHE = new ConcurrentHashMap<>();

    private GatewayHelper() {
    }

    /**
     * Same as the four-argument form with no cache director.
     */
    public static GatewayConfig createGatewayConfig(ServiceType serviceType, String tenantId,
            Map<String, String> configParams) throws GatewayException {
        return createGatewayConfig(serviceType, tenantId, configParams, null);
    }

    /**
     * @param cacheDirector the tenant's cache director, kept on the config (may be null)
     * @throws GatewayException when the service type is missing
     */
    public static GatewayConfig createGatewayConfig(ServiceType serviceType, String tenantId,
            Map<String, String> configParams, Object cacheDirector) throws GatewayException {
        // Only the service type is required; a null tenant id or parameter map is passed on to the
        // config as given.
        if (serviceType == null) {
            throw new com.wellato.api.gateway.exception.GatewayException(Error.create(null, ResultCode.FAILURE_CONFIGURATION,
                    "No service type for tenant " + tenantId, 500, null, null));
        }
        return new GatewayConfig(serviceType, tenantId, configParams, cacheDirector);
    }

    /**
     * Checks the authorization token (see the class comment) and returns the gateway of its user.
     *
     * @throws GatewayException (status 401) when the token is missing, unreadable, not signed by a
     *         stored key or expired; (status 500) without a configuration
     */
    public static Gateway createGateway(GatewayConfig gatewayConfig, String authToken, String requestId)
            throws GatewayException {
        if (gatewayConfig == null) {
            throw new com.wellato.api.gateway.exception.GatewayException(Error.create(null, ResultCode.FAILURE_CONFIGURATION,
                    "No gateway configuration", 500, requestId, null));
        }
        if (StringUtils.isBlank(authToken)) {
            throw invalidSession("No authorization token", requestId, null);
        }
        long now = System.currentTimeMillis();
        CachedGateway cached = TOKEN_CACHE.get(authToken);
        // A hit needs a live entry and the same tenant (null counts as empty), so one token cannot
        // be reused across tenants. On any miss the token is fully re-checked and the put below
        // replaces the old entry.
        if (cached != null && cached.expiresAt > now && cached.tenantId().equals(tenantOf(gatewayConfig))) {
            // The cached gateway is reused, with the current request id handed to forRequest.
            return cached.gateway.forRequest(requestId);
        }
        TokenSerDe.Token token;
        try {
            token = TokenSerDe.deserializeToken(authToken);
        } catch (InvalidTokenException e) {
            throw invalidSession(e.getMessage(), requestId, e);
        }
        // Signature comes before times, so an expired token signed with an unknown key is reported
        // as a signature failure.
        verifySignature(token, requestId);
        long expiresAt = verifyTimes(token, requestId);
        Gateway gateway = new Gateway(gatewayConfig, token, requestId);
        long cacheMillis = TimeUnit.MINUTES.toMillis(gatewayConfig.getTokenCacheDurationMins());
        if (cacheMillis > 0) {
            // The entry lives until the earlier of token expiry plus skew and the configured
            // duration. Example: exp 1,000 s gives 1,060,000 ms; with now 900,000 ms and 30
            // minutes (1,800,000 ms), the deadline is min(1,060,000, 2,700,000) = 1,060,000. A
            // duration of zero or less disables caching.
            TOKEN_CACHE.put(authToken, new CachedGateway(gateway, Math.min(expiresAt, now + cacheMillis)));
        }
        // Stale entries are swept only on this path, after a successful full check; cache hits and
        // failures leave them in place.
        removeExpired(now);
        return gateway;
    }

    /**
     * Forgets a checked token (sign-out), so the next request with it is checked again.
     */
    public static void cleanupTokenInGatewayCache(String authToken) {
        if (authToken != null) {
            TOKEN_CACHE.remove(authToken);
        }
    }

    /**
     * The admin URL of the trusted (identity) server of an environment: the TRUST_AUTH_URL with
     * its "{tenant}"/"{host}" and "{env}" placeholders filled in, without a trailing slash.
     */
    public static String getTrustedServerUrl(String trustedAuthUrl, String hostName, String environmentId)
            throws GatewayException {
        if (StringUtils.isBlank(trustedAuthUrl)) {
            throw new com.wellato.api.gateway.exception.GatewayException(Error.create(null, ResultCode.FAILURE_CONFIGURATION,
                    "No trusted auth URL", 500, null, null));
        }
        // Both "{tenant}" and "{host}" take the host name; missing values become empty text.
        // Example: " a/{env}/ " with env "dev" gives "a/dev".
        String url = trustedAuthUrl.trim()
                .replace("{tenant}", StringUtils.defaultString(hostName))
                .replace("{host}", StringUtils.defaultString(hostName))
                .replace("{env}", StringUtils.defaultString(environmentId));
        // Only one trailing slash is removed.
        return StringUtils.removeEnd(url, "/");
    }

    /**
     * The engagement (push) service next to the trusted server: its URL plus "/kpns".
     */
    public static String getTrustedEngagementUrl(String trustedAuthUrl, String hostName, String environmentId)
            throws GatewayException {
        // Placeholder and null handling are those of getTrustedServerUrl, which also throws when
        // the URL is blank.
        return getTrustedServerUrl(trustedAuthUrl, hostName, environmentId) + ENGAGEMENT_CONTEXT;
    }

    /**
     * A short-lived (5 minutes) token of this server for a server-to-server call, signed RS256 with
     * the stored private key. "iss" is the key's ACS name, "kid" its public key hash and "_issmeta"
     * the URL where the receiver finds the public key (server URL + metadata path + ACS name).
     */
    public static String generateKonyToken(KonyJWTTokenSigningKeyInfo keyInfo, String trustedServerUrl,
            String metadataPrefix) throws GatewayException {
        if (keyInfo == null || StringUtils.isBlank(keyInfo.getPrivateKey())) {
            throw new com.wellato.api.gateway.exception.GatewayException(Error.create(null, ResultCode.FAILURE_TOKEN_GENERATION,
                    "No signing key", 500, null, null));
        }
        try {
            PrivateKey privateKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(pemBytes(keyInfo.getPrivateKey())));
            // JWT times are in seconds, so milliseconds are divided by 1000.
            long now = System.currentTimeMillis() / 1000;
            // LinkedHashMap keeps insertion order, so header fields and claims are handed to the
            // serializer in the order written here.
            Map<String, Object> header = new LinkedHashMap<>();
            header.put("alg", "RS256");
            header.put("typ", "JWT");
            // The kid lets the receiver find the key by public key hash first, as findKey does on
            // this side.
            header.put("kid", keyInfo.getPublicKeyhash());
            Map<String, Object> claims = new LinkedHashMap<>();
            claims.put("iss", keyInfo.getAcsName());
            // Parts are joined with no separator and null parts become empty. Example: URL "S",
            // prefix "/m/", ACS "a" gives "S/m/a".
            claims.put("_issmeta", StringUtils.defaultString(trustedServerUrl) + StringUtils.defaultString(metadataPrefix)
                    + keyInfo.getAcsName());
            claims.put("iat", now);
            claims.put("exp", now + SERVER_TOKEN_LIFETIME_SECONDS);
            return TokenSerDe.serializeToken(header, claims, privateKey);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new com.wellato.api.gateway.exception.GatewayException(Error.create(null, ResultCode.FAILURE_TOKEN_GENERATION,
                    "Unable to sign the server token", 500, null, e));
        }
    }

    /**
     * A new RSA 2048 key pair for the ACS (PEM texts, public key hash, metadata) to store in
     * server_token_signing_key_store.
     *
     * @param asCertificate true to store the public key as a self-signed X.509 certificate (valid
     *        ten years), false as a PEM public key
     */
    public static KonyJWTTokenSigningKeyInfo generateTokenSigningKey(String acsName, boolean asCertificate)
            throws GatewayException {
        if (StringUtils.isBlank(acsName)) {
            throw new com.wellato.api.gateway.exception.GatewayException(Error.create(null, ResultCode.FAILURE_TOKEN_GENERATION,
                    "No ACS name for the signing key", 500, null, null));
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            // The hash is taken over the encoded public key even when a certificate is stored, so
            // the kid is the same in both forms.
            byte[] publicKey = keyPair.getPublic().getEncoded();
            KonyJWTTokenSigningKeyInfo info = new KonyJWTTokenSigningKeyInfo();
            info.setAcsName(acsName);
            info.setPrivateKey(pem("PRIVATE KEY", keyPair.getPrivate().getEncoded()));
            info.setPublicKeyOrCert(asCertificate ? pem("CERTIFICATE", selfSigned(acsName, keyPair))
                    : pem("PUBLIC KEY", publicKey));
            info.setPublicKeyhash(publicKeyHash(publicKey));
            // The metadata is built by plain concatenation. The base64url hash contains no quotes
            // or backslashes, so the JSON stays well formed.
            info.setValidationType("0");
            info.setMetadata("{\"alg\":\"RS256\",\"kty\":\"RSA\",\"kid\":\"" + info.getPublicKeyhash() + "\"}");
            return info;
        } catch (GeneralSecurityException | OperatorCreationException e) {
            throw new com.wellato.api.gateway.exception.GatewayException(Error.create(null, ResultCode.FAILURE_TOKEN_GENERATION,
                    "Unable to generate a signing key", 500, null, e));
        }
    }

    /**
     * Base64url SHA-256 of an encoded public key.
     */
    static String publicKeyHash(byte[] encodedPublicKey) throws GeneralSecurityException {
        // The result is unpadded base64url, 43 characters for a 32-byte digest, and is used as the
        // token "kid".
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(encodedPublicKey));
    }

    private static void verifySignature(TokenSerDe.Token token, String requestId) throws GatewayException {
        TokenKeyStore keyStore;
        try {
            keyStore = findKey(token);
        } catch (SQLException e) {
            // Only database failures are logged here; the rest reach the caller through the
            // exception.
            LOGGER.error("Unable to read the token signing keys", e);
            // A database failure is a server fault (500), not a bad token.
            throw new com.wellato.api.gateway.exception.GatewayException(Error.create(null, ResultCode.FAILURE_TOKEN_SIGNATURE,
                    "Unable to read the token signing keys", 500, requestId, e));
        }
        // A key row without public key text counts as no key.
        if (keyStore == null || StringUtils.isBlank(keyStore.getPublicKey())) {
            throw new com.wellato.api.gateway.exception.GatewayException(Error.create(null, ResultCode.FAILURE_TOKEN_SIGNATURE,
                    "No stored key for the token", 401, requestId, null));
        }
        try {
            // The header "alg" is passed as text; a missing one becomes "null". An unsupported
            // algorithm reaches the catch below as a 401.
            Signature signature = Signature.getInstance(TokenSerDe.javaAlgorithm(String.valueOf(token.getHeader("alg"))));
            signature.initVerify(publicKey(keyStore.getPublicKey()));
            // A JWS signing input is base64url text joined by a dot, so ASCII encoding gives its
            // exact bytes.
            signature.update(token.getSigningInput().getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(token.getSignature())) {
                throw new com.wellato.api.gateway.exception.GatewayException(Error.create(null, ResultCode.FAILURE_TOKEN_SIGNATURE,
                        "Token signature does not match", 401, requestId, null));
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Covers unknown algorithms, unreadable key text and, for certificates, expired or
            // not-yet-valid validity, which publicKey reports as GeneralSecurityException.
            throw new com.wellato.api.gateway.exception.GatewayException(Error.create(null, ResultCode.FAILURE_TOKEN_SIGNATURE,
                    "Token signature cannot be checked: " + e.getMessage(), 401, requestId, e));
        }
    }

    private static TokenKeyStore findKey(TokenSerDe.Token token) throws SQLException {
        TokenKeyStoreDAO dao = DAOFactory.getDAO(TokenKeyStoreDAO.class);
        // Lookup by key hash comes first. A missing, blank or unknown "kid" falls back to the
        // "iss" claim matched by getKeyStoreByTenantId; a missing issuer returns null, which the
        // caller rejects.
        Object kid = token.getHeader("kid");
        if (kid != null && StringUtils.isNotBlank(kid.toString())) {
            TokenKeyStore keyStore = dao.getKeyStoreByPublicKeyHash(kid.toString());
            if (keyStore != null) {
                return keyStore;
            }
        }
        Object issuer = token.getClaim("iss");
        return issuer == null ? null : dao.getKeyStoreByTenantId(issuer.toString());
    }

    /**
     * @return the expiry in milliseconds
     */
    private static long verifyTimes(TokenSerDe.Token token, String requestId) throws GatewayException {
        long nowSeconds = System.currentTimeMillis() / 1000;
        Object exp = token.getClaim("exp");
        // A missing or non-numeric "exp" is rejected, so every token that passes has an expiry.
        if (!(exp instanceof Number)) {
            throw invalidSession("Token has no expiry", requestId, null);
        }
        long expSeconds = ((Number) exp).longValue();
        // Example: at now 1,000, exp 950 passes (1,000 > 1,010 is false), while exp 930 fails
        // (1,000 > 990).
        if (nowSeconds > expSeconds + CLOCK_SKEW_SECONDS) {
            throw invalidSession("Token expired", requestId, null);
        }
        Object nbf = token.getClaim("nbf");
        // "nbf" is optional and ignored when missing or not a number. Example: at now 1,000, nbf
        // 1,050 passes, while nbf 1,070 fails because 1,060 < 1,070.
        if (nbf instanceof Number && nowSeconds + CLOCK_SKEW_SECONDS < ((Number) nbf).longValue()) {
            throw invalidSession("Token not valid yet", requestId, null);
        }
        return TimeUnit.SECONDS.toMillis(expSeconds + CLOCK_SKEW_SECONDS);
    }

    private static PublicKey publicKey(String text) throws GeneralSecurityException {
        // Certificate text is parsed by the X.509 factory and must be within its validity dates;
        // any other text is read as a PEM SubjectPublicKeyInfo RSA key.
        if (text.contains("BEGIN CERTIFICATE")) {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
            certificate.checkValidity();
            return certificate.getPublicKey();
        }
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pemBytes(text)));
    }

    private static byte[] pemBytes(String text) {
        // The armor lines of any upper-case type and all whitespace are removed, leaving one
        // Base64 string for the strict decoder.
        String base64 = text.replaceAll("-----(BEGIN|END) [A-Z ]+-----", "").replaceAll("\\s", "");
        return Base64.getDecoder().decode(base64);
    }

    private static String pem(String type, byte[] der) {
        // Lines of 64 Base64 characters separated by "\n", each armor line followed by a newline.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    private static byte[] selfSigned(String acsName, KeyPair keyPair)
            throws GeneralSecurityException, OperatorCreationException {
        // Characters with meaning in a distinguished name are replaced by "_", so the ACS name
        // stays one CN value when parsed.
        X500Name name = new X500Name("CN=" + acsName.replaceAll("[,=+<>#;\"\\\\]", "_"));
        long now = System.currentTimeMillis();
        // The issuer equals the subject, which makes the certificate self-signed. The serial is
        // the current epoch milliseconds. Validity starts five minutes back, to allow for clock
        // differences, and lasts 3,650 days.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - TimeUnit.MINUTES.toMillis(5)), new Date(now + TimeUnit.DAYS.toMillis(3650)), name,
                keyPair.getPublic());
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer)).getEncoded();
    }

    private static GatewayException invalidSession(String details, String requestId, Throwable cause) {
        return new com.wellato.api.gateway.exception.GatewayException(Error.create(null, ResultCode.FAILURE_SESSION_INVALID, details, 401, requestId,
                cause));
    }

    /**
     * A null tenant becomes empty text, so two null tenants compare as equal on a cache hit.
     */
    private static String tenantOf(GatewayConfig config) {
        return StringUtils.defaultString(config.getTenantId());
    }

    private static void removeExpired(long now) {
        // Entries whose deadline is at or before now are dropped, matching the strict "expiresAt >
        // now" test for a hit.
        TOKEN_CACHE.values().removeIf(cached -> cached.expiresAt <= now);
    }

    /**
     * Cache entry: a checked gateway with its deadline in epoch milliseconds.
     */
    private static final class CachedGateway {
        private final Gateway gateway;
        private final long expiresAt;

        CachedGateway(Gateway gateway, long expiresAt) {
            this.gateway = gateway;
            this.expiresAt = expiresAt;
        }

        /**
         * The tenant is read from the gateway's own config, so the hit check compares against the
         * tenant the token was first checked for.
         */
        String tenantId() {
            return tenantOf(gateway.getGatewayConfig());
        }
    }
}
