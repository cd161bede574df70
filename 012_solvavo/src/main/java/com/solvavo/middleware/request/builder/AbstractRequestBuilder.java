/*
 * Turns one HTTP request into RequestData as a template method, with subclasses supplying the
 * validator, payload parser, processing strategy and the preBuild/buildCore steps. Callers set the
 * request, response, URI context and XSS validator through the with methods, then call build.
 * build checks the URI and server name, copies the tenant bean and app cache into the shared
 * RequestContext, fills in the auth header, method, URL, request id, app id and version, and then
 * runs the subclass hooks. Subclass hooks can call parsePayload and
 * validateRequestAndAuthenticate, which run against that same context.
 * validateRequestAndAuthenticate chains the validator, postValidation, Authenticator.authorize and
 * postAuthentication in that order.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.api.common.IToken;
import com.solvavo.middleware.common.XSSValidator;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.XssException;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.request.parser.UriContext;
import com.solvavo.middleware.request.validator.RequestValidator;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.LoggerUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Base implementation of the RequestBuilder interface
 */
public abstract class AbstractRequestBuilder implements RequestBuilder {
	private static final Logger LOGGER = Logger
			.getLogger(AbstractRequestBuilder.class);
	protected HttpServletRequest httpServletRequest;
	protected HttpServletResponse httpServletResponse;
	protected UriContext uriContext;
	/**
	 * One context per builder instance holds all per-request state and is passed to each
	 * Authenticator, so a builder serves one request. A tenant bean is only set when present, so a
	 * reused builder keeps an earlier one.
	 */
	protected RequestContext context = new RequestContext();
	protected XSSValidator xssValidator;

	protected abstract RequestValidator getRequestValidator();

	protected abstract PayloadParser getPayloadParser() throws Exception;

	protected abstract void addProcessingStrategy(PayloadParser payloadParser,
			RequestData requestData);

	protected abstract void preBuild() throws Exception;

	protected abstract RequestData buildCore() throws Exception;
	
	protected abstract void addServiceTypeToMetricsBean();

	/**
	 * build dereferences the request, URI context and XSS validator, so these must be set through
	 * the with methods before build is called.
	 */
	public RequestBuilder with(HttpServletRequest httpServletRequest) {
		this.httpServletRequest = httpServletRequest;
		return this;
	}

	public RequestBuilder with(UriContext uriContext) {
		this.uriContext = uriContext;
		return this;
	}

	public RequestBuilder with(HttpServletResponse httpServletResponse) {
		this.httpServletResponse = httpServletResponse;
		return this;
	}

	public RequestBuilder with(XSSValidator xssValidator) {
		this.xssValidator = xssValidator;
		return this;
	}

	/**
	 * populateAppCache must run before addRequestParams, because setAppVersion reads the app cache
	 * from the context to pick a default version. The subclass hooks run only after the context is
	 * fully populated.
	 */
	public RequestData build() throws MiddlewareException, Exception {
		validateUriAndServerName();
		// for app cache
		populateAppCache();
		// auth header, requestId, requestedMethod, app version
		addRequestParams();
		preBuild();
		RequestData requestData = buildCore();
		LoggerUtility.addClientLogLevelInResponseHeader(httpServletRequest,
				httpServletResponse);
		return requestData;
	}

	/**
	 * Takes the tenant bean and its app cache from the request attribute, if
	 * present.
	 */
	protected void populateAppCache() {
		// Without the attribute, the context gets neither a tenant bean nor an app cache, and the
		// default version lookup and the gateway config lookup both depend on them.
		if (null != this.httpServletRequest
				.getAttribute("tenantBean")) {
			TenantBean tenantBean = (TenantBean) this.httpServletRequest
					.getAttribute("tenantBean");
			context.setTenantBean(tenantBean);
			context.setAppCache(tenantBean.getAppCahce());
		}
	}

	/**
	 * Parse the payload and build request data
	 */
	protected RequestData parsePayload() throws AppRegistryException,
			MiddlewareException, Exception {
		LOGGER.debug("Inside parsePayload()");
		PayloadParser payloadParser = this.getPayloadParser();
		// The log level is matched against the app id from the parsed payload, so it applies
		// before the processing strategy is attached.
		RequestData requestData = payloadParser.parse();
		// Dynamic Log level change for requests.
		LoggerUtility.matchAndSetDynamicLogLevel(this.httpServletRequest,
				this.httpServletResponse, requestData.getAppId());
		this.addProcessingStrategy(payloadParser, requestData);
		// The passthrough flag is read here, after the subclass parser and strategy have run.
		DiagnosticLogService.setDiagnosticContextInfo(this.httpServletRequest,
				context.isRequestpassthrough());
		return requestData;
	}

	/**
	 * Any logic that has to be executed after validation of request
	 */
	protected void postValidation() throws AppRegistryException {
		LOGGER.debug("Inside postValidation()");
	}

	protected Authenticator getAuthenticator() {
		return new Authenticator(context);
	}

