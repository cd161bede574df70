package com.solvavo.middleware.common;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * a request filter to add additional http headers to the response
 * "Access-Control-Allow-Origin" with value " * " -will allow requests from any domain
 * "Access-Control-Allow-Headers" with the value of the "Access-Control-Request-Headers" request header
 * "Access-Control-Allow-Methods" with the allowed http methods
 *
 */

public class AddAdditionalResponseHeaderAttribute implements Filter
{
	
	private static final Logger log = Logger
			.getLogger(AddAdditionalResponseHeaderAttribute.class);
	
	private final static boolean  isDebug = log.isDebugEnabled();

	private FilterConfig filterConfig = null;


	/**
	 * Sets the headers before request 
	 *
	 * @param request
	 * @param hsr
	 * @throws IOException
	 * @throws ServletException
	 */

		private void doBeforeProcessing(ServletRequest request,HttpServletResponse hsr )
			throws IOException, ServletException
		{
		if(isDebug)	
			log.debug("AddAdditionalResponseHeaderAttribute:DoBeforeProcessing "
				+ "it's adding \nAccess-Control-Allow-Origin : *\nAccess-Control-Allow-Headers"
				+ " : Content-Type");
			
			hsr.addHeader("Access-Control-Allow-Origin", "*");
			
			String accessControlRequestHeaders = ((HttpServletRequest) request).getHeader("Access-Control-Request-Headers");
			
			if(accessControlRequestHeaders != null && !"".equals(accessControlRequestHeaders)) {
				hsr.addHeader("Access-Control-Allow-Headers", accessControlRequestHeaders);
			}
			
			hsr.addHeader("Access-Control-Allow-Methods", "GET, HEAD, POST, TRACE, OPTIONS");
			
		}
	
	/**
	 * intentionally no changes to response once its returned by server
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws ServletException
	 */
	private void doAfterProcessing(ServletRequest request,
			HttpServletResponse response) throws IOException, ServletException
	{
		if(isDebug)
			log.debug("AddAdditionalResponseHeaderAttribute:DoAfterProcessing");
	}

	/**
	 * The doFilter method of the Filter is called by the container each time a
	 * request/response pair is passed through the chain due to a client
	 * request for a resource at the end of the chain. The FilterChain passed in
	 * to this method allows the Filter to pass on the request and response to
	 * the next entity in the chain.
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException
	{
		if(isDebug)
			log.debug("AddAdditionalResponseHeaderAttribute:doFilter()");
		
		
		HttpServletResponse hsr = (HttpServletResponse) response;
		
			doBeforeProcessing(request,hsr);

		Throwable problem = null;
		try
		{
			chain.doFilter(request, hsr);
		}

		catch (Throwable t)
		{
			problem = t;
			log.error("Exception found in AddAdditionalResponseHeaderAttribute filter chain.", t);
		}

		doAfterProcessing(request,hsr);

		// If there was a problem, we want to rethrow it if it is
		// a known type, otherwise wrap and rethrow it.
		if (problem != null)
		{
			if (problem instanceof ServletException)
			{

				throw (ServletException) problem;
			}
			if (problem instanceof IOException)
			{
				throw (IOException) problem;
			}
			if (problem instanceof RuntimeException)
			{
				throw (RuntimeException) problem;
			}
			if (problem instanceof Error)
			{
				throw (Error) problem;
			}
			throw new ServletException(problem.getMessage(), problem);
		}
	}

	/**
	 * Return the filter configuration object for this filter.
	 */
	public FilterConfig getFilterConfig()
	{
		return (this.filterConfig);
	}

	/**
	 * Set the filter configuration object for this filter.
	 * 
	 * @param filterConfig
	 *            The filter configuration object
	 */
	public void setFilterConfig(FilterConfig filterConfig)
	{
		this.filterConfig = filterConfig;
	}

	/**
	 * Destroy method for this filter
	 */
	public void destroy()
	{		
	}

	/**
	 * Init method for this filter
	 */
	public void init(FilterConfig filterConfig)
	{			
		this.filterConfig = filterConfig;
		if (filterConfig != null)
		{
			if(isDebug)
				log.debug("AddAdditionalResponseHeaderAttribute:Initializing filter");
		}
	}

}
