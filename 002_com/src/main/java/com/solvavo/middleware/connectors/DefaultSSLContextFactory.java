/*
 * Builds the SSLContext for outbound connections from a key store and a trust store, patched with
 * the ServerCertificate entries passed in. getSSLContext calls getKeyManagers and
 * getTrustManagers. Each of these loads its cached store, adds or deletes entries for the matching
 * certificates, and wraps the store in the platform's default manager factory. Key-store
 * certificate domains and a JSON alias-to-domain setting fill a shared multimap; when that
 * multimap is non-empty, each X509 key manager is wrapped with it. The stores and the multimap are
 * static, so changes made by one call carry into later calls.
 */
package com.solvavo.middleware.connectors;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.wellato.middleware.dbcommons.entity.ServerCertificate;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.utilities.CertificateUtil;
import com.solvavo.middleware.utilities.ConfigPathUtil;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MaskUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DefaultSSLContextFactory {

    /**
     * Password used only with the JRE's own cacerts file, whenever pickKeyStoreFromJRE selects
     * that fallback.
     */
    private static final String JRE_DEFAULT_KEYSTORE_PWD = "changeit";

    private static final Logger LOGGER = LogManager.getLogger(DefaultSSLContextFactory.class);
    private static final String FILE_SEP = File.separator;

    /**
     * Both stores are created on first use by getCaCertStore and getKeyStore and then reused, so
     * certificate additions and deletions change these shared instances in place.
     */
    private static KeyStore cacertStore = null;
    private static KeyStore keyStore = null;

    /**
     * Maps each key alias to the domains it serves, as a set multimap, so a repeated alias-domain
     * pair is stored once. It is filled from the two-way SSL JSON and from key-store certificates,
     * and given to KonyAliasSelectorKeyManager.
     */
    private static SetMultimap<String, String> aliasDomainMapping = HashMultimap.create();

    /**
     * Registers socket factory providers as JVM security properties. The configured client class
     * is kept if it loads. Otherwise both client and server names switch to their defaults if the
     * default client class loads. If neither loads, the configured names are still set, provided
     * they are not blank.
     */
    static void initializeConnectionFactory() {
        String socketFactoryProvider = SSLProperties.SOCKET_FACTORY_PROVIDER.getFromConfig();

        String serverSocketFactoryProvider = SSLProperties.SERVER_SOCKET_FACTORY_PROVIDER.getFromConfig();

        LOGGER.debug("SSL socket factory {}, server socket factory {}", socketFactoryProvider,
                serverSocketFactoryProvider);

        try {
            // Only the client provider class is tried; the server provider name follows its
            // outcome without a load check of its own.
            Class.forName(socketFactoryProvider);
            LOGGER.info("Default ssl provider class loading from middleware.properties.");

        } catch (Exception e) {
            try {
                String defaultSocketFactoryProvider = SSLProperties.SOCKET_FACTORY_PROVIDER.getDefaultValue();
                Class.forName(defaultSocketFactoryProvider);
                socketFactoryProvider = defaultSocketFactoryProvider;
                serverSocketFactoryProvider = SSLProperties.SERVER_SOCKET_FACTORY_PROVIDER.getDefaultValue();
                LOGGER.info("found and setting {}", defaultSocketFactoryProvider);
            } catch (Exception exc) {
                LOGGER.info("No ssl provider found to load http context");
            }
        }

        if (StringUtils.isNotBlank(socketFactoryProvider)) {
            Security.setProperty(SSLProperties.SOCKET_FACTORY_PROVIDER.getName(), socketFactoryProvider);
        }

        if (StringUtils.isNotBlank(serverSocketFactoryProvider)) {
            Security.setProperty(SSLProperties.SERVER_SOCKET_FACTORY_PROVIDER.getName(),
                    serverSocketFactoryProvider);
        }
    }

    /**
     * Returns null when either manager array is null, which happens when a store could not be
     * obtained or building its managers failed; an unknown TLS_ALGO also leaves the context null.
     */
    public static SSLContext getSSLContext(List<ServerCertificate> serverCertificates) {
        KeyManager[] keyManagers = getKeyManagers(serverCertificates);
        TrustManager[] trustManagers = getTrustManagers(serverCertificates);
        SSLContext context = null;
        try {
            if (keyManagers != null && trustManagers != null) {
                String sslAlgorithm = SSLProperties.TLS_ALGO.getFromConfig();
                LOGGER.info("configured ssl sslAlgorithm: {}", sslAlgorithm);
                context = SSLContext.getInstance(sslAlgorithm);
                // A null SecureRandom lets the provider use its default source of randomness.
                context.init(keyManagers, trustManagers, null);
            }
        } catch (NoSuchAlgorithmException ex) {
            MaskUtils.maskTrace("Unable to load a SSLContext implementation for SSL.", ex);
        } catch (KeyManagementException ex) {
            MaskUtils.maskTrace("Error while initializing the SSL Context.", ex);
        }
        return context;
    }

    /**
     * serverCertificates must not be null. Returns null when the trust store cannot be created or
     * the factory fails.
     */
    public static TrustManager[] getTrustManagers(List<ServerCertificate> serverCertificates) {
        TrustManagerFactory tmf = null;
        try {
            // This local shadows the field but holds the same cached instance, so trust entries
            // changed below persist for every later caller.
            KeyStore cacertStore = DefaultSSLContextFactory.getCaCertStore();
            if (cacertStore == null) {
                return null;
            }
            List<ServerCertificate> additionalTrustStoreCerts = serverCertificates.stream()
                    .filter(CertificateUtil::isTrustStoreCert).collect(Collectors.toList());
            // Every trust-store certificate is applied before the factory is initialized from the
            // store, so the returned managers reflect these additions and deletions.
            additionalTrustStoreCerts.forEach(cert -> updateTrustStoreWithCertChange(cert, cacertStore));
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(cacertStore);
            return tmf != null ? tmf.getTrustManagers() : null;
        } catch (KeyStoreException | NoSuchAlgorithmException ex) {
            MaskUtils.maskTrace("Error instantiating the TrustManagerFactory with provided keystore.", ex, LOGGER);
            return null;
        } catch (IllegalStateException ex) {
            MaskUtils.maskTrace("Error while getting trust managers.", ex, LOGGER);
            return null;
        }
    }

    /**
     * Blank content counts as a removal, so the alias is deleted instead of set. Only the root
     * certificate parsed from the content is stored. A failure for one certificate is logged and
     * does not stop the remaining ones.
     */
    private static void updateTrustStoreWithCertChange(ServerCertificate cert, KeyStore cacertStore) {
        try {
            String certificateContent = cert.getCertificateContent();
            if (StringUtils.isNotBlank(certificateContent)) {
                cacertStore.setCertificateEntry(cert.getAlias(),
                        CertificateUtil.getRootCertificate(certificateContent));
                LOGGER.debug("Added cert with id {} to the Trust store", cert.getId());
            } else {
                cacertStore.deleteEntry(cert.getAlias());
                LOGGER.debug("Removed cert with id {} from the Trust store", cert.getId());
            }
        } catch (KeyStoreException e) {
            MaskUtils.maskTrace("Error while adding cert entry with id " + cert.getId() + " to cacerts", e, LOGGER);
        } catch (IOException | CertificateException e) {
            MaskUtils.maskTrace("Error while parsing the cert with id " + cert.getId(), e, LOGGER);
        }
    }

    /**
     * Returns null when the key store is unavailable or any step throws, since every exception is
     * caught and logged. A null certificate list therefore also ends in the generic catch, once a
     * key store exists.
     */
    public static KeyManager[] getKeyManagers(List<ServerCertificate> serverCertificates) {
        String keyStorePath = DefaultSSLContextFactory.getKeyStorePath();
        String keyStorePwd = DefaultSSLContextFactory.getKeyStorePassword();
        String javaHome = System.getProperty("java.home");
        KeyManagerFactory kmf = null;
        KeyManager[] keyManagers = null;
        try {
            KeyStore ks = DefaultSSLContextFactory.getKeyStore();
            if (ks != null) {
                List<ServerCertificate> additionalKeyStoreCerts = serverCertificates.stream()
                        .filter(CertificateUtil::isKeyStoreCert).collect(Collectors.toList());
                // Password for entries: the configured one, else the JRE default when falling back
                // to cacerts, else null. Example: with no password and no key store path but
                // java.home set, the JRE default is used.
                char[] defaultKeyPass = resolveDefaultKeyPass(keyStorePwd, keyStorePath, javaHome);
                additionalKeyStoreCerts.forEach(cert -> updateKeyStoreWithCertChange(cert, ks, defaultKeyPass));
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // defaultKeyPass is null only when keyStorePwd is empty or null and the JRE
                // fallback does not apply; an empty password then becomes an empty char array.
                kmf.init(ks, defaultKeyPass != null ? defaultKeyPass : keyStorePwd.toCharArray());
                keyManagers = kmf.getKeyManagers();
                String twoWaySSLConfig = SSLProperties.TWO_WAY_SSL_CONFIGURATION.getFromConfig();
                if (StringUtils.isNotBlank(twoWaySSLConfig)) {
                    // The JSON mapping is merged into the shared multimap on every call.
                    add2WaySSLJsonToAliasDomainMapping(twoWaySSLConfig);
                }
                if (!aliasDomainMapping.isEmpty()) {
                    LOGGER.debug("Creating Alias domain mapping as {}", aliasDomainMapping);
                    // Only X509 key managers are wrapped; any other manager type stays as the
                    // factory returned it.
                    for (int i = 0; i < keyManagers.length; i++) {
                        if (keyManagers[i] instanceof X509KeyManager) {
                            keyManagers[i] =
                                    new KonyAliasSelectorKeyManager((X509KeyManager) keyManagers[i], aliasDomainMapping);
                        }
                    }
                }
            }

        } catch (NoSuchAlgorithmException e) {
            MaskUtils.maskTrace("Error instantiating the KeyManagerFactory with default algorithm.", e);
        } catch (KeyStoreException | UnrecoverableKeyException e) {
            MaskUtils.maskTrace("Error instantiating the KeyManagerFactory with the given keystore : " + keyStorePath,
                    e);
        } catch (IllegalStateException e) {
            MaskUtils.maskTrace("Error while getting key managers.", e);
        } catch (Exception e) {
            MaskUtils.maskTrace("Unknown exception while getting key managers.", e);
        }
        return keyManagers;
    }

    /**
     * Expects a flat JSON object whose keys are domains and whose values are alias strings, and
     * adds each pair as alias to domain. Example: {"hostA":"alias1","hostB":"alias1"} maps alias1
     * to hostA and hostB. Only syntax errors are caught here; a top-level value that is not an
     * object escapes as a runtime exception.
     */
    public static void add2WaySSLJsonToAliasDomainMapping(String config) {
        if (StringUtils.isNotBlank(config)) {
            try {
                JsonObject jsonObject = new JsonParser().parse(config).getAsJsonObject();
                jsonObject.entrySet().forEach(e -> {
                    SetMultimap<String, String> objectMap = aliasDomainMapping;
                    objectMap.put(e.getValue().getAsString(), e.getKey());
                });
                LOGGER.debug("Reading KONY_SERVER_TWO_WAY_SSL_CONFIGURATION json");
            } catch (JsonSyntaxException e) {
                LOGGER.error("Error while Parsing KONY_SERVER_TWO_WAY_SSL_CONFIGURATION json", e);
            }
        }
    }

    /**
     * Returns the shared field itself, so callers see and affect the same multimap used by the key
     * managers.
     */
    public static SetMultimap<String, String> getAliasDomainMapping() {
        return aliasDomainMapping;
    }

    /**
     * Order: the given password if it is non-empty, else the JRE default when the JRE cacerts
     * fallback applies, else null.
     */
    private static char[] resolveDefaultKeyPass(String keyStorePwd, String keyStorePath, String javaHome) {
        char[] defaultKeyPass = null;
        if (StringUtils.isNotEmpty(keyStorePwd)) {
            defaultKeyPass = keyStorePwd.toCharArray();
        } else if (pickKeyStoreFromJRE(keyStorePath, javaHome)) {
            defaultKeyPass = JRE_DEFAULT_KEYSTORE_PWD.toCharArray();
        }
        return defaultKeyPass;
    }

    /**
     * Content with a readable private key becomes a key entry under its alias, protected by the
     * certificate's keypass or the default, and its parsed domains join the alias mapping. Content
     * without a readable key is logged and skipped. Blank content deletes the alias from the
     * store.
     */
    private static void updateKeyStoreWithCertChange(ServerCertificate cert, KeyStore ks, char[] defaultKeyPass) {
        try {
            String certificateContent = cert.getCertificateContent();
            if (StringUtils.isNotBlank(certificateContent)) {
                PrivateKey pKey = CertificateUtil.getPrivateKey(cert);
                if (pKey != null) {
                    Certificate[] certificates = CertificateUtil.getCertificates(cert.getCertificateContent());
                    ks.setKeyEntry(cert.getAlias(), pKey,
                            CertificateUtil.getKeypassOrDefault(cert.getKeypass(), defaultKeyPass), certificates);
                    if (CollectionUtils.isNotEmpty(CertificateUtil.getDomainsAsList(cert.getDomains()))) {
                        aliasDomainMapping.putAll(cert.getAlias(), CertificateUtil.getDomainsAsList(cert.getDomains()));
                    }
                    LOGGER.debug("Added cert with id {} to the KeyStore", cert.getId());
                } else {
                    LOGGER.debug("Couldn't extract the private key from the provided Pem for cert with id {}",
                            cert.getId());
                }
            } else {
                ks.deleteEntry(cert.getAlias());
                aliasDomainMapping.remove(cert.getAlias(), cert.getDomains());
                LOGGER.debug("Removed the old cert from key store with cert id {}", cert.getId());
            }
        } catch (KeyStoreException e) {
            MaskUtils.maskTrace("Error while loading cert with id " + cert.getId() + " into key store", e);
        } catch (IOException | CertificateException e) {
            MaskUtils.maskTrace("Error while parsing the certificate", e);
        }
    }

    /**
     * Creates a store of the given type, using the named provider only when one is given, then
     * loads it only if the path names an existing file. If no file exists, the store is returned
     * without being loaded. On a load error, the instance already created is still returned.
     */
    private static KeyStore getKeyStore(String keyStoreProvider, String keyStoreType, String keyStorePath,
            String keyStorePwd, String javaHome) {

        // A null password reaches KeyStore.load as null, which loads the store without an
        // integrity check.
        char[] pwdChars = keyStorePwd != null ? keyStorePwd.toCharArray() : null;
        KeyStore ks = null;
        InputStream kis = null;
        try {
            if (StringUtils.isBlank(keyStoreProvider)) {
                ks = KeyStore.getInstance(keyStoreType);
            } else {
                ks = KeyStore.getInstance(keyStoreType, keyStoreProvider);
            }

            // An empty path with a known java.home redirects to the JRE's lib/security/cacerts and
            // replaces any given password with the JRE default.
            if (pickKeyStoreFromJRE(keyStorePath, javaHome)) {
                // Picking up the keystore from java home.
                keyStorePath = new StringBuilder(javaHome).append(FILE_SEP).append("lib").append(FILE_SEP)
                        .append("security").append(FILE_SEP).append("cacerts").toString();
                pwdChars = JRE_DEFAULT_KEYSTORE_PWD.toCharArray();
                LOGGER.info("Taking keystorePath from javaHome : {}", javaHome);
            }
            LOGGER.info("KeyStorePath : {}", keyStorePath);
            if (!StringUtils.isEmpty(keyStorePath) && new File(keyStorePath).exists()) {
                kis = new FileInputStream(keyStorePath);
                ks.load(kis, pwdChars);
            }
        } catch (FileNotFoundException ex) {
            MaskUtils.maskTrace("Unable to locate the keystore.", ex);
        } catch (IOException ex) {
            MaskUtils.maskTrace("Error reading the provided keystore.", ex);
        } catch (NoSuchAlgorithmException ex) {
            MaskUtils.maskTrace("Error loading the keystore.", ex);
        } catch (CertificateException ex) {
            MaskUtils.maskTrace("Error loading the provided certificate to the keystore.", ex);
        } catch (KeyStoreException e) {
            MaskUtils.maskTrace("Encountered keystore exception while loading the keystore.", e);
        } catch (NoSuchProviderException e) {
            MaskUtils.maskTrace("Error instantiating the keystore for the given provider.", e);
        } finally {
            // Runs on every path; kis is still null when no file was opened.
            Closer.closeQuietly(kis);
        }
        return ks;
    }

    /**
     * True only when no store path is configured and java.home is set.
     */
    private static boolean pickKeyStoreFromJRE(String keyStorePath, String javaHome) {
        return StringUtils.isEmpty(keyStorePath) && !StringUtils.isEmpty(javaHome);
    }

    private static String getKeyStorePath() {
        return getStorePath(SSLProperties.KEY_STORE);
    }

    private static String getTrustStorePath() {
        return getStorePath(SSLProperties.TRUST_STORE);
    }

    /**
     * A configured value is first looked for as a file under the middleware home's bootconfig
     * certs folder. Example: ks.jks becomes that folder's ks.jks when the file exists and is not a
     * directory; otherwise ks.jks is used as given. With no configured value, the matching
     * javax.net.ssl system property is used, or an empty string, which leads to the JRE fallback.
     */
    private static String getStorePath(SSLProperties pathProp) {
        String storePath = pathProp.getFromConfig();
        if (!StringUtils.isBlank(storePath)) {
            String cloudStorePath = new StringBuilder(ConfigPathUtil.getMiddlewareHome())
                    .append("/middleware/middleware-bootconfig/certs/").append(storePath).toString();
            File f = new File(cloudStorePath);
            if (f.exists() && !f.isDirectory()) {
                storePath = cloudStorePath;
                LOGGER.info("{} for cloud: {}", pathProp.getName(), storePath);
            }
        } else {
            // Trust paths fall back to javax.net.ssl.trustStore and key paths to
            // javax.net.ssl.keyStore.
            String sysProp = pathProp == SSLProperties.TRUST_STORE ? "javax.net.ssl.trustStore"
                    : "javax.net.ssl.keyStore";
            storePath = System.getProperty(sysProp, "");
            LOGGER.info("{} using {}: {}", pathProp.getName(), sysProp, storePath);
        }
        return storePath;
    }

    private static String getKeyStorePassword() {
        return getStorePassword("ssl.keyStorePassword");
    }

    private static String getTrustStorePassword() {
        return getStorePassword("ssl.trustStorePassword");
    }

    /**
     * The config value comes first and is decrypted when encryption is enabled. If it is blank,
     * the javax.net.ssl password system property is used as given, without decryption, defaulting
     * to an empty string.
     */
    private static String getStorePassword(String name) {
        String storePassword = ConfigUtility.getProperty(name);
        boolean encrypted = ServerProperties.USE_ENCRYPTION.getFromConfig();
        if (StringUtils.isBlank(storePassword)) {
            storePassword = System.getProperty("javax.net." + name, "");
        } else if (encrypted) {
            storePassword = EncryptDecryptText.decryptTextLegacy(storePassword);
        }
        return storePassword;
    }

    private static String getKeyStoreType() {
        return getStoreType("ssl.keyStoreType");
    }

    private static String getTrustStoreType() {
        return getStoreType("ssl.trustStoreType");
    }

    /**
     * Config value first; if blank, the javax.net.ssl type system property, defaulting to
     * KeyStore.getDefaultType().
     */
    private static String getStoreType(String name) {
        String storeType = ConfigUtility.getProperty(name);
        if (StringUtils.isBlank(storeType)) {
            storeType = System.getProperty("javax.net." + name, KeyStore.getDefaultType());
        }
        LOGGER.info("{} is: {}", name, storeType);
        return storeType;
    }

    /**
     * Path, type, provider and password are read on every call but used only while the cache is
     * empty. Later calls return the cached store even if configuration changed, and a null result
     * leaves the cache empty, so the next call tries again.
     */
    public static KeyStore getCaCertStore() {
        String trustStorePath = DefaultSSLContextFactory.getTrustStorePath();
        String trustStoreType = DefaultSSLContextFactory.getTrustStoreType();
        String trustStoreProvider = System.getProperty("javax.net.ssl.trustStoreProvider", "");
        String trustStorePwd = DefaultSSLContextFactory.getTrustStorePassword();
        String java_home = System.getProperty("java.home");
        if (cacertStore == null) {
            cacertStore = DefaultSSLContextFactory.getKeyStore(trustStoreProvider, trustStoreType, trustStorePath,
                    trustStorePwd, java_home);
        }
        return cacertStore;
    }

    /**
     * Same caching rule as getCaCertStore, applied to the key store.
     */
    public static KeyStore getKeyStore() {
        String keyStorePath = DefaultSSLContextFactory.getKeyStorePath();
        String keyStoreType = DefaultSSLContextFactory.getKeyStoreType();
        String keyStoreProvider = System.getProperty("javax.net.ssl.keyStoreProvider", "");
        String keyStorePwd = DefaultSSLContextFactory.getKeyStorePassword();
        String javaHome = System.getProperty("java.home");
        if (keyStore == null) {
            keyStore = DefaultSSLContextFactory.getKeyStore(keyStoreProvider, keyStoreType, keyStorePath, keyStorePwd,
                    javaHome);
        }
        return keyStore;
    }
}