	protected void addRequestParams() {
		LOGGER.debug("Inside addRequestParams()");
		String xKonyAuthHeader = this.httpServletRequest
				.getHeader("X-Kony-Authorization");
		// A non-blank custom authorization header wins over the standard Authorization header. If
		// both are absent, the auth header becomes null and Authenticator skips building a gateway
		// wrapper.
		if (StringUtils.isNotBlank(xKonyAuthHeader)) {
			context.setAuthHeader(xKonyAuthHeader);
		} else {
			context.setAuthHeader(this.httpServletRequest
					.getHeader("Authorization"));
		}
		context.setRequestedMethod(this.httpServletRequest.getMethod());
		context.setRequestedUrl(this.httpServletRequest.getRequestURL()
				.toString());
		context.setRequestId(MiddlewareUtils
				.getRequestId(this.httpServletRequest));
		// The first URI parameter is taken as the app id; for uriparam {"myApp","svc"} the app id
		// is "myApp". With no parameters, the app id and API version are left unset.
		String[] uriparam = uriContext.getUriparam();
		if (uriparam != null && uriparam.length > 0) {
			String appId = uriparam[0];
			String version = this.httpServletRequest
					.getHeader("X-Kony-API-Version");
			// appVersion
			setAppVersion(appId, version);
		}
	}

	protected void setAppVersion(String appId, String version) {
		LOGGER.debug("Setting app version");
		// A null, empty or all-space version header falls back to the runtime version from the app
		// cache. requestedAppVersion is set only when the header gave one, which keeps an explicit
		// version distinct from a defaulted one, while apiVersion is set in both cases.
		if (StringUtils.isBlank(version)) {
			LOGGER.debug("app version not mentioned in the request, looking for the availble version");
			version = MiddlewareUtils.getRuntimeVersion(context.getAppCache(),
					appId);
			LOGGER.debug("considered version: " + version + " as default");
		} else {
			LOGGER.debug("found app version in request: " + version);
			context.setRequestedAppVersion(version);
		}
		context.setAppId(appId);
		context.setApiVersion(version);
	}

	protected void validateUriAndServerName() throws XssException {
		this.xssValidator.validateUriAndServerName(
				this.httpServletRequest.getRequestURI(),
				this.httpServletRequest.getServerName());
	}

	protected void doXSSCheck() throws XssException {
		this.xssValidator.doXSSCheck(this.httpServletRequest,
				this.httpServletResponse);
	}

	protected void postAuthentication(MBAASGateWayWrapper gatewayWrapper) {
		// The wrapper is null when the gateway is disabled, or when a public app sent no auth
		// header; then only the metrics hook runs.
		if (gatewayWrapper != null) {
			LOGGER.debug("Authorization check is successful");
			// Dynamic Log Level change for user id
			String userId = gatewayWrapper.getClaimsToken().getUserId();
			LoggerUtility.DYNAMIC_LOG_MANAGER.matchAndSetLevel(
					"KONY_SERVER_LOGFILTER_USER_ID", userId);
			matchAndSetLevelForAppName(gatewayWrapper);
			// add user id in logs metadata
			DiagnosticLogService.saveLogMetaIntoNDC("userId", userId);
			String requestId = context.getRequestId();
			// CR and LF are replaced with spaces before the id is echoed into a response header,
			// so "abc\r\nX" becomes "abc  X" and cannot split the header.
			requestId = requestId != null ? requestId.replace('\r', ' ')
					.replace('\n', ' ') : requestId;
			context.setRequestId(requestId);
			context.setGateWayWrapper(gatewayWrapper);
			httpServletResponse.addHeader("X-Kony-RequestId", requestId);
		}
		addServiceTypeToMetricsBean();
	}

	/**
	 * Apart from validation and authorization, could do all pre-post processing
	 * here
	 * 
	 * @throws Exception
	 */
	protected void validateRequestAndAuthenticate() throws Exception {
		LOGGER.debug("Validating and authenticating request.");
		this.getRequestValidator().validateRequest(context);
		postValidation();
		// The authenticator reads the context as left by the validator and postValidation, so this
		// order must be kept.
		postAuthentication(getAuthenticator().authorize());
		LOGGER.debug("Request successfully validated and authenticated.");
	}

	protected void matchAndSetLevelForAppName(MBAASGateWayWrapper gatewayWrapper) {
		String criteria = ConfigUtility
				.getProperty("KONY_SERVER_LOGFILTER_APP_NAME");
		// A blank property or the literal "{}" disables app-name matching. Otherwise the token's
		// "_app" claim, turned into a string, is matched.
		if (StringUtils.isNotBlank(criteria) && !"{}".equalsIgnoreCase(criteria)) {
			IToken token = gatewayWrapper.getClaimsToken();
			if (token != null && token.getClaimsSet().getClaim("_app") != null) {
				String appID = token.getClaimsSet().getClaim("_app")
						.toString();
				LoggerUtility.DYNAMIC_LOG_MANAGER
						.matchAndSetLevel("KONY_SERVER_LOGFILTER_APP_NAME", appID);
			}
		}
	}
}
