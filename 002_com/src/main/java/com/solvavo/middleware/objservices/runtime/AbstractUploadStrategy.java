/*
 * Base for row upload strategies. executeUpload passes the request, the cloned request data, the
 * response and the async handler straight to DataFoundationWSHelper.executeUpload, and subclasses
 * can look up the metadata of the object a request targets.
 */
package com.solvavo.middleware.objservices.runtime;

import com.solvavo.middleware.appservices.common.helper.DataFoundationWSHelper;
import com.solvavo.middleware.appservices.servlet.AppServicesAsyncHandler;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.request.builder.UploadRowStrategy;
import com.solvavo.middleware.request.parser.RequestData;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractUploadStrategy implements UploadRowStrategy {

    public void executeUpload(HttpServletRequest request, HttpServletResponse response,
            RequestData clonedRequestData, AppServicesAsyncHandler<Object> handler) {

        DataFoundationWSHelper.executeUpload(request, clonedRequestData, response, handler);
    }
    
    /**
     * Looks up the object metadata in the request's application metadata by the request's object
     * id; if the request has no application metadata, the call throws a NullPointerException.
     */
    protected ObjectMetadata getObjectMetadataBasedOnObject(RequestData requestData)
    {
        ApplicationMetadata appMetadata = requestData.getAppMetadata();
        return appMetadata.getObjectMetadata(requestData.getObjectId());
    }

}
