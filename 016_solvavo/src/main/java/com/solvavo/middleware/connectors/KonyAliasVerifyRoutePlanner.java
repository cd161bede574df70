package com.solvavo.middleware.connectors;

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

/**
 * {@link KonyAliasVerifyRoutePlanner} implementation of HTTP request route plan.
 * In this class, we are checking whether {@link TenantThreadLocal} tenantIdentifier
 * matches with DNSAlias that is sent for the HTTP call. 
 */
public class KonyAliasVerifyRoutePlanner extends DefaultRoutePlanner {
    private static final Logger LOGGER = LogManager.getLogger(KonyAliasVerifyRoutePlanner.class);

    public KonyAliasVerifyRoutePlanner(SchemePortResolver schemePortResolver) {
        super(schemePortResolver);
    }
    
    /**
     * Route is computed first; the tenant check can then only block the route, never change it.
     */
    @Override
    public HttpRoute determineRoute(HttpHost host, HttpRequest request, HttpContext context) throws HttpException {
    	HttpRoute httpRoute = super.determineRoute(host, request, context);
    	
        // Without a tenant on the current thread, no alias check is made and every host is
        // allowed.
        String tenantIdentifier = TenantThreadLocal.get();
        if(tenantIdentifier != null) {
        	// Collects every alias key whose mapped domain equals the target host name.
        	List<String> aliases = DefaultSSLContextFactory.getAliasDomainMapping().entries().stream()
        			.filter(e -> StringUtils.equals(e.getValue(), host.getHostName()))
        			.map(e-> e.getKey())
        			.collect(Collectors.toList());
        
        	// A host with no mapped aliases is allowed; otherwise at least one alias must be
        	// the tenant identifier or start with it and a separator, e.g. tenant "acme" matches alias "acme-prod".
        	if(!CollectionUtils.isNotEmpty(aliases) || aliases.stream().anyMatch(alias -> CertificateUtil.isTenantAlias(alias, tenantIdentifier))) {
        		return httpRoute;
        	}
        	LOGGER.error("Connection to  {}  is blocked, please check SSL certificate correctly installed", host.getHostName());
        	throw new HttpException("Connection to "+host.getHostName()+" is blocked, please check SSL certificate correctly installed");
        }
        return httpRoute;
    }
}
