/*
 * Extends the XSS filter with the core request pipeline: it sets up diagnostic logging and
 * character encoding, validates the URI and server name, parses the URI and payload into a request
 * context, starts a service timer and passes the possibly replaced request and response down the
 * chain. The public override does setup, maps each exception type to a response and clears
 * per-thread logging state; the private overload does parsing, timing and the chain call. OPTIONS
 * requests bypass all of it and go straight to the parent filter.
 */
package com.solvavo.middleware.common;

import com.wellato.api.gateway.GatewayException;
import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.wellato.mobilefabric.timer.FabricTimer;
import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.datasourcelogs.DeviceRequestData;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.XssException;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.monitoring.MonitoringUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.request.builder.AuthorizationException;
import com.solvavo.middleware.request.builder.PayloadParserUtil;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.request.builder.UriContext;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.request.parser.UriParser;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.LoggerUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

// Not scanned into the composite filter: this build's chain for these servlets is the newer
// MWValidationAndAuthenticationFilter (same order 30) with PayloadParsingFilter; both at once parse each request twice.
/*@IntegrationCustomFilter(filterOrder = 30, servletNames = {
		"MWServlet", "AppServices",
		"AppMetadataServices" }, defaultFilter=true)*/
public class MiddlewareCoreFilter extends XSSFilter {

	public static final Logger LOGGER = Logger.getLogger(XSSFilter.class);

	@Override
	protected void doFilterCore(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse, FilterChain chain)
			throws Exception {

		// OPTIONS requests skip diagnostics, parsing and timing and are handled only by the parent
		// implementation.
		if(HttpMethods.OPTIONS.nameEquals(httpServletRequest.getMethod()))
		{
			super.doFilterCore(httpServletRequest, httpServletResponse, chain);
			return;
		}
		DiagnosticLogService.initDeviceRequestResponseLogBean(httpServletRequest);
		// UTF-8 is set only when the client sent no encoding; the response then takes the
		// request's encoding, so both always match.
		if (httpServletRequest.getCharacterEncoding() == null) {
			httpServletRequest.setCharacterEncoding("UTF-8");
		}
		httpServletResponse.setCharacterEncoding(httpServletRequest
				.getCharacterEncoding());

		try {
			// Added inside the try so the finally block removes it and resets the dynamic log
			// level on every path, including the early returns.
			DiagnosticContext.addFromRequest(httpServletRequest);

			doFilterCore(chain, httpServletRequest, httpServletResponse);

		} catch (AuthorizationException e) {
			LOGGER.error("AuthorizationException occurred in XSS Filter", e);
			// Authorization failures are turned into an error result written to the response and
			// are not propagated.
			Result errorResult = e.prepareErrorResult();
			ExceptionUtil.prepareResult(httpServletRequest,
					httpServletResponse, errorResult);
			return;
		} catch (GatewayException e) {
			LOGGER.error("GatewayException occurred in XSS Filter", e);
			// The request id is passed into the error result built for gateway failures.
			String requestId = MiddlewareUtils.getRequestId(httpServletRequest);
			Result errorResult = ExceptionUtil.getExceptionresult(
					httpServletResponse, requestId, e);
			ExceptionUtil.prepareResult(httpServletRequest,
					httpServletResponse, errorResult);
			return;
		} catch (MiddlewareException e) {
			LOGGER.error("MiddlewareException occurred in XSS Filter", e);
			// Middleware errors are converted to a message and sent as the response body instead
			// of being rethrown.
			String errorMsg = ObjectServiceUtil
					.getErrorMsgByMiddlewareException(e);
			ObjectServiceUtil.sendResponse(errorMsg, httpServletResponse);
			return;
		} catch (XssException e) {
			LOGGER.error("XSS error occurred.", e);
			// The only exception rethrown to the caller; every other case ends here with a written
			// response or a status.
			throw e;
		} catch (RuntimeException | IOException | ServletException e) {
			LOGGER.error("Failed to process request", e);
			// These failures get a bare 500 status with no body.
			httpServletResponse.setStatus(500);
			return;
		} catch (Exception e) {
			// Any remaining checked exception is treated the same way, with a 500 status.
			LOGGER.error("Failed to process request -- XSS Filter", e);
			httpServletResponse.setStatus(500);
			return;
		} finally {
			LoggerUtility.DYNAMIC_LOG_MANAGER.resetLevel();
			DiagnosticContext.remove();
		}
	}

