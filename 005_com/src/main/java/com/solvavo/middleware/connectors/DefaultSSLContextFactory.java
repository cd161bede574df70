/*
 * Builds one TLS SSLContext for the middleware, caches it, and sets the JVM-wide SSL socket
 * factory providers when the class loads. The static block runs first: it reads the encryption
 * flag and picks a socket factory provider class that can be loaded. getSSLContext asks
 * getKeyManagers and getTrustManagers for managers; each one resolves a path, type, provider and
 * password from middleware config, then from javax.net.ssl system properties, and opens the store
 * through getKeyStore. The context is cached only after init succeeds, so a failed build is tried
 * again on the next call.
 */
package com.solvavo.middleware.connectors;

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

import org.apache.commons.lang.StringUtils;

public final class DefaultSSLContextFactory {

	private static final String FILE_SEP = File.separator;
	/**
	 * Read once in the static block and used only by the two password getters to decide whether a
	 * configured password is decrypted.
	 */
	private static boolean useEncryption = false;

	/**
	 * Directory under the middleware boot config that is searched first for a configured key store
	 * or trust store file name.
	 */
	private static final String CACERTS_HOME = "certs";
	
	 // lazy initialized singleton

	private static volatile SSLContext sslContextImpl;
	
	

	/**
	 * Fallback provider class names tried in order, JRE 6 names before JRE 7 names, when the
	 * configured socket factory provider cannot be loaded.
	 */
	private static final String JRE6_SOCKETFACTORY_PROVIDER = "com.sun.net.ssl.internal.ssl.SSLSocketFactoryImpl";

	private static final String JRE6_SERVERSOCKETFACTORY_PROVIDER = "com.sun.net.ssl.internal.ssl.SSLServerSocketFactoryImpl";

	private static final String JRE7_SOCKETFACTORY_PROVIDER = "sun.security.ssl.SSLSocketFactoryImpl";

	private static final String JRE7_SERVERSOCKETFACTORY_PROVIDER = "sun.security.ssl.SSLServerSocketFactoryImpl";

	static{
		String socketFactoryProvider = ConfigUtility.getProperty( "ssl.SocketFactory.provider");
		String serverSocketFactoryProvider = ConfigUtility.getProperty("ssl.ServerSocketFactory.provider");
		String isEncrypted = ConfigUtility.getProperty("use.encryption");
		// Boolean.parseBoolean ignores case and gives false for any other text, so "TRUE" enables
		// decryption and "yes" does not.
		if (isEncrypted != null && isEncrypted.length() != 0)
			useEncryption = Boolean.parseBoolean(isEncrypted);
		else
			useEncryption = false;
		
		// Use the configured provider, otherwise fall back to the JRE's built-in ones
		try {
			// When the property is unset, Class.forName(null) throws NullPointerException, which
			// the catch treats like a missing class and sends on to the JRE 6 name. If the
			// configured class loads, the configured server socket factory value is kept
			// unchanged.
			Class.forName(socketFactoryProvider);
			MiddlewareUtils.printOnSytsemStream("Default ssl provider class loading from middleware.properties.");	
		} catch (Exception e) {
			// Trying for JRE 1.6
			try {
				Class.forName(JRE6_SOCKETFACTORY_PROVIDER);
				socketFactoryProvider = JRE6_SOCKETFACTORY_PROVIDER;
				serverSocketFactoryProvider = JRE6_SERVERSOCKETFACTORY_PROVIDER;
				MiddlewareUtils.printOnSytsemStream("Found and setting "+JRE6_SOCKETFACTORY_PROVIDER);
			} catch (Exception ex) {
				MiddlewareUtils.printOnSytsemStream(JRE6_SOCKETFACTORY_PROVIDER+ " not found ");
				// Trying for JRE 1.7
				try {
					Class.forName(JRE7_SOCKETFACTORY_PROVIDER);
					socketFactoryProvider = JRE7_SOCKETFACTORY_PROVIDER;
					serverSocketFactoryProvider = JRE7_SERVERSOCKETFACTORY_PROVIDER;
					MiddlewareUtils.printOnSytsemStream("found and setting "+JRE7_SOCKETFACTORY_PROVIDER);
				} catch (Exception exc) {
					// When every attempt fails, the two variables still hold the configured
					// strings, and the checks below write them if they are non-blank.
					MiddlewareUtils.printOnSytsemStream("No ssl provider found to load http context");
				}
			}
		}

		// Security.setProperty changes the provider for the whole JVM, not just for the context
		// built here.
		if (socketFactoryProvider != null && socketFactoryProvider.trim().length() != 0) {
			Security.setProperty("ssl.SocketFactory.provider",
					socketFactoryProvider);
		}
		if (serverSocketFactoryProvider != null
				&& serverSocketFactoryProvider.trim().length() != 0) {
			Security.setProperty("ssl.ServerSocketFactory.provider",
					serverSocketFactoryProvider);
		}

	}

