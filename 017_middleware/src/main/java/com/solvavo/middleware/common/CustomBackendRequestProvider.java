package com.solvavo.middleware.common;

import com.solvavo.middleware.api.ServicesManager;
import com.solvavo.middleware.api.processor.ContentHandler;
import com.solvavo.middleware.api.processor.HeadersHandler;

/**
 * Consumer defined backend request handling logic can be provided by implementing this interface.
 *  
 *
 */
public interface CustomBackendRequestProvider {

    /**
     * Consumer defined backend request handling logic has to be written in this method.
     * @param requestHeaders - HeadersHandler instance
     * @param requestPayload - ContentHandler instance
     * @param omanager - ServicesManager instance
     * @return boolean
     * @throws Exception
     */
    public boolean execute(HeadersHandler requestHeaders,
            ContentHandler requestPayload, ServicesManager omanager) throws Exception;

}
