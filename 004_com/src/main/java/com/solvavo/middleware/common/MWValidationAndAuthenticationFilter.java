/*
 * Validates, authenticates and instruments each non-OPTIONS request before handing it down the
 * filter chain. It builds a RequestContext from the tenant and cache attributes, resolves a
 * UriContext, and stores both as the "uricontext" and "requestcontext" request attributes for
 * later filters. A SERVICE timer covers validation, authentication and everything downstream. The
 * timer is discarded on AppRegistryException, marked as an error on any other exception or when
 * MonitoringUtils reports an error, and always closed in a finally block. Handlers registered in
 * init turn AuthorizationException and GatewayException into error results written to the
 * response.
 */
package com.solvavo.middleware.common;

import com.wellato.api.gateway.GatewayException;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.wellato.mobilefabric.timer.FabricTimer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.commons.xss.XSSValidator;
import com.solvavo.middleware.appservices.workflow.WorkflowUtils;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.datasourcelogs.DeviceRequestData;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.exceptions.AuthorizationException;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.common.HttpMethods;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.meteringservice.MeteringServiceUtils;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.HttpIntegrityInfo;
import com.solvavo.middleware.request.builder.Authenticator;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.request.builder.UriContext;
import com.solvavo.middleware.request.parser.UriParser;
import com.solvavo.middleware.request.validator.RequestValidator;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tool.RecordingUtils;
import com.solvavo.middleware.utilities.DateUtils;
import com.solvavo.middleware.utilities.IntegrityUtils;
import com.solvavo.middleware.utilities.LoggerUtility;
import com.solvavo.middleware.utilities.RequestUtils;
import com.solvavo.middleware.utilities.TenantUtilities;
import com.temenos.tracer.TemnSpan;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * MWServlet filter class to setup the {@link RequestContext} required for building RequestContext.
 * This filter will configure RequestContext object with request details and also calls
 * validators, authenticator and authorizer.
 * Any exceptions occurred in this filter would have been mainly due to validations, authentication
 * or authorization issues.
 *
 */
@IntegrationCustomFilter(
		filterOrder = 30,
		servletNames = { "MWServlet", "AppServices", "AppMetadataServices" },
		defaultFilter = true)
public class MWValidationAndAuthenticationFilter extends AbstractFilter {

    private static final Logger LOGGER = Logger.getLogger(MWValidationAndAuthenticationFilter.class);

    /*
     * (non-Javadoc)
     *
     * @see com.solvavo.middleware.common.AbstractFilter#init()
     */
    @Override
    public void init(FilterConfig fConfig) throws ServletException {
        super.init(fConfig);
        // Each handler is keyed by exception type. An AuthorizationException builds its own error
        // Result, which ExceptionUtil then writes to the response.
        this.addExceptionHandler(AuthorizationException.class,
                (request, response, ex) -> {
                    Result errorResult = ex.prepareErrorResult();

                    ExceptionUtil.prepareResult(request, response, errorResult);
                });
        this.addExceptionHandler(GatewayException.class,
                (request, response, ex) -> {
                    // The request id is passed into the error result so that a gateway failure
                    // response can be tied back to the request that caused it.
                    String requestid = RequestUtils.getRequestId(request);

                    Result errorResult = ExceptionUtil.getExceptionResult(response, requestid, ex);

                    ExceptionUtil.prepareResult(request, response, errorResult);
                });
    }

    @Override
    protected void doFilterCore(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
                                FilterChain filterChain)
            throws Exception {
        // The span is created before the OPTIONS check, so it is stopped on the early-return path
        // as well as in the finally block below.
        Optional<TemnSpan> childSpan = Tracer.createSpan(MWValidationAndAuthenticationFilter.class, "doFilterCore");

        // skipping filter for OPTIONS requests
        if (HttpMethods.OPTIONS.nameEquals(httpServletRequest.getMethod())) {
            // OPTIONS requests return without calling filterChain.doFilter, so this filter does
            // not pass them on to the rest of the chain.
            Tracer.stopSpan(childSpan);
            return;
        }

        // Runs before the private doFilterCore, which reads the "DeviceReqLogBean" attribute and
        // calls a setter on it without checking for null.
        DiagnosticLogService.initDeviceRequestResponseLogBean(httpServletRequest);

        // Defaults to UTF-8 only when the client declared no charset. Per the Servlet API, this
        // has effect only if it runs before parameters or the body are read.
        if (httpServletRequest.getCharacterEncoding() == null) {
            httpServletRequest.setCharacterEncoding(StandardCharsets.UTF_8.name());
        }

        // The response mirrors the request encoding. For example, a request sent as ISO-8859-1
        // gets an ISO-8859-1 response, and one with no charset gets UTF-8.
        httpServletResponse.setCharacterEncoding(httpServletRequest.getCharacterEncoding());

        try {
            this.doFilterCore(filterChain, httpServletRequest, httpServletResponse);
        } finally {
            // The finally block resets the dynamic log level and stops the span whether the inner
            // pipeline succeeds or throws.
            LoggerUtility.DYNAMIC_LOG_MANAGER.resetLevel();
            Tracer.stopSpan(childSpan);
        }
    }

