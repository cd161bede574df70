/*
 * Configures JVM-wide SSL settings from the middleware config and builds a shared SSLContext from
 * them. The static block copies provider, trust store and key store settings into Security and
 * System properties, decrypting the passwords first when use.encryption is true, and fixes the
 * protocol name. getSSLContext then reads those same system properties through getKeyManagers and
 * getTrustManagers, each of which loads a KeyStore via getKeyStore, and caches the first fully
 * initialized context. Both a key store and a trust store are needed; without either, the method
 * returns null and tries again on the next call.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.common.EncryptDecryptText;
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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class provides the core methods required by the connectors to
 * communicate over SSL.
 * This factory class must be used to create a SSLContext and is available for
 * use by the connectors.
 * 
 * @see ConfigUtility
 * 
 */
public final class DefaultSSLContextFactory {

	private static final Logger logger = Logger.getLogger(DefaultSSLContextFactory.class);
	private static final boolean IS_DEBUG = logger.isDebugEnabled();

	/**
	 * NONE is the path value that means the store is loaded without a file.
	 */
	private static final String NONE = "NONE", FILE_SEP = File.separator;
	private static String ALGORITHM;
	/**
	 * Holds the cached context; volatile so a context set by one thread is seen fully by others
	 * reading it without a lock.
	 */
	private static volatile SSLContext sslContextImpl;
	/**
	 * Whether configured store passwords are encrypted text that must be decrypted before use.
	 */
	private static boolean useEncryption;
	static {
		String socketFactoryProvider = ConfigUtility.getProperty("ssl.SocketFactory.provider");
		String serverSocketFactoryProvider = ConfigUtility.getProperty("ssl.ServerSocketFactory.provider");
		String trustStore = ConfigUtility.getProperty("ssl.trustStore");
		String trustStorePassword = ConfigUtility.getProperty("ssl.trustStorePassword");
		String trustStoreType = ConfigUtility.getProperty("ssl.trustStoreType");
		String keyStore = ConfigUtility.getProperty("ssl.keyStore");
		String keyStorePassword = ConfigUtility.getProperty("ssl.keyStorePassword");
		String keyStoreType = ConfigUtility.getProperty("ssl.keyStoreType");
		String isEncrypted = ConfigUtility.getProperty("use.encryption");

		if(isEncrypted!=null && isEncrypted.length()!=0){
			// parseBoolean gives true only for "true" in any letter case, so "yes" or "1" leave
			// encryption off.
			useEncryption = Boolean.parseBoolean(isEncrypted);
		}else{
			useEncryption=false;
		}

		if (socketFactoryProvider != null && socketFactoryProvider.trim().length() != 0) {
			// Security properties are process-wide, so this changes the default socket factory
			// provider for all SSL code in the JVM, not only for connectors.
			Security.setProperty("ssl.SocketFactory.provider", socketFactoryProvider);
		}

		if (serverSocketFactoryProvider != null && serverSocketFactoryProvider.trim().length() != 0) {
			Security.setProperty("ssl.ServerSocketFactory.provider", serverSocketFactoryProvider);
		}

		if (trustStore != null && trustStore.trim().length() != 0) {
			// Written to System properties so both the JVM defaults and getTrustManagers below see
			// it. A password or type is set only when a store path is configured, and a blank
			// password leaves any existing value in place.
			System.setProperty("javax.net.ssl.trustStore", trustStore);
			if(useEncryption){
				if (trustStorePassword != null && trustStorePassword.trim().length() != 0) {
					// The config holds ciphertext here, and only the decrypted text is placed in
					// the system property.
					System.setProperty("javax.net.ssl.trustStorePassword",EncryptDecryptText.decryptText(trustStorePassword));
				}
			} else {
				if (trustStorePassword != null && trustStorePassword.trim().length() != 0) {
					System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
				}
			}
			if (trustStoreType != null && trustStoreType.trim().length() != 0) {
				System.setProperty("javax.net.ssl.trustStoreType", trustStoreType);
			}
		}

		if (keyStore != null && keyStore.trim().length() != 0) {
			// Same handling as the trust store, applied to the client key store.
			System.setProperty("javax.net.ssl.keyStore", keyStore);
			if(useEncryption){
				if (keyStorePassword != null && keyStorePassword.trim().length() != 0) {
					System.setProperty("javax.net.ssl.keyStorePassword",EncryptDecryptText.decryptText(keyStorePassword));
				}
			}else{
				if (keyStorePassword != null && keyStorePassword.trim().length() != 0) {
					System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
				}
			}
			if (keyStoreType != null && keyStoreType.trim().length() != 0) {
				System.setProperty("javax.net.ssl.keyStoreType", keyStoreType);
			}
		}

		// ssl.algorithm defaults to "TLS"; at context creation a single-name https.protocols system
		// property still takes precedence.
		if (ConfigUtility.getProperty("ssl.algorithm") != null) {
			ALGORITHM = ConfigUtility.getProperty("ssl.algorithm");
		} else {
			ALGORITHM = "TLS";
		}
	}

