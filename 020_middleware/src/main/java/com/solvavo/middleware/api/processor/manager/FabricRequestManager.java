package com.solvavo.middleware.api.processor.manager;

import com.solvavo.middleware.api.ServicesManager;
import com.solvavo.middleware.api.processor.HeadersHandler;
import com.solvavo.middleware.api.processor.PayloadHandler;
import com.solvavo.middleware.api.processor.QueryParamsHandler;
import com.solvavo.middleware.api.processor.SessionHandler;

/**
 * The <code>FabricRequestManager</code> interface provides the API for retrieving
 * the Request Headers, Request Cookies, Request Payload, Session Details of the User Request, 
 * along with <code>ServicesManager</code> Object 
 * through which any request can be dispatched to any intra-service (including Insights Services) 
 * or any external service (including Kony Cloud Services).
 */
public interface FabricRequestManager {
    
    /**
     * Provides the <code>ServicesManager</code> to invoke a service.
     * 
     * @return <code>ServicesManager</code> Object
     * 
     */
    public ServicesManager getServicesManager();
    
    /**
     * Provides the <code>HeadersHandler</code> Object for retrieving headers from the User Request
     * 
     * @return <code>HeadersHandler</code> Object
     * 
     */
    
    public HeadersHandler getHeadersHandler();
    
    /**
     * Provides the <code>SessionHandler</code> Object containing the User Session details
     * 
     * @return <code>SessionHandler</code> Object
     * 
     */
    
    public SessionHandler getSessionHandler();
    
    /**
     * Provides the <code>QueryParamsHandler</code> Object containing the Query Parameters of the User Request
     * 
     * @return <code>QueryParamsHandler</code> Object
     * 
     */
    
    public QueryParamsHandler getQueryParamsHandler();

    
    /**
     * Provides the <code>PayloadHandler</code> Object containing the User Request Payload
     * 
     * @return <code>PayloadHandler</code> Object
     * 
     */
    
    public PayloadHandler getPayloadHandler();
}
