/*
 * Parses the request payload once validation and authentication have produced the "uricontext" and
 * "requestcontext" attributes, and updates both contexts from the parsed data. Custom code can
 * first change the object operation. The payload is then parsed with the inherited XSS validator,
 * and the request and response returned by the parser replace the originals for the rest of the
 * chain. A MiddlewareException becomes an error message, stored on the response manager's stream
 * writer when one exists and written directly otherwise. An XssException is rethrown unchanged.
 */
package com.solvavo.middleware.common;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.api.processor.StreamWriter;
import com.solvavo.middleware.api.processor.impl.ResponseData;
import com.solvavo.middleware.api.processor.manager.FabricResponseManager;
import com.solvavo.middleware.appservices.custom.processors.util.ObjectServicePreProcessorUtil;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.XssException;
import com.solvavo.middleware.request.builder.PayloadParserUtil;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.request.builder.UriContext;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;
import com.solvavo.middleware.utilities.RequestUtils;
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ServiceServlet filter class to parse incoming request payload and configure RequestContext object with proper values.
 * Any exceptions occurred in this filter would have been mainly due to validations of payload.
 *
 */
@IntegrationCustomFilter(
    filterOrder = 45,
    servletNames = { "MWServlet", "AppServices", "AppMetadataServices" },
    defaultFilter = true
)
public class PayloadParsingFilter extends XSSFilter {

    private static final Logger LOGGER = Logger.getLogger(PayloadParsingFilter.class);

    /* (non-Javadoc)
     * @see com.solvavo.middleware.common.AbstractFilter#init()
     */
    @Override
    public void init(FilterConfig fConfig) throws ServletException {
        super.init(fConfig);
        // If a "RESPONSE_MANAGER" attribute exists, its payload handler is cast to StreamWriter
        // and receives the error message with the response's charset. Without that attribute, the
        // message is sent straight on the response.
        this.addExceptionHandler(MiddlewareException.class,
                (request, response, exception) -> {
                    String errorMsg = ExceptionUtil.getErrorMsg(exception);
                    FabricResponseManager responseManager =
                            (FabricResponseManager) RequestUtils.getAttribute(request, "RESPONSE_MANAGER");
                    if (responseManager != null) {
                        StreamWriter streamWriter = (StreamWriter) responseManager.getPayloadHandler();
                        streamWriter.setMiddlewareResponse(new ResponseData(errorMsg, response.getCharacterEncoding()));
                    }
                    else {
                        ExceptionUtil.sendResponse(errorMsg, response);
                    }
                });
        this.addExceptionHandler(XssException.class,
                (request, response, exception) -> {
                    // XssException is rethrown as-is instead of being turned into an error
                    // response here.
                    throw exception;
                });
    }

    /* (non-Javadoc)
     * @see com.solvavo.middleware.common.AbstractFilter#doFilterCore(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, javax.servlet.FilterChain)
     */
    @Override
    protected void doFilterCore(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws Exception {
        Optional<TemnSpan> childSpan = Tracer.createSpan(PayloadParsingFilter.class, "doFilterCore");
        // Both attributes are set by MWValidationAndAuthenticationFilter under these exact keys.
        UriContext uriContext = (UriContext) RequestUtils.getAttribute(request, "uricontext");
        RequestContext requestContext = (RequestContext) RequestUtils.getAttribute(request, "requestcontext");
        // Updating object operation from custom code.
        ObjectServicePreProcessorUtil.updateOperationFromCustomCode(request);

        // Parsing the payload and updating requestContext and uriContext.
        RequestData data = PayloadParserUtil.getRequestDataByParsingPayload(request, response, getXssValidator(), uriContext, requestContext);
        // Updating the request and response with updated value.
        request = data.getAndRemoveHttpServletRequest();
        // The parser hands back the request and response to use from here on, and the local
        // variables are replaced so that logging and the chain see them.
        response = data.getAndRemoveHttpServletResponse();

        printRequestUri(request);

        // The chain receives the replaced request and response, not the ones this filter was
        // called with.
        chain.doFilter(request, response);
        Tracer.stopSpan(childSpan);
    }

    @Override
    protected boolean swallowServletException() {
        return true;
    }

    /**
     * This method prints the request details to the debug log.
     *
     * @param request
     */
    private void printRequestUri(HttpServletRequest request) {
        // Guarded by the debug check, so getParameterMap and the host lookups are called only when
        // debug logging is on.
        if (LOGGER.D().isDebugEnabled()) {
            LOGGER.D().debugLog(Logger.T, "Request URL  : {}", new Object[] { request.getRequestURL() });
            LOGGER.D().debugLog(Logger.T, "Remote Address : {}", new Object[] { request.getRemoteAddr() });
            LOGGER.D().debugLog(Logger.T, "Local Address  : {}", new Object[] { request.getLocalAddr() });
            LOGGER.D().debugLog(Logger.T, "Parameter Map  : {}", new Object[] { request.getParameterMap() });
            LOGGER.D().debugLog(Logger.T, "Remote Host  : {}", new Object[] { request.getRemoteHost() });
            LOGGER.D().debugLog(Logger.T, "Server Name  : {}", new Object[] { request.getServerName() });
            LOGGER.D().debugLog(Logger.T, "Path Info  : {}", new Object[] { request.getPathInfo() });
            LOGGER.D().debugLog(Logger.T, "Servlet Path  : {}", new Object[] { request.getServletPath() });
        }
    }
}
