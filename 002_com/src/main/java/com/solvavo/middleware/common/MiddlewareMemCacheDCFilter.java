/*
 * Subclass of DCFilter, registered with order 100 as a default filter for the MWServlet and
 * AppServices servlets.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.servlet.filters.IntegrationCustomFilter;

@IntegrationCustomFilter(filterOrder = 100, servletNames = {"MWServlet", "AppServices"}, defaultFilter = true)
public class MiddlewareMemCacheDCFilter extends DCFilter {

}
