package com.solvavo.middleware.request.builder;

import org.apache.log4j.Logger;

/**
 * This class is responsible for building the RequestData object for metadata service.
 * Metadata Service is the offline case where the settings of the object services 
 * like objectName vs ObjectID, offline support are returned. 
 */
public class MetadataRequestBuilder extends ObjectServiceRequestBuilder{
    
    private static final Logger LOGGER=Logger.getLogger(MetadataRequestBuilder.class);

    // The object id (second URI segment) is set on the request context by
    // MetadataUriContext.prepareRequestContext.

    @Override
    protected PayloadParser getPayloadParser() throws Exception{
        LOGGER.debug(" Inside getPayloadParser()");
        return new MetadataPayloadParser(getHttpServletRequest(),getHttpServletResponse(),getRequestContext());
    }
    
    
}
