/*
 * Supplies a log service's session id by reading the request attribute "cacheid", cast to String,
 * from either request type, and names the metrics class the service reports against by its fully
 * qualified name.
 */
package com.solvavo.middleware.connectors.logservice;

import com.solvavo.middleware.controller.DataControllerRequest;

import javax.servlet.http.HttpServletRequest;

/**
 * Log service implementation that takes the session id from the memcache id attribute
 */
public class MemCacheLogService extends AbstractLogService {

    @Override
    protected String getSessionId(HttpServletRequest request) {
        return (String) request.getAttribute("cacheid");
    }

    @Override
    protected String getSessionId(DataControllerRequest request) {
        return (String) request.getAttribute("cacheid");
    }

    @Override
    protected String getMetricsClassName() {
        return "com.solvavo.middleware.common.MemCacheDCFilter";
    }

}
