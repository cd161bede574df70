package com.solvavo.middleware.connectors;

import com.wellato.middleware.dbcommons.entity.ServerCertificate;
import java.util.ArrayList;
import java.util.List;
import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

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
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Helper class to create SSLContext
 */
public final class DefaultSSLContextFactory {

    private static final Logger LOGGER = Logger.getLogger(DefaultSSLContextFactory.class);
    private static final String FILE_SEP = File.separator;

    private static final String JRE6_SOCKETFACTORY_PROVIDER = "com.sun.net.ssl.internal.ssl.SSLSocketFactoryImpl";
    private static final String JRE6_SERVERSOCKETFACTORY_PROVIDER = "com.sun.net.ssl.internal.ssl.SSLServerSocketFactoryImpl";
    private static final String JRE7_SOCKETFACTORY_PROVIDER = "sun.security.ssl.SSLSocketFactoryImpl";
    private static final String JRE7_SERVERSOCKETFACTORY_PROVIDER = "sun.security.ssl.SSLServerSocketFactoryImpl";

    /**
     * This method is to be called before creating client connection factory
     */
    static void initializeConnectionFactory() {
        // The configured value wins; the JRE-specific class names below are tried only when this
        // class cannot be loaded.
        String socketFactoryProvider = ConfigUtility.getProperty("ssl.SocketFactory.provider", "sun.security.ssl.SSLSocketFactoryImpl");
        LOGGER.debug("SSL socket factory : " + socketFactoryProvider);

        String serverSocketFactoryProvider = ConfigUtility.getProperty("ssl.ServerSocketFactory.provider", "sun.security.ssl.SSLServerSocketFactoryImpl");
        LOGGER.debug("SSL server socket factory : " + serverSocketFactoryProvider);

        // First check if the configured provider class can be loaded
        try {
            Class.forName(socketFactoryProvider);
            LOGGER.info("Default ssl provider class loading from middleware.properties.");
        } catch (Exception e) {
            // Try loading the class again with com.sun provider
            try {
                Class.forName(JRE6_SOCKETFACTORY_PROVIDER);
                socketFactoryProvider = JRE6_SOCKETFACTORY_PROVIDER;
                serverSocketFactoryProvider = JRE6_SERVERSOCKETFACTORY_PROVIDER;
                LOGGER.info("Found and setting " + JRE6_SOCKETFACTORY_PROVIDER);
            } catch (Exception ex) {
                LOGGER.info(JRE6_SOCKETFACTORY_PROVIDER + " not found ");
                // Fall back to the sun.security.ssl provider
                try {
                    Class.forName(JRE7_SOCKETFACTORY_PROVIDER);
                    socketFactoryProvider = JRE7_SOCKETFACTORY_PROVIDER;
                    serverSocketFactoryProvider = JRE7_SERVERSOCKETFACTORY_PROVIDER;
                    LOGGER.info("found and setting " + JRE7_SOCKETFACTORY_PROVIDER);
                } catch (Exception exc) {
                    LOGGER.info("No ssl provider found to load http context");
                }
            }
        }

        // Set the resolved providers as security properties
        if (socketFactoryProvider != null && socketFactoryProvider.trim().length() != 0) {
            Security.setProperty("ssl.SocketFactory.provider", socketFactoryProvider);
        }

        if (serverSocketFactoryProvider != null && serverSocketFactoryProvider.trim().length() != 0) {
            Security.setProperty("ssl.ServerSocketFactory.provider", serverSocketFactoryProvider);
        }
    }