	/**
	 * The concrete implementation of the filtering
	 * 
	 * @param chain
	 * @param httpServletRequest
	 * @param httpServletResponse
	 * @throws Exception
	 */
	private void doFilterCore(FilterChain chain,
			HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws Exception {
		FabricTimer fabricTimer = null;
		// Stored on the request before anything can fail, so downstream code can read it and the
		// timer cleanup below can update it.
		MetricsBean metricsBean = new MetricsBean();
		// Set attribute to be used by other classes down the line
		httpServletRequest.setAttribute("metricsBean", metricsBean);

		// Runs before any parsing; an XssException here reaches the public method, which rethrows
		// it.
		validateUriAndServerName(httpServletRequest);

		RequestContext requestContext = new RequestContext();
		// Tenant data is copied only when a tenantBean attribute exists; otherwise the context has
		// no tenant or app cache.
		populateAppCache(httpServletRequest, requestContext);
		UriParser uriParser = UriParser.getInstance();
		// The URI is parsed relative to the context path, and the result then fills the request
		// context.
		UriContext uriContext = uriParser.parseUri(httpServletRequest.getRequestURI(),
				httpServletRequest.getContextPath());

		uriContext.prepareRequestContext(httpServletRequest, requestContext);
		// Expects the DeviceReqLogBean attribute to be on the request already; if it is missing,
		// the next line throws NullPointerException.
		DeviceRequestData deviceRequestData = (DeviceRequestData) httpServletRequest
				.getAttribute("DeviceReqLogBean");
		deviceRequestData.setRequestUrl(httpServletRequest.getRequestURL().toString());

		String timerName = MonitoringUtils.buildTimerName(requestContext);
		metricsBean.setParentTimerName(timerName);
		// the user might have not provided the servicename. We might have to
		// populate that in downstream classes
		metricsBean.setServiceName(StringUtils.isNotBlank(requestContext.getObjectId()) ? requestContext
				.getObjectId() : requestContext.getServiceId());

		// Started only after URI parsing succeeds, so earlier failures are not timed; from here
		// the finally block always closes it.
		fabricTimer = FabricTimer.startNew(FabricTimerCategory.SERVICE, timerName, null, requestContext.getServiceInfoForTimerData());

		try {
			// Parsing may wrap the request and response, so the returned objects, not the
			// originals, are what go down the chain.
			RequestData requestData = PayloadParserUtil.getRequestDataByParsingPayload(
					httpServletRequest, httpServletResponse, getXssValidator(), uriContext, requestContext);

			httpServletRequest = requestData.getAndRemoveHttpServletRequest();
			httpServletResponse = requestData.getAndRemoveHttpServletResponse();
			printRequestUri(httpServletRequest);

			chain.doFilter(httpServletRequest, httpServletResponse);

			// An error recorded on the request marks the timer as failed even though nothing was
			// thrown.
			if (MonitoringUtils.checkForError(httpServletRequest))
				fabricTimer.markAsError();

		} catch (Exception e) {
			// Marks the failure and rethrows so the public method can map the exception to a
			// response.
			fabricTimer.markAsError();
			throw e;
		} finally {
			// Closes the timer and records its duration in the metrics bean on both success and
			// failure.
			MonitoringUtils.closeTimerAndUpdateInternalDurationManually(
					fabricTimer, metricsBean);
		}
	}

	private void validateUriAndServerName(HttpServletRequest httpServletRequest) throws XssException {
		getXssValidator().validateUriAndServerName(httpServletRequest.getRequestURI(),
				httpServletRequest.getServerName());
	}

	private void populateAppCache(HttpServletRequest httpServletRequest,
			RequestContext requestContext) {
		// The attribute check guards the tenant lookup, which is only done when a tenant bean was
		// attached earlier.
		if (httpServletRequest.getAttribute("tenantBean") != null) {
			TenantBean<AppCache> tenantBean = TenantUtilities.getTenantBeanFromRequest(httpServletRequest);
			requestContext.setTenantBean(tenantBean);
			requestContext.setAppCache(tenantBean.getAppCache());
		}
	}

	private void printRequestUri(HttpServletRequest httpServletRequest) {
		// Skips building these strings, including the full parameter map, unless debug logging is
		// on.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Request URL  : " + httpServletRequest.getRequestURL());
			LOGGER.debug("Remote Address : "
					+ httpServletRequest.getRemoteAddr());
			LOGGER.debug("Local Address  : "
					+ httpServletRequest.getLocalAddr());
			LOGGER.debug("Parameter Map  : "
					+ httpServletRequest.getParameterMap());
			LOGGER.debug("Remote Host  : " + httpServletRequest.getRemoteHost());
			LOGGER.debug("Server Name  : " + httpServletRequest.getServerName());
			LOGGER.debug("Path Info  : " + httpServletRequest.getPathInfo());
			LOGGER.debug("Servlet Path  : "
					+ httpServletRequest.getServletPath());
		}
	}

}
