package com.solvavo.middleware.api.processor.manager;

import com.solvavo.middleware.api.processor.HeadersHandler;
import com.solvavo.middleware.api.processor.PayloadHandler;

/**
 * The <code>FabricResponseManager</code> interface provides the API for retrieving
 * <code>PayloadHandler</code> Object which helps us to add any details to the 
 * Response Payload of this User Request
 */

public interface FabricResponseManager {
    
    /**
     * Provides the <code>PayloadHandler</code> Object 
     * using which we can add/modify the Response Payload.
     * 
     * @return <code>PayloadHandler</code> Object
     * 
     */
    
    public PayloadHandler getPayloadHandler();

    /**
     * Provides the <code>HeadersHandler</code> Object using which we can add/modify the Response Headers.
     */
    public HeadersHandler getHeadersHandler();

}
