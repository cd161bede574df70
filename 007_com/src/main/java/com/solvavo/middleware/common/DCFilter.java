/*
 * Prepares per-request logging context. init picks one NDC builder, either the class named by the
 * NDCBuilderClassName init parameter or AppNDCBuilder when that yields nothing. doFilter defaults
 * the encoding to UTF-8 and hands the chain, request, response and builder to an action from the
 * app factory, which is responsible for continuing the chain.
 */
package com.solvavo.middleware.common;

import com.wellato.mobilefabric.util.ReflectionUtils;
import com.solvavo.middleware.factory.KonyAppFactory;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;

/**
 * Create the NDC for each request/thread
 *
 */
public class DCFilter implements Filter {
	private static final Logger LOGGER 			= 	Logger.getLogger(DCFilter.class);
	
	/**
	 * One builder is chosen in init and shared by all requests handled by this filter.
	 */
	private NDCBuilder			ndcBuilder;
	
	/**
	 * Passes the request, response, chain and the configured NDC builder
	 * to the DC filter action, which continues the chain.
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		//Set encoding type as UTF-8 if not set
		if (request.getCharacterEncoding() == null) {
			// Done first, so that parameters read later, while the context is built, are decoded
			// as UTF-8.
			request.setCharacterEncoding("UTF-8");
		}
		
		IKonyDCFilterAction dcFilter 	=	KonyAppFactory.getDCFilterAction();
		
		FilterActionData 	filterActionData = new FilterActionData(chain, request, response, ndcBuilder, false);
		
		
		dcFilter.doChainDCFilter(filterActionData);

	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		
		String initClass = filterConfig.getInitParameter("NDCBuilderClassName");
		ndcBuilder = getCustomNDCBuilder(initClass);
		// A missing init parameter, or a class that could not be instantiated, falls back to the
		// default builder.
		if (ndcBuilder == null) {
			LOGGER.debug("Loading deafult log init handler");
			ndcBuilder = new AppNDCBuilder();
		}
		
		LOGGER.debug("NDC Filter initialized");
		
	}

	@Override
	public void destroy() {
		
		//Nothing to do
	}
	
	
	private static NDCBuilder getCustomNDCBuilder(String ndcBuilderClass) {
		if (ndcBuilderClass != null) {
			LOGGER.debug("Loading NDC Builder class  " + ndcBuilderClass);
			// The class is resolved through the context class loader of the thread running init.
			final ClassLoader loader = Thread.currentThread().getContextClassLoader();
			return ((NDCBuilder) ReflectionUtils.newInstanceQuietly(loader, ndcBuilderClass));
		}
		return null;
	}	
	
	
}
