/*
 * Defines named SSL configuration keys, each with a value type and a default, and checks whether a
 * configured store path is the running JVM's own cacerts file. validateSslPathKey() reads this
 * key's value from config and passes it to the protected overload. That overload accepts the value
 * only if it passes validate, is exactly java.home plus CACERTS_PATH, and exists on disk. The
 * private constructor means the constants declared here are the only instances.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.config.ConfigProperty;

import java.io.File;

import org.apache.log4j.Logger;

public class SSLProperties extends ConfigProperty {
	private static final Logger LOGGER = Logger.getLogger(SSLProperties.class);
	public static final String CACERTS_PATH = "/lib/security/cacerts";
	public static final String JAVA_HOME = "java.home";
	public static final SSLProperties TRUST_STORE = new SSLProperties("ssl.trustStore", String.class,
			null);
	public static final SSLProperties KEY_STORE = new SSLProperties(
			"ssl.keyStore", String.class, null);
	public static final SSLProperties TLS_ALGO = new SSLProperties("ssl.algorithm",
			String.class, "TLSv1.2");
	public static final SSLProperties HOSTNAME_VERIFIER = new SSLProperties(
			"ssl.SocketFactory.hostname.verifier", String.class, null);

	public static final SSLProperties TWO_WAY_SSL_CONFIGURATION = new SSLProperties("KONY_SERVER_TWO_WAY_SSL_CONFIGURATION",
			String.class, null);
	
	public boolean validateSslPathKey() {
		return validateSslPathKey((String) getFromConfig());
	}
	
	/**
	 * Succeeds only when the string matches exactly, not merely the same file; e.g. with java.home
	 * "/opt/jre", only "/opt/jre/lib/security/cacerts" can pass. A different spelling or a missing
	 * file logs a warning and yields false.
	 */
	protected boolean validateSslPathKey(String pathKey) {
		boolean isValid = false;
		if (!validate(pathKey)) {
			return isValid;
		}
		String javaHome = System.getProperty(JAVA_HOME);
		String cacertsPath = javaHome + CACERTS_PATH;
		if (cacertsPath.equals(pathKey)) {
			LOGGER.debug("Successfully validated " + this.getName()
					+ " path with java cacerts path " + cacertsPath);
			File keyFile = new File(pathKey);
			if (keyFile.exists()) {
				LOGGER.info("Successfully matched " + this.getName()
						+ " with JVM cacerts path " + pathKey);
				isValid = true;
			} else {
				LOGGER.warn("JVM cacerts file doesn't exists in " + pathKey);
			}
		} else {
			LOGGER.warn("Path " + pathKey
					+ " is not same as JVM cacerts path " + cacertsPath);
		}
		return isValid;
	}

	private SSLProperties(String name, Class<?> type, Object defaultValue) {
		super(name, type, defaultValue);
	}

}
