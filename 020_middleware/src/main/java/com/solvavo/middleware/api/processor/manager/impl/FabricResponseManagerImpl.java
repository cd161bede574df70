package com.solvavo.middleware.api.processor.manager.impl;

import com.solvavo.middleware.api.processor.HeadersHandler;
import com.solvavo.middleware.api.processor.PayloadHandler;
import com.solvavo.middleware.api.processor.manager.FabricResponseManager;

import javax.servlet.http.HttpServletResponse;

/**
 * The <code>FabricResponseManagerImpl</code> class implements <code>FabricResponseManager</code>.
 * 
 * @see <code>FabricResponseManager</code>
 */
public class FabricResponseManagerImpl implements FabricResponseManager {
    
    /**
     * This is the only collaborator. It is fixed at construction and returned unchanged, with no
     * null check, so it is null if null was given.
     */
    private final PayloadHandler responsePayloadHandler;
    private HeadersHandler responseHeadersHandler;
   
    /**
     * Constructor to initialize all the fields.
     * 
     * @param responsePayloadHandler
     *            {@link PayloadHandler} object
     * 
     */
    public FabricResponseManagerImpl(PayloadHandler responsePayloadHandler) {
        // The handler is stored as given, not copied. Changes made through it are what the
        // response payload sees.
        this.responsePayloadHandler = responsePayloadHandler;
    }

    /**
     * Constructor with the response headers; the headers are copied to the servlet response when
     * the final result is written.
     */
    public FabricResponseManagerImpl(PayloadHandler responsePayloadHandler, HeadersHandler responseHeadersHandler,
            HttpServletResponse response) {
        this(responsePayloadHandler);
        this.responseHeadersHandler = responseHeadersHandler;
    }

    @Override
    public HeadersHandler getHeadersHandler() {
        return responseHeadersHandler;
    }

    /**
     * Return the <code>PayloadHandler</code> Object.
     * 
     * @return <code>PayloadHandler</code> Object
     * @see <code>FabricResponseManager</code>
     */
    @Override
    public PayloadHandler getPayloadHandler() {
        return responsePayloadHandler;
    }

}