	/**
	 * Provides a {@link SSLContext} object that the connectors can use to
	 * communicate/establish connection to connectors.
	 *
	 *  This method initializes the SSLContext to default algorithm as "TLS"
	 * if the "ssl.algorithm" property is absent in the configuration and
	 * no "https.protocols" system property is set.
	 * 
	 * @return A fully initialized {@link SSLContext} object that the connectors
	 *         can use to tweak and getSocketFactory to enable SSL
	 *         communication.<br>
	 *         <b>null</b> if the SSL context is not fully initialized or is
	 *         initialized with partial information.
	 */
	public static SSLContext getSSLContext() {
		// Fast path: after the first success, every call returns the same context without touching
		// the key stores again.
		if (sslContextImpl != null) {
			return sslContextImpl;
		}

		// Both are rebuilt on each call until one call succeeds, so a store that is fixed on disk
		// is picked up later without a restart.
		KeyManager keyManagers[] = getKeyManagers();
		TrustManager trustManagers[] = getTrustManagers();
		SSLContext context = null;
		try {
			if(keyManagers != null && trustManagers != null) {
				// A single protocol name in https.protocols is used directly; a comma list there
				// falls back to the configured algorithm.
				String protocols = System.getProperty("https.protocols", ALGORITHM);
				// Example: an https.protocols of "TLSv1.2" gives a TLSv1.2 context, while
				// "TLSv1.2,TLSv1.3" uses ALGORITHM, and ALGORITHM is also used when the property
				// is unset.
				context = SSLContext.getInstance(protocols.indexOf(',') < 0 ? protocols : ALGORITHM);

				// A null SecureRandom makes the context use the default randomness source.
				context.init(keyManagers, trustManagers, null);
				// Set only after init succeeds, so a failed attempt never leaves a half-built
				// context cached.
				sslContextImpl = context;
			}
		} catch (NoSuchAlgorithmException ex) {
			// Exceptions are logged and swallowed, and the caller sees null.
			MiddlewareUtils.maskTrace("Unable to load a SSLContext implementation for SSL.", ex);
		} catch (KeyManagementException ex) {
			MiddlewareUtils.maskTrace("Error while initializing the SSL Context.", ex);
		}

		return sslContextImpl;
	}

	/**
	 * 
	 * Builds {@link TrustManager} based on given trust store
	 */
	private static TrustManager[] getTrustManagers() {

		// An empty default path makes getKeyStore return null, so without a configured trust store
		// no trust managers are built.
		String trustStorePath = System.getProperty("javax.net.ssl.trustStore", "");
		String trustStoreType = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
		String trustStoreProvider = System.getProperty("javax.net.ssl.trustStoreProvider", "");
		String trustStorePwd = System.getProperty("javax.net.ssl.trustStorePassword", "");
		String java_home = System.getProperty("java.home"); // obtain the Java Home property
		
		TrustManagerFactory tmf = null;

		try {
			KeyStore cacertStore = getKeyStore(trustStoreProvider, trustStoreType, trustStorePath, trustStorePwd, java_home);
			if (cacertStore != null) {
				tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(cacertStore);
			}
		} catch (KeyStoreException ex) {
			MiddlewareUtils.maskTrace("Error instantiating the TrustManagerFactory with provided keystore.", ex);
		} catch (NoSuchAlgorithmException ex) {
			MiddlewareUtils.maskTrace("Error instantiating the TrustManagerFactory with default algorithm.", ex);
		}
		// Null signals failure to getSSLContext, which then builds no context.
		return (tmf != null) ? tmf.getTrustManagers() : null;
	}

