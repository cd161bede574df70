/*
 * Builds the SSLContext used for outgoing connections from a configured key store and trust store,
 * each extended in memory with entries from a shared list of server certificates. Store path, type
 * and password come from middleware config first, then from the matching javax.net.ssl system
 * properties, and an empty path falls back to the JRE cacerts file. getKeyManagers and
 * getTrustManagers each load a fresh KeyStore through getKeyStore, add the matching certificates
 * and build managers, and getSSLContext combines both. setServerCertificates must run before these
 * calls for the extra certificates to be included, while initializeConnectionFactory separately
 * sets the JVM-wide SSL socket factory provider properties.
 */
package com.solvavo.middleware.connectors;

import com.google.common.collect.SetMultimap;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.wellato.middleware.dbcommons.entity.ServerCertificate;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.EncryptDecryptText;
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
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class DefaultSSLContextFactory {

    /**
     * JRE cacerts password, used both to open the cacerts fallback and as the default key password
     * when no key store password is configured.
     */
    private static final String JRE_DEFAULT_KEYSTORE_PWD = "changeit";
    private static final Logger LOGGER = Logger.getLogger(DefaultSSLContextFactory.class);
    private static final String FILE_SEP = File.separator;
    /**
     * Class names probed by initializeConnectionFactory and used as defaults when the config
     * properties are absent.
     */
    private static final String JRE7_SOCKETFACTORY_PROVIDER = "sun.security.ssl.SSLSocketFactoryImpl";
    private static final String JRE7_SERVERSOCKETFACTORY_PROVIDER = "sun.security.ssl.SSLServerSocketFactoryImpl";

    /**
     * Certificates added to the stores on every getKeyManagers and getTrustManagers call; it
     * starts empty, so only the configured stores are used until setServerCertificates runs.
     */
    private static List<ServerCertificate> serverCertificates = new ArrayList<ServerCertificate>(0);

    /**
     * Only the socket factory class is probed: if the configured one fails to load, both providers
     * switch to the JRE7 names, and if that also fails the configured names are kept and still
     * written. A configured socket factory that loads leaves the configured server socket factory
     * unchecked.
     */
    static void initializeConnectionFactory() {
        String socketFactoryProvider = ConfigUtility.getProperty("ssl.SocketFactory.provider",
                JRE7_SOCKETFACTORY_PROVIDER);
        LOGGER.debug("SSL socket factory : " + socketFactoryProvider);

        String serverSocketFactoryProvider = ConfigUtility.getProperty("ssl.ServerSocketFactory.provider",
                JRE7_SERVERSOCKETFACTORY_PROVIDER);

        LOGGER.debug("SSL server socket factory : " + serverSocketFactoryProvider);
        try {

            Class.forName(socketFactoryProvider);

            LOGGER.info("Default ssl provider class loading from middleware.properties.");
        } catch (Exception e) {
            try {
                Class.forName(JRE7_SOCKETFACTORY_PROVIDER);
                socketFactoryProvider = JRE7_SOCKETFACTORY_PROVIDER;
                serverSocketFactoryProvider = JRE7_SERVERSOCKETFACTORY_PROVIDER;
                LOGGER.info("found and setting " + JRE7_SOCKETFACTORY_PROVIDER);
            } catch (Exception exc) {
                LOGGER.info("No ssl provider found to load http context");
            }

        }
        // Security.setProperty changes JVM-wide settings that the default SSL socket factories
        // read, and blank names are skipped.
        if (socketFactoryProvider != null && socketFactoryProvider.trim().length() != 0) {
            Security.setProperty("ssl.SocketFactory.provider", socketFactoryProvider);
        }
        if (serverSocketFactoryProvider != null && serverSocketFactoryProvider.trim().length() != 0) {
            Security.setProperty("ssl.ServerSocketFactory.provider", serverSocketFactoryProvider);
        }
    }

    /**
     * Returns null when either manager array is null or the context cannot be created or
     * initialized; errors are only logged, so callers must check for null. Each call builds a new
     * context and reloads both stores.
     */
    public static SSLContext getSSLContext() {

        KeyManager[] keyManagers = getKeyManagers();
        TrustManager[] trustManagers = getTrustManagers();

        SSLContext context = null;

        try {
            if (keyManagers != null && trustManagers != null) {
                String sslAlgorithm = (String) SSLProperties.TLS_ALGO.getFromConfig();
                LOGGER.info("configured ssl sslAlgorithm: " + sslAlgorithm);
                context = SSLContext.getInstance(sslAlgorithm);
                // A null SecureRandom makes the JSSE implementation use its default source of
                // randomness.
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
     * Stores the given list reference itself, so later changes to that list are seen by the next
     * manager build.
     */
    public static void setServerCertificates(List<ServerCertificate> allCerts) {
        serverCertificates = allCerts;
    }

    public static List<ServerCertificate> getServerCertificates() {
        return serverCertificates;
    }

    /**
     * Returns null if the store cannot be created or the factory fails. The store file is never
     * written, so added certificates exist only in the returned managers.
     */
    public static TrustManager[] getTrustManagers() {
        String trustStorePath = getTrustStorePath();
        String trustStoreType = getTrustStoreType();
        String trustStoreProvider = System.getProperty("javax.net.ssl.trustStoreProvider", "");
        String trustStorePwd = getTrustStorePassword();
        String java_home = System.getProperty("java.home");

        TrustManagerFactory tmf = null;
        try {
            KeyStore cacertStore = getKeyStore(trustStoreProvider, trustStoreType, trustStorePath, trustStorePwd,
                    java_home);
            if (cacertStore == null) {
                return null;
            }

            // Only certificates accepted by CertificateUtil.isTrustStoreCert are added; each one
            // that fails is logged and skipped, so the rest are still added.
            List<ServerCertificate> additionalTrustStoreCerts = serverCertificates.stream()
                    .filter(CertificateUtil::isTrustStoreCert).collect(Collectors.toList());
            additionalTrustStoreCerts.forEach(cert -> DefaultSSLContextFactory.addCertToTrustStore(cert, cacertStore));

            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The additions must come before this call because the trust managers are built from
            // the store's entries at this point.
            tmf.init(cacertStore);

            return tmf != null ? tmf.getTrustManagers() : null;
        } catch (KeyStoreException ex) {
            MaskUtils.maskTrace("Error instantiating the TrustManagerFactory with provided keystore.", ex, LOGGER);
        } catch (NoSuchAlgorithmException ex) {
            MaskUtils.maskTrace("Error instantiating the TrustManagerFactory with default algorithm.", ex, LOGGER);
        } catch (IllegalStateException ex) {
            MaskUtils.maskTrace("Error while getting trust managers.", ex, LOGGER);
        }
        return null;
    }

    /**
     * KeyStore.setCertificateEntry replaces any existing trusted entry with the same alias; the
     * stored certificate is the one CertificateUtil.getRootCertificate extracts from the content.
     */
    private static void addCertToTrustStore(ServerCertificate cert, KeyStore cacertStore) {

        try {
            cacertStore.setCertificateEntry(cert.getAlias(), CertificateUtil.getRootCertificate(cert.getCertificateContent()));
            LOGGER.debug("Added cert with id " + cert.getId() + " to the Trust store");
        } catch (KeyStoreException e) {
            MaskUtils.maskTrace("Error while adding cert entry with id " + cert.getId() + " to cacerts", e, LOGGER);
        } catch (IOException | CertificateException e) {
            MaskUtils.maskTrace("Error while parsing the cert with id " + cert.getId(), e, LOGGER);
        }
    }

    /**
     * Returns null if the store cannot be created or any step before the factory fails; all
     * exceptions are logged, none thrown.
     */
    public static KeyManager[] getKeyManagers() {
        String keyStorePath = getKeyStorePath();
        String keyStoreType = getKeyStoreType();
        String keyStoreProvider = System.getProperty("javax.net.ssl.keyStoreProvider", "");
        String keyStorePwd = getKeyStorePassword();
        String javaHome = System.getProperty("java.home");
        KeyManager[] keyManagers = null;
        KeyManagerFactory kmf = null;

        try {
            KeyStore ks = getKeyStore(keyStoreProvider, keyStoreType, keyStorePath, keyStorePwd, javaHome);
            if (ks != null) {

                List<ServerCertificate> additionalKeyStoreCerts = serverCertificates.stream()
                        .filter(CertificateUtil::isKeyStoreCert).collect(Collectors.toList());

                // Example: an empty configured password with an empty path and java.home set
                // yields the JRE default password, matching the cacerts file getKeyStore then
                // opens; a non-empty configured password is used as is.
                char[] defaultKeyPass = resolveDefaultKeyPass(keyStorePwd, keyStorePath, javaHome);
                additionalKeyStoreCerts.forEach(cert -> DefaultSSLContextFactory.addCertToKeyStore(cert, ks, defaultKeyPass));

                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The factory recovers private keys with this single password; when there is no
                // default, the configured password (possibly empty) is passed instead.
                kmf.init(ks, defaultKeyPass != null ? defaultKeyPass : keyStorePwd.toCharArray());

                keyManagers = kmf.getKeyManagers();

                // Alias-to-domains mapping from the added certificates, extended by the two-way
                // SSL JSON config; if it ends up empty, the factory's managers are returned
                // unwrapped.
                SetMultimap<String, String> aliasDomainMapping = CertificateUtil.getAliasDomainMapping(additionalKeyStoreCerts);
                String twoWaySSLConfig = (String ) SSLProperties.TWO_WAY_SSL_CONFIGURATION.getFromConfig();

                if(StringUtils.isNotBlank(twoWaySSLConfig)) {
                    DefaultSSLContextFactory.add2WaySSLJsonToAliasDomainMapping(aliasDomainMapping, twoWaySSLConfig);
                }
                if (!aliasDomainMapping.isEmpty()) {
                    LOGGER.debug("Creating Alias domain mapping as " + aliasDomainMapping);
                    // Each X509KeyManager is replaced by a wrapper built with the mapping, and
                    // other manager types stay as they are.
                    for (int i=0; i<keyManagers.length; i++) {
                        // Feed all the KeyManagers through any provided selector
                        if (keyManagers[i] instanceof X509KeyManager) {
                            keyManagers[i] = new KonyAliasSelectorKeyManager(
                                    (X509KeyManager)keyManagers[i], aliasDomainMapping
                            );
                        }
                    }
                }
            }
        } catch (NoSuchAlgorithmException e) {
            MaskUtils.maskTrace( "Error instantiating the KeyManagerFactory with default algorithm.", e);
        } catch (KeyStoreException | UnrecoverableKeyException e) {
            MaskUtils.maskTrace( "Error instantiating the KeyManagerFactory with the given keystore : " + keyStorePath, e);
        } catch (IllegalStateException e) {
            MaskUtils.maskTrace( "Error while getting key managers.", e);
        } catch (Exception e) {
            // A failure after the factory step leaves keyManagers already assigned, so the
            // unwrapped managers are returned.
            MaskUtils.maskTrace( "Unknown exception while getting key managers.", e);
        }
        return keyManagers;
    }

    /**
     * Each JSON member maps a domain name to an alias and is stored reversed, alias to domain.
     * Example: {"host1":"aliasA","host2":"aliasA"} adds aliasA -> {host1, host2}, and the set
     * multimap ignores duplicate pairs. Invalid JSON syntax is logged and leaves the mapping
     * unchanged, and blank config does nothing.
     */
    public static void add2WaySSLJsonToAliasDomainMapping(SetMultimap<String, String> aliasDomainMapping, String config) {

        if(StringUtils.isNotBlank(config)) {
            try {
                JsonObject jsonObject = new JsonParser().parse(config).getAsJsonObject();
                jsonObject.entrySet().forEach(e -> aliasDomainMapping.put(((JsonElement) e.getValue()).getAsString(), e.getKey()));
                LOGGER.debug("Reading KONY_SERVER_TWO_WAY_SSL_CONFIGURATION json");
            } catch (JsonSyntaxException e) {
                LOGGER.error("Error while Parsing KONY_SERVER_TWO_WAY_SSL_CONFIGURATION json", e);
            }
        }

    }

    /**
     * Returns null only when the password is empty and either the store path is set or java.home
     * is empty.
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
     * Entries without an extractable private key are skipped with a debug log. setKeyEntry
     * overwrites an alias already present, storing the key together with the chain parsed from the
     * certificate content.
     */
    private static void addCertToKeyStore(ServerCertificate cert, KeyStore ks, char[] defaultKeyPass) {

        try {
            PrivateKey pKey = CertificateUtil.getPrivateKey(cert);
            if (pKey != null) {
                Certificate[] certificates = CertificateUtil.getCertificates(cert.getCertificateContent());
                ks.setKeyEntry(cert.getAlias(), pKey, CertificateUtil.getKeypassOrDefault(cert.getKeypass(), defaultKeyPass), certificates);
                LOGGER.debug("Added cert with id " + cert.getId() + " to the KeyStore");
            } else {
                LOGGER.debug("Couldn't extract the private key from the provided Pem for cert with id " + cert.getId());
            }
        } catch (KeyStoreException e) {
            MaskUtils.maskTrace("Error while loading cert with id " + cert.getId() + " into key store", e);
        } catch (IOException | CertificateException e) {
            MaskUtils.maskTrace("Error while parsing the certificate" , e);
        }
    }

    /**
     * May return null if KeyStore.getInstance fails, or a store that was never loaded if the path
     * is empty or the file is missing; every exception is logged, none thrown.
     */
    private static KeyStore getKeyStore(String keyStoreProvider, String keyStoreType, String keyStorePath,
                                        String keyStorePwd, String javaHome) {
        char[] pwdChars = keyStorePwd != null ? keyStorePwd.toCharArray() : null;
        KeyStore ks = null;
        InputStream kis = null;

        try {
            // A blank provider lets the JCA pick the first provider supporting the type.
            if (StringUtils.isBlank(keyStoreProvider)) {
                ks = KeyStore.getInstance(keyStoreType);
            } else {
                ks = KeyStore.getInstance(keyStoreType, keyStoreProvider);
            }
            /*
             * Fall back to the JRE store if no store path is provided
             */
            if (pickKeyStoreFromJRE(keyStorePath, javaHome)) {
                // <JAVA_HOME>/lib/security/cacerts
                keyStorePath = new StringBuilder(javaHome).append(FILE_SEP).append("lib").append(FILE_SEP).append("security")
                        .append(FILE_SEP).append("cacerts").toString();
                // default key store password
                pwdChars = JRE_DEFAULT_KEYSTORE_PWD.toCharArray();
                LOGGER.info("Taking " + "keystorePath from javaHome : " + javaHome);
            }

            LOGGER.info("KeyStorePath :" + keyStorePath);
            // The existence check makes a missing file skip loading instead of reaching the
            // FileNotFoundException handler.
            if (!StringUtils.isEmpty(keyStorePath) && (new File(keyStorePath).exists())) {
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
            // Closes the stream on every path, including when it was never opened.
            Closer.closeQuietly(kis);
        }
        return ks;
    }

    /**
     * True only when no path is set and java.home is known; the same test drives both the cacerts
     * fallback and the default key password.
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
     * A configured value is first tried as a file name under the certs directory of the middleware
     * home, e.g. store.jks becomes <home>/middleware/middleware-bootconfig/certs/store.jks; if no
     * regular file is there, the value is used as given. A blank value falls back to the system
     * property, or to empty, which later triggers the JRE cacerts fallback.
     */
    private static String getStorePath(SSLProperties pathProp) {
        String storePath = (String) pathProp.getFromConfig();
        if (!StringUtils.isBlank(storePath)) {
            String cloudStorePath = new StringBuilder(ConfigPathUtil.getMiddlewareHome())
                    .append("/middleware/middleware-bootconfig/certs/").append(storePath).toString();

            File f = new File(cloudStorePath);
            if (f.exists() && !f.isDirectory()) {
                storePath = cloudStorePath;
                LOGGER.info(pathProp.getName() + " for cloud: " + storePath);
            }
        } else {
            // Trust paths fall back to javax.net.ssl.trustStore and key paths to
            // javax.net.ssl.keyStore.
            String sysProp = pathProp == SSLProperties.TRUST_STORE ? "javax.net.ssl.trustStore"
                    : "javax.net.ssl.keyStore";
            storePath = System.getProperty(sysProp, "");
            LOGGER.info(pathProp.getName() + " using " + sysProp + ": " + storePath);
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
     * Example: for ssl.keyStorePassword, a blank config value falls back to the
     * javax.net.ssl.keyStorePassword system property, or to empty. Only configured values are
     * decrypted, and only when use.encryption is true.
     */
    private static String getStorePassword(String name) {

        String storePassword = ConfigUtility.getProperty(name);
        if (StringUtils.isBlank(storePassword)) {
            storePassword = System.getProperty("javax.net." + name, "");
        } else if ("true".equalsIgnoreCase(ConfigUtility.getProperty("use.encryption", "false"))) {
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
     * Same lookup order as for passwords, ending in KeyStore.getDefaultType() when neither source
     * sets a type.
     */
    private static String getStoreType(String name) {
        String storeType = ConfigUtility.getProperty(name);
        if (StringUtils.isBlank(storeType)) {
            storeType = System.getProperty("javax.net." + name, KeyStore.getDefaultType());
        }
        LOGGER.info(name+" is: "+storeType);
        return storeType;
    }
}
