/*
 * Authenticates DeviceLog and ClientConfiguration requests through the gateway library: it reads
 * the auth header and request ID, builds a gateway config from the tenantBean request attribute
 * and creates a gateway for the token. A null gateway or a GatewayException ends the request with
 * 401 and no body; otherwise dynamic log levels are matched for the request and then for the user
 * ID before the chain continues. The two protected factory methods wrap the static helper calls so
 * subclasses can replace them.
 */
package com.solvavo.middleware.appservices.common.filters;

import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.GatewayHelper;
import com.wellato.api.gateway.util.ServiceType;
import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.LoggerUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@IntegrationCustomFilter(filterOrder = 10,
		servletNames = { "DeviceLog", "ClientConfiguration" })
public class MiddlewareAuthenticationFilter implements Filter {
	
	private static final Logger LOGGER = Logger.getLogger(MiddlewareAuthenticationFilter.class);
	
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        LOGGER.debug("Executing MiddlewareAuthenticationFilter");
        try {
            HttpServletRequest httpServletRequest = (HttpServletRequest) request;
            HttpServletResponse httpServletResponse = (HttpServletResponse) response;
            
            // Read as is; a missing header gives null, which is passed straight to createGateway.
            String authToken = httpServletRequest.getHeader("X-Kony-Authorization");
            
            String requestId = MiddlewareUtils.getRequestId(httpServletRequest);
    		// Set before authentication, so log lines from a failed attempt already carry this
    		// request ID.
    		DiagnosticContext.setRequestId(requestId);
            
            // Expects the bean MWTenantFilter stores for these same servlets; it must be non-null,
            // as createGatewayConfig calls its getters.
            TenantBean tenantBean = (TenantBean) request.getAttribute("tenantBean");
    		GatewayConfig gatewayConfig = createGatewayConfig(tenantBean);
    		Gateway gateway = createGateway(gatewayConfig, authToken, requestId);
            // Returning without calling the chain stops the request here.
            if(gateway == null){
            	(LOGGER).error("Unable to authenticate user.");
            	((HttpServletResponse) response).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            	return;
            }
            
            LOGGER.debug("User successfully authenticated.");
            LoggerUtility.matchAndSetDynamicLogLevel(httpServletRequest, httpServletResponse, null);
            String userId = gateway.getUserId();
            // This second match needs the user ID, which exists only once the gateway has
            // authenticated the token, so it cannot move above the null check.
            LoggerUtility.DYNAMIC_LOG_MANAGER.matchAndSetLevel("KONY_SERVER_LOGFILTER_USER_ID", userId);

			chain.doFilter(request, response);
            
        } catch (GatewayException ge) {
        	LOGGER.error("Unable to authenticate user.", ge);
			((HttpServletResponse) response).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        } 
    }

	@Override
	public void destroy() {

	}

	@Override
	public void init(FilterConfig config) throws ServletException {

	}
	
	protected Gateway createGateway(GatewayConfig gatewayConfig, String authToken, String requestId) throws GatewayException {
		return GatewayHelper.createGateway(gatewayConfig, authToken, requestId);
	}
	
	protected GatewayConfig createGatewayConfig(TenantBean tenantBean) throws GatewayException {
		// Always asks for the INTEGRATION service type, together with the tenant's ID and its
		// gateway parameters.
		return GatewayHelper.createGatewayConfig(ServiceType.INTEGRATION, tenantBean.getTenantId(), tenantBean.getGatewayConfigParams());
	}

}