	/**
	 * Mirrors getTrustManagers for the key store, again returning null when no store path is set
	 * or loading fails.
	 */
	private static KeyManager[] getKeyManagers() {

		String keyStorePath = System.getProperty("javax.net.ssl.keyStore", "");
		String keyStoreType = System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType());
		String keyStoreProvider = System.getProperty("javax.net.ssl.keyStoreProvider", "");
		String keyStorePwd = System.getProperty("javax.net.ssl.keyStorePassword", "");

		KeyManagerFactory kmf = null;
		try {
			KeyStore ks = getKeyStore(keyStoreProvider, keyStoreType, keyStorePath, keyStorePwd, null);
			if (ks != null) {
				kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				// The store password is also used to recover the private keys, so each key must
				// share it.
				kmf.init(ks, keyStorePwd.toCharArray());
			}
		} catch (NoSuchAlgorithmException e) {
			MiddlewareUtils.maskTrace("Error instantiating the KeyManagerFactory with default algorithm.", e);
		} catch (KeyStoreException e) {
			MiddlewareUtils.maskTrace("Error instantiating the KeyManagerFactory with the given keystore.", e);
		} catch (UnrecoverableKeyException e) {
			MiddlewareUtils.maskTrace("Error instantiating the KeyManagerFactory with the given keystore.", e);
		}

		return (kmf != null) ? kmf.getKeyManagers() : null;
	}

	private static KeyStore getKeyStore(String keyStoreProvider, String keyStoreType, String keyStorePath, String keyStorePwd, String javaHome) {
		// Returns before any loading, so a blank path or type means "no store" rather than an
		// error.
		if (StringUtils.isBlank(keyStorePath) || StringUtils.isBlank(keyStoreType)) {
			if (IS_DEBUG) {
				logger.debug("KeyStorePath or KeyStoreType is empty.");
			}
			return null;// No KeyStore provided.
		}

		char pwdChars[] = (keyStorePwd != null) ? keyStorePwd.toCharArray() : null;
		KeyStore ks = null;
		InputStream kis = null;
		try {
			// Without a provider name, the first registered provider supporting the type is used.
			if (StringUtils.isBlank(keyStoreProvider)) {
				ks = KeyStore.getInstance(keyStoreType);
			} else {
				ks = KeyStore.getInstance(keyStoreType, keyStoreProvider);
			}

			// If keyStorePath is NONE, a null InputStream is passed.
			if (!NONE.equals(keyStorePath)) {
				if (keyStorePath == null && javaHome != null) {
					keyStorePath = new StringBuilder(javaHome).append(FILE_SEP).append("lib").append(FILE_SEP).append("security").append(FILE_SEP).append("cacerts").toString();
				}
				// A path that does not exist also leaves the stream null, so load creates an empty
				// store instead of raising FileNotFoundException.
				if (keyStorePath != null && new File(keyStorePath).exists()) {
					kis = new FileInputStream(keyStorePath);
				}
			}
			// Load failures are only logged: the method still returns the KeyStore instance
			// created above, or null if creating it failed.
			ks.load(kis, pwdChars);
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
			// Closed in finally so the file handle is released whether or not the load succeeds.
			if (kis != null) {
				try {
					kis.close();
				} catch (IOException ex) {
					logger.error("Error closing the keystore stream.");
				}
			}
		}
		return ks;
	}
}
