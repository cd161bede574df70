package com.solvavo.middleware.api.processor.manager.impl;

import javax.servlet.http.HttpServletRequest;

import com.solvavo.middleware.api.ServicesManager;
import com.solvavo.middleware.api.processor.HeadersHandler;
import com.solvavo.middleware.api.processor.PayloadHandler;
import com.solvavo.middleware.api.processor.QueryParamsHandler;
import com.solvavo.middleware.api.processor.SessionHandler;
import com.solvavo.middleware.api.processor.manager.FabricRequestManager;

/**
 * The <code>FabricRequestManagerImpl</code> class implements <code>FabricRequestManager</code>.
 * 
 * @see <code>FabricRequestManager</code>
 *
 */
public class FabricRequestManagerImpl implements FabricRequestManager {
    
    /**
     * All five collaborators are fixed at construction and never reassigned, so one instance
     * always exposes the same objects for its whole life.
     */
    private final PayloadHandler requestPayloadHandler;
    private final HeadersHandler requestHeadersHandler;
    private final ServicesManager servicesManager;
    private final SessionHandler sessionHanlder;
    private final QueryParamsHandler queryParamsHandler;
    
    /**
     * Constructor for a servlet request; the handlers already hold what was read from it.
     */
    public FabricRequestManagerImpl(ServicesManager servicesManager, PayloadHandler requestPayloadHandler, HeadersHandler requestHeadersHandler, SessionHandler sessionHanlder, QueryParamsHandler queryParamsHandler, HttpServletRequest request) {
        this(servicesManager, requestPayloadHandler, requestHeadersHandler, sessionHanlder, queryParamsHandler);
    }

    /**
     * Constructor to initialize all the fields.
     * 
     * @param servicesManager
     * @param requestPayloadHandler
     * @param requestHeadersHandler
     * @param sessionHanlder
     * @param queryParamsHandler
     * 
     */
    
    public FabricRequestManagerImpl(ServicesManager servicesManager, PayloadHandler requestPayloadHandler, HeadersHandler requestHeadersHandler, SessionHandler sessionHanlder, QueryParamsHandler queryParamsHandler) {
        // Arguments are stored as given, without null checks. A getter returns null if a null was
        // passed in, and the argument order differs from the field declaration order.
        this.servicesManager = servicesManager;
        this.requestPayloadHandler = requestPayloadHandler;
        this.requestHeadersHandler = requestHeadersHandler;
        this.sessionHanlder = sessionHanlder;
        this.queryParamsHandler = queryParamsHandler;
    }

    /**
     * Return the <code>PayloadHandler</code> Object.
     * 
     * @return <code>PayloadHandler</code> Object
     * @see <code>FabricRequestManager</code>
     */
    @Override
    public PayloadHandler getPayloadHandler() {
        // This is the request payload handler, distinct from the response handler held by
        // FabricResponseManagerImpl.
        return requestPayloadHandler;
    }

    /**
     * Return the <code>HeadersHandler</code> Object.
     * 
     * @return <code>HeadersHandler</code> Object
     * @see <code>FabricRequestManager</code>
     */
    @Override
    public HeadersHandler getHeadersHandler() {
        return requestHeadersHandler;
    }

    /**
     * Return the <code>ServicesManager</code> Object.
     * 
     * @return <code>ServicesManager</code> Object
     * @see <code>FabricRequestManager</code>
     */
    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    /**
     * Return the <code>SessionHandler</code> Object.
     * 
     * @return <code>SessionHandler</code> Object
     * @see <code>FabricRequestManager</code>
     */
    @Override
    public SessionHandler getSessionHandler() {
        // The field keeps the spelling "sessionHanlder" as declared.
        return sessionHanlder;
    }

    /**
     * Return the <code>QueryParamsHandler</code> Object.
     * 
     * @return <code>QueryParamsHandler</code> Object
     * @see <code>FabricRequestManager</code>
     */
    @Override
    public QueryParamsHandler getQueryParamsHandler() {
       return queryParamsHandler;
    }

}
