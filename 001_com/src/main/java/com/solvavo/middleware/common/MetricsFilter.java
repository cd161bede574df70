/*
 * Times each request through the rest of the filter chain and, when metrics are enabled, queues
 * the request together with its elapsed milliseconds. The annotation registers it by default at
 * order 120 for the MWServlet and AppServices servlets.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

@IntegrationCustomFilter (
        filterOrder = 120,
        servletNames = {"MWServlet","AppServices"},
        defaultFilter = true)
public class MetricsFilter implements Filter {

    private static final Logger LOGGER = Logger.getLogger (MetricsFilter.class);

    @Override
    public void doFilter (ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException{
        // Taken before the chain runs so the duration covers all later filters and the servlet,
        // e.g. start 1000 and end 1250 give 250 ms.
        long startTime=System.currentTimeMillis();
        try {
            chain.doFilter (request, response);
            // Metrics are logged only when the chain returns normally; a thrown exception skips
            // logging, is logged below and rethrown unchanged.
            if (MetricsUtils.isMetricsEnabled()) {
                MetricsUtils.logDetailsToQueue(
                        (HttpServletRequest) request,
                        System.currentTimeMillis() - startTime);
            } else {
                LOGGER.debug("Metrics is turned off for middleware request "
                        + "call");
            }
        } catch (Exception e) {
            LOGGER.error("Error while performing log service.",e);
            throw e;
        }

    }

    @Override
    public void init (FilterConfig filterConfig) throws ServletException {
        LOGGER.debug("Metrics Filter initialized");

    }

    @Override
    public void destroy () {

    }

}
