/*
 * Parses the request payload into RequestData, using the UriContext and RequestContext that
 * MWValidationAndAuthenticationFilter stored and the XSS validator inherited from XSSFilter. The
 * chain then continues with the request and response taken out of that RequestData. init maps
 * failures to responses: a MiddlewareException writes its error message, a
 * MobileFabricRuntimeException becomes a 400 with its message, and an XssException is thrown
 * again.
 */
package com.solvavo.middleware.common;

import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;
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

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This filter parses the request payload into a {@link RequestData} object,
 * continues the chain with the request and response taken from it.
 *
 */
@IntegrationCustomFilter(filterOrder = 50,servletNames ={"MWServlet", "AppServices", "AppMetadataServices"}, defaultFilter = true)
public class PayloadParsingFilter extends XSSFilter{

	private static final Logger LOGGER = LogManager.getLogger(PayloadParsingFilter.class);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		super.init(filterConfig);
		// When a response manager is already attached to the request, the error goes into its
		// stream writer; without one, the message is sent straight to the response.
		addExceptionHandler(MiddlewareException.class, (req, res, ex)-> {
			MiddlewareException e = (MiddlewareException)ex;
			String response = ExceptionUtil.getErrorMsg(e);
			FabricResponseManager fabricResponseManager = (FabricResponseManager) RequestUtils.getAttribute(req, "RESPONSE_MANAGER");
			if(null != fabricResponseManager){
				StreamWriter streamWriter = (StreamWriter) fabricResponseManager.getPayloadHandler();
				streamWriter.setMiddlewareResponse(new ResponseData(response, res.getCharacterEncoding()));
			}
			else{
				ExceptionUtil.sendResponse(response,res);
			}
		});
		addExceptionHandler(MobileFabricRuntimeException.class,(req,res,ex)-> {
			MobileFabricRuntimeException e = (MobileFabricRuntimeException)ex;
			// Sets the 400 status before the message body is sent.
			res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			ExceptionUtil.sendResponse(e.getMessage(),res);
		});
		addExceptionHandler(XssException.class,(req,res,ex)-> {
			XssException xssException = (XssException)ex;
			// Rethrows the XssException instead of writing a response here.
			throw xssException;
		});
	}
	
	protected void doFilterCore(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws Exception{
		UriContext uriContext = (UriContext) RequestUtils.getAttribute(request, "uricontext");
		RequestContext requestContext = (RequestContext) RequestUtils.getAttribute(request, "requestcontext");
		// Runs before the payload is parsed.
		ObjectServicePreProcessorUtil.updateOperationFromCustomCode(request);
		RequestData data = PayloadParserUtil.getRequestDataByParsingPayload(request, response, getXssValidator(), uriContext, requestContext);
		// The request and response returned by the parser replace the ones passed in, so the
		// logging and every later filter use them.
		request = data.getAndRemoveHttpServletRequest();
		response = data.getAndRemoveHttpServletResponse();
		
		printRequestUri(request);
				
		chain.doFilter(request, response);
	}

	@Override
	protected boolean swallowServletException() {
		// Returns true for the AbstractFilter hook, just as MWValidationAndAuthenticationFilter
		// does.
		return true;
	}
	/**
	 * Log the uri details
	 * @param httpServletRequest
	 */
	private void printRequestUri(HttpServletRequest httpServletRequest){
		// The guard skips every getter below when debug logging is off, including the parameter
		// map lookup.
		if(LOGGER.isDebugEnabled()){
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
