/*
 * Returns the id of the current servlet session or data-controller session, or null when there is
 * none, and names the class whose metrics this service reports.
 */
package com.solvavo.middleware.connectors.logservice;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.session.Session;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class HttpSessionLogService extends AbstractLogService {

    @Override
    protected String getSessionId(HttpServletRequest httpRequest) {
        // Passing false returns null instead of creating a session, so logging never starts a new
        // servlet session.
        HttpSession session = httpRequest.getSession(false);
        return (session == null) ? null : session.getId();
    }

    @Override
    protected String getSessionId(DataControllerRequest dcRequest) {
        Session session = dcRequest.getSession(false);
        return (session == null) ? null : session.getId();
    }

    @Override
    protected String getMetricsClassName() {
        return "com.solvavo.middleware.common.MiddlewareDCFilter";
    }

}
