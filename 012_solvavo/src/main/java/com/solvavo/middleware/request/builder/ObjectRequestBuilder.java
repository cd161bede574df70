/*
 * Builds the request context for object-level calls on top of the generic object-service builder.
 * addRequestParams first lets the parent set the requested method, bulk flag and default
 * operation. It then picks the operation from the URI format type, takes the object id from the
 * second URI segment and forms a provisional resource name. After validation, postValidation
 * rebuilds that name. For non-bulk calls it also resolves the backing service through the object's
 * operation mapping, which yields the security level and the request and response passthrough
 * flags. The request passthrough flag later decides which payload parser the parent uses.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.adapter.DataAdapterFactory;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Operationmapping;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.validator.BulkOperationRequestValidator;
import com.solvavo.middleware.request.validator.ObjectsRequestValidator;
import com.solvavo.middleware.request.validator.RequestValidator;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import org.apache.log4j.Logger;

public class ObjectRequestBuilder extends ObjectServiceRequestBuilder{
    private static final Logger LOGGER = Logger.getLogger(ObjectRequestBuilder.class);
    @Override
    protected void addRequestParams(){
        LOGGER.debug(" Inside addRequestParams()");
        // Must run first: the binary branch reads the requested method the parent stores, and the
        // bulk check below reads the bulk flag the parent sets.
        super.addRequestParams();
        if(RequestFormatType.binary.equals(uriContext.getRequestFormatType())) {
            OperationEnum operationEnum = OperationEnum.getBinaryOperationByHttpmethod(context.getRequestedMethod());
            context.setDefaultOperation(operationEnum);
        }
        else if(RequestFormatType.operations.equals(uriContext.getRequestFormatType())) {
            String operationId= null;
            // The operation id is the third URI segment, read only when at least three segments
            // exist; otherwise getCustom receives null.
            if(uriContext.getUriparam()!= null && uriContext.getUriparam().length > 2) {
                operationId = uriContext.getUriparam()[2];
            }
            OperationEnum operationEnum = OperationEnum.getCustom(operationId);
            context.setDefaultOperation(operationEnum);
        }
        // With segments {"a","Accounts","getBalance"}, the object id becomes "Accounts" and, in
        // the operations format, the operation id is "getBalance".
        if(uriContext.getUriparam()!= null && uriContext.getUriparam().length > 1) {
            context.setObjectId(uriContext.getUriparam()[1]);
        }
        // Bulk requests stop at "objects.<objectId>"; other requests append the default operation
        // through its toString.
        StringBuilder resourceName = new StringBuilder("objects").append(".").append(context.getObjectId());
        if(!context.isBulkRequest()) {
            resourceName.append(".").append(context.getDefaultOperation());
        }
        context.setResourceName(resourceName.toString());
    }
    
    @Override
    protected void postValidation() throws AppRegistryException {
        LOGGER.debug(" Inside postValidation()");
        super.postValidation();
        // Recomputed after validation from getOperationName, and for bulk requests too, so this
        // replaces the name set in addRequestParams.
        StringBuilder sb= new StringBuilder("objects");
        sb.append(".").append(context.getObjectId());
        sb.append(".").append(context.getDefaultOperation().getOperationName());
        context.setResourceName(sb.toString());
        if(!context.isBulkRequest()){
            context.setObjectLevelCall(true);
            ApplicationMetadata appMetadata = context.getAppMetadata();
            // The service id comes from the object's operation mappings, keyed by the default
            // operation's name; the chain expects a mapping for that pair.
            String serviceId =  ((Operationmapping) appMetadata.getOperatonMapingByObjectId(context.getObjectId()).get(context.getDefaultOperation().getOperationName())).getServiceid();
            context.setServiceId(serviceId);
            Service svc = context.getAppMetadata().getServiceMetadata(context.getServiceId()).getService();
            context.setSecurityLevel(svc.getSecurity());
            String adaptertype = svc.getServiceConfig().getConfigParamValue("adaptertype");
            // For the integration-service adapter type, svc is replaced by the service from
            // MiddlewareUtils for this app id, service id and version, so both passthrough flags
            // are read from that replacement.
            if(DataAdapterFactory.DataAdapterType.KONY_INTEGRATION_SERVICE.toString().equals(adaptertype)){
                svc = MiddlewareUtils.getIntegrationServiceFromSDO(context.getAppId(), context.getServiceId(), context.getAppVersion().getVersion(), svc);
            }
            context.setRequestPassThrough(MiddlewareUtils.isRequestPassThrough(svc));
            // Response passthrough is on when the query parameter type equals "bytes" or when the
            // service itself is marked passthrough.
            boolean isResponsePassThru ="bytes".equals(httpServletRequest.getParameter("type")) || MiddlewareUtils.isResponsePassThrough(svc);
            context.setResponsePassThrough(isResponsePassThru);
        }
    }
    
    @Override
    protected RequestValidator getRequestValidator() {
        // Bulk requests get BulkOperationRequestValidator; single-object requests get
        // ObjectsRequestValidator.
        return context.isBulkRequest() ? new BulkOperationRequestValidator() : new ObjectsRequestValidator();
    }
    
    @Override
    protected boolean isRequestPassthrough() {
        // Overrides the parent's constant false, so the flag set in postValidation decides whether
        // the parent's getPayloadParser returns PassthroughPayloadParser.
        return context.isRequestpassthrough();
    }

   

}
