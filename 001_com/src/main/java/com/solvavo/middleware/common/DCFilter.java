/*
 * Servlet filter that fills the logging diagnostic context before the rest of the chain runs. At
 * init it picks an NDC builder class from the filter init parameter or the configuration property,
 * creates it reflectively, and falls back to the factory default. Each request then gets its
 * device log bean initialized, a default UTF-8 encoding and the NDC built, and is passed on.
 * OPTIONS requests skip everything but the log bean.
 */
package com.solvavo.middleware.common;

import com.wellato.mobilefabric.util.ReflectionUtils;
import com.solvavo.middleware.datasourcelogs.DiagnosticLogService;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Filter Class used to add NDC token to the ServletRequest.
 */
public class DCFilter implements Filter {

	private static final Logger LOGGER = Logger.getLogger(DCFilter.class);
	private NDCBuilder ndcBuilder;
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		
		// This runs before the OPTIONS check, so even preflight requests get a device log bean.
		DiagnosticLogService.initDeviceRequestResponseLogBean(request);
		if (((HttpServletRequest) request).getMethod().equals(HttpMethods.OPTIONS.name())) {
			LOGGER.debug("Request method is OPTIONS.");
			chain.doFilter(request, response);
			return;
		}
		// The encoding must be set before any parameter is read, and the NDC builder reads
		// parameters, so this has to come before buildNDC.
		if (request.getCharacterEncoding() == null) {
			request.setCharacterEncoding("UTF-8");
		}
		
		// Calling utility for creating NDC
		if (ndcBuilder != null) {
			ndcBuilder.buildNDC(request);
			chain.doFilter(request, response);
		} else {
			LOGGER.error("Unable to create NDC for the Request, no builder configured");
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		String initClass = filterConfig.getInitParameter("NDCBuilderClassName");
		// The filter's own init parameter takes precedence; the configuration property is only
		// consulted when it is blank.
		if(StringUtils.isBlank(initClass)){
			initClass = ConfigUtility.getProperty("NDCBuilderClassName");
		}
		
		ndcBuilder = getCustomNDCBuilder(initClass);
		if(ndcBuilder==null){
			LOGGER.debug("Loading default log init handler");
			ndcBuilder = KonyAppFactory.getNDCBuilder();
		}
		LOGGER.debug("NDC Filter initialized");
	}

	@Override
	public void destroy() {
	}
	
	private static NDCBuilder getCustomNDCBuilder(String ndcBuilderClass){
		if(StringUtils.isNotBlank(ndcBuilderClass)){
			LOGGER.debug("Loading NDC Builder class  " + ndcBuilderClass);
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			// Uses the thread context class loader so builder classes from the web application can
			// be found; a null result makes init fall back to the factory builder.
			return (NDCBuilder)ReflectionUtils.newInstanceQuietly(loader , ndcBuilderClass);
		}
        return null;
	}

}
