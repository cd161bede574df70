/*
 * Runs one object-service call through its helper and returns the response payload as a JSON
 * string or wrapped in a Result. The call first validates the request and response. It then puts a
 * new request context carrying the payload as raw JSON on the servlet request, keeping the parent
 * context for later. It prepares the request and response managers, adds headers and session data,
 * and registers the managers with the parent context. It updates the payload, invokes the service
 * and reads the response payload. The finally block always hands control back to the parent flow.
 */
package com.solvavo.middleware.api;

import com.solvavo.middleware.api.processor.impl.RequestPayload;
import com.solvavo.middleware.api.processor.manager.FabricRequestManager;
import com.solvavo.middleware.api.processor.manager.FabricResponseManager;
import com.solvavo.middleware.appservices.custom.processors.util.ObjectServicePostProcessorUtil;
import com.solvavo.middleware.appservices.custom.processors.util.ObjectServicePreProcessorUtil;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.RequestUtils;

import javax.servlet.http.HttpServletRequest;

/**
 * Request invocation and chaining mechanism. Invoke the proper executor.
 *
 */
public class ObjectServiceInvokerImpl implements ObjectServiceInvoker {

    /**
     * Callers fill the helper's state through getObjectServiceInvokerHelper before invoking.
     */
    private ObjectServiceInvokerHelper objectServiceInvokerHelper;

    public ObjectServiceInvokerImpl(TenantBean<AppCache> tenantBean) {
        objectServiceInvokerHelper = new ObjectServiceInvokerHelper(tenantBean);
    }

    /**
     * Prepares the fabric request and response managers, invokes the object service and returns the response
     * payload as JSON.
     * 
     * @return the response payload as JSON
     * @throws MiddlewareException
     */
    @Override
    public String invokeServiceAndGetJson() throws MiddlewareException {

        RequestPayload requestPayload = new RequestPayload();
        HttpServletRequest request = objectServiceInvokerHelper.getHttpServletRequest();
        // Validation comes first because it may take the response from the request data, and the
        // response manager below is built from that response.
        objectServiceInvokerHelper.validateMandatoryParams(request);
        // The parent context must be read before the next steps replace the "requestcontext"
        // attribute.
        RequestContext parentContext = (RequestContext) RequestUtils.getAttribute(request, "requestcontext");
        RequestContext requestContext = objectServiceInvokerHelper.getRequestContext();
        requestContext.setRawJson(objectServiceInvokerHelper.getPayload());
        RequestUtils.setAttribute(request, "requestcontext", requestContext);
        
        FabricRequestManager fabricRequestManager = ObjectServicePreProcessorUtil.prepareFabricRequestManager(request, requestPayload);
        // This is the response whose payload becomes the returned JSON.
        FabricResponseManager fabricResponseManager = ObjectServicePostProcessorUtil.prepareFabricResponseManager(objectServiceInvokerHelper.getHttpServletResponse());
        objectServiceInvokerHelper.addHeaderAndSessionInRequest(fabricRequestManager);
        ObjectServicePreProcessorUtil.setFabricRequestResponseManagerInRequest(request, fabricRequestManager, fabricResponseManager, requestPayload, parentContext);
        ObjectServicePreProcessorUtil.updateOperationFromCustomCode(request);
        
        objectServiceInvokerHelper.updatePayloadAndQueryParam(requestContext, fabricRequestManager);
        String json;
        try {
            objectServiceInvokerHelper.invokeService(fabricRequestManager, fabricResponseManager);
            
            // The JSON is read only after the invocation finishes, so it reflects any
            // post-processing.
            json = fabricResponseManager.getPayloadHandler().getPayloadAsJson().toString();
        } finally {
            // Restores the parent's managers whether or not the invocation throws.
            ObjectServicePreProcessorUtil.setFabricRequestAndResponseManagerForParentFlow(request);
        }
        return json;
    }

    @Override
    public Result invokeServiceAndGetResult() throws MiddlewareException {
        // Delegates to invokeServiceAndGetJson, so the same steps and exceptions apply, then wraps
        // the JSON text in a new Result.
        String jsonResult = invokeServiceAndGetJson();
        Result result = new Result();
        result.appendJson(jsonResult);
        return result;
    }

    public ObjectServiceInvokerHelper getObjectServiceInvokerHelper() {
        return objectServiceInvokerHelper;
    }

}
