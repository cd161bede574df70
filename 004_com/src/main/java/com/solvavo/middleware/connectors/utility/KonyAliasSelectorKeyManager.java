/*
 * Chooses which client certificate alias to present during a TLS handshake from two inputs: the
 * peer's host name and the tenant bound to the current thread. All other key-manager calls are
 * forwarded unchanged to the wrapped key manager. The alias-to-domain multimap supplies the
 * candidate aliases. Because only the alias choice changes, key and chain lookups for that alias
 * still come from the wrapped manager's store.
 */
package com.solvavo.middleware.connectors.utility;

import com.google.common.collect.SetMultimap;
import com.wellato.mobilefabric.temenos.Logger;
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

/**
 * Key manager that chooses the client alias for the target host based on the current tenant,
 * delegating everything else to the source key manager.
 */
class KonyAliasSelectorKeyManager implements X509KeyManager {

    private static final Logger LOGGER = Logger.getLogger(KonyAliasSelectorKeyManager.class);

    private final X509KeyManager sourceKeyManager;
    /**
     * Each key is an alias and each value a domain it serves; one alias may map to several
     * domains, and one domain to several aliases.
     */
    private final SetMultimap<String, String> aliasDomainMapping;

    KonyAliasSelectorKeyManager(final X509KeyManager sourceKeyManager, SetMultimap<String, String> aliasDomainMapping) {
        LOGGER.D().debugLog(Logger.T, "Creating instance of KonyAliasSelectorKeyManager");
        this.sourceKeyManager = sourceKeyManager;
        this.aliasDomainMapping = aliasDomainMapping;
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        // The socket must be non-null here because the host name of its connected peer selects the
        // candidate aliases.
        String serverDNS = socket.getInetAddress().getHostName();
        List<String> aliases = aliasDomainMapping.entries().stream()
                .filter(e -> StringUtils.equals(e.getValue(), serverDNS)).map(e -> e.getKey())
                .collect(Collectors.toList());
        String tenantIdentifier = TenantThreadLocal.get();
        String alias = null;
        // With a tenant set, only an alias belonging to that tenant is chosen. If none exists, the
        // empty string is returned and the wrapped manager is not consulted. For example, tenant
        // "t1" with candidates ["t2a"] gets "". With no tenant, the first mapped alias wins, and
        // the wrapped manager chooses only when the host has no mapped alias.
        if(tenantIdentifier != null){
            alias = aliases.stream().filter(e -> CertificateUtil.isTenantAlias(e, tenantIdentifier)).findFirst().orElseGet(() -> "");
        } else {
            alias = aliases.stream().findFirst()
                    .orElseGet(() -> sourceKeyManager.chooseClientAlias(keyType, issuers, socket));
        }
        LOGGER.D().debugLog(Logger.T, "Returning client alias {} for DNS {}", alias, serverDNS);
        return alias;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        // Server-side alias selection is not tenant-aware and is left entirely to the wrapped
        // manager.
        String alias = sourceKeyManager.chooseServerAlias(keyType, issuers, socket);
        LOGGER.D().debugLog(Logger.T, "Returning server alias {}", alias);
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
