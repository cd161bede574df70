/*
 * Servlet filter that adds logging context to each request through a pluggable NDC builder. Every
 * request first gets a device request/response log bean; OPTIONS requests then go straight down
 * the chain, while others get UTF-8 as a default encoding and are handed, with the builder, to a
 * factory-supplied filter action. init picks the builder once, from the filter init parameter,
 * then the config property, then the factory default.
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

public class DCFilter implements Filter {

	private static final Logger LOGGER = Logger.getLogger(DCFilter.class);

	private NDCBuilder ndcBuilder;

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// This runs before the OPTIONS check, so preflight requests also get a log bean.
		DiagnosticLogService.initDeviceRequestResponseLogBean(request);
		if (((HttpServletRequest) request).getMethod().equals(MWConstants.HTTP_METHODS.OPTIONS.name())) {
			LOGGER.debug("Request method is OPTIONS.");
			chain.doFilter(request, response);
			return;
		}
		
		// UTF-8 is set only when the request declares no encoding, and before any parameter is
		// read.
		if (request.getCharacterEncoding() == null) {
			request.setCharacterEncoding("UTF-8");
		}
		IKonyDCFilterAction dcFilter = KonyAppFactory.getDCFilterAction();
		FilterActionData filterActionData = new FilterActionData(chain, request, response, ndcBuilder, false);
		dcFilter.doChainDCFilter(filterActionData);
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		String initClass = filterConfig.getInitParameter("NDCBuilderClassName");
		if (StringUtils.isBlank(initClass)) {
			initClass = ConfigUtility.getProperty("NDCBuilderClassName");
		}
		// A null result from a blank name or a failed load falls back to the factory default.
		ndcBuilder = getCustomNDCBuilder(initClass);
		if (ndcBuilder == null) {
			LOGGER.debug("Loading deafult log init handler");
			ndcBuilder = KonyAppFactory.getNDCBuilder();
		}
		LOGGER.debug("NDC Filter initialized");

	}

	@Override
	public void destroy() {
	}

	private static NDCBuilder getCustomNDCBuilder(String ndcBuilderClass) {
		if (StringUtils.isNotBlank(ndcBuilderClass)) {
			LOGGER.debug("Loading NDC Builder class  " + ndcBuilderClass);
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			return (NDCBuilder) ReflectionUtils.newInstanceQuietly(loader, ndcBuilderClass);
		}
		return null;
	}

}
