/*
 * Collects an operation's identifiers through chained with-calls. In build, it copies them into a
 * new OperationData and validates the request against the app cache given at construction. Whether
 * a non-null object id was set decides the path. Integration requests use
 * IntegrationRequestValidator and get their service output description attached. Object-service
 * requests use ObjectServiceRequestValidator and get none.
 */
package com.solvavo.middleware.api;

import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.request.builder.RequestContext;
import com.solvavo.middleware.request.validator.IntegrationRequestValidator;
import com.solvavo.middleware.request.validator.ObjectServiceRequestValidator;

public class OperationDataBuilder {

    private AppCache appCache;
    private String serviceId;
    /**
     * Default API version, used when withVerison is not called.
     */
    private String version = "1.0";
    private String operationId;
    private String objectId;
    private OperationEnum operation;
    private Boolean isObjectService = false;

    public OperationDataBuilder(AppCache appCache) {
        this.appCache = appCache;
    }

    public OperationDataBuilder withServiceId(String serviceId) {
        this.serviceId = serviceId;
        return this;
    }

    public OperationDataBuilder withOperationId(String operationId) {
        this.operationId = operationId;
        return this;
    }

    public OperationDataBuilder withObjectId(String objectId) {
        this.objectId = objectId;
        // Passing null switches the builder back to the integration path in build.
        this.isObjectService = objectId != null ? true : false;
        return this;
    }

    public OperationDataBuilder withOperation(OperationEnum operation) {
        this.operation = operation;
        return this;
    }

    public String getVerison() {
        return version;
    }

    public OperationDataBuilder withVerison(String appVerison) {
        this.version = appVerison;
        return this;
    }

    /**
     * Maps this builder's serviceId to the context's appId and operationId to its serviceId. The
     * operation name becomes the default operation only when an operation was set.
     */
    private RequestContext getRequestContext() {
        RequestContext requestContext = new RequestContext();
        requestContext.setAppId(serviceId);
        requestContext.setServiceId(operationId);
        requestContext.setApiVersion(version);
        requestContext.setObjectId(objectId);
        if (operation != null) {
            requestContext.setDefaultOperation(operation.getOperationName());
        }
        requestContext.setAppCache(appCache);
        return requestContext;
    }

    /**
     * Fields are copied before validation, so if validation throws, the partly filled object is
     * simply discarded.
     */
    public OperationData build() throws AppRegistryException {
        OperationData serviceDataObject = new OperationData();
        serviceDataObject.setServiceId(this.serviceId);
        serviceDataObject.setOperationId(operationId);
        serviceDataObject.setObjectId(objectId);
        serviceDataObject.setOperation(operation);
        serviceDataObject.setVersion(version);
        if (isObjectService == false) {
            new IntegrationRequestValidator().validateRequest(getRequestContext());
            // A second, fresh context is built here. Its app metadata gives the service definition
            // for operationId, and that service's output description is wrapped for callers.
            ServiceOutputWrapper serviceOutputWrapper = new ServiceOutputWrapper(getRequestContext().getAppMetadata()
                    .getServiceMetadata(operationId).getService().getServiceOutput());
            serviceDataObject.setServiceOutputWrapper(serviceOutputWrapper);
        } else {
            new ObjectServiceRequestValidator().validateRequest(getRequestContext());
        }
        return serviceDataObject;
    }
}
