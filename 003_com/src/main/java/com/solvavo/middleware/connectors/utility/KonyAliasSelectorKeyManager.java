/*
 * Wraps another X509KeyManager to pick which client certificate alias to present, using an
 * alias-to-domain multimap and the tenant bound to the current thread. For the socket's server
 * host it collects every alias mapped to that host. With a tenant it takes the first of those
 * aliases that belongs to the tenant; with no tenant it takes the first match or, failing that,
 * the wrapped manager's own choice. Every other key manager call, including server alias choice,
 * goes straight to the wrapped manager.
 */
package com.solvavo.middleware.connectors.utility;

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

class KonyAliasSelectorKeyManager implements X509KeyManager {

	private final X509KeyManager sourceKeyManager;
	private static final Logger LOGGER = LogManager.getLogger(KonyAliasSelectorKeyManager.class);
	private final SetMultimap<String, String> aliasDomainMapping;

	KonyAliasSelectorKeyManager(X509KeyManager sourceKeyManager, SetMultimap<String, String> aliasDomainMapping) {
		LOGGER.debug("Creating instance of KonyAliasSelectorKeyManager");
		this.sourceKeyManager = sourceKeyManager;
		this.aliasDomainMapping = aliasDomainMapping;
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		// InetAddress.getHostName may perform a reverse lookup when the socket was opened by IP
		// address.
		String serverDNS = socket.getInetAddress().getHostName();
		// Keeps the keys whose mapped domain equals the host, in the multimap's entry order. For
		// example, entries {a→H, b→H, c→K} and host H give [a, b].
		List<String> aliases = aliasDomainMapping.entries().stream()
				.filter(e -> StringUtils.equals(e.getValue(), serverDNS)).map(e -> e.getKey())
				.collect(Collectors.toList());
		String tenantIdentifier = TenantThreadLocal.get();
		String alias = null;
		if (tenantIdentifier != null) {
			// If thread based tenant is not null, choose alias relevant to
			// tenant. Otherwise, choose the first available alias from
			// the mapping
			alias = aliases.stream().filter(e -> CertificateUtil.isTenantAlias(e, tenantIdentifier)).findFirst().orElseGet(() -> "");
		} else {
			// Without a tenant, the wrapped manager decides only when no alias maps to the host.
			alias = aliases.stream().findFirst()
					.orElseGet(() -> sourceKeyManager.chooseClientAlias(keyType, issuers, socket));
		}
		LOGGER.debug("Returning client alias {} for DNS {}", alias, serverDNS);

		return alias;

	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		String alias = sourceKeyManager.chooseServerAlias(keyType, issuers, socket);
		LOGGER.debug("Returning server alias {}", alias);
		return alias;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		return sourceKeyManager.getCertificateChain(alias);
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return sourceKeyManager.getClientAliases(keyType, issuers);
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return sourceKeyManager.getPrivateKey(alias);
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return sourceKeyManager.getServerAliases(keyType, issuers);
	}
}
