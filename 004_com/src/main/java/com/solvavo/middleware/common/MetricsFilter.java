/*
 * Times the rest of the filter chain and, when metrics are enabled and the request is a valid
 * service call, queues the request details with the elapsed milliseconds. Its init registers a
 * handler that wraps every exception in a ServletException.
 */
package com.solvavo.middleware.common;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.metrics.MetricsUtils;
import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@IntegrationCustomFilter(
    filterOrder = 3,
    servletNames = { "MWServlet", "AppServices", "AppMetadataServices" },
    defaultFilter = true
)
public class MetricsFilter extends AbstractFilter {

  private static final Logger LOGGER = Logger.getLogger(MetricsFilter.class);

  @Override
  public void init(FilterConfig fConfig) throws ServletException {
    super.init(fConfig);
    // Every exception goes on to the container without a metrics entry, so failed calls are
    // never queued for metrics.
    this.addExceptionHandler(Exception.class, (request, response, exception) -> {
      //Metrics is not triggered in case of error
      throw new ServletException(exception);
    });
  }

  @Override
  protected void doFilterCore(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
        throws Exception {
    // This is wall-clock time around all downstream filters and the servlet. For example, a start
    // of 1000 and an end of 1250 gives 250 ms.
    final long startTime = System.currentTimeMillis();

    chain.doFilter(request, response);
    // The check runs only after the chain returns normally, because a throw from doFilter skips
    // it.
    if (MetricsUtils.isMetricsEnabled() && MetricsUtils.isValidServiceCall(request)) {
      MetricsUtils.logDetailsToQueue(request, (System.currentTimeMillis() - startTime));
    }
    else {
      LOGGER.D().debugLog(Logger.T, "Metrics is either turned off for middleware request call or this is not a valid service call");
    }
  }

}
