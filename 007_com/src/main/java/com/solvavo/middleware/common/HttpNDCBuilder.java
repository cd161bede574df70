/*
 * Adds the request's HTTP session ID to the log context under the name SESSIONID, unless that name
 * is on the do-not-log list.
 */
package com.solvavo.middleware.common;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class HttpNDCBuilder extends AbstractNDCBuilder {

    @Override
    public void appendSessionID(ServletRequest request, StringBuilder buf) {

        // Passing false means no new session is created just for logging.
        HttpSession session = ((HttpServletRequest)request).getSession(false);
        if (session != null && !(MiddlewareValidationListener.getDoNotLogList().contains("SESSIONID"))) {
            appendValue(buf, "SESSIONID", session.getId());
        }

    }

}