    @Override
    protected boolean swallowServletException() {
        return true;
    }

    /**
     * Builds the request context, validates and authenticates the request and passes it down the chain.
     * @param filterChain
     * @param httpServletRequest
     * @param httpServletResponse
     * @throws Exception
     */
    private void doFilterCore(FilterChain filterChain, HttpServletRequest httpServletRequest,
                                      HttpServletResponse httpServletResponse) throws Exception {

        // The XSS check runs before any context or attribute is created, so a rejected URI or
        // server name throws before the timer starts.
        XSSValidator.validateUriAndServerName(httpServletRequest.getRequestURI(), httpServletRequest.getServerName());

        RequestContext requestContext = initializeRequestContext(httpServletRequest);

        UriContext uriContext = (UriContext) RequestUtils.getAttribute(httpServletRequest, "frontend_uri_context");
        // Reuses a UriContext stored earlier under "frontend_uri_context" if one exists; otherwise
        // it parses the request URI relative to the context path.
        uriContext = (uriContext != null) ? uriContext : UriParser.getInstance().parseUri(httpServletRequest.getRequestURI(), httpServletRequest.getContextPath());

        // Set UriContext and RequestContext as httpServletRequest attributes.
        RequestUtils.setAttribute(httpServletRequest, "uricontext", uriContext);
        // PayloadParsingFilter reads both of these attributes back by name, so the keys must stay
        // in step with it.
        RequestUtils.setAttribute(httpServletRequest, "requestcontext", requestContext);

        // prepare request context for service/operation and custom-id fields in uri
        uriContext.prepareRequestContext(httpServletRequest, requestContext);

        //Update the Request Url in deviceRequestData from uri
        DeviceRequestData deviceRequestData =
                (DeviceRequestData) httpServletRequest.getAttribute("DeviceReqLogBean");
        // getRequestURL gives the full URL including scheme, host and port, not just the path that
        // was XSS-checked above.
        deviceRequestData.setRequestUrl(httpServletRequest.getRequestURL().toString());

        final String timerName = MonitoringUtils.buildTimerName(requestContext);
        final MetricsBean metricsBean = (MetricsBean) httpServletRequest.getAttribute("metricsBean");
        // Expects a "metricsBean" attribute to be present already; it is dereferenced without a
        // null check.
        metricsBean.setParentTimerName(timerName);

        // setting back Service/App name for performance metrics logging
        String serviceName = (StringUtils.isNotBlank(requestContext.getObjectId())) ?
            requestContext.getAppId() : requestContext.getServiceId();

        // When the request carries a non-blank object id, the app id is reported as the service
        // name; otherwise the service id is used. For example, objectId "Accounts" yields the app
        // id.
        metricsBean.setServiceName(serviceName);
        metricsBean.addParam("ts", DateUtils.getDateUTCString());

        //metrics to collect SERVICE calls from mobile apps
        final FabricTimer timer = FabricTimer.startNew(FabricTimerCategory.SERVICE,
            timerName, null, requestContext.getServiceInfoForTimerData());
        // The timer was started just above this try, so its duration covers validation,
        // authentication, wrapping and the whole downstream chain.
        try {
            // The returned gateway wrapper is reused below for the integrity wrapper and the token
            // id, so authentication must finish before either is built.
            MBAASGateWayWrapper mbaasGateWayWrapper = validateAndAuthenticateRequest(httpServletRequest, requestContext, uriContext);
            // The device id is passed as a supplier, so it is computed only when the diagnostic
            // context actually asks for it.
            DiagnosticContextHelper.logCustomDiagnosticContext("deviceID", () -> {
                return MetricsUtils.getDeviceID(httpServletRequest, requestContext.isRequestpassthrough());
            });
            String requestId = requestContext.getRequestId();
            // CR and LF are replaced with spaces before the id is echoed in a response header, so
            // a value such as "ab\r\nX" becomes "ab  X" and cannot split the header. A null id
            // stays null.
            requestId = (requestId != null) ? requestId.replace('\r', ' ').replace('\n', ' ') : requestId;
            requestContext.setRequestId(requestId);
            httpServletResponse.addHeader("X-Kony-RequestId", requestId);

            HttpIntegrityInfo httpIntegrityInfo = IntegrityUtils.createIntegrityWrapperIfRequired(httpServletRequest, httpServletResponse, requestContext, mbaasGateWayWrapper,uriContext);
            // The response is replaced by a recording wrapper around the integrity response
            // wrapper. The chain below receives the integrity request wrapper together with this
            // recording response.
            httpServletResponse = RecordingUtils.createRecordingResponseWrapper(httpIntegrityInfo.getHttpIntegrityRequestWrapper(), httpIntegrityInfo.getHttpIntegrityResponseWrapper());

            // The same reporting parameters supply the client UUID and the metering environment
            // context.
            String xKonyReportingParams = MetricsUtils.getReportingParams(httpServletRequest, requestContext.isRequestpassthrough());
            requestContext.setClientUUID(WorkflowUtils.getClientUUID(xKonyReportingParams));
            requestContext.setTokenId(WorkflowUtils.getUniqueIdFromAuthToken(mbaasGateWayWrapper));

            // setting environment context for metering service
            MeteringServiceUtils.setEnvironmentContextForMeteringService(requestContext.getTenantBean(), xKonyReportingParams);
            // The metering context set just above is removed in the finally block whether the
            // chain succeeds or throws.
            filterChain.doFilter(httpIntegrityInfo.getHttpIntegrityRequestWrapper(), httpServletResponse);

            // If error, mark timer with error.
            if (MonitoringUtils.checkForError(httpServletRequest)) {
                // This check runs only when the chain returns normally; thrown exceptions mark the
                // timer in the catch blocks instead.
                timer.markAsError();
            }
        } catch(AppRegistryException ex) {
            // An AppRegistryException discards the timer rather than marking it, then rethrows.
            // This clause must stay before the generic Exception catch or it would be unreachable.
            timer.discard();
            throw ex;
        } catch (Exception ex) {
            // Any other failure is recorded on the timer and rethrown so the base filter's
            // exception handlers can deal with it.
            timer.markAsError();
            throw ex;
        } finally {
            // close timer.
            MonitoringUtils.closeTimerAndUpdateInternalDurationManually(timer, metricsBean);
            MeteringServiceUtils.removeEnvironmentContextForMeteringService();
        }
    }


