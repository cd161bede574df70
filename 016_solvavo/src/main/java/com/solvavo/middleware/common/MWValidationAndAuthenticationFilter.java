/*
 * Prepares each request to the MWServlet, AppServices and AppMetadataServices servlets for the
 * later filters. It sets the character encoding, builds a RequestContext and a UriContext,
 * validates and authenticates the request, and then passes the wrapped request and response down
 * the chain inside a service timer. The public doFilterCore handles OPTIONS requests, the encoding
 * and the log-level reset. The private overload builds the contexts, runs the timer and metrics,
 * and calls the chain. The MBAASGateWayWrapper returned by authorization decides the integrity
 * wrappers. The "uricontext" and "requestcontext" attributes set here are read later by
 * PayloadParsingFilter.
 */
package com.solvavo.middleware.common;

import com.wellato.api.gateway.GatewayException;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.timer.FabricTimer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.commons.xss.XSSValidator;
import com.solvavo.middleware.cloud.CloudUtils;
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

import java.util.Date;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * filterOrder 30 lies between MetricsFilter (3) and PayloadParsingFilter (50);
 * PayloadParsingFilter relies on the context attributes this filter stores.
 */
@IntegrationCustomFilter(filterOrder = 30,servletNames = {"MWServlet", "AppServices", "AppMetadataServices"}, defaultFilter = true)
public class MWValidationAndAuthenticationFilter extends AbstractFilter{

	private static final Logger LOGGER = LogManager.getLogger(MWValidationAndAuthenticationFilter.class);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		super.init(filterConfig);

		// An AuthorizationException builds its own error Result, so the handler only needs to
		// write that Result to the response.
		addExceptionHandler(AuthorizationException.class, (req, res, ex)->{
			AuthorizationException authorizationException = (AuthorizationException)ex;
			Result errorResult = authorizationException.prepareErrorResult();
			ExceptionUtil.prepareResult(req, res, errorResult);
		});