	public static SSLContext getSSLContext()  {
		// Fast path that avoids rebuilding the stores. The method is not synchronized, so two
		// first callers can each build a context, and the last one assigned is kept.
		if (sslContextImpl != null) {
            return sslContextImpl;
        }
		KeyManager[]  keyManagers = getKeyManagers();
		TrustManager[] trustManagers = getTrustManagers();
		SSLContext context = null;
		try{
			// A context is only created when both stores produced managers; otherwise
			// sslContextImpl stays null and null is returned.
			if ( keyManagers != null && trustManagers != null){
				// Defaults to "TLS" when ssl.algorithm is not configured. Passing null as the
				// random source makes SSLContext use its default SecureRandom.
				String sslAlgorithm = ConfigUtility.getProperty("ssl.algorithm","TLS");
				context = SSLContext.getInstance(sslAlgorithm);
				context.init(keyManagers, trustManagers, null);
				sslContextImpl = context;
			}
		} catch (NoSuchAlgorithmException ex) {
			System.out.println("ERROR:: SSL certificate keyStore exception with the installed certificate  " + ex);
			MiddlewareUtils.maskTrace("Unable to load a SSLContext implementation for SSL.", ex);
		} catch (KeyManagementException ex) {
			System.out.println("ERROR:: SSL certificate exception with the installed certificate  " + ex);
			MiddlewareUtils.maskTrace("Error while initializing the SSL Context.", ex);
		}
		// Returns the cached field rather than the local, so an exception from getInstance or init
		// yields null.
		return sslContextImpl;
	}

	private static TrustManager[] getTrustManagers() {
		String trustStorePath = getTrustStorePath();
		String trustStoreType = getTrustStoreType();
		String trustStoreProvider = System.getProperty("javax.net.ssl.trustStoreProvider", "");
		String trustStorePwd = getTrustStorePassword();
		String java_home = System.getProperty("java.home");
		TrustManagerFactory tmf = null;
		try {
			// java.home is passed so an empty trust store path falls back to the JRE cacerts file
			// inside getKeyStore.
			KeyStore cacertStore = getKeyStore(trustStoreProvider, trustStoreType, trustStorePath, trustStorePwd,
					java_home);
			// getKeyStore can also return a store that was created but not loaded, for example
			// when the file is absent; only a null result stops here.
			if(cacertStore==null) return null;
			tmf = TrustManagerFactory.getInstance(TrustManagerFactory
					.getDefaultAlgorithm());
			tmf.init(cacertStore);

			return tmf != null ? tmf.getTrustManagers() : null;
		} catch (KeyStoreException ex) {
			System.out.println("ERROR:: SSL certificate keyStore exception with the installed certificate " + trustStorePath + " " + ex);
			MiddlewareUtils.maskTrace("Error instantiating the TrustManagerFactory with provided keystore.", ex);
		} catch (NoSuchAlgorithmException ex) {
			System.out.println("ERROR:: SSL certificate algorithm is not valid with the installed certificate " + trustStorePath + " " + ex);
			MiddlewareUtils.maskTrace("Error instantiating the TrustManagerFactory with default algorithm.", ex);
		} catch (IllegalStateException ex) {
			System.out.println("ERROR:: Illegal State Exception exception while getting trust managers " + ex);
			MiddlewareUtils.maskTrace("Error while getting trust managers.", ex);
		}
		return null;
	}

