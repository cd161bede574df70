/*
 * Request filter, registered at order 110 for the MWServlet and AppServices servlets. It wraps
 * each request, its response and the filter chain in a FilterActionData and hands them to a
 * KonyDCFilterActionImpl, which receives the chain.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@IntegrationCustomFilter(filterOrder = 110, servletNames = {
        "MWServlet", "AppServices"}, defaultFilter = true)
public class SessionsFilter implements Filter {

    // Log lines from this filter appear under MetricsFilter's logger name, not this class's.
    private static final Logger LOGGER = LogManager.getLogger(MetricsFilter.class);
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // A new action object is created for each request, so this filter keeps no per-request
        // state in fields.
        IKonyDCFilterAction dcFilter = new KonyDCFilterActionImpl();
        FilterActionData filterActionData = new FilterActionData(chain, request, response, false);
        dcFilter.doChainDCFilter(filterActionData);
        
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        LOGGER.debug("Sessions Filter initialized");
    }

    @Override
    public void destroy() {
        
    }
    
}
