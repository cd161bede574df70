/*
 * Authenticates requests for the listed servlets against an API gateway before they reach the
 * servlet. It takes the token from the authorization header, or from a request parameter of the
 * same name when the header is blank. The token, the request ID and the tenant's gateway settings
 * build a Gateway, and the authenticated user ID then drives dynamic log-level selection. A null
 * gateway or a GatewayException ends in HTTP 401, and the chain is not continued.
 */
package com.solvavo.middleware.appservices.common.filters;

import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.GatewayHelper;
import com.wellato.api.gateway.util.ServiceType;
import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.solvavo.middleware.common.AbstractFilter;
import com.solvavo.middleware.config.LoggerProperties;
import com.solvavo.middleware.http.HttpMethods;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.LoggerUtility;
import com.solvavo.middleware.utilities.RequestUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@IntegrationCustomFilter(
	filterOrder = 20,
	servletNames = {"DeviceLog", "ClientConfiguration", "KonyFileService",
            "ClientEvents", "EventsServlet"},
	defaultFilter = true
)
public class MiddlewareAuthenticationFilter extends AbstractFilter {
	private static final Logger LOGGER = LogManager.getLogger(MiddlewareAuthenticationFilter.class);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		super.init(filterConfig);
		addExceptionHandler(GatewayException.class, (request, response, ex) ->
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED)
		);
	}
	@Override
	protected void doFilterCore(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
			FilterChain chain)
					throws Exception {
		// OPTIONS requests return here without authentication and without calling the chain, so no
		// servlet handles them.
		if(HttpMethods.OPTIONS.nameEquals(httpServletRequest.getMethod())) {
			return;
		}

		String authToken = httpServletRequest.getHeader("X-Kony-Authorization");

		// isBlank treats null, empty and whitespace-only headers alike, so each falls back to the
		// parameter, which may itself be null and is passed on as is.
		if (StringUtils.isBlank(authToken)) {
			authToken = httpServletRequest.getParameter("X-Kony-Authorization");
		}

		String requestId = RequestUtils.getRequestId(httpServletRequest);

		// The same request ID goes into the diagnostic context and into the gateway, tying both to
		// this request.
		DiagnosticContext.setRequestId(requestId);
	
		// The bean must be non-null, because createGatewayConfig reads its tenant ID and gateway
		// parameters.
		TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromRequest(httpServletRequest);
		GatewayConfig gatewayConfig = createGatewayConfig(tenantBean);
		Gateway gateway = createGateway(gatewayConfig, authToken, requestId);
		// A null gateway counts as failed authentication: 401 is set and the chain is skipped. A
		// thrown GatewayException is mapped to 401 by the handler registered in init.
		if (gateway == null) {
			LOGGER.error("Unable to authenticate user.");
			httpServletResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		LOGGER.debug("User successfully authenticated.");

		// The log level is matched first against the request and then against the authenticated
		// user ID, so both criteria apply only after authentication succeeds.
		LoggerUtility.matchAndSetDynamicLogLevel(httpServletRequest, httpServletResponse, null); 
		final String userId = gateway.getUserId();
		LoggerUtility.matchAndSetDynamicLogLevel(LoggerProperties.USER_ID_LOG_CRITERIA, userId);

		chain.doFilter(httpServletRequest, httpServletResponse);
	}

	// Delegates unchanged to GatewayHelper. Being protected, it can be overridden to supply a
	// different gateway.
	protected Gateway createGateway(GatewayConfig gatewayConfig, String authToken, String requestId) throws GatewayException {
		return GatewayHelper.createGateway(gatewayConfig, authToken, requestId);
	}

	// Always asks for an INTEGRATION service-type config, keyed by the tenant's ID and gateway
	// parameters.
	protected GatewayConfig createGatewayConfig(TenantBean<AppCache> tenantBean) throws GatewayException {
		return GatewayHelper.createGatewayConfig(ServiceType.INTEGRATION, tenantBean.getTenantId(),
				tenantBean.getGatewayConfigParams());
	}
}
