/*
 * Wraps another X509KeyManager and changes only how a client certificate alias is picked during a
 * TLS handshake. It looks up the peer's host name among the values of an alias-to-host multimap,
 * then narrows the matching aliases by the tenant bound to the current thread. Every other method
 * passes straight through to the wrapped manager, most of them logging the result. The multimap
 * and wrapped manager are kept by reference from the constructor.
 */
package com.solvavo.middleware.connectors;

import com.google.common.collect.SetMultimap;
import com.solvavo.middleware.tenant.TenantThreadLocal;
import com.solvavo.middleware.utilities.CertificateUtil;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.X509KeyManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Key Manager to intercept the certificate selection logic and add
 * additional logic to handle 2 way ssl. 
 *
 */
public class KonyAliasSelectorKeyManager implements X509KeyManager {

	private static final Logger LOGGER = LogManager.getLogger(KonyAliasSelectorKeyManager.class);

	private final X509KeyManager sourceKeyManager;
	private final SetMultimap<String, String> aliasDomainMapping;

	public KonyAliasSelectorKeyManager(X509KeyManager sourceKeyManager, SetMultimap<String, String> aliasDomainMapping) {
		LOGGER.debug("Creating instance of KonyAliasSelectorKeyManager");
		this.sourceKeyManager = sourceKeyManager;
		this.aliasDomainMapping = aliasDomainMapping;
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		// The name matched against the mapping is whatever InetAddress reports, which can mean a
		// reverse DNS lookup when the socket was opened by IP address.
		String serverDNS = socket.getInetAddress().getHostName();
		// Example: with mapping a1→api.x.com and t1-b→api.x.com and peer api.x.com, the list is
		// [a1, t1-b] in the multimap's entry iteration order, and that order decides which alias
		// findFirst picks below.
		List<String> aliases = aliasDomainMapping.entries().stream().filter(e->StringUtils.equals(e.getValue(), serverDNS))
				.map(e->e.getKey()).collect(Collectors.toList());
		String alias = null;
		String tenantIdentifier = TenantThreadLocal.get();
		// With a tenant set, only the tenant's own aliases qualify; if none match, ""
		// is returned, and the default key manager is not consulted.
		if(tenantIdentifier != null) {
			alias = aliases.stream().filter(e->CertificateUtil.isTenantAlias(e, tenantIdentifier)).findFirst().orElseGet(()-> "");	
		} else {
			// Without a tenant, any mapped alias wins regardless of owner; only a host absent from
			// the mapping falls back to the wrapped manager's own choice.
			alias = aliases.stream().findFirst().orElseGet(()->sourceKeyManager.chooseClientAlias(keyType, issuers, socket));
		}
		LOGGER.debug("Returning client alias " + alias + " for DNS " + serverDNS);
		return alias;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		// Server-side selection is not affected by the mapping or tenant.
		String alias = sourceKeyManager.chooseServerAlias(keyType, issuers, socket);
		LOGGER.debug("Returning server alias " + alias);
		return alias;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		X509Certificate[] chain = sourceKeyManager.getCertificateChain(alias);
		LOGGER.debug("Returning certificate chain: " + chain);
		return chain;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		String[] clientAliases = sourceKeyManager.getClientAliases(keyType, issuers);
		LOGGER.debug("Returning client alises: " + clientAliases);
		return clientAliases;
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		// The alias chosen above, including the empty string from the tenant branch, is handed
		// unchanged to the wrapped manager.
		return sourceKeyManager.getPrivateKey(alias);
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		String[] serverAliases = sourceKeyManager.getServerAliases(keyType, issuers);
		LOGGER.debug("Returning client alises: " + serverAliases);
		return serverAliases;
	}
}
