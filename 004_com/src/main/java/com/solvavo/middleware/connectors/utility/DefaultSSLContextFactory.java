/*
 * Builds an SSLContext from a key store and a trust store, then patches both with server
 * certificates passed in by the caller. Each store comes from middleware configuration, from a
 * system property, or from the JRE's cacerts file. getSSLContext calls getKeyManagers and then
 * getTrustManagers. Each loads its store once into a static cache and applies every certificate of
 * its kind: present content adds or replaces the alias, blank content deletes it. The cached
 * stores and the alias-to-domain multimap are static and edited in place, so one call's changes
 * carry into the next. Most checked failures are logged through MaskUtils.maskTrace and surface as
 * null results.
 */
package com.solvavo.middleware.connectors.utility;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.wellato.middleware.common.Closer;
import com.wellato.middleware.dbcommons.entity.ServerCertificate;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.common.ServerProperties;
import com.solvavo.middleware.connectors.SSLProperties;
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
import org.apache.commons.lang3.StringUtils;

/**
 * This is the default ssl context generator.
 * Ensure before calling the methods present in this class the key properties are configured using
 * the {@link com.solvavo.middleware.connectors.SSLProperties} appropriately.
 */
public final class DefaultSSLContextFactory {
    
    private static final Logger LOGGER = Logger.getLogger(DefaultSSLContextFactory.class);

    /**
     * Password used in place of the configured one whenever pickKeyStoreFromJRE selects the JRE's
     * lib/security/cacerts file.
     */
    private static final String JRE_DEFAULT_KEYSTORE_PWD = "changeit";

    private static final String FILE_SEP = File.separator;

    /**
     * Multimap {@code alias -> [domain1, domain2, ...]} this container stores the aliases
     * with domains mapped to it. This map is populated by the entries present in the
     * KONY_SERVER_TWO_WAY_SSL_CONFIGURATION property as well as the key store certs
     * among the server certificates.
     */
    private static final SetMultimap<String,String> ALIAS_DOMAIN_MAPPING = HashMultimap.create();

    /**
     * This caches the cacerts TrustStore
     */
    private static KeyStore cacertStore = null;

    /**
     * This caches the KeyStore
     */
    private static KeyStore keyStore = null;

    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private DefaultSSLContextFactory() {

    }

