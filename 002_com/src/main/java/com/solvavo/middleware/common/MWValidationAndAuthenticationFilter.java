/*
 * Servlet filter that validates, authenticates and times each non-OPTIONS request before passing
 * it on. doFilter sets up the log bean and character encodings, then hands off to doFilterCore and
 * turns each exception kind into an error response, resetting the dynamic log level at the end.
 * doFilterCore builds the RequestContext and UriContext, stores them as request attributes for
 * later filters, and runs validation and then authentication. It then adds a request-id header and
 * continues the chain with integrity and recording wrappers. A FabricTimer spans validation,
 * authentication and the rest of the chain, and a finally block closes it on every path.
 */
package com.solvavo.middleware.common;

import com.wellato.api.gateway.GatewayException;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.timer.FabricTimer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.commons.xss.XSSValidator;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.datasourcelogs.DeviceRequestData;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.exceptions.AuthorizationException;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.http.HttpMethods;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.request.HttpIntegrityInfo;
import com.solvavo.middleware.request.builder.Authenticator;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.request.builder.UriContext;
import com.solvavo.middleware.request.parser.UriParser;
import com.solvavo.middleware.request.validator.RequestValidator;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tool.RecordingUtils;
import com.solvavo.middleware.utilities.IntegrityUtils;
import com.solvavo.middleware.utilities.LoggerUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.RequestUtils;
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

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@IntegrationCustomFilter(filterOrder = 30, servletNames = { "MWServlet",
		"AppServices", "AppMetadataServices" }, defaultFilter = true)
public class MWValidationAndAuthenticationFilter implements Filter {

	private static final Logger LOGGER = LogManager.getLogger(MWValidationAndAuthenticationFilter.class);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
		HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;
		// OPTIONS requests return at once without calling chain.doFilter, so no later filter or
		// servlet handles them and no log bean or encoding is set up for them.
		if (HttpMethods.OPTIONS.nameEquals(httpServletRequest.getMethod())) {
			return;
		}

		// Initialize the logging bean
		DiagnosticLogService.initDeviceRequestResponseLogBean(servletRequest);

		// Default the request encoding to UTF-8 when none is set
		if (httpServletRequest.getCharacterEncoding() == null) {
			httpServletRequest.setCharacterEncoding("UTF-8");
		}

		// The response charset follows the request's, which after the step above is never null: a
		// client that sent none gets UTF-8 on both.
		httpServletResponse.setCharacterEncoding(httpServletRequest.getCharacterEncoding());

		// Each exception kind gets its own response: AuthorizationException builds its own Result,
		// GatewayException becomes a Result tagged with the request id, MiddlewareException
		// becomes an error message body, and anything else only sets status 500.
		try {
			doFilterCore(chain, httpServletRequest, httpServletResponse);

		} catch (AuthorizationException e) {
			LOGGER.error("AuthorizationException occurred in XSS Filter", e);
			Result errorResult = e.prepareErrorResult();
			ExceptionUtil.prepareResult(httpServletRequest, httpServletResponse, errorResult);
		} catch (GatewayException e) {
			LOGGER.error("GatewayException occurred in XSS Filter", e);
			String requestId = MiddlewareUtils.getRequestId(httpServletRequest);
			Result errorResult = ExceptionUtil.getExceptionResult(httpServletResponse, requestId, e);
			ExceptionUtil.prepareResult(httpServletRequest, httpServletResponse, errorResult);
		} catch (MiddlewareException e) {
			LOGGER.error("MiddlewareException occurred in XSS Filter", e);
			String errorMsg = ObjectServiceUtil.getErrorMsgByMiddlewareException(e);
			ObjectServiceUtil.sendResponse(errorMsg, httpServletResponse);
		} catch (RuntimeException | IOException | ServletException e) {
			LOGGER.error("Failed to process request", e);
			httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (Exception e) {
			LOGGER.error("Failed to process request -- XSS Filter", e);
			httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			// Runs after success and failure alike, so a log level changed while handling this
			// request is put back afterwards.
			LoggerUtility.DYNAMIC_LOG_MANAGER.resetLevel();
		}

	}


