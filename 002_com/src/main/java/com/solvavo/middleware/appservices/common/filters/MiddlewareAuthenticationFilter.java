/*
 * Authenticates requests by building a gateway from the tenant's gateway configuration and the
 * X-Kony-Authorization header, then passes the request on. OPTIONS requests return at once without
 * reaching the rest of the chain. A null gateway or a GatewayException yields status 401. On
 * success, the dynamic log level is matched first against the request and then against the
 * authenticated user's id. The tenant bean is taken from the request, so it must already be stored
 * there when this filter runs.
 */
package com.solvavo.middleware.appservices.common.filters;

import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.GatewayHelper;
import com.wellato.api.gateway.util.ServiceType;
import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.solvavo.middleware.config.LoggerProperties;
import com.solvavo.middleware.http.HttpMethods;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.LoggerUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Its servlet names are a subset of MWTenantFilter's list, and it is registered with a higher
 * filterOrder of 20.
 */
@IntegrationCustomFilter(
		filterOrder = 20,
		servletNames = {
				"DeviceLog",
				"ClientConfiguration",
				"KonyFileService"
		},
		defaultFilter = true
)
public class MiddlewareAuthenticationFilter implements Filter {

    private static final Logger LOGGER =
            LogManager.getLogger(MiddlewareAuthenticationFilter.class);

    public MiddlewareAuthenticationFilter() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        LOGGER.debug("Executing MiddlewareAuthenticationFilter");

        try {
            HttpServletRequest httpServletRequest = (HttpServletRequest) request;
            HttpServletResponse httpServletResponse = (HttpServletResponse) response;
            // Returning here without calling chain.doFilter ends processing for OPTIONS requests
            // at this filter, with no status set.
            if (HttpMethods.OPTIONS.nameEquals(httpServletRequest.getMethod())) {
                return;
            }
            String authToken = httpServletRequest.getHeader("X-Kony-Authorization");
            String requestId = MiddlewareUtils.getRequestId(httpServletRequest);
            // The request id goes into the diagnostic context before authentication, so the
            // failure logs below carry it.
            DiagnosticContext.setRequestId(requestId);
            TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromRequest(httpServletRequest);
            GatewayConfig gatewayConfig = createGatewayConfig(tenantBean);
            Gateway gateway = createGateway(gatewayConfig, authToken, requestId);

            // A gateway that cannot be created is treated like a GatewayException: the same log
            // message and status 401.
            if (gateway == null) {
                LOGGER.error("Unable to authenticate user.");
                ((HttpServletResponse) response).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }

            LOGGER.debug("User successfully authenticated.");

            // Matching runs twice: first on request attributes, then on the user id, which is only
            // known after authentication.
            LoggerUtility.matchAndSetDynamicLogLevel(httpServletRequest, httpServletResponse, null);
            String userId = gateway.getUserId();
            LoggerUtility.matchAndSetDynamicLogLevel(LoggerProperties.USER_ID_LOG_CRITERIA, userId);

            // Inside the try, so a GatewayException thrown further down the chain also ends as a
            // 401.
            chain.doFilter(request, response);
        } catch (GatewayException e) {
            LOGGER.error("Unable to authenticate user.", e);
            ((HttpServletResponse) response).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
    }

    // Protected seam around GatewayHelper, so a subclass can supply its own gateway.
    protected Gateway createGateway(GatewayConfig gatewayConfig, String authToken, String requestId)
            throws GatewayException {
        return GatewayHelper.createGateway(gatewayConfig, authToken, requestId);
    }

    // Builds an INTEGRATION-type config from the tenant's id and gateway parameters. tenantBean
    // must not be null here.
    protected GatewayConfig createGatewayConfig(TenantBean<AppCache> tenantBean) throws GatewayException {
        return GatewayHelper.createGatewayConfig(ServiceType.INTEGRATION,
                tenantBean.getTenantId(), tenantBean.getGatewayConfigParams());
    }
}
