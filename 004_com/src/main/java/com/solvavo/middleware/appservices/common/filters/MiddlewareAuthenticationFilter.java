/*
 * Authenticates requests to the listed servlets by building a gateway for the caller's tenant from
 * a token. The token is read from the X-Kony-Authorization header or, when that is blank, from the
 * request parameter of the same name. init maps GatewayException to a 401 status. doFilterCore
 * tags logging with the request id, obtains the gateway config and then the gateway through the
 * two protected factory methods, and answers 401 when no gateway comes back. On success it tunes
 * the dynamic log level, exposes a non-blank app id as the "appID" request attribute and continues
 * the chain.
 */
package com.solvavo.middleware.appservices.common.filters;

import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.GatewayHelper;
import com.wellato.api.gateway.util.ServiceType;
import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.common.AbstractFilter;
import com.solvavo.middleware.config.LoggerProperties;
import com.solvavo.middleware.common.HttpMethods;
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

/**
 * Registered as a default filter with order 20 on six servlets, including ClientEvents, which also
 * carries WebsocketValidationFilter at order 24.
 */
@IntegrationCustomFilter(
        filterOrder = 20,
        servletNames = {"DeviceLog", "ClientConfiguration", "KonyFileService", "ClientEvents", "EventsServlet",
                "ClientStateServlet"},
        defaultFilter = true)
public class MiddlewareAuthenticationFilter extends AbstractFilter {

    private static final Logger LOGGER = com.wellato.mobilefabric.temenos.Logger.getLogger(MiddlewareAuthenticationFilter.class);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig);
        //Leveraging custom filter exception handling mechanism
        addExceptionHandler(GatewayException.class, (req, res, ex1) -> {
            // Only the status is set here, with no body, unlike the JSON error written by
            // WebsocketValidationFilter.
            res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        });
    }

    @Override
    protected void doFilterCore(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
            FilterChain chain) throws Exception {

        // OPTIONS requests return without calling chain.doFilter, so they are neither
        // authenticated nor passed to the servlet.
        if (HttpMethods.OPTIONS.nameEquals(httpServletRequest.getMethod())) {
            return;
        }

        String authToken = httpServletRequest.getHeader("X-Kony-Authorization");

        // The header wins; whitespace-only counts as blank, so the parameter is then tried, and
        // authToken may still be null when both are absent.
        if (StringUtils.isBlank(authToken)) {
            authToken = httpServletRequest.getParameter("X-Kony-Authorization");
        }
        String requestId = RequestUtils.getRequestId(httpServletRequest);

        // Set before the gateway is created so log lines from authentication carry the request id.
        DiagnosticContext.setRequestId(requestId);

        TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromRequest(httpServletRequest);

        GatewayConfig gatewayConfig = createGatewayConfig(tenantBean);

        Gateway gateway = createGateway(gatewayConfig, authToken, requestId);
        // A null gateway ends the request with 401 and no chain call; an exception from
        // createGateway instead goes to the handler registered in init.
        if (gateway == null) {
            LOGGER.E().errorLog(Logger.T, "Unable to authenticate user.");
            httpServletResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        } else {
            LOGGER.D().debugLog(Logger.T, "User successfully authenticated.");
        }

        // The log level is matched first against the request and response, then against the
        // authenticated user id.
        LoggerUtility.matchAndSetDynamicLogLevel(httpServletRequest, httpServletResponse, null);

        String userId = gateway.getUserId();
        LoggerUtility.matchAndSetDynamicLogLevel(LoggerProperties.USER_ID_LOG_CRITERIA, userId);

        if (StringUtils.isNotBlank(gateway.getAppId())) {
            LOGGER.D().debugLog(Logger.T, "Adding app id into request object.");
            httpServletRequest.setAttribute("appID", gateway.getAppId());
        }

        chain.doFilter(httpServletRequest, httpServletResponse);

    }

    // Overridable hook; doFilterCore obtains its gateway only through this method.
    protected Gateway createGateway(GatewayConfig gatewayConfig, String authToken, String requestId)
            throws GatewayException {
        return GatewayHelper.createGateway(gatewayConfig, authToken, requestId);
    }

    // Builds an INTEGRATION-type config from the tenant bean's id and gateway parameters.
    protected GatewayConfig createGatewayConfig(TenantBean<AppCache> tenantBean) throws GatewayException {
        return GatewayHelper.createGatewayConfig(ServiceType.INTEGRATION, tenantBean.getTenantId(),
                tenantBean.getGatewayConfigParams());
    }
}