	private static KeyManager[] getKeyManagers()  {
		String keyStorePath = getKeyStorePath();
		String keyStoreType = getKeyStoreType();
		String keyStoreProvider = System.getProperty("javax.net.ssl.keyStoreProvider", "");
		String keyStorePwd = getKeyStorePassword();
		String java_home = System.getProperty("java.home");
		KeyManagerFactory kmf = null ;
		try{
			// With no key store path configured, getKeyStore falls back to the JRE cacerts file
			// and its fixed password, so key managers are then built from that store.
			KeyStore ks = getKeyStore(keyStoreProvider,keyStoreType, keyStorePath, keyStorePwd, java_home);
			if(ks == null) return null;
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The same password both opens the store and recovers the private keys; a key with a
			// different password gives UnrecoverableKeyException.
			kmf.init(ks, keyStorePwd.toCharArray());
			return kmf != null ? kmf.getKeyManagers() : null;
		} catch (NoSuchAlgorithmException e) {
			System.out.println("ERROR:: SSL certificate algorithm is not valid with the installed certificate " + keyStorePath + " " + e);
			MiddlewareUtils.maskTrace("Error instantiating the KeyManagerFactory with default algorithm.", e);
		}catch (KeyStoreException e) {
			System.out.println("ERROR:: Please check SSL certificate keyStore and password correctly with the installed certificate "  + keyStorePath + " " + e);
			MiddlewareUtils.maskTrace("Error instantiating the KeyManagerFactory with the given keystore.", e);
		} catch (UnrecoverableKeyException e) {
			System.out.println("ERROR:: SSL certificate password is not macthed with the installed certificate " + keyStorePath + " " + e);
			MiddlewareUtils.maskTrace("Error instantiating the KeyManagerFactory with the given keystore.", e);
		}catch (IllegalStateException ex) {
			System.out.println("ERROR:: Illegal State Exception exception while getting key managers " + ex);
			MiddlewareUtils.maskTrace("Error while getting key managers.", ex);
		}
		return null;
	}

