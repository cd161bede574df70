package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.parser.RequestData;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This class parse the URI of the metadata service request and Builds the
 * required parameters required for preparing the RequestData Object
 */
public class MetadataPayloadParser extends AbstractPayloadParser{
    private static final Logger LOGGER=Logger.getLogger(MetadataPayloadParser.class);
    
	public MetadataPayloadParser(HttpServletRequest httpServletRequest,HttpServletResponse httpServletResponse,RequestContext context) {
       super(httpServletRequest,context,httpServletResponse);
	}

   
    @Override
    /**
     * This method parses the Request URI of the metadata service construct
     *  RequestData object out of it.
     */
    public RequestData parse() throws AppRegistryException, MiddlewareException,Exception
    {
        LOGGER.debug(" Inside parse()");
        
        // The object id from the context is passed on as the custom parameter "objectID". Query
        // parameters are then copied in by the utility.
        ObjectServiceRequestData objectServiceRequestData=new ObjectServiceRequestData(context.getAppMetadata());
        objectServiceRequestData.setHttpServletRequest(httpServletRequest);
        objectServiceRequestData.setHttpServletResponse(httpServletResponse);
		objectServiceRequestData.setAppVersion(context.getAppVersion());
		objectServiceRequestData.putCustomParam("objectID", context.getObjectId());
		
		ObjectServiceUtil.setQueryParams(httpServletRequest, objectServiceRequestData);
		
        return objectServiceRequestData;
    }

   
}
