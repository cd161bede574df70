/*
 * Extends the default route planner to refuse requests made on a tenant thread when the target
 * host has aliases in DefaultSSLContextFactory's alias-to-domain mapping but none of them belongs
 * to that tenant. Hosts with no mapped alias, and threads without a tenant, get the default route
 * unchanged.
 */
package com.solvavo.middleware.connectors.utility;

import com.solvavo.middleware.tenant.TenantThreadLocal;
import com.solvavo.middleware.utilities.CertificateUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.conn.SchemePortResolver;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class KonyAliasVerifyRoutePlanner extends DefaultRoutePlanner {

	private static final Logger LOGGER = LogManager.getLogger(KonyAliasVerifyRoutePlanner.class);

	KonyAliasVerifyRoutePlanner(SchemePortResolver schemePortResolver) {
		super(schemePortResolver);

	}

	@Override
	public HttpRoute determineRoute(HttpHost host, HttpRequest request, HttpContext context) throws HttpException {
		// The default route is computed first, so its own failures surface before the tenant
		// check, and it is returned unchanged when the check passes.
		HttpRoute httpRoute = super.determineRoute(host, request, context);
		String tenantIdentifier = TenantThreadLocal.get();
		if (tenantIdentifier != null) {
			List<String> aliases = DefaultSSLContextFactory.getAliasDomainMapping().entries().stream()
					.filter(e -> StringUtils.equals(e.getValue(), host.getHostName())).map(e -> e.getKey())
					.collect(Collectors.toList());
			// For example, host H mapped to aliases [a, b] under tenant T fails with HttpException
			// when isTenantAlias is false for both, before any connection is opened. An empty
			// alias list always passes.
			if (CollectionUtils.isNotEmpty(aliases) && !aliases.stream().anyMatch(
					alias -> CertificateUtil.isTenantAlias(alias, tenantIdentifier))) {
				LOGGER.error("Connection to {} is blocked, please check SSL certificate correctly installed",
						host.getHostName());
				throw new HttpException("Connection to " + host.getHostName()
						+ " is blocked, please check SSL certificate correctly installed");

			}
		}
		return httpRoute;
	}
}
