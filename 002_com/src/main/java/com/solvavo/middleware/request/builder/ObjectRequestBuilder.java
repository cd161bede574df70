/*
 * Builds object-service requests for a single object operation or a bulk upload. It refines the
 * operation and object id from the URI and forms a resource name such as
 * objects.<objectId>.<operation>. For non-bulk calls, it resolves the backing service through the
 * object's operation mapping to set security and pass-through flags. Its pass-through answer is
 * the flag that postValidation stores on the context.
 */
package com.solvavo.middleware.request.builder;

import com.wellato.adapter.DataAdapterFactory;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.request.validator.BulkOperationRequestValidator;
import com.solvavo.middleware.request.validator.ObjectsRequestValidator;
import com.solvavo.middleware.request.validator.RequestValidator;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import org.apache.log4j.Logger;

public class ObjectRequestBuilder extends ObjectServiceRequestBuilder {

	private static final Logger LOGGER = Logger.getLogger(ObjectRequestBuilder.class);

	@Override
	protected void addRequestParams() {
		LOGGER.debug(" Inside addRequestParams()");
		super.addRequestParams();

		OperationEnum operationEnum = null;
		// The parent has already set a default operation from the HTTP method. Binary requests
		// replace it with the binary operation for that method, and operations-format requests
		// replace it with the custom operation named by the third URI segment (a null id when that
		// segment is absent).
		if (RequestFormatType.binary.equals(uriContext.getRequestFormatType())) {
			operationEnum = OperationEnum.getBinaryOperationByHttpmethod(context.getRequestedMethod());
			context.setDefaultOperation(operationEnum);
		} else if (RequestFormatType.operations.equals(uriContext.getRequestFormatType())) {
			String operationId = uriContext.getUriparam() != null && uriContext.getUriparam().length > 2 ? uriContext
					.getUriparam()[2] : null;
			operationEnum = OperationEnum.getCustom(operationId);
			context.setDefaultOperation(operationEnum);
		}

		// The object id is the second URI segment; with fewer segments, the id already on the
		// context is kept.
		if (uriContext.getUriparam() != null && uriContext.getUriparam().length > 1) {
			context.setObjectId(uriContext.getUriparam()[1]);
		}

		StringBuilder resourceName = new StringBuilder("objects");
		resourceName.append(".").append(context.getObjectId());
		// Bulk requests leave the operation out, giving objects.Account for an upload versus
		// objects.Account.<operation> for a single call.
		if (!context.isBulkRequest()) {
			resourceName.append(".").append(context.getDefaultOperation());
		}
		context.setResourceName(resourceName.toString());
	}

	@Override
	protected void postValidation() throws AppRegistryException {
		LOGGER.debug(" Inside postValidation()");
		super.postValidation();

		// The resource name is rebuilt here from the operation name, for bulk requests too,
		// replacing the one set in addRequestParams.
		StringBuilder sb = new StringBuilder("objects");
		sb.append(".").append(context.getObjectId());
		sb.append(".").append(context.getDefaultOperation().getOperationName());
		context.setResourceName(sb.toString());

		if (!context.isBulkRequest()) {
			context.setObjectLevelCall(true);
			ApplicationMetadata appMetadata = context.getAppMetadata();
			// Maps the operation name to the service id configured for this object; that service's
			// security then replaces the level the parent set.
			String serviceId = (String) appMetadata.getOperatonMapingByObjectId(context.getObjectId()).get(
					context.getDefaultOperation().getOperationName());
			context.setServiceId(serviceId);
			
			Service service = context.getAppMetadata().getServiceMetadata(context.getServiceId()).getService();
			context.setSecurityLevel(service.getSecurity());
			
			String adapterType = service.getServiceConfig().getConfigParamValue("adaptertype");

			if (DataAdapterFactory.DataAdapterType.KONY_INTEGRATION_SERVICE.toString().equals(adapterType)) {
				service = MiddlewareUtils.getIntegrationServiceFromSDO(context.getAppId(), 
						context.getServiceId(), context.getAppVersion().getVersion(),service);
			}
			context.setRequestPassThrough(MiddlewareUtils.isRequestPassThrough(service));			
			// Response pass-through is on when the request has type=bytes or the resolved service
			// asks for it.
			boolean responsePassThrough = ("bytes".equals(httpServletRequest.getParameter("type"))
					|| MiddlewareUtils.isResponsePassThrough(service));
			context.setResponsePassThrough(responsePassThrough);
		}
	}

	@Override
	protected RequestValidator getRequestValidator() {
		return context.isBulkRequest() ? new BulkOperationRequestValidator() : new ObjectsRequestValidator();
	}

	@Override
	protected boolean isRequestPassthrough(){
		// In this class, only postValidation sets this flag, and only for non-bulk requests.
		return context.isRequestpassthrough();
	}
}
