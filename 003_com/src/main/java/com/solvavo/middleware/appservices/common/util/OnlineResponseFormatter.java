/*
 * Turns a middleware result row into the JSON text returned to the caller. prepareJsonResponse
 * first gathers the request, the application and object metadata, the operation id and the
 * response object into a property container, then picks a formatter. processResponse routes on the
 * operation id to the matching formatter method. Finally the formatter's populateAdapterResponse
 * post-processes the result before it is serialized.
 */
package com.solvavo.middleware.appservices.common.util;

import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.workflow.WorkflowProperties;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.request.builder.Row;

/*
 * The class {@link OnlineResponseFormatter} is utility class.
 * It formats the Response JSON received from middleware processors for all types of operations i.e. Get,Create,Update etc.
 * 
 */

public final class OnlineResponseFormatter {
	
	private OnlineResponseFormatter(){
		
	}
	
	/**
	 * A header value of "true", in any case, selects SimpleResponseFormatter. An absent header or
	 * any other value selects PrimaryKeyResponseFormatter, built from the container's application
	 * metadata and request.
	 */
	public static String prepareJsonResponse(Row result, DataControllerRequest dcRequest) {
		JsonObject outputResponse = null;
		ResponseFormatterPropertiesContainter propertyContainer = preparePropertyContainer(result, dcRequest);
	    boolean isTransformationRequired = Boolean.valueOf(dcRequest.getHeader("X-Fabric-Ignore-Mapper-Response-Filtering"));
	    AbstractOnlineResponseFormatter formatter = isTransformationRequired ? new SimpleResponseFormatter() :
	        new PrimaryKeyResponseFormatter(propertyContainer.getAppMetaData(),propertyContainer.getDcRequest());
		
		outputResponse = processResponse(formatter,propertyContainer);
				
	    formatter.populateAdapterResponse(outputResponse, dcRequest);
	    return outputResponse.toString();
	}

	/**
	 * The request must carry "operationId" and "objectID" parameters, because toString is called
	 * on both. The result row's JSON must be an object. The object metadata is looked up by
	 * objectID in the application metadata taken from the request.
	 */
	public static ResponseFormatterPropertiesContainter preparePropertyContainer(Row result,
			DataControllerRequest dcRequest) {
		JsonObject middlewareResponse = result.getJsonElement().getAsJsonObject();
		String operationId = dcRequest.getParameter("operationId").toString();
		String objectId = dcRequest.getParameter("objectID").toString();
		ApplicationMetadata appMetaData = ObjectServiceUtil
				.getApplicationMetadataFromDataControllerRequest(dcRequest);
		ObjectMetadata objectMetaData = appMetaData.getObjectMetadata(objectId);
		
		return new ResponseFormatterPropertiesContainter().withDefaultProperties(dcRequest, appMetaData, objectMetaData, middlewareResponse, operationId);
	}
		
	/**
	 * Responses carrying "errmsg" pass through untouched before any operation is considered. The
	 * object metadata is looked up again from objectID here rather than taken from the container.
	 * Operations that match no named branch are formatted like a create only when custom-verb
	 * formatting is enabled; otherwise they are returned unchanged.
	 */
	public static JsonObject processResponse(AbstractOnlineResponseFormatter formatter,
			ResponseFormatterPropertiesContainter propertyContainer) {

		JsonObject middlewareResponse = propertyContainer.getMiddlewareResponse();
		String operationId = propertyContainer.getOperationId();
		DataControllerRequest dcRequest = propertyContainer.getDcRequest();
		
		String objectId = dcRequest.getParameter("objectID").toString();
		ApplicationMetadata appMetaData = propertyContainer.getAppMetaData();
		ObjectMetadata objectMetaData = appMetaData.getObjectMetadata(objectId);

		JsonObject outputResponse;
		
		if (middlewareResponse.has("errmsg")) {
			outputResponse = middlewareResponse;
		} else if (OperationEnum.create.name().equals(operationId)) {
			outputResponse = formatter.prepareCreateResponse(
					middlewareResponse, objectMetaData);
		} else if (OperationEnum.get.name().equals(operationId)
				|| isGetVariant(operationId,propertyContainer)) {
			outputResponse = formatter.prepareGetResponse(middlewareResponse, objectMetaData);
		} else if (OperationEnum.update.name().equals(operationId)) {
			outputResponse = formatter.prepareUpdateResponse(
					middlewareResponse, objectMetaData);
		} else if (OperationEnum.partialupdate.name().equals(operationId)) {
			outputResponse = formatter.preparePartialUpdateResponse(
					middlewareResponse, objectMetaData);
		} else if (OperationEnum.delete.name().equals(operationId)) {
			outputResponse = formatter.prepareDeleteResponse(
					middlewareResponse, objectMetaData, dcRequest);
		} else {			
		   if(isCustomVerbResponseFormattingEnabled(propertyContainer)) {
			   outputResponse = formatter.prepareCreateResponse(
						middlewareResponse, objectMetaData);
		   }else {				
			   outputResponse = middlewareResponse;
		   }
		}
		
		return outputResponse;
	}

	/**
	 * getbypk, getbatch and getupdated are formatted as gets only when custom-verb formatting is
	 * enabled. Otherwise they reach the last branch, where the same check fails, so they are
	 * returned as received.
	 */
	private static boolean isGetVariant(String operationId,
			ResponseFormatterPropertiesContainter propertyContainer) {
		
		return (OperationEnum.getbypk.name().equals(operationId)
				|| OperationEnum.getbatch.name().equals(operationId)
				|| OperationEnum.getupdated.name().equals(operationId))
				&& isCustomVerbResponseFormattingEnabled(propertyContainer);
	}
	
	/**
	 * Enabled when the object has workflow fields or the configuration flag is set. The workflow
	 * check is evaluated first.
	 */
	private static boolean isCustomVerbResponseFormattingEnabled(ResponseFormatterPropertiesContainter propertyContainer){
		   return isWorkflowEnabled(propertyContainer) ||
				   (Boolean)WorkflowProperties.IS_CUSTOM_VERB_RESPONSE_FORMAT_ENABLED.getFromConfig();
	}
	
	/**
	 * A null object metadata counts as having no workflow fields.
	 */
	private static boolean isWorkflowEnabled(ResponseFormatterPropertiesContainter propertyContainer){
		   return propertyContainer.getObjectMetaData()!=null && !propertyContainer.getObjectMetaData().getWorkflowFields().isEmpty();
	}
}