    /**
     * Initializes the SSLContext to provide certificates which ensure secured transport layer
     * @return SSLContext object representing the configurations around SSL/TLS
     */
    public static SSLContext getSSLContext() {
        KeyManager[] keyManagers = getKeyManagers();
        TrustManager[] trustManagers = getTrustManagers();
        SSLContext context = null;
        try {
            // Both arrays must be non-null; if either store fails to load, no context is built and
            // the caller receives null rather than an exception.
            if (keyManagers != null && trustManagers != null) {
                String sslAlgorithm = ConfigUtility.getProperty("ssl.algorithm", "TLSv1.2");
                LOGGER.info("configured ssl sslAlgorithm: " + sslAlgorithm);
                context = SSLContext.getInstance(sslAlgorithm);
                // A null SecureRandom lets the JSSE provider choose its default source of
                // randomness.
                context.init(keyManagers, trustManagers, null);
            }
        } catch (NoSuchAlgorithmException ex) {
            MiddlewareUtils.maskTrace("Unable to load a SSLContext implementation for SSL.", ex);
        } catch (KeyManagementException ex) {
            MiddlewareUtils.maskTrace("Error while initializing the SSL Context.", ex);
        }
        return context;
    }

    /**
     * Returns the TrustManager instances that would be used to validate trusted certificates
     * @return {@link TrustManager} instances to define the behaviour to validate the trusted certificates
     */
    private static TrustManager[] getTrustManagers() {
        String trustStorePath = getTrustStorePath();
        String trustStoreType = getTrustStoreType();
        String trustStoreProvider = System.getProperty("javax.net.ssl.trustStoreProvider", "");
        String trustStorePwd = getTrustStorePassword();
        String java_home = System.getProperty("java.home");
        TrustManagerFactory tmf = null;
        try {
            KeyStore cacertStore = getKeyStore(trustStoreProvider, trustStoreType, trustStorePath, trustStorePwd, java_home);
            // A null store means the type or provider could not be instantiated; a store whose
            // file was absent is returned unloaded and reaches the factory as is.
            if (cacertStore == null) {
                // Truststore not found, nothing to be configured in trust manager
                return null;
            }
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // init can throw on a keystore that was created but never loaded, which surfaces as
            // KeyStoreException here.
            tmf.init(cacertStore);
            // tmf is always non-null at this point, so the null branch cannot be taken.
            return tmf != null ? tmf.getTrustManagers() : null;
        } catch (KeyStoreException ex) {
            MiddlewareUtils.maskTrace("Error instantiating the TrustManagerFactory with provided keystore.", ex);
            return null;
        } catch (NoSuchAlgorithmException ex) {
            MiddlewareUtils.maskTrace("Error instantiating the TrustManagerFactory with default algorithm.", ex);
            return null;
        } catch (IllegalStateException ex) {
            MiddlewareUtils.maskTrace("Error while getting trust managers.", ex);
            return null;
        }
    }