    /**
     * This method is used to create the SSLContext object used by the httpConnector. Also this
     * method is responsible for all the default generation of the defaults of the stores if
     * not specifically specified.
     *
     * @param serverCertificates
     *            The server certificates used to modify the stores.
     * @return The SSLContext that can be used for communication over the channel, or null.
     */
    public static SSLContext getSSLContext(final List<ServerCertificate> serverCertificates) {
        // Key managers are built first, so key-store changes and the alias-domain mapping are in
        // place before the context exists; a null array from either call leaves the context null.
        KeyManager[] keyManagers = getKeyManagers(serverCertificates);
        TrustManager[] trustManagers = getTrustManagers(serverCertificates);
        SSLContext context = null;
        try {
            if (keyManagers != null && trustManagers != null) {
                // The protocol name is read from configuration and passed as is to
                // SSLContext.getInstance; an unknown name lands in the NoSuchAlgorithmException
                // handler and null is returned.
                String sslAlgorithm = SSLProperties.TLS_ALGO.getFromConfig();
                LOGGER.I().infoLog(Logger.T, "Configured ssl sslAlgorithm: {}", sslAlgorithm);
                context = SSLContext.getInstance(sslAlgorithm);
                // A null SecureRandom lets the provider choose its default source of randomness.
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
     * serverCertificates must not be null: the stream call below is outside the caught exception
     * types, so a NullPointerException leaves this method.
     */
    public static TrustManager[] getTrustManagers(final List<ServerCertificate> serverCertificates) {
        try {
            // The store is cached after the first successful lookup; null here means
            // KeyStore.getInstance itself failed, so there is nothing to build trust managers
            // from.
            KeyStore cacertStoreFromConfig = getCaCertStore();
            if (cacertStoreFromConfig == null) {
                return null;
            }
            List<ServerCertificate> additionalTrustStoreCerts = serverCertificates.stream()
                    .filter(CertificateUtil::isTrustStoreCert).collect(Collectors.toList());
            // This edits the cached store itself, so an alias added or deleted here stays that way
            // for every later call until another certificate with that alias changes it again.
            additionalTrustStoreCerts.forEach(cert -> updateTrustStoreWithCertChange(cert, cacertStoreFromConfig));
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(cacertStoreFromConfig);
            return (tmf != null) ? tmf.getTrustManagers() : null;
        } catch (KeyStoreException | NoSuchAlgorithmException ex) {
            MaskUtils.maskTrace("Error instantiating the TrustManagerFactory with provided keystore.", ex);
        } catch (IllegalStateException ex) {
            MaskUtils.maskTrace("Error while getting trust managers.", ex);
        }
        return null;
    }

    public static KeyManager[] getKeyManagers(final List<ServerCertificate> serverCertificates) {
        // Path and password are resolved again on every call; the path only feeds the error
        // message below, while the password both protects added key entries and unlocks the store
        // in kmf.init.
        String keyStorePath = getKeyStorePath();
        String keyStorePwd = getKeyStorePassword();
        KeyManager[] keyManagers = null;
        try {
            KeyStore keyStoreFromConfig = getKeyStore();
            if (keyStoreFromConfig != null) {
                List<ServerCertificate> additionalKeyStoreCerts = serverCertificates.stream()
                        .filter(CertificateUtil::isKeyStoreCert).collect(Collectors.toList());
                // Computed once for all certificates; every added key entry is protected with the
                // store password.
                char[] defaultKeyPass = keyStorePwd.toCharArray();
                additionalKeyStoreCerts.forEach(cert -> updateKeyStoreWithCertChange(cert, keyStoreFromConfig,
                        defaultKeyPass));
                KeyManagerFactory kmf = KeyManagerFactory
                        .getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // KeyManagerFactory.init takes one password for the whole store, which is why
                // every added entry was stored under the store password; an entry protected
                // differently would make this throw UnrecoverableKeyException.
                kmf.init(keyStoreFromConfig, keyStorePwd.toCharArray());
                // Assigned before the mapping work, so an exception thrown later in this try still
                // returns these managers, only unwrapped.
                keyManagers = kmf.getKeyManagers();
                String twoWaySSLConfig = SSLProperties.TWO_WAY_SSL_CONFIGURATION
                        .getFromConfig();
                // Applied after the certificate updates, so aliases named in the JSON get their
                // domains back even if a blank certificate for the same alias just removed them
                // with removeAll.
                if (StringUtils.isNotBlank(twoWaySSLConfig)) {
                        add2WaySSLJsonToAliasDomainMapping(twoWaySSLConfig);
                }
                // Wrapping happens only when some alias has domains; key managers that are not
                // X509KeyManager instances are left as they are.
                if (!ALIAS_DOMAIN_MAPPING.isEmpty()) {
                    LOGGER.D().debugLog(Logger.T, "Creating Alias domain mapping as {}",
                            ALIAS_DOMAIN_MAPPING);
                    for (int i = 0; i < keyManagers.length; i++) {
                        if (keyManagers[i] instanceof X509KeyManager) {
                            keyManagers[i] = new KonyAliasSelectorKeyManager((X509KeyManager) keyManagers[i],
                                    ALIAS_DOMAIN_MAPPING);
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
        } catch (Exception e){
            // This broad catch also absorbs runtime failures such as a null certificate list, so
            // the caller gets null, or the unwrapped managers if the failure came after they were
            // created.
            MaskUtils.maskTrace("Unknown exception while getting key managers.", e);
        }
        return keyManagers;
    }
    
    /**
     * JSON keys are domains and values are aliases, so {"domainA":"alias1","domainB":"alias1"}
     * adds alias1 -> {domainA, domainB}. Entries are only ever added and the set ignores
     * duplicates. Only syntax errors are caught; other Gson exceptions, such as a top level that
     * is not an object, reach the caller.
     */
    public static void add2WaySSLJsonToAliasDomainMapping(String config) {
        if (StringUtils.isNotBlank(config)) {
            try {
                JsonObject jsonObject = JsonParser.parseString(config).getAsJsonObject();
                jsonObject.entrySet().forEach(e -> ALIAS_DOMAIN_MAPPING.put(e.getValue().getAsString(), e.getKey()));
                LOGGER.D().debugLog(Logger.T, "Reading KONY_SERVER_TWO_WAY_SSL_CONFIGURATION json");
            } catch (JsonSyntaxException e) {
                LOGGER.E().errorLog(Logger.T, "Error while parsing KONY_SERVER_TWO_WAY_SSL_CONFIGURATION json", e);
            }
        }
    }

    /**
     * Returns the shared live multimap, so anything a caller puts in or removes also changes what
     * later key managers are wrapped with.
     */
    public static SetMultimap<String, String> getAliasDomainMapping() {
        return ALIAS_DOMAIN_MAPPING;
    }

    /**
     * Path, type, provider and password are resolved and logged on every call but are used only
     * while nothing is cached; once cacertStore is set, configuration changes no longer reach it.
     */
    public static KeyStore getCaCertStore() {
        String trustStorePath = getTrustStorePath();
        String trustStoreType = getTrustStoreType();
        String trustStoreProvider = System.getProperty("javax.net.ssl.trustStoreProvider", "");
        String trustStorePwd = getTrustStorePassword();
        String javaHome = System.getProperty("java.home");
        if (cacertStore == null) {
            cacertStore = getKeyStore(trustStoreProvider, trustStoreType, trustStorePath,
                    trustStorePwd, javaHome);
        }
        return cacertStore;
    }

    /**
     * Same caching as the trust store. A blank resolved path also sends the key store to the JRE
     * cacerts file through pickKeyStoreFromJRE.
     */
    public static KeyStore getKeyStore(){
        String keyStorePath = getKeyStorePath();
        String keyStoreType = getKeyStoreType();
        String keyStoreProvider = System.getProperty("javax.net.ssl.keyStoreProvider", "");
        String keyStorePwd = getKeyStorePassword();
        String javaHome = System.getProperty("java.home");
        if (keyStore == null){
            keyStore = getKeyStore(keyStoreProvider, keyStoreType, keyStorePath,
                    keyStorePwd, javaHome);
        }
        return keyStore;
    }

    static void initializeConnectionFactory() {
        String socketFactoryProvider = SSLProperties.SOCKET_FACTORY_PROVIDER.getFromConfig();
        String serverSocketFactoryProvider = SSLProperties.SERVER_SOCKET_FACTORY_PROVIDER.getFromConfig();
        LOGGER.D().debugLog(Logger.T, "SSL socket factory {}, server socket factory {}", socketFactoryProvider,
                serverSocketFactoryProvider);
        // The configured class is tried first, and any failure, including a null name, moves on to
        // the defaults for both properties. If the default class cannot be loaded either, the
        // configured names are kept and are still written below when not blank.
        try {
            Class.forName(socketFactoryProvider);
            LOGGER.I().infoLog(Logger.T, "Default ssl provider class loading from middleware.properties.");
        } catch (Exception e) {
            try {
                String defaultSocketFactoryProvider = SSLProperties.SOCKET_FACTORY_PROVIDER.getDefaultValue();
                Class.forName(defaultSocketFactoryProvider);
                socketFactoryProvider = defaultSocketFactoryProvider;
                serverSocketFactoryProvider = SSLProperties.SERVER_SOCKET_FACTORY_PROVIDER.getDefaultValue();
                LOGGER.I().infoLog(Logger.T, "found and setting {}", defaultSocketFactoryProvider);
            } catch (Exception exc) {
                LOGGER.I().infoLog(Logger.T, "No ssl provider found to load http context");
            }
        }

        // java.security.Security properties are global to the JVM, so values set here apply to all
        // code in the process, not just this connector.
        if (StringUtils.isNotBlank(socketFactoryProvider)) {
            Security.setProperty(SSLProperties.SOCKET_FACTORY_PROVIDER.getName(), socketFactoryProvider);
        }
        if (StringUtils.isNotBlank(serverSocketFactoryProvider)) {
            Security.setProperty(SSLProperties.SERVER_SOCKET_FACTORY_PROVIDER.getName(), serverSocketFactoryProvider);
        }
    }

    private static void updateTrustStoreWithCertChange(ServerCertificate cert, KeyStore trustStore) {
        try {
            String certificateContent = cert.getCertificateContent();
            // Blank content is the signal to drop the alias. setCertificateEntry replaces any
            // existing entry with the same alias. Failures are logged per certificate, and the
            // forEach in getTrustManagers goes on with the next one.
            if (StringUtils.isNotBlank(certificateContent)) {
                trustStore.setCertificateEntry(cert.getAlias(),
                        CertificateUtil.getRootCertificate(certificateContent));
                LOGGER.D().debugLog(Logger.T, "Added cert with id {} to the Trust store", cert.getId());
            } else {
                trustStore.deleteEntry(cert.getAlias());
                LOGGER.D().debugLog(Logger.T, "Removed cert with id {} from the Trust store", cert.getId());
            }
        } catch (KeyStoreException e) {
            MaskUtils.maskTrace("Error while adding cert entry with id " + cert.getId() + " to cacerts",
                    e);
        } catch (IOException | CertificateException e) {
            MaskUtils.maskTrace("Error while parsing the cert with id " + cert.getId(), e);
        }
    }

    private static void updateKeyStoreWithCertChange(ServerCertificate cert, KeyStore ks, char[] defaultKeyPass) {
        try {
            String certificateContent = cert.getCertificateContent();
            if (StringUtils.isNotBlank(certificateContent)) {
                // A certificate whose private key cannot be obtained is skipped, leaving any older
                // entry under this alias and its domains as they were.
                PrivateKey pKey = CertificateUtil.getPrivateKey(cert);
                if (pKey != null) {
                    Certificate[] certificates = CertificateUtil.getCertificates(cert.getCertificateContent());
                    ks.setKeyEntry(cert.getAlias(), pKey,
                            defaultKeyPass, certificates);
                    // putAll only adds to the alias's set, so domains dropped from a certificate
                    // on a later update stay mapped unless the alias is deleted.
                    if (CollectionUtils.isNotEmpty(CertificateUtil.getDomainsAsList(cert.getDomains()))) {
                        ALIAS_DOMAIN_MAPPING.putAll(cert.getAlias(),
                                CertificateUtil.getDomainsAsList(cert.getDomains()));
                    }
                    LOGGER.D().debugLog(Logger.T, "Added cert with id {} to the KeyStore", cert.getId());
                } else {
                    LOGGER.D().debugLog(Logger.T,
                            "Couldn't extract the private key from the provided Pem for cert with id {}", cert.getId());
                }
            } else {
                // Blank content means deletion: the key entry and every domain mapped to the alias
                // go together.
                ks.deleteEntry(cert.getAlias());
                // This removes every domain mapped to the deleted alias.
                ALIAS_DOMAIN_MAPPING.removeAll(cert.getAlias());
                LOGGER.D().debugLog(Logger.T, "Removed the old cert from key store with cert id {}", cert.getId());
            }
        } catch (KeyStoreException e) {
            MaskUtils.maskTrace("Error while loading cert with id " + cert.getId() + " into key store", e);
        } catch (IOException | CertificateException e) {
            MaskUtils.maskTrace("Error while parsing the certificate", e);
        }
    }

    private static KeyStore getKeyStore(String keyStoreProvider, String keyStoreType, String keyStorePath,
                                        String keyStorePwd, String javaHome) {
        // A null password is passed on as a null array to load.
        char[] pwdChars = keyStorePwd != null ? keyStorePwd.toCharArray() : null;
        KeyStore ks = null;
        InputStream kis = null;

        try {
            // A blank provider uses KeyStore.getInstance's default provider lookup for the type.
            ks = StringUtils.isBlank(keyStoreProvider) ? KeyStore.getInstance(keyStoreType)
                    : KeyStore.getInstance(keyStoreType, keyStoreProvider);

            // With an empty path and java.home set to, for example, /opt/jre, the path becomes
            // /opt/jre/lib/security/cacerts using the platform separator, and the configured
            // password is replaced by JRE_DEFAULT_KEYSTORE_PWD.
            if (pickKeyStoreFromJRE(keyStorePath, javaHome)) {
                keyStorePath = new StringBuilder(javaHome).append(FILE_SEP).append("lib").append(FILE_SEP)
                        .append("security").append(FILE_SEP).append("cacerts").toString();
                pwdChars = JRE_DEFAULT_KEYSTORE_PWD.toCharArray();
                LOGGER.I().infoLog(Logger.T, "Taking keystorePath from javaHome : {}", javaHome);
            }
            LOGGER.I().infoLog(Logger.T, "KeyStorePath : {}", keyStorePath);
            // If the path is non-empty but no file exists there, load is never called and the
            // instance is returned unloaded; the public getters then cache it as it is.
            if (!StringUtils.isEmpty(keyStorePath) && new File(keyStorePath).exists()) {
                kis = new FileInputStream(keyStorePath);
                ks.load(kis, pwdChars);
            }
        } catch(java.io.FileNotFoundException ex){
            MaskUtils.maskTrace("Unable to locate the keystore.", ex);
        } catch(java.io.IOException ex){
            MaskUtils.maskTrace("Error reading the provided keystore.", ex);
        } catch (java.security.NoSuchAlgorithmException ex) {
            MaskUtils.maskTrace("Error loading the keystore.", ex);
        } catch (java.security.cert.CertificateException ex) {
            MaskUtils.maskTrace("Error loading the provided certificate to the keystore.", ex);
        } catch(KeyStoreException e){
            MaskUtils.maskTrace("Encountered keystore exception while loading the keystore.", e);
        } catch(NoSuchProviderException e){
            MaskUtils.maskTrace("Error instantiating the keystore for the given provider.", e);
        } finally{
            // Runs on every path, so the stream is closed whether or not load succeeded.
            Closer.closeQuietly(kis);
        }
        // Null only when getInstance threw; any later failure still returns the created instance.
        return ks;
    }

    /**
     * Returns true if the keyStore path is null or empty and the javaHome path is not.
     * 
     * @param keyStorePath
     *            The keyStore path
     * @param javaHome
     *            The javaHome path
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
     * A configured value such as client.jks becomes <middleware
     * home>/middleware/middleware-bootconfig/certs/client.jks if that is an existing regular file;
     * otherwise the configured value is returned unchanged.
     */
    private static String getStorePath(SSLProperties pathProp) {
        String storePath = pathProp.getFromConfig();
        if (!StringUtils.isBlank(storePath)) {
            String cloudStorePath = new StringBuilder(ConfigPathUtil.getMiddlewareHome())
                    .append("/middleware/middleware-bootconfig/certs/")
                    .append(storePath)
                    .toString();
            File f = new File(cloudStorePath);
            if (f.exists() && !f.isDirectory()) {
                storePath = cloudStorePath;
                LOGGER.I().infoLog(Logger.T, "{} for cloud: {}", pathProp.getName(), storePath);
            }
        } else {
            // Each store path falls back to its own system property, javax.net.ssl.keyStore or
            // javax.net.ssl.trustStore.
            String sysProp = pathProp == SSLProperties.TRUST_STORE ? "javax.net.ssl.trustStore"
                    : "javax.net.ssl.keyStore";
            // Defaults to an empty string when the system property is unset, which
            // pickKeyStoreFromJRE later treats as a request for the JRE cacerts file.
            storePath = System.getProperty(sysProp, "");
            LOGGER.I().infoLog(Logger.T, "{} using {}: {}", pathProp.getName(), sysProp,
                    storePath);
        }
        return storePath;
    }

    private static String getKeyStorePassword() {
        return getStorePassword("ssl.keyStorePassword");
    }

    private static String getTrustStorePassword() {
        return getStorePassword("ssl.trustStorePassword");
    }

    private static String getStorePassword(String name) {
        String storePassword = ConfigUtility.getProperty(name);
        boolean encrypted = ServerProperties.USE_ENCRYPTION.getFromConfig();
        // Only a blank config value falls back to the javax.net.ssl.* system property, with an
        // empty string as the final default. Only a config value is decrypted, and only when
        // USE_ENCRYPTION is on; a system property value is used as given.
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

    private static String getStoreType(String name) {
        String storeType = ConfigUtility.getProperty(name);
        if (StringUtils.isBlank(storeType)) {
            // A blank config value for ssl.keyStoreType is replaced by the
            // javax.net.ssl.keyStoreType system property, and failing that by
            // KeyStore.getDefaultType().
            storeType = System.getProperty("javax.net." + name, KeyStore.getDefaultType());
        }
        LOGGER.I().infoLog(Logger.T, "{} is: {}", name, storeType);
        return storeType;
    }
}
