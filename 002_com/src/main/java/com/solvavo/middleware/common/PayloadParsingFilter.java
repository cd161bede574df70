/*
 * Filter that parses the request payload using the XSS validator from XSSFilter, then continues
 * the chain with the request and response that parsing returns. It relies on the uricontext and
 * requestcontext attributes stored by MWValidationAndAuthenticationFilter, and it first lets
 * custom code update the operation. A MiddlewareException is answered with an error message,
 * written through the response manager's stream writer when one is on the request and sent
 * directly otherwise. An XssException is rethrown, and any other exception sets status 500.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.api.processor.StreamWriter;
import com.solvavo.middleware.api.processor.impl.ResponseData;
import com.solvavo.middleware.api.processor.manager.FabricResponseManager;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.appservices.custom.processors.util.ObjectServicePreProcessorUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.XssException;
import com.solvavo.middleware.request.builder.PayloadParserUtil;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.request.builder.UriContext;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.utilities.RequestUtils;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@IntegrationCustomFilter(filterOrder = 50, servletNames = { "MWServlet",
		"AppServices", "AppMetadataServices" }, defaultFilter = true)
public class PayloadParsingFilter extends XSSFilter {

	private static final Logger LOGGER = LogManager.getLogger(PayloadParsingFilter.class);
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httpServletRequest = (HttpServletRequest) request;
		HttpServletResponse httpServletResponse = (HttpServletResponse) response;
		// Either object may be null if the earlier filter did not store it; both are passed to the
		// parser as found.
		UriContext uriContext = (UriContext) RequestUtils.getAttribute(httpServletRequest,
				"uricontext");
		RequestContext requestContext = (RequestContext) RequestUtils.getAttribute(httpServletRequest,
				"requestcontext");
		try {
			ObjectServicePreProcessorUtil.updateOperationFromCustomCode(httpServletRequest);
			RequestData requestData = PayloadParserUtil.getRequestDataByParsingPayload(httpServletRequest,
					httpServletResponse, getXssValidator(), uriContext, requestContext);
			// The request and response held in RequestData replace the originals, so the chain and
			// the debug log use those objects.
			httpServletRequest = requestData.getAndRemoveHttpServletRequest();
			httpServletResponse = requestData.getAndRemoveHttpServletResponse();
			printRequestUri(httpServletRequest);
			chain.doFilter(httpServletRequest, httpServletResponse);
		} catch (MiddlewareException e) {
			LOGGER.error("MiddlewareException occurred in PayloadParsingFilter", e);
			String errorMsg = ObjectServiceUtil.getErrorMsgByMiddlewareException(e);
			// The lookup uses the possibly replaced request; when a response manager is present,
			// the error becomes its middleware response, encoded in the original response's
			// charset, instead of being sent at once.
			FabricResponseManager responseManager = (FabricResponseManager) RequestUtils.getAttribute(httpServletRequest,
					"RESPONSE_MANAGER");
			if (responseManager != null) {
				StreamWriter streamWriter = (StreamWriter) responseManager.getPayloadHandler();
				streamWriter.setMiddlewareResponse(new ResponseData(errorMsg, response.getCharacterEncoding()));
			} else {
				ObjectServiceUtil.sendResponse(errorMsg, httpServletResponse);
			}
		} catch (XssException e) {
			LOGGER.error("XSS error occurred.", e);
			// Rethrown rather than answered here, so XSS failures reach whatever handles
			// exceptions outside this filter.
			throw e;
		} catch (Exception e) {
			LOGGER.error("Failed to process request", e);
			httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}

	private void printRequestUri(HttpServletRequest httpServletRequest) {
		// Guarded so the request getters, including getParameterMap, are called only when debug
		// logging is on.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Request URL  : {}", httpServletRequest.getRequestURL());
			LOGGER.debug("Remote Address : {}", httpServletRequest.getRemoteAddr());
			LOGGER.debug("Local Address  : {}", httpServletRequest.getLocalAddr());
			LOGGER.debug("Parameter Map  : {}", httpServletRequest.getParameterMap());
			LOGGER.debug("Remote Host  : {}", httpServletRequest.getRemoteHost());
			LOGGER.debug("Server Name  : {}", httpServletRequest.getServerName());
			LOGGER.debug("Path Info  : {}", httpServletRequest.getPathInfo());
			LOGGER.debug("Servlet Path  : {}", httpServletRequest.getServletPath());
		}
	}
}
