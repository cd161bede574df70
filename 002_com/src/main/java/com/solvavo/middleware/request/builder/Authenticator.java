/*
 * Checks whether a request may reach its resource, then records the caller's identity for logging
 * and metrics. authorize() reads its inputs from the shared RequestContext and builds a gateway
 * wrapper from the auth header. Unless the app's security level is public, it asks that wrapper
 * whether the method and resource are allowed, and throws when they are not. The wrapper it
 * returns is what doPostAuthentication takes. Given null, doPostAuthentication does nothing, so it
 * is meant to run after authorize.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayException;
import com.solvavo.middleware.config.LoggerProperties;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.exceptions.AuthorizationException;
import com.solvavo.middleware.http.HttpMethods;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.mbaas.MiddlewareMBaasUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.vo.SecurityTypeEnum;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.LoggerUtility;
import com.solvavo.middleware.utilities.MetricsBeanUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Authenticator {
	private static final Logger LOGGER = LogManager.getLogger(Authenticator.class);
	/**
	 * Supplies every input to these methods and receives the wrapper once post-authentication
	 * runs.
	 */
	private RequestContext requestContext;

	public Authenticator(RequestContext authContext) {
		requestContext = authContext;
	}

	/**
	 * Returns null when the gateway is disabled, or when the app is public and no auth header is
	 * present. A public app with a header gets a wrapper without any authorization check.
	 */
	public MBAASGateWayWrapper authorize() throws GatewayException, AuthorizationException {
		LOGGER.debug(" Inside authorize()");
		MBAASGateWayWrapper gatewayWrapper = null;
		boolean isAuthorized = false;
		if (!requestContext.isGatewayEnabled()) {
			return gatewayWrapper;
		}
		boolean isSecurityPublic = SecurityTypeEnum.isSecurityPublicApp(requestContext.getSecurityLevel());
		boolean hasAuthHeader = StringUtils.isNotBlank(requestContext.getAuthHeader());
		// A blank header leaves the wrapper null, so for a non-public app isAuthorized stays false
		// and the request is rejected.
		if (hasAuthHeader) {
			gatewayWrapper = getGatewayWrapperInstance();
		}
		if (!isSecurityPublic) {
			// isAuthorized gets the method from getRequestedMethod(), with "upload" mapped to POST.
			String requestedMethod = getRequestedMethod();
			if (gatewayWrapper != null) {
				isAuthorized = gatewayWrapper.isAuthorized(requestContext.getSecurityLevel(),
						requestContext.getResourceUrl(), requestedMethod, requestContext.getResourceName());
			}
			if (!isAuthorized) {
				throwAuthorizationException();
			}

		}
		return gatewayWrapper;
	}
	
	/**
	 * Always throws, carrying the app id taken from the context.
	 */
	public void throwAuthorizationException() throws AuthorizationException {
		throw new AuthorizationException(requestContext.getAppId());
	}

	/**
	 * Performs the post authentication steps: sets the dynamic log level for the user and
	 * the app, records the app attributes in the metrics bean, saves the user id for
	 * diagnostic logging and stores the gateway wrapper in the request context.
	 */
	public void doPostAuthentication(HttpServletRequest httpServletRequest, MBAASGateWayWrapper gatewayWrapper) {
		if (gatewayWrapper != null) {
		    LOGGER.debug("Authorization check is successful");
			// The same user id drives both the user-based dynamic log level and the diagnostic NDC
			// entry.
			String userId = gatewayWrapper.getClaimsToken().getUserId();
		    LoggerUtility.matchAndSetDynamicLogLevel (LoggerProperties.USER_ID_LOG_CRITERIA, userId);
		    matchAndSetLevelForAppName (gatewayWrapper);
		    addAppIDToMetricsBean(httpServletRequest, gatewayWrapper);
		    DiagnosticLogService.saveLogMetaIntoNDC("userId", userId);
			requestContext.setGateWayWrapper(gatewayWrapper);
		}
	}

	protected String getRequestedMethod() {
		String requestedMethod = getRequestContext().getRequestedMethod();
		// Example: "upload" becomes "POST", while "GET" or null pass through unchanged. The
		// comparison is case-sensitive, so "Upload" is not mapped.
		return "upload".equals(requestedMethod) ? HttpMethods.POST.name() : requestedMethod;
	}
	
	protected RequestContext getRequestContext() {
		return requestContext;
	}

	/**
	 * Resolves the tenant's gateway config through the cache director, then builds the wrapper
	 * from the auth header and request id. Any GatewayException propagates out of authorize.
	 */
	protected MBAASGateWayWrapper getGatewayWrapperInstance() throws GatewayException {
		TenantBean<AppCache> tenantBean = requestContext.getTenantBean();
		GatewayConfig gateWayConfig = tenantBean.getGatewayConfig(requestContext.getCacheDirector());
		return MiddlewareMBaasUtils.getGatewayWrapper(requestContext.getAuthHeader(), requestContext.getRequestId(), gateWayConfig);
	}
	
	private void matchAndSetLevelForAppName(MBAASGateWayWrapper gatewayWrapper) {
        String criteria = (String) LoggerProperties.MFAPP_NAME_LOG_CRITERIA.getFromConfig();
        // A blank criteria or "{}" (compared case-insensitively) means no app-name rule is
        // configured, so the gateway app id is not matched. A null app id is also skipped.
        if (StringUtils.isNotBlank (criteria) 
                && !"{}".equalsIgnoreCase(criteria)) {

            String appID = gatewayWrapper.getFabricAppId();
            if (appID != null) {
                LoggerUtility.matchAndSetDynamicLogLevel (LoggerProperties.MFAPP_NAME_LOG_CRITERIA, appID);
            }
        }
    }
	
	private void addAppIDToMetricsBean(HttpServletRequest httpServletRequest, MBAASGateWayWrapper gatewayWrapper) {
        Gateway gatewayInstance = gatewayWrapper.getGateway();
        try {
            // The app id and the app name are each recorded under two metric keys, and the base id
            // is passed uncast.
            Map<String, Object> appAttributes = gatewayInstance.getAppAttributes();
            String appId = (String)appAttributes.get("app_id");
            String appName = (String)appAttributes.get("app_name");
            MetricsBeanUtils.addParamToMetricsBean(httpServletRequest, "aid", appId);
            MetricsBeanUtils.addParamToMetricsBean(httpServletRequest, "mfaid", appId);
            MetricsBeanUtils.addParamToMetricsBean(httpServletRequest, "aname", appName);
            MetricsBeanUtils.addParamToMetricsBean(httpServletRequest, "mfaname", appName);
            MetricsBeanUtils.addParamToMetricsBean(httpServletRequest, "mfbaseid", appAttributes.get("baseid"));
        } catch (GatewayException e) {
            LOGGER.error("Failed to get Gateway attributes.");
        }
	}
}