	private void doFilterCore(FilterChain chain, HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws Exception {
		// Stored as an attribute before any validation so later code can reach it; it also
		// receives the parent timer name and service name below.
		MetricsBean metricsBean = new MetricsBean();
		httpServletRequest.setAttribute("metricsBean", metricsBean);
		// Check for valid reqURI and server name pattern
		XSSValidator.validateUriAndServerName(httpServletRequest.getRequestURI(), httpServletRequest.getServerName());

		/**
		 * create a request context right here, so that can be used across all
		 */
		RequestContext requestContext = initializeRequestContext(httpServletRequest);

		// A UriContext already stored under frontend_uri_context is reused; the URI is parsed
		// against the context path only when that attribute is absent.
		UriContext uriContext = (UriContext) RequestUtils.getAttribute(httpServletRequest,
				"frontend_uri_context");
		uriContext = uriContext != null ? uriContext
				: UriParser.getInstance().parseUri(httpServletRequest.getRequestURI(),
						httpServletRequest.getContextPath());
		// PayloadParsingFilter reads both objects back under these same attribute names, so
		// renaming them breaks that filter.
		RequestUtils.setAttribute(httpServletRequest, "uricontext", uriContext);
		RequestUtils.setAttribute(httpServletRequest, "requestcontext", requestContext);
		/* set values from URI context */
		uriContext.prepareRequestContext(httpServletRequest, requestContext);
		
		// The device ID is passed as a lambda, so it is computed only when the helper invokes it,
		// after the URI context has filled the request context.
		DiagnosticContextHelper.logCustomDiagnosticContext("deviceID", () -> MiddlewareUtils.getDeviceID(httpServletRequest, requestContext.isRequestpassthrough()));
		
		// Expects a DeviceReqLogBean attribute on the request; if it is missing, the next line
		// throws NullPointerException, which doFilter answers with status 500.
		final DeviceRequestData deviceRequestData = 
				(DeviceRequestData) httpServletRequest.getAttribute("DeviceReqLogBean");
		deviceRequestData.setRequestUrl(httpServletRequest.getRequestURL().toString());

		String timerName = MonitoringUtils.buildTimerName(requestContext);
		metricsBean.setParentTimerName(timerName);
		// Object service requests are named by app id and others by service id: with objectId
		// "orders" the name is the app id, and with a blank objectId it is the service id.
		metricsBean.setServiceName(StringUtils.isNotBlank(requestContext.getObjectId()) ?
				requestContext.getAppId(): requestContext.getServiceId());

		// The timer starts before the try so the finally block below closes it on every path,
		// including validation and authentication failures.
		FabricTimer fabricTimer = FabricTimer.startNew(FabricTimerCategory.SERVICE, timerName, null, requestContext.getServiceInfoForTimerData());

		try {

			// start validations
			MBAASGateWayWrapper mbaasGatewayWrapper = validateAndAuthenticateRequest(httpServletRequest,
					requestContext, uriContext);

			// The id is cleaned before being written back and used as a header: "ab\r\ncd" becomes
			// "ab  cd", so it cannot split the header into extra lines, and a null id stays null.
			String requestId = requestContext.getRequestId();
			/* Replace CR/LF with spaces before using the id in a header */
			requestId = requestId != null ? requestId.replace('\r', ' ').replace('\n', ' ') : requestId;

			requestContext.setRequestId(requestId);

			httpServletResponse.addHeader("X-Kony-RequestId", requestId);

			// The gateway wrapper from authentication is passed in with the request context, and
			// HttpIntegrityInfo supplies the request and response wrappers used from here on.
			HttpIntegrityInfo httpIntegrity = IntegrityUtils.createIntegrityWrapperIfRequired(httpServletRequest,
					httpServletResponse, requestContext, mbaasGatewayWrapper);

			/*
			 * create recording response wrapper around the integrity wrappers
			 */
			httpServletResponse = RecordingUtils.createRecordingResponseWrapper(
					httpIntegrity.getHttpIntegrityRequestWrapper(), httpIntegrity.getHttpIntegrityResponseWrapper());
			// Later filters and the servlet see the integrity request wrapper and the recording
			// response wrapper, not the original objects.
			chain.doFilter(httpIntegrity.getHttpIntegrityRequestWrapper(), httpServletResponse);

			// If MonitoringUtils reports an error for this request after the chain returns, the
			// timer is marked as failed even though nothing was thrown.
			if (MonitoringUtils.checkForError(httpServletRequest)) {
				fabricTimer.markAsError();
			}

		} catch (Exception e) {
			// Marks the timer and rethrows so doFilter can turn the exception into a response.
			fabricTimer.markAsError();
			throw e;
		} finally {
			// Closes the timer and records the internal duration into the metrics bean on success
			// and failure alike.
			MonitoringUtils.closeTimerAndUpdateInternalDurationManually(fabricTimer, metricsBean, timerName);
		}
	}

	/**
	 * Utility method to wrap around validation and authentication logic. Return the
	 * gateway wrapper if all well, else raise MiddlewareException.
	 *
	 * @param httpServletRequest
	 * @param requestContext
	 * @param uriContext
	 * @return
	 * @throws MiddlewareException
	 * @throws GatewayException
	 */
	private MBAASGateWayWrapper validateAndAuthenticateRequest(HttpServletRequest httpServletRequest,
			RequestContext requestContext, UriContext uriContext) throws MiddlewareException, GatewayException {
		LOGGER.debug("Inside validateAndAuthenticateRequest()");

		// obtain the validator for this request
		RequestValidator requestValidator = uriContext.getRequestValidator(requestContext);

		// Validation runs before authentication; if it throws, authenticateRequest is never called
		// and the exception propagates up to doFilter.
		validateRequest(httpServletRequest, requestValidator, requestContext);

		MBAASGateWayWrapper mbaasGatewayWrapper = authenticateRequest(httpServletRequest, requestContext);

		return mbaasGatewayWrapper;

	}

	/*
	 * with the requestContext Populated, apply validation on the request
	 */
	private void validateRequest(HttpServletRequest httpServletRequest, RequestValidator requestValidator,
			RequestContext requestContext) throws MiddlewareException {

		LOGGER.debug("Inside validateRequest()");
		// postValidation runs only when validateRequest returns without throwing.
		requestValidator.validateRequest(requestContext);

		/* perform any post-validation processing */
		requestValidator.postValidation(httpServletRequest, requestContext);
	}

	/*
	 * with the requestContext Populated, apply authentication on the request
	 */
	private MBAASGateWayWrapper authenticateRequest(HttpServletRequest httpServletRequest,
			RequestContext requestContext) throws AuthorizationException, GatewayException {
		MBAASGateWayWrapper mbaasGatewayWrapper;

		LOGGER.debug("Authenticating the request.");
		// A new Authenticator is built per request from the populated context; the gateway wrapper
		// that authorize returns is handed to doPostAuthentication and then returned for integrity
		// wrapper creation.
		Authenticator authenticator = new Authenticator(requestContext);

		mbaasGatewayWrapper = authenticator.authorize();

		LOGGER.debug("Request successfully authenticated.");

		authenticator.doPostAuthentication(httpServletRequest, mbaasGatewayWrapper);
		return mbaasGatewayWrapper;

	}

	@Override
	public void destroy() {
		// Do nothing
	}

	// Needs only the request: the tenant bean and its AppCache are copied in only when a
	// tenantBean attribute exists, while the cacheDirector attribute is set even when it is null.
	static RequestContext initializeRequestContext(HttpServletRequest httpServletRequest) {
		RequestContext requestContext = new RequestContext();

		@SuppressWarnings("rawtypes")
		TenantBean tenantBean;
		if (httpServletRequest.getAttribute("tenantBean") != null) {
			tenantBean = TenantUtilities.getTenantBeanFromRequest(httpServletRequest);

			requestContext.setTenantBean(tenantBean);
			requestContext.setAppCache((AppCache) tenantBean.getAppCache());
		}

		CacheDirector cacheDirector = (CacheDirector) RequestUtils.getAttribute(httpServletRequest,
				"cacheDirector");

		requestContext.setCacheDirector(cacheDirector);

		return requestContext;
	}

}
