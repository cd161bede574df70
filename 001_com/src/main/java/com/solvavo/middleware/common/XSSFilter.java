/*
 * Screens incoming requests for cross-site scripting before they reach the three servlets named in
 * the annotation, which run it at filter order 20. init loads an AntiSamy policy and wraps it in a
 * single XSSValidator that every request then shares. Each request first gets diagnostic logging
 * state and a default encoding. OPTIONS requests and web-app mode run the validator directly and
 * pass the original request on; all other requests go to PayloadParserUtil together with the
 * validator, and the request and response it returns are what continue down the chain. Failures
 * become error responses, rethrows or a 500 depending on their type.
 */
package com.solvavo.middleware.common;

import com.wellato.api.gateway.GatewayException;
import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.config.DevicePayloadLogger;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.XssException;
import com.solvavo.middleware.metrics.MetricsBean;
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

@IntegrationCustomFilter(filterOrder = 20, servletNames = {"MWServlet", "AppServices", "AppMetadataServices"})
public class XSSFilter implements Filter {
    public static final Logger LOGGER = Logger.getLogger(XSSFilter.class);

    // for AntiSamy configuration
    private XSSValidator xssValidator;

    /**
     * This method is used to do the one time initialization for the Filter
     *
     * @throws ServletException
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Load antisamy configuration file
        AntiSamy antiSamy = loadAntiSamyFile();
        // doFilter reads this field for every request, so init must complete first; an
        // XssException from loading the policy propagates out of init and fails filter
        // initialisation.
        setXssValidator(new XSSValidator(antiSamy));
        LOGGER.debug("XSS Validator in XSS Filter Initialized");
    }

    // The file name comes from the middleware.xssconfigfile property, with antisamy-1.3.xml as the
    // default. The XssException thrown for a blank name is also caught by the Exception handler
    // below and rewrapped, so callers receive the "General Exception" message in that case.
    public AntiSamy loadAntiSamyFile() throws XssException {
        try {
            String xssFileName = ConfigUtility.getProperty("middleware.xssconfigfile", "antisamy-1.3.xml");
            if (StringUtils.isBlank(xssFileName)) {
                LOGGER.error("XSS Rules file name is missing in XSS Filter");
                throw new XssException("XSS Rules File Configuration is missing in XSS Filter");
            }
            // The file name is appended straight onto the boot config directory with no separator
            // added in between.
            Policy policy = Policy.getInstance(ConfigPathUtil.getMiddlewareBootConfigDir() + xssFileName);
            return new AntiSamy(policy);
        } catch (PolicyException ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new XssException("XSS error occurred.", ex);
        } catch (Exception generalException) {
            LOGGER.error(generalException.getMessage(), generalException);
            throw new XssException("XSS error General Exception occurred.", generalException);
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {
        // Runs before the try block, so the device log bean is set up even when later steps fail.
        DiagnosticLogService.initDeviceRequestResponseLogBean(servletRequest);
        // default the request encoding to UTF-8
        if (servletRequest.getCharacterEncoding() == null) {
            servletRequest.setCharacterEncoding("UTF-8");
        }
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;
        try {
            DiagnosticContext.addFromRequest(httpServletRequest);
            // This branch checks parameters and headers in place and skips payload parsing and the
            // metrics bean; an XSS failure here surfaces as an XssException and is rethrown below.
            if (httpServletRequest.getMethod().equals(MWConstants.HTTP_METHODS.OPTIONS.name()) || MiddlewareUtils.isWebApp()) {
                LOGGER.debug("Request method is OPTIONS.");
                xssValidator.doXSSCheck(httpServletRequest, httpServletResponse);
                chain.doFilter(httpServletRequest, httpServletResponse);
                return;
            }
            MetricsBean metricsBean = new MetricsBean();
            // Attached to the incoming request before parsing, so later code can find it under the
            // "metricsBean" attribute.
            httpServletRequest.setAttribute("metricsBean", metricsBean);
            // get the original request, response from the parsed request data
            RequestData requestData = PayloadParserUtil.getRequestDataByParsingPayload(httpServletRequest, httpServletResponse, getXssValidator());
            httpServletRequest = requestData.getAndRemoveHttpServletRequest();
            httpServletResponse = requestData.getAndRemoveHttpServletResponse();
            printRequestUri(httpServletRequest);
            DevicePayloadLogger.log("Device Request URL : %s", httpServletRequest.getRequestURL().toString());
            chain.doFilter(httpServletRequest, httpServletResponse);
        } catch (AuthorizationException e) {
            LOGGER.error("AuthorizationException error occured -- XSS Filter", e);
            Result errorResult = e.prepareErrorResult();
            ExceptionUtil.prepareResult(httpServletRequest, httpServletResponse, errorResult);
            return;
        } catch (GatewayException e) {
            LOGGER.error("GatewayException error occured -- XSS Filter ", e);
            String requestId = MiddlewareUtils.getRequestId(httpServletRequest);
            Result errorResult = ExceptionUtil.getExceptionresult(httpServletResponse, requestId, e);
            ExceptionUtil.prepareResult(httpServletRequest, httpServletResponse, errorResult);
            return;
        } catch (MiddlewareException e) {
            LOGGER.error("MiddlewareException error occured -- XSS Filter", e);
            String errorMsg = ObjectServiceUtil.getErrorMsgByMiddlewareException(e);
            ObjectServiceUtil.sendResponse(errorMsg, httpServletResponse);
            return;
        } catch (XssException e) {
            LOGGER.error("XSS error occurred.", e);
            throw e;
        } catch (RuntimeException | IOException | ServletException e) {
            if (MiddlewareUtils.isWebApp()) {
                throw e;
            }
            LOGGER.error("Failed to process request", e);
            httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } catch(Exception e){
            LOGGER.error("Failed to process request -- XSS Filter", e);
            httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } finally{
            // The finally block runs after returns and rethrows too, so the log level and
            // diagnostic context are cleared after every request.
            LoggerUtility.DYNAMIC_LOG_MANAGER.resetLevel();
            DiagnosticContext.remove();
        }
    }

    /**
     * This method is used to print the value of Different Urls
     *
     * @param httpServeltRequest
     *
     */
    private void printRequestUri(HttpServletRequest httpServeltRequest) {

        // Only debug output; the strings are still concatenated when debug is off, and the
        // parameter map prints through its toString.
        LOGGER.debug("Request URL  : " + httpServeltRequest.getRequestURL());
        LOGGER.debug("Remote Address : " + httpServeltRequest.getRemoteAddr());
        LOGGER.debug("Local Address  : " + httpServeltRequest.getLocalAddr());
        LOGGER.debug("Parameter Map  : " + httpServeltRequest.getParameterMap());
        LOGGER.debug("Remote Host  : " + httpServeltRequest.getRemoteHost());
        LOGGER.debug("Server Name  : " + httpServeltRequest.getServerName());
        LOGGER.debug("Path Info  : " + httpServeltRequest.getPathInfo());
        LOGGER.debug("Servlet Path  : " + httpServeltRequest.getServletPath());

    }

    // Nothing to release; the validator stays referenced until the filter is discarded.
    @Override
    public void destroy() {
    }

    // Used only to pass the shared validator to the payload parser.
    private XSSValidator getXssValidator() {
        return xssValidator;
    }

    private void setXssValidator(XSSValidator xssValidator) {
        this.xssValidator = xssValidator;
    }
}
