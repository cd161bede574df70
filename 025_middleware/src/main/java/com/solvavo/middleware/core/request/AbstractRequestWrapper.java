/*
 * Wraps a servlet request so that subclasses can carry the matching response, set through
 * setResponse, and must supply a cache id read from the client. Each session lookup goes to the
 * wrapped request. The result is returned inside one MWManagedSession per wrapper, which is
 * created on first use and rebound to the current session on later calls.
 */
package com.solvavo.middleware.core.request;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class AbstractRequestWrapper extends HttpServletRequestWrapper {

    private HttpServletResponse response;
    private MWManagedSession managedSession;

    public AbstractRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    public abstract String getCacheIdFromClient();

    public void setResponse(HttpServletResponse responseWrapper) {
        this.response = responseWrapper;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public HttpSession getSession() {
        return this.getSession(true);
    }

    public HttpSession getSession(boolean create) {
        HttpSession session = ((HttpServletRequest) this.getRequest())
                .getSession(create);
        // With create false and no session on the wrapped request, null is returned and the
        // managed session is left untouched.
        if (session == null) {
            return null;
        }
        if (managedSession == null) {
            this.managedSession = new MWManagedSession(session);
        } else {
            this.managedSession.setActualSession(session);
        }
        return this.managedSession;
    }

    public void cleanup() {

    }

}
