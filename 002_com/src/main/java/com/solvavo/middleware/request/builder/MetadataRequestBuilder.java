package com.solvavo.middleware.request.builder;

import org.apache.log4j.Logger;

/**
 * This class is responsible for building the RequestData object for metadata service.
 * Metadata Service is the offline case where the settings of the object services 
 * like objectName vs ObjectID, offline support are returned. 
 */
public class MetadataRequestBuilder extends ObjectServiceRequestBuilder{
    
    private static final Logger LOGGER=Logger.getLogger(MetadataRequestBuilder.class);

    @Override
    protected void addRequestParams() {
        LOGGER.debug(" Inside addRequestParams()");
        super.addRequestParams();
        // Unlike ObjectRequestBuilder, this does not check the URI params for null, so a null
        // array throws here.
        if (uriContext.getUriparam().length > 1) {
			context.setObjectId(uriContext.getUriparam()[1]);
		}
        
    }
    
    
    @Override
    protected PayloadParser getPayloadParser() throws Exception{
        LOGGER.debug(" Inside getPayloadParser()");
        return new MetadataPayloadParser(httpServletRequest,httpServletResponse,context);
    }
    
    
}
