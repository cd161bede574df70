/*
 * Wraps another X509KeyManager and chooses the client certificate alias by the remote host's name,
 * using a host-to-alias JSON object read from the KONY_SERVER_TWO_WAY_SSL_CONFIGURATION property.
 * Hosts missing from that JSON, and every other key manager call, get the wrapped manager's
 * answer, with debug logging on most methods.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.utilities.ConfigUtility;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * A KeyManager class decorator that stores the mapping of hosts to certificate
 * aliases.
 */
public class KonyAliasSelectorKeyManager implements X509KeyManager {

	private static final Logger LOGGER = Logger.getLogger(KonyAliasSelectorKeyManager.class);

	private final X509KeyManager sourceKeyManager;
	private final JSONObject sslConfiguration;

	/**
	 * Creates a new instance of {@link KonyAliasSelectorKeyManager} decorating
	 * the given key manager. The host-to-alias mapping is read from the two way
	 * SSL configuration.
	 * 
	 * @param sourceKeyManager
	 *            the KeyManager to decorate
	 */
	public KonyAliasSelectorKeyManager(final X509KeyManager sourceKeyManager) {
		LOGGER.debug("Creating instance of KonyAliasSelectorKeyManager");
		this.sourceKeyManager = sourceKeyManager;
		// Initialize default configuration
		String twoWaySslConfiguration, customSslConfiguration = getTwoWaySslConfigJson();
		twoWaySslConfiguration = (StringUtils.isNotBlank(customSslConfiguration)) ? customSslConfiguration : null;
		// A blank or missing property gives an empty JSON object, so every alias lookup falls back
		// to the wrapped manager. Text that is not valid JSON makes the JSONObject constructor
		// throw, and construction fails.
		sslConfiguration = (twoWaySslConfiguration != null) ? new JSONObject(twoWaySslConfiguration) : new JSONObject();
	}

	@Override
	public String chooseClientAlias(final String[] keyType, final Principal[] issuers, final Socket socket) {
		final String serverDNS = socket.getInetAddress().getHostName();
		// The key must match the name getHostName returns for the peer address. The wrapped
		// manager's choice is computed every time, even when the host is mapped, because it is
		// evaluated as the default argument; for example, a host mapped to clientA yields clientA
		// whatever that choice was.
		final String alias = sslConfiguration.optString(serverDNS, sourceKeyManager.chooseClientAlias(keyType, issuers, socket));
		LOGGER.debug("Returning client alias " + alias + " for DNS " + serverDNS);
		return alias;
	}

	@Override
	public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
		final String alias = sourceKeyManager.chooseServerAlias(keyType, issuers, socket);
		LOGGER.debug("Returning server alias " + alias);
		return alias;
	}

	@Override
	public X509Certificate[] getCertificateChain(final String alias) {
		final X509Certificate[] chain = sourceKeyManager.getCertificateChain(alias);
		LOGGER.debug("Returning certificate chain: " + chain);
		return chain;
	}

	@Override
	public String[] getClientAliases(final String keyType, final Principal[] issuers) {
		final String[] clientAliases = sourceKeyManager.getClientAliases(keyType, issuers);
		LOGGER.debug("Returning client alises: " + clientAliases);
		return clientAliases;
	}

	@Override
	public PrivateKey getPrivateKey(final String alias) {
		return sourceKeyManager.getPrivateKey(alias);
	}

	@Override
	public String[] getServerAliases(final String keyType, final Principal[] issuers) {
		final String[] serverAliases = sourceKeyManager.getServerAliases(keyType, issuers);
		LOGGER.debug("Returning client alises: " + serverAliases);
		return serverAliases;
	}
	
	/**
	 * A protected hook, so a subclass can supply the JSON in some other way.
	 */
	protected String getTwoWaySslConfigJson() {
		final String config = ConfigUtility.getProperty("KONY_SERVER_TWO_WAY_SSL_CONFIGURATION");
		LOGGER.debug("Two way SSL configuration: " + config);
		return config;
	}
}
