/*
 * Puts the request id obtained from MiddlewareUtils into DiagnosticContext for each request.
 * Because of the cast, a non-HTTP ServletRequest fails with ClassCastException.
 */
package com.solvavo.middleware.common;

import com.wellato.mobilefabric.logger.DiagnosticContext;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class LoggingNDCBuilder implements NDCBuilder {

    private static final Logger LOGGER = Logger.getLogger(LoggingNDCBuilder.class);

    public void buildNDC(ServletRequest req) {
        LOGGER.debug("inside LoggingNDCBuilder function");
        DiagnosticContext.setRequestId(MiddlewareUtils.getRequestId((HttpServletRequest)req));
    }
}
