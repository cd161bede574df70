/*
 * Sets up how object-service URIs are handled: it picks the request builder, chooses a bulk or
 * single-object validator, and fills the request context after the parent class has parsed it.
 * prepareRequestContext runs the parent step first, then records a CRUD operation taken from the
 * URI, then calls prepareRequestContextForObjects. getCustomProcesorInfo uses that recorded
 * operation and the object id to look up processor metadata, so the context must be prepared
 * first.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.api.processor.impl.ProcessorInfo;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.request.validator.BulkOperationRequestValidator;
import com.solvavo.middleware.request.validator.ObjectsRequestValidator;
import com.solvavo.middleware.request.validator.RequestValidator;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class ObjectsUriContext extends ObjectServiceUriContext {

    private static final Logger LOGGER = Logger.getLogger(ObjectsUriContext.class);

    public ObjectsUriContext(final String[] uriParams) {
	super(uriParams);
    }

    @Override
    public RequestBuilder getBuilder() {
	return new ObjectRequestBuilder();
    }

    @Override
    public RequestValidator getRequestValidator(final RequestContext context) {
	// Bulk requests get the bulk validator; every other request gets the objects validator.
	return context.isBulkRequest() ? new BulkOperationRequestValidator() : new ObjectsRequestValidator();
    }

    @Override
    public void prepareRequestContext(HttpServletRequest httpServletRequest, RequestContext requestContext) {
	LOGGER.D().debugLog(Logger.T, "Inside prepareRequestContext method of ObjectsUriContext class");
	super.prepareRequestContext(httpServletRequest, requestContext);
	setDefaultOperation(requestContext);
	prepareRequestContextForObjects(requestContext);
    }

    @Override
    public ProcessorInfo getCustomProcesorInfo(RequestContext requestContext) {
	if (requestContext.isBulkRequest()) {
	    LOGGER.D().debugLog(Logger.T, "Found bulk api, so returning processor info as null.");
	    // Bulk requests never get a custom processor, so callers must accept null.
	    return null;
	}
	String objectId = requestContext.getObjectId();
	String verb = requestContext.getDefaultOperation();
	AppCache appCache = requestContext.getAppCache();

	// The cache key is objectId:verb, e.g. Account:get; a null verb becomes Account:null through
	// String.valueOf, while objectId must be non-null.
	return appCache.getProcessorMetadata(requestContext.getAppVersion(), objectId.concat(":").concat(String.valueOf(verb)));
    }

    protected void setDefaultOperation(RequestContext requestContext) {
	LOGGER.D().debugLog(Logger.T, "Inside setDefaultOperation()");
	// Index 2 is the third URI segment, e.g. [a, b, update] gives update; shorter arrays give
	// null.
	String operationId = getUriParams().length > 2 ? getUriParams()[2] : null;
	// Only the five case-sensitive CRUD names replace the default operation; any other value
	// leaves it unchanged.
	if (StringUtils.isNotBlank(operationId) && isStandardCrudOperation(operationId)) {
	    requestContext.setDefaultOperation(operationId);
	}
    }

    private boolean isStandardCrudOperation(String verb) {
	return OperationEnum.create.name().equals(verb) || OperationEnum.get.name().equals(verb) || OperationEnum.update.name().equals(verb)
			|| OperationEnum.partialupdate.name().equals(verb) || OperationEnum.delete.name().equals(verb);
    }
}