	private static KeyStore getKeyStore( String keyStoreProvider, String keyStoreType,
			String keyStorePath, String keyStorePwd, String javaHome) {
		// Captured before the default path is chosen, because the cacerts branch replaces it with
		// a fixed password.
		char[] pwdChars = keyStorePwd != null ? keyStorePwd.toCharArray()
				: null;
		KeyStore ks = null;
		InputStream kis = null;
		try {
			// A blank provider lets KeyStore.getInstance pick the first registered provider that
			// supports the type; a named provider that is not installed throws
			// NoSuchProviderException.
			if (StringUtils.isBlank(keyStoreProvider)) {
				ks = KeyStore.getInstance(keyStoreType);
			}else{
				ks = KeyStore.getInstance(keyStoreType, keyStoreProvider);
			}

			// Example: with an empty path and javaHome "/opt/jre" on a system where the separator
			// is "/", the path becomes "/opt/jre/lib/security/cacerts". A path made only of spaces
			// is not empty, so it skips this branch.
			if (StringUtils.isEmpty(keyStorePath)
					&& !StringUtils.isEmpty(javaHome)) {
				keyStorePath = new StringBuilder(javaHome).append(FILE_SEP)
						.append("lib").append(FILE_SEP).append("security")
						.append(FILE_SEP).append("cacerts").toString();
				
				pwdChars = "changeit".toCharArray();
				System.out.println("Taking keystorePath from javaHome : " + javaHome);
			}
			System.out.println("KeyStorePath :" +keyStorePath);
			// If the path is empty or nothing exists there, the instance is returned before load
			// is called. Each failure below is only reported, and the created instance or null
			// falls through to the final return.
			if (!StringUtils.isEmpty(keyStorePath)
					&& new File(keyStorePath).exists()) {
				kis = new FileInputStream(keyStorePath);
				ks.load(kis, pwdChars);
			}else{
				return ks;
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
			// Closes the stream on every path once it has been opened, including when load throws.
			if (kis != null) {
				try {
					kis.close();
				} catch (IOException ex) {
					System.out.println("Error closing the keystore stream.");
				}
			}
		}
		return ks;
	}

	private static String getKeyStorePath(){
		String keyStore = ConfigUtility.getProperty("ssl.keyStore");
		// Example: ssl.keyStore "client.jks" with middleware home "/srv" is first tried as
		// "/srv/middleware/middleware-bootconfig/certs/client.jks". If that is not an existing
		// regular file, the configured value is returned as given, so it may also be an absolute
		// path.
		if(!StringUtils.isBlank(keyStore)){
			String cloudKeystorePath = new StringBuilder(
					MiddlewareValidationListener.getMIDDLEWARE_HOME())
					.append("/middleware/").append("middleware-bootconfig/")
					.append(CACERTS_HOME).append("/").append(keyStore)
					.toString();
			File f = new File(cloudKeystorePath);
			if (f.exists() && !f.isDirectory()) {
				keyStore = cloudKeystorePath;
				System.out.println("KeyStorePath for cloud support : " + keyStore);
			}
		}else{
			// Falls back to the standard JSSE property, or an empty string, which getKeyStore then
			// replaces with the JRE cacerts path.
			keyStore = System.getProperty("javax.net.ssl.keyStore","");
			System.out.println("KeyStorePath using javax.net.ssl.keyStore : " + keyStore);
		}
		return keyStore;
	}
	
	private static String getTrustStorePath(){
		String trustStore = ConfigUtility.getProperty("ssl.trustStore");
		// Same lookup as getKeyStorePath, applied to ssl.trustStore.
		if(!StringUtils.isBlank(trustStore)){
			String cloudTruststorePath = new StringBuilder(
					MiddlewareValidationListener.getMIDDLEWARE_HOME())
					.append("/middleware/").append("middleware-bootconfig/")
					.append(CACERTS_HOME).append("/").append(trustStore).toString();

			File f = new File(cloudTruststorePath);
			if (f.exists() && !f.isDirectory()) {
				trustStore = cloudTruststorePath;
				System.out.println("KeyStorePath for cloud support : " + trustStore);
			}
		}else{
			trustStore = System.getProperty("javax.net.ssl.trustStore","");
			System.out.println("TrustStorePath using javax.net.ssl.trustStore : " + trustStore);
		}
		return trustStore;
	}

	private static String getKeyStorePassword(){
		String keyStorePassword = ConfigUtility.getProperty("ssl.keyStorePassword");
		// Only a value taken from middleware config is decrypted; the system property fallback is
		// always used as plain text.
		if (StringUtils.isBlank(keyStorePassword)) {
			keyStorePassword = System.getProperty("javax.net.ssl.keyStorePassword", "");
		} else {
			if(useEncryption){
				keyStorePassword = EncryptDecryptText.decryptText(keyStorePassword);
			}
		}
		return keyStorePassword;
	}

	private static String getTrustStorePassword() {
		String trustStorePassword = ConfigUtility.getProperty("ssl.trustStorePassword");
		if (StringUtils.isBlank(trustStorePassword)) {
			trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword", "");
		} else {
			if(useEncryption){
				trustStorePassword = EncryptDecryptText.decryptText(trustStorePassword);
			}
		}
		return trustStorePassword;
	}

	private static String getKeyStoreType() {
		String keyStoreType = ConfigUtility.getProperty("ssl.keyStoreType");
		// Order is config, then javax.net.ssl.keyStoreType, then KeyStore.getDefaultType().
		if (StringUtils.isBlank(keyStoreType)) {
			keyStoreType = System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType());
		}
		System.out.println("KeyStoreType is : " + keyStoreType);
		return keyStoreType;
	}
	
	private static String getTrustStoreType() {
		String trustStoreType = ConfigUtility
				.getProperty("ssl.trustStoreType");
		// Order is config, then javax.net.ssl.trustStoreType, then KeyStore.getDefaultType().
		if (StringUtils.isBlank(trustStoreType)) {
			trustStoreType = System.getProperty(
					"javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
		}
		System.out.println("TrustStoreType is : " + trustStoreType);
		return trustStoreType;
	}

}
