/*
 * Screens requests to the listed servlets for XSS through an AntiSamy-backed validator before
 * passing them down the filter chain. init builds the validator once from a policy file in the
 * middleware boot config directory, and doFilter reuses it for every request. OPTIONS requests,
 * and all requests when the context is not flagged as services, get a direct XSS check. Other
 * requests have their payload parsed into RequestData, which also hands back the request and
 * response to forward. The listed exception types become error responses instead of reaching the
 * chain, and the dynamic log level is reset once each request finishes.
 */
package com.solvavo.middleware.common;

import com.wellato.api.gateway.GatewayException;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.config.DevicePayloadLogger;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.XssException;
import com.solvavo.middleware.request.builder.AuthorizationException;
import com.solvavo.middleware.request.builder.PayloadParserUtil;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.utilities.ConfigPathUtil;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.LoggerUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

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
import org.apache.log4j.Logger;
import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.Policy;
import org.owasp.validator.html.PolicyException;

@IntegrationCustomFilter(filterOrder = 20, servletNames = { "MWServlet", "AppServices", "AppMetadataServices" })
public class XSSFilter implements Filter {

	public static final Logger LOGGER = Logger.getLogger(XSSFilter.class);
	// Set only by init and cleared by destroy, so doFilter depends on init having run first; one
	// instance is shared by all concurrent requests.
	private XSSValidator xssValidator;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        AntiSamy antiSamy = loadAntiSamyFile();
        xssValidator = new XSSValidator(antiSamy);
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		// The encoding has to be set before any parameter or body is read to take effect, and
		// UTF-8 is applied only when the client declared none.
		if (servletRequest.getCharacterEncoding() == null) {
			servletRequest.setCharacterEncoding("UTF-8");
		}

		HttpServletRequest httpServeltRequest = (HttpServletRequest) servletRequest;
		HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;
		try {
			// The isServices flag is context-wide, so on a web-app deployment every request takes
			// this short path and payload parsing is skipped entirely.
			if (httpServeltRequest.getMethod().equals((MWConstants.HTTP_METHODS.OPTIONS).name())
					|| isWebApp(httpServeltRequest)) {
				LOGGER.debug("Request method is OPTIONS.");
				xssValidator.doXSSCheck(httpServeltRequest, httpServletResponse);
				chain.doFilter(httpServeltRequest, httpServletResponse);
				return;
			}

			RequestData requestData = PayloadParserUtil.getRequestDataByParsingPayload(httpServeltRequest, httpServletResponse, xssValidator);
			// The parser returns the request and response to use from here on, so the locals are
			// replaced and the chain receives these rather than the ones the container passed in.
			httpServeltRequest = requestData.getAndRemoveHttpServletRequest();
			httpServletResponse = requestData.getAndRemoveHttpServletResponse();
			printRequestUri(httpServeltRequest);
			MiddlewareUtils.getRequestId(httpServeltRequest);
			DevicePayloadLogger.log("Device Request URL : %s", httpServeltRequest.getRequestURL().toString());
			chain.doFilter(httpServeltRequest, httpServletResponse);

		} catch (AuthorizationException e) {
			LOGGER.error("AuthorizationException error occured ", e);
			Result errorResult = e.prepareErrorResult();
			ExceptionUtil.prepareResult(httpServletResponse, errorResult);
			return;

		} catch (GatewayException e) {
			LOGGER.error("GatewayException error occured ", e);
			String requestId = MiddlewareUtils.getRequestId(httpServeltRequest);
			Result errorResult = ExceptionUtil.getExceptionresult(httpServletResponse, requestId, e);
			ExceptionUtil.prepareResult(httpServletResponse, errorResult);
			return;
		} catch (MiddlewareException e) {
			LOGGER.error("MiddlewareException error occured ", e);
			String errorMsg = ObjectServiceUtil.getErrorMsgByMiddlewareException(e);
			ObjectServiceUtil.sendResponse(errorMsg, httpServletResponse);
			return;
		} catch (XssException e) {
			LOGGER.error("XSS error occurred.", e);
			throw e;
		} catch (Exception e) {
			// Unexpected failures only set status 500; nothing is written to the body and the
			// chain is not continued.
			LOGGER.error("Failed to process request", e);
			httpServletResponse.setStatus(500);
		} finally {
			// Runs on every exit, including the rethrown XssException, so a level raised for one
			// request does not carry over to the next.
			LoggerUtility.DYNAMIC_LOG_MANAGER.resetLevel();
		}
    }

	private boolean isWebApp(HttpServletRequest httpServeltRequest) {
		// Boolean.valueOf treats only a case-insensitive "true" as true, so a missing or
		// misspelled isServices parameter counts as a web app. getSession() also creates a session
		// if none exists.
		return !Boolean.valueOf(httpServeltRequest.getSession().getServletContext().getInitParameter("isServices"));
	}

    @Override
    public void destroy() {
		// After this, a late doFilter call would fail on the null validator.
		xssValidator = null;
    }

    private void printRequestUri(HttpServletRequest httpServeltRequest) {
		LOGGER.debug("Request URL  : " + httpServeltRequest.getRequestURL());
		LOGGER.debug("Remote Address : " + httpServeltRequest.getRemoteAddr());
		LOGGER.debug("Local Address  : " + httpServeltRequest.getLocalAddr());
		LOGGER.debug("Parameter Map  : " + httpServeltRequest.getParameterMap());
		LOGGER.debug("Remote Host  : " + httpServeltRequest.getRemoteHost());
		LOGGER.debug("Server Name  : " + httpServeltRequest.getServerName());
		LOGGER.debug("Path Info  : " + httpServeltRequest.getPathInfo());
		LOGGER.debug("Servlet Path  : " + httpServeltRequest.getServletPath());
    }
    
    // When the property is unset, the default file name is used, while an explicit blank value
    // fails fast. The path is plain concatenation, so the directory value must already end with a
    // separator. Policy parse errors are rethrown as XssException, which makes init fail.
    public AntiSamy loadAntiSamyFile() throws XssException {
    	try {
			String xssFileName = ConfigUtility.getProperty("middleware.xssconfigfile",
					"antisamy-1.3.xml");
			if (StringUtils.isBlank(xssFileName)) {
				LOGGER.error("XSS Rules file name is missing in XSS Filter");
				throw new XssException("XSS Rules File Configuration is missing in XSS Filter");
			}
			Policy policy = Policy.getInstance(ConfigPathUtil.getMiddlewareBootConfigDir() + xssFileName);
			return new AntiSamy(policy);
		} catch (PolicyException ex) {
			LOGGER.error(ex.getMessage(), ex);
			throw new XssException("XSS error occurred.", ex);
		}
	}
}
