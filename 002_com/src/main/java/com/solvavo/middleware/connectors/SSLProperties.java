/*
 * Declares the SSL-related configuration keys as typed ConfigProperty constants with their
 * defaults, and checks whether a configured store path is the running JVM's own cacerts file.
 * validateSslPathKey reads the property's configured value and accepts it only when it names that
 * file and the file exists.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.config.ConfigProperty;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SSLProperties extends ConfigProperty {
	private static final Logger LOGGER = LogManager.getLogger(SSLProperties.class);

	public static final String CACERTS_PATH = "/lib/security/cacerts";
	public static final String JAVA_HOME = "java.home";
	public static final String EXISTING_SSL_CERTS = "existing_ssl_certs";
	public static final String DOUBLE_COLON_DELIMITER = "::";

	/**
	 * Store paths have no default; the algorithm defaults to TLSv1.2 and the socket factory
	 * providers to the JDK's internal SSL implementations.
	 */
	public static final SSLProperties TRUST_STORE = new SSLProperties("ssl.trustStore", String.class, null);
	public static final SSLProperties KEY_STORE = new SSLProperties("ssl.keyStore", String.class, null);
	public static final SSLProperties TLS_ALGO = new SSLProperties("ssl.algorithm", String.class, "TLSv1.2");
	public static final SSLProperties HOSTNAME_VERIFIER = new SSLProperties("ssl.SocketFactory.hostname.verifier",
			String.class, null);
	public static final SSLProperties SOCKET_FACTORY_PROVIDER = new SSLProperties("ssl.SocketFactory.provider",
			String.class, "sun.security.ssl.SSLSocketFactoryImpl");
	public static final SSLProperties SERVER_SOCKET_FACTORY_PROVIDER = new SSLProperties(
			"ssl.ServerSocketFactory.provider", String.class, "sun.security.ssl.SSLServerSocketFactoryImpl");
	public static final SSLProperties TWO_WAY_SSL_CONFIGURATION = new SSLProperties(
			"KONY_SERVER_TWO_WAY_SSL_CONFIGURATION", String.class, null);

	public boolean validateSslPathKey() {
		return validateSslPathKey((String) getFromConfig());
	}

	/**
	 * Returns false, without logging, when the inherited validate check rejects the value. The
	 * comparison is exact string equality: with java.home "/opt/jdk" only
	 * "/opt/jdk/lib/security/cacerts" passes, so "/opt/jdk/lib/security/../security/cacerts" is
	 * rejected even though it names the same file.
	 */
	protected boolean validateSslPathKey(String pathKey) {
		boolean isValid = false;

		if (!validate(pathKey)) {
			return isValid;
		}

		String javaHome = System.getProperty(JAVA_HOME);
		String cacertsPath = javaHome + CACERTS_PATH;
		if (cacertsPath.equals(pathKey)) {
			LOGGER.debug("Successfully validated {} path with java cacerts path {}", getName(), cacertsPath);
			File keyFile = new File(pathKey);
			if (keyFile.exists()) {
				LOGGER.info("Successfully matched {} with JVM cacerts path {}", getName(), pathKey);
				isValid = true;
			} else {
				LOGGER.warn("JVM cacerts file doesn't exists in {}", pathKey);
			}
		} else {
			LOGGER.warn("Path {} is not same as JVM cacerts path {}", pathKey, cacertsPath);
		}
		return isValid;
	}

	/**
	 * The private constructor limits instances to the constants declared here.
	 */
	private <T> SSLProperties(String propertyName, Class<T> classType, T defaultValue) {
		super(propertyName, classType, defaultValue);
	}
}