		// A gateway failure has no Result of its own, so one is built from the response, the
		// request id and the exception before it is written.
		addExceptionHandler(GatewayException.class, (req, res, ex)-> {
			GatewayException e = (GatewayException)ex;
			String requestId = MiddlewareUtils.getRequestId(req);
			Result errorResult = ExceptionUtil.getExceptionResult(res, requestId, e);
			ExceptionUtil.prepareResult(req, res, errorResult);

		});
	}

	@Override
	protected void doFilterCore(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, FilterChain chain) throws Exception {

		// Returns without calling chain.doFilter, so an OPTIONS request goes no further down the
		// chain from this filter and gets no device log bean, timer or authentication.
		if(HttpMethods.OPTIONS.nameEquals(httpServletRequest.getMethod())) {
			return;
		}

		// Must run before the inner overload, which casts the "DeviceReqLogBean" attribute to
		// DeviceRequestData and sets its URL.
		DiagnosticLogService.initDeviceRequestResponseLogBean(httpServletRequest);

		// Under the servlet API a request encoding only takes effect if set before the body is
		// read. The response then mirrors the request: a request that declares ISO-8859-1 is
		// answered in ISO-8859-1, and one that declares nothing gets UTF-8 both ways.
		if (httpServletRequest.getCharacterEncoding() == null) {
			httpServletRequest.setCharacterEncoding("UTF-8");
		}
		httpServletResponse.setCharacterEncoding(httpServletRequest.getCharacterEncoding());

		try {
			doFilterCore(chain, httpServletRequest, httpServletResponse);
		}finally {
			// Runs whether the chain completes or throws, so a log level changed while this
			// request was handled is put back either way.
			LoggerUtility.DYNAMIC_LOG_MANAGER.resetLevel();
		}

	}

	@Override
	protected boolean swallowServletException() {
		// Returns true for the AbstractFilter hook of the same name; AbstractFilter decides how
		// ServletExceptions are then handled.
		return true;
	}

	// The order matters: the contexts are built and stored first, then metrics and the timer are
	// set up, then validation and authentication run, and only then does the chain run.
	private void doFilterCore(FilterChain chain, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception{
		MetricsBean metricsBean = new MetricsBean();
		// Stored under "metricsBean" so code later in the request can reach the same bean this
		// method fills and later hands to the timer close.
		httpServletRequest.setAttribute("metricsBean", metricsBean);

		// Checks the raw URI and server name before either is parsed or stored in a context.
		XSSValidator.validateUriAndServerName(httpServletRequest.getRequestURI(), httpServletRequest.getServerName());

		RequestContext requestContext = initializeRequestContext(httpServletRequest);

		// A UriContext stored earlier under "frontend_uri_context" is reused; only when it is
		// absent is the URI parsed against the context path.
		UriContext uriContext = (UriContext) RequestUtils.getAttribute(httpServletRequest, "frontend_uri_context");
		uriContext = uriContext != null ? uriContext : UriParser.getInstance().parseUri(httpServletRequest.getRequestURI(), httpServletRequest.getContextPath());
		
		RequestUtils.setAttribute(httpServletRequest, "uricontext", uriContext);
		RequestUtils.setAttribute(httpServletRequest, "requestcontext", requestContext);
		
		// Fills requestContext from the URI, so the timer name and the service or object ids used
		// below come from this step.
		uriContext.prepareRequestContext(httpServletRequest, requestContext);
		
		DeviceRequestData deviceRequestData = (DeviceRequestData)httpServletRequest.getAttribute("DeviceReqLogBean");
		String requestUrl = httpServletRequest.getRequestURL().toString();
		deviceRequestData.setRequestUrl(requestUrl);

		String timerName = MonitoringUtils.buildTimerName(requestContext);
		metricsBean.setParentTimerName(timerName);

		// An object-service call (non-blank objectId) is reported under its app id; any other call
		// is reported under its service id.
		metricsBean.setServiceName(StringUtils.isNotBlank(requestContext.getObjectId()) ? requestContext.getAppId() : requestContext.getServiceId());

		metricsBean.addParam("ts", CloudUtils.getDateUTCString(new Date()));

		// Started before validation, so the time spent on authentication counts toward the service
		// timer; the finally block closes it on every path.
		FabricTimer timer = FabricTimer.startNew(FabricTimerCategory.SERVICE, timerName, null, requestContext.getServiceInfoForTimerData());
		try {
			MBAASGateWayWrapper mbaasGatewayWrapper = validateAndAuthenticateRequest(httpServletRequest, requestContext, uriContext);

			// Passes a supplier, so the device id is only looked up when DiagnosticContextHelper
			// uses it.
			DiagnosticContextHelper.logCustomDiagnosticContext("deviceID", () -> MiddlewareUtils.getDeviceID(httpServletRequest, requestContext.isRequestpassthrough()));

			String requestId = requestContext.getRequestId();
			// strip line breaks before the id goes into a response header
			requestId = requestId != null? requestId.replace('\r', ' ').replace('\n', ' '): requestId;
			requestContext.setRequestId(requestId);
			
			// The id set on the header is the one with line breaks replaced by spaces, and the
			// same value is stored back into requestContext.
			httpServletResponse.addHeader("X-Kony-RequestId", requestId);

			// The authorization result decides whether integrity wrappers are needed. The
			// recording wrapper then wraps the integrity response wrapper, and from here on
			// httpServletResponse refers to that recording wrapper.
			HttpIntegrityInfo httpIntegrityInfo = IntegrityUtils.createIntegrityWrapperIfRequired(httpServletRequest, httpServletResponse,  requestContext, mbaasGatewayWrapper);
			httpServletResponse =  RecordingUtils.createRecordingResponseWrapper(
					httpIntegrityInfo.getHttpIntegrityRequestWrapper(), httpIntegrityInfo.getHttpIntegrityResponseWrapper());

			chain.doFilter(httpIntegrityInfo.getHttpIntegrityRequestWrapper(), httpServletResponse);

			// A request can fail without throwing; checkForError catches that case so the timer is
			// still marked as an error.
			if(MonitoringUtils.checkForError(httpServletRequest)){
				timer.markAsError();
			}
		}catch (Exception e){
			// Marks the timer and rethrows the same exception, so the handlers registered in init
			// still receive it.
			timer.markAsError();
			throw e;
		}finally {
			MonitoringUtils.closeTimerAndUpdateInternalDurationManually(timer, metricsBean, timerName);
		}
	}
	/**
	 * Validate and authenticate the request.
	 * @param httpServletRequest
	 * @param requestContext
	 * @param uriContext
	 * @throws GatewayException 
	 * @throws MiddlewareException
	 */
	private MBAASGateWayWrapper validateAndAuthenticateRequest(HttpServletRequest httpServletRequest, RequestContext requestContext, UriContext uriContext) throws MiddlewareException, GatewayException{
		LOGGER.debug("Inside validateAndAuthenticateRequest()");		
		// The validator is chosen by the URI context for this request. Both validation steps must
		// pass before authentication is attempted.
		RequestValidator validator = uriContext.getRequestValidator(requestContext);
		validateRequest(httpServletRequest, validator, requestContext);
		MBAASGateWayWrapper mbaasGatewayWrapper = null;
		mbaasGatewayWrapper = authenticateRequest(httpServletRequest,requestContext);
		return mbaasGatewayWrapper;
		

	}

	/**
	 * Validate Request.
	 * @param requestValidator
	 * @param requestContext
	 * @throws MiddlewareException
	 */
	private void validateRequest(HttpServletRequest httpRequest, RequestValidator requestValidator,RequestContext requestContext) throws MiddlewareException	{
		LOGGER.debug("Inside validateRequest()");
		//Do generic request validation
		requestValidator.validateRequest(requestContext);
		//Do type specific post validation
		requestValidator.postValidation(httpRequest, requestContext);
		
	}

	/**
	 * Authenticate the request and run the post-authentication steps.
	 * @param httpServletRequest
	 * @param requestContext
	 * @throws GatewayException 
	 */
	private MBAASGateWayWrapper authenticateRequest(HttpServletRequest httpServletRequest,RequestContext requestContext) throws AuthorizationException, GatewayException{
		MBAASGateWayWrapper mbaasGatewayWrapper = null;
		LOGGER.debug("Authenticating the request.");
		// If authorize throws, doPostAuthentication is skipped; otherwise it receives the same
		// wrapper that this method returns.
		Authenticator authenticator = new Authenticator(requestContext);
		mbaasGatewayWrapper = authenticator.authorize();
		LOGGER.debug("Request successfully authenticated.");
		authenticator.doPostAuthentication(httpServletRequest, mbaasGatewayWrapper);
		return mbaasGatewayWrapper;
	}

	/**
	 * Returns initialized request context
	 * @param httpServletRequest
	 * @return
	 */
	static RequestContext initializeRequestContext(HttpServletRequest httpServletRequest) {
		// Tenant data and the app cache are set only when a "tenantBean" attribute exists and are
		// left unset otherwise. The cache director is set from its attribute in every case, even
		// when that attribute is absent.
		RequestContext requestContext = new RequestContext();
			if (httpServletRequest.getAttribute("tenantBean") != null) {
				TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromRequest(httpServletRequest);
				requestContext.setTenantBean(tenantBean);
				requestContext.setAppCache((AppCache)tenantBean.getAppCache());
			}
		
		CacheDirector compositeDirector = (CacheDirector) RequestUtils.getAttribute(httpServletRequest, "cacheDirector");
		requestContext.setCacheDirector(compositeDirector);
		return requestContext;
	}
}