    /**
     * Validates and Authenticates a incoming request.
     *
     * @param request
     * @param requestContext
     * @param uriContext
     * @throws MiddlewareException
     * @throws GatewayException
     */
    private MBAASGateWayWrapper validateAndAuthenticateRequest(HttpServletRequest request, RequestContext requestContext, UriContext uriContext)
            throws MiddlewareException, GatewayException {
        LOGGER.D().debugLog(Logger.T, "Inside validateAndAuthenticateRequest()");
        // The validator is chosen by the UriContext for this request context. Validation runs
        // before authentication, so a request that fails validation never reaches the
        // Authenticator.
        RequestValidator validator = uriContext.getRequestValidator(requestContext);
         validateRequest(request, validator, requestContext);
        return authenticateRequest(request, requestContext);
    }

    /**
     * This method will validate the request.
     *
     * @param httpServletRequest
     * @param validator
     * @param requestContext
     * @throws MiddlewareException
     */
    private void validateRequest(HttpServletRequest httpServletRequest, RequestValidator validator,
                                 RequestContext requestContext) throws MiddlewareException {
        LOGGER.D().debugLog(Logger.T, "Inside validateRequest()");
         // validateRequest runs first and postValidation runs only if it did not throw.
         validator.validateRequest(requestContext);
         validator.postValidation(httpServletRequest, requestContext);
    }

    /**
     * This method will authenticate the request.
     *
     * @param httpServletRequest
     * @param requestContext
     * @throws MiddlewareException
     * @throws GatewayException
     */
    private MBAASGateWayWrapper authenticateRequest(HttpServletRequest httpServletRequest, RequestContext requestContext)
            throws MiddlewareException, GatewayException {
        LOGGER.D().debugLog(Logger.T, "Authenticating the request.");
        Authenticator authenticator = new Authenticator(requestContext);
        // authorize either returns the gateway wrapper or throws. doPostAuthentication therefore
        // runs only for an authenticated request and receives that same wrapper.
        MBAASGateWayWrapper mbaasGateWayWrapper = authenticator.authorize();
        LOGGER.D().debugLog(Logger.T, "Request successfully authenticated.");
        authenticator.doPostAuthentication(httpServletRequest, mbaasGateWayWrapper);
        return mbaasGateWayWrapper;
    }

    /**
     * This method initializes RequestContext object with the tenant and cache details of the request.
     *
     * @param httpServletRequest
     * @return RequestContext
     */
    public static RequestContext initializeRequestContext(HttpServletRequest httpServletRequest) {
        // When the "tenantBean" attribute is absent, the tenant bean and app cache are left unset.
        // The cache director is set in every case, even if its attribute is null.
        RequestContext requestContext = new RequestContext();
        Object tenantBean = httpServletRequest.getAttribute("tenantBean");

        if (tenantBean != null) {
            TenantBean<AppCache> tenantBeanObject = TenantUtilities.getTenantBeanFromRequest(httpServletRequest);
            requestContext.setTenantBean(tenantBeanObject);
            requestContext.setAppCache(tenantBeanObject.getAppCache());
        }
        CacheDirector cacheDirector = (CacheDirector) RequestUtils.getAttribute(httpServletRequest, "cacheDirector");
        requestContext.setCacheDirector(cacheDirector);
        return requestContext;
    }
}