    /**
     * Returns the KeyManager instances that will be used to feed the certificates
     * @return {@link KeyManager} instances to define the behaviour to feed the certificates
     */
    private static KeyManager[] getKeyManagers() {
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
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The store password doubles as the key password, so every private key must share
                // the keystore password or init fails with UnrecoverableKeyException.
                kmf.init(ks, keyStorePwd.toCharArray());
                keyManagers = kmf.getKeyManagers();
                // Only the presence of the property is checked; its value is not read here.
                if (ConfigUtility.hasProperty("KONY_SERVER_TWO_WAY_SSL_CONFIGURATION")) {
                    LOGGER.debug("Adding the Custom Alias Selector Key Manager for selecting the configured alias name");
                    for (int i = 0; i < keyManagers.length; i++) {
                        // Only X509 managers are wrapped; any other manager type is left in place
                        // unchanged.
                        if (keyManagers[i] instanceof X509KeyManager) {
                            keyManagers[i] = new KonyAliasSelectorKeyManager((X509KeyManager) keyManagers[i]);
                        }
                    }
                }
            }
        } catch (NoSuchAlgorithmException e) {
            MiddlewareUtils.maskTrace("Error instantiating the KeyManagerFactory with default algorithm.", e);
        } catch (KeyStoreException | UnrecoverableKeyException e) {
            MiddlewareUtils.maskTrace("Error instantiating the KeyManagerFactory with the given keystore : " + keyStorePath, e);
        } catch (IllegalStateException e) {
            MiddlewareUtils.maskTrace("Error while getting key managers.", e);
        } catch (Exception e) {
            MiddlewareUtils.maskTrace("Unknown exception while getting key managers.", e);
        }
        return keyManagers;
    }

    /**
     * Read the KeyStore and return the KeyStore instance
     * @param keyStoreProvider Name of the keystore provider that needs to be used
     * @param keyStoreType Type of the keystore
     * @param keyStorePath Physical file location of the keystore
     * @param keyStorePwd Password of the keystore to load and access the certificates
     * @param javaHome Java home used to locate the default cacerts when no path is given
     * @return the KeyStore instance, or null if it could not be created
     */
    private static KeyStore getKeyStore(String keyStoreProvider, String keyStoreType, String keyStorePath, String keyStorePwd, String javaHome) {
        // A null password is passed through to load, which then skips the integrity check on
        // stores that allow it.
        char[] pwdChars = keyStorePwd != null ? keyStorePwd.toCharArray() : null;
        KeyStore ks = null;
        InputStream kis = null;
        try {
            if (StringUtils.isBlank(keyStoreProvider)) {
                ks = KeyStore.getInstance(keyStoreType);
            } else {
                ks = KeyStore.getInstance(keyStoreType, keyStoreProvider);
            }
            
            // With no path, the JRE's bundled cacerts is used, and the given password is replaced
            // by that file's well-known default; this branch is taken for key stores as well as
            // trust stores.
            if (StringUtils.isEmpty(keyStorePath) && !StringUtils.isEmpty(javaHome)) {
                keyStorePath = new StringBuilder(javaHome).append(FILE_SEP).append("lib").append(FILE_SEP).append("security").append(FILE_SEP).append("cacerts").toString();
                pwdChars = "changeit".toCharArray();
                LOGGER.info("Taking keystorePath from javaHome : " + javaHome);
            }
            LOGGER.info("KeyStorePath :" + keyStorePath);
            
            // Loads only when the path is non-empty and exists; otherwise the instance is returned
            // without load ever being called, and any later use of it throws KeyStoreException.
            if (!(StringUtils.isEmpty(keyStorePath) || !(new File(keyStorePath).exists()))) {
                kis = new FileInputStream(keyStorePath);
                ks.load(kis, pwdChars);
            }
        } catch (FileNotFoundException ex) {
            MiddlewareUtils.maskTrace("Unable to locate the keystore.", ex);
        } catch (IOException ex) {
            MiddlewareUtils.maskTrace("Error reading the provided keystore.", ex);
        } catch (NoSuchAlgorithmException ex) {
            MiddlewareUtils.maskTrace("Error loading the keystore.", ex);
        } catch (CertificateException ex) {
            MiddlewareUtils.maskTrace("Error loading the provided certificate to the keystore.", ex);
        } catch (KeyStoreException e) {
            MiddlewareUtils.maskTrace("Encountered keystore exception while loading the keystore.", e);
        } catch (NoSuchProviderException e) {
            MiddlewareUtils.maskTrace("Error instantiating the keystore for the given provider.", e);
        } finally {
            // The stream is closed even when load fails partway through.
            Closer.closeQuietly(kis);
        }
        // On any caught failure after getInstance, the partially set up instance is still
        // returned, not null.
        return ks;
    }

    /**
     * Get the key store path where the keystore is persisted
     * @return {@link String} representing the keystore path configured in the system to store the certificates
     */
    private static String getKeyStorePath() {
        String keyStore = ConfigUtility.getProperty("ssl.keyStore");
        // Adding this logic to support cloud
        if (!StringUtils.isBlank(keyStore)) {
            String cloudKeystorePath = new StringBuilder(MiddlewareValidationListener.getMIDDLEWARE_HOME()).append("/middleware/middleware-bootconfig/certs/").append(keyStore).toString();
            File f = new File(cloudKeystorePath);
            if (f.exists() && !f.isDirectory()) {
                keyStore = cloudKeystorePath;
                LOGGER.info("KeyStorePath for cloud support : " + keyStore);
            }
        } else {
            // Get the keyStorePath based on Java system properties
            keyStore = System.getProperty("javax.net.ssl.keyStore", "");
            LOGGER.info("KeyStorePath using javax.net.ssl.keyStore : " + keyStore);
        }
        return keyStore;
    }

    /**
     * Get the trust store path where the truststore is persisted
     * @return {@link String} representing the truststore path configured in the system to store the certificates
     */
    private static String getTrustStorePath() {
        String trustStore = ConfigUtility.getProperty("ssl.trustStore");
        // Adding this logic to support cloud
        if (!StringUtils.isBlank(trustStore)) {
            String cloudTruststorePath = new StringBuilder(MiddlewareValidationListener.getMIDDLEWARE_HOME()).append("/middleware/middleware-bootconfig/certs/").append(trustStore).toString();
            File f = new File(cloudTruststorePath);
            if (f.exists() && !f.isDirectory()) {
                trustStore = cloudTruststorePath;
                LOGGER.info("KeyStorePath for cloud support : " + trustStore);
            }
        } else {
            // Get the trustStorePath based on Java system properties
            trustStore = System.getProperty("javax.net.ssl.trustStore", "");
            LOGGER.info("TrustStorePath using javax.net.ssl.trustStore : " + trustStore);
        }
        return trustStore;
    }

    /**
     * Get the keyStore password configured in the system to access the kaystores
     * @return keyStorePassword {@link String} representing the keyStorePassword configured in the system to access the certificates
     */
    private static String getKeyStorePassword() {
        String keyStorePassword = ConfigUtility.getProperty("ssl.keyStorePassword");
        // A blank configured value falls back to the system property; decryption applies only to
        // the configured value, never to the system property.
        if (StringUtils.isBlank(keyStorePassword)) {
            keyStorePassword = System.getProperty("javax.net.ssl.keyStorePassword", "");
        } else {
            // Only the exact text "true", ignoring case, enables decryption; any other value
            // leaves the password as stored.
            if ("true".equalsIgnoreCase(ConfigUtility.getProperty("use.encryption", "false"))) {
                keyStorePassword = EncryptDecryptText.decryptTextLegacy(keyStorePassword);
            }
        }
        return keyStorePassword;
    }

    /**
     * Get the truststore password configured in the system to access the truststore
     * @return {@link String} representing the trustStorePassword configured in the system to access the truststore
     */
    private static String getTrustStorePassword() {
        String trustStorePassword = ConfigUtility.getProperty("ssl.trustStorePassword");
        if (StringUtils.isBlank(trustStorePassword)) {
            trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword", "");
        } else {
            // Same rule as the key store password: the system property value is never decrypted.
            if ("true".equalsIgnoreCase(ConfigUtility.getProperty("use.encryption", "false"))) {
                trustStorePassword = EncryptDecryptText.decryptTextLegacy(trustStorePassword);
            }
        }
        return trustStorePassword;
    }

    /**
     * Get the type to configured keyStores
     * @return keyStoreType {@link String} representing the type of keyStores configured in the system
     */
    private static String getKeyStoreType() {
        String keyStoreType = ConfigUtility.getProperty("ssl.keyStoreType");
        // The order is config property, then system property, then the JVM default type.
        if (StringUtils.isBlank(keyStoreType)) {
            keyStoreType = System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType());
        }
        LOGGER.info("KeyStoreType is : " + keyStoreType);
        return keyStoreType;
    }

    /**
     * Get the type to configured trustStore
     * @return trustStoreType {@link String} representing the type of trustStore configured in the system
     */
    private static String getTrustStoreType() {
        String trustStoreType = ConfigUtility.getProperty("ssl.trustStoreType");
        // The order is config property, then system property, then the JVM default type.
        if (StringUtils.isBlank(trustStoreType)) {
            trustStoreType = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
        }
        LOGGER.info("TrustStoreType is : " + trustStoreType);
        return trustStoreType;
    }

    /**
     * Uploaded server certificates, shared by every caller. Replaced (not copied) by
     * setServerCertificates when the HTTP client is reinitialised with uploaded certs.
     */
    private static List<ServerCertificate> serverCertificates = new ArrayList<ServerCertificate>(0);

    public static void setServerCertificates(List<ServerCertificate> allCerts) {
        serverCertificates = allCerts;
    }
}
