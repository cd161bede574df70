/*
 * Decides whether a request may proceed and prepares the gateway identity it carries. authorize
 * returns null when the gateway is disabled and rejects private operations outright. Otherwise it
 * builds a gateway wrapper from the auth header and, for operations that are not public, requires
 * that wrapper to authorize the resource. Callers then pass authorize's result to
 * doPostAuthentication, which does nothing for null. For a wrapper, it tunes dynamic log levels by
 * user and app, fills metrics, stores the user id in the diagnostic context and saves the wrapper
 * on the request context.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayException;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.api.OperationSecurityLevel;
import com.solvavo.middleware.config.LoggerProperties;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.exceptions.AuthorizationException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.IdentityUtils;
import com.solvavo.middleware.utilities.LoggerUtility;

import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class Authenticator {
	private static final Logger LOGGER = Logger.getLogger(Authenticator.class);
	/**
	 * Matched against the whole header, case-insensitively. "NO AUTH", "no-auth", "No_Auth" and
	 * "NOAUTH" all count as no credentials.
	 */
	private static final Pattern AUTH_PATTERN = Pattern.compile("NO[-_\\s]?AUTH", Pattern.CASE_INSENSITIVE);
	private final RequestContext requestContext;

	public Authenticator(RequestContext authContext) {
		this.requestContext = authContext;
	}

	public MBAASGateWayWrapper authorize() throws GatewayException, MiddlewareException {
		LOGGER.D().debugLog(Logger.T, "Inside authorize()");
		if (!requestContext.isGatewayEnabled()) {
			// A null wrapper means no gateway identity, and doPostAuthentication skips all of its
			// work in that case.
			return null;
		}
		if (OperationSecurityLevel.isPrivate(requestContext.getSecurityLevel())) {
			// Private operations fail before the auth header is even read, with the
			// PROCESSOR_SERVICEID_MISSING status.
			throw new MiddlewareException(Opstatus.PROCESSOR_SERVICEID_MISSING);
		}
		MBAASGateWayWrapper gatewayWrapper = getGatewayWrapperInstance();
		// Public operations return the wrapper, possibly null, without any authorization check.
		if (!OperationSecurityLevel.isPublic(requestContext.getSecurityLevel())) {
			checkAuthorization(gatewayWrapper);
		}
		return gatewayWrapper;
	}	
	
	public void doPostAuthentication(HttpServletRequest httpServletRequest, MBAASGateWayWrapper gatewayWrapper) {
		if (gatewayWrapper != null) {
			LOGGER.D().debugLog(Logger.T, "Authorization check is successful");
			String userId = gatewayWrapper.getClaimsToken().getUserId();
			LoggerUtility.matchAndSetDynamicLogLevel(LoggerProperties.USER_ID_LOG_CRITERIA, userId);
			matchAndSetLevelForAppName(gatewayWrapper);
			addAppIDToMetricsBean(httpServletRequest, gatewayWrapper);
			DiagnosticLogService.saveLogMetaIntoNDC("userId", userId);
			requestContext.setGateWayWrapper(gatewayWrapper);
		}
	}

	protected MBAASGateWayWrapper getGatewayWrapperInstance() throws GatewayException{
		// A blank header, or one matching the no-auth marker, yields null. For a non-public
		// operation, checkAuthorization then throws.
		if (StringUtils.isNotBlank(requestContext.getAuthHeader()) && !AUTH_PATTERN.matcher(requestContext.getAuthHeader()).matches() ) {
			TenantBean<AppCache> tenantBean = requestContext.getTenantBean();
			// The gateway configuration is resolved per tenant through the request's cache
			// director.
			GatewayConfig gateWayConfig = tenantBean.getGatewayConfig(requestContext.getCacheDirector());
			return IdentityUtils.getGatewayWrapper(requestContext.getAuthHeader(), requestContext.getRequestId(),
			    gateWayConfig);
		}
		return null;
	}

	void matchAndSetLevelForAppName(MBAASGateWayWrapper gatewayWrapper) {
		String criteria = (String)LoggerProperties.MFAPP_NAME_LOG_CRITERIA.getFromConfig();
		// A blank criteria or "{}" means no app-name rule is configured, so matching is skipped.
		if (StringUtils.isNotBlank(criteria) && !"{}".equalsIgnoreCase(criteria)) {
			String appID = gatewayWrapper.getFabricAppId();
			// Skips matching when the wrapper has no app id.
			if (appID != null) {
				LoggerUtility.matchAndSetDynamicLogLevel(LoggerProperties.MFAPP_NAME_LOG_CRITERIA, appID);
			}
		}
	}

	private void checkAuthorization(MBAASGateWayWrapper gatewayWrapper) throws GatewayException, AuthorizationException {
		// Starts false so that a missing wrapper is treated as unauthorized.
		boolean isAuthorized = false;
		if (gatewayWrapper != null) {
			String requestedMethod = requestContext.getRequestedMethod();
			// The decision uses the operation's security level together with the resource URL,
			// HTTP method and resource name.
			isAuthorized = gatewayWrapper.isAuthorized(requestContext.getSecurityLevel(),
			    requestContext.getResourceUrl(), requestedMethod, requestContext.getResourceName());
		}
		if (!isAuthorized) {
			throw new AuthorizationException(requestContext.getAppId());
		}
	}

	private void addAppIDToMetricsBean(HttpServletRequest httpServletRequest, MBAASGateWayWrapper gatewayWrapper) {

		Gateway gatewayInstance = gatewayWrapper.getGateway();
		// GatewayException is only logged, so post-authentication carries on with the app metrics
		// left unset. A non-String "app_id" or "app_name" would still throw ClassCastException.
		try {
			Map<String, Object> appAttributes = gatewayInstance.getAppAttributes();
			String appId = (String) appAttributes.get("app_id");
			String appName = (String) appAttributes.get("app_name");
			MetricsUtils.addParamToMetricsBean(httpServletRequest, "aid", appId);
			// The same app id and name are written under two metric keys each.
			MetricsUtils.addParamToMetricsBean(httpServletRequest, "mfaid", appId);
			MetricsUtils.addParamToMetricsBean(httpServletRequest, "aname", appName);
			MetricsUtils.addParamToMetricsBean(httpServletRequest, "mfaname", appName);
			MetricsUtils.addParamToMetricsBean(httpServletRequest, "mfbaseid", appAttributes.get("baseid"));
		} catch (GatewayException e) {
			LOGGER.E().errorLog(Logger.T, "Failed to get Gateway attributes.");
		}

	}
}
