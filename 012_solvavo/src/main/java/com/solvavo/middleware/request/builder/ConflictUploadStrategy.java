package com.solvavo.middleware.request.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.appservices.servlet.RowUploadHandler;
import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.objservices.runtime.AbstractUploadStrategy;
import com.solvavo.middleware.objservices.runtime.ConflictResolver;
import com.solvavo.middleware.objservices.runtime.ConflictResolvingHandler;
import com.solvavo.middleware.objservices.runtime.metadata.FieldMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.registry.AppRegistryException;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ConflictUploadStrategy extends AbstractUploadStrategy {

	private static final Logger LOGGER = Logger.getLogger(ConflictUploadStrategy.class);

	public void doGet(Row requestRow, InputPayloadMetadata inputPayloadMetadata, RowUploadHandler asyncHandler, Row originalRequestRow, Context context) {
		LOGGER.debug(" Inside doGet()");
		try{
			RowMetadata rowMetadata = requestRow.getMetadata();
			ObjectMetadata objMetadata = rowMetadata.getObjectMetadata();
			String getOperationId = OperationEnum.get.name();
			// The service id is looked up for the get operation of this object; an unconfigured
			// get surfaces here as AppRegistryException.
			String getServiceId = ObjectServiceUtil.getServiceId(inputPayloadMetadata.getRequestData().getAppMetadata(), rowMetadata.getObjectName(), getOperationId);
			Row getRequestRow = new Row(new JsonObject());
			// The get row copies object name, row id, primary key and app version, but its
			// operation and action are both set to get.
			RowMetadata metadata = new RowMetadata(objMetadata, rowMetadata.getObjectName());
			metadata.setOperationId(getOperationId);
			metadata.setRowId(rowMetadata.getRowId());
			metadata.setPrimaryKey(rowMetadata.getPrimaryKey());
			metadata.setAppVersion(rowMetadata.getAppVersion());
			metadata.setAction(getOperationId);
			getRequestRow.setMetadata(metadata);
			getRequestRow.setValue("_metadata", metadata.getAsJsonObject());
			// The cast requires the request payload to be a JSON object.
			JsonObject jsonpayload = (JsonObject)requestRow.getJsonElement();
			getRequestRow.setValue("appID", metadata.getAppVersion().getAppId());
			getRequestRow.setValue ("X-Kony-API-Version", metadata.getAppVersion().getVersion());
			getRequestRow.setValue("serviceID", getServiceId);
			getRequestRow.setValue("objectID", metadata.getObjectName());
			getRequestRow.setStrategy(new GetOperationStrategy());
			List<String> primaryKeysList = objMetadata.getPrimaryKeys();
			String odataFilter = getOdataFilterFromJsonPayload(jsonpayload, primaryKeysList);
			// When the request row carries no primary key values, the filter is built from the
			// original row instead. From performAction both arguments are the same row, so the
			// fallback gives the same result.
			if(StringUtils.isEmpty(odataFilter)){
				odataFilter = getOdataFilterFromJsonPayload(originalRequestRow.getJsonElement().getAsJsonObject(), primaryKeysList);
			}
			// The filter is also written into the query parameter map shared through
			// inputPayloadMetadata, so later users of that map see it.
			inputPayloadMetadata.getQueryParamMap().put("$filter", odataFilter);
			getRequestRow.setValue("$filter", odataFilter);
			getRequestRow.getStrategy().process(getRequestRow, inputPayloadMetadata, context);
		}catch(AppRegistryException ex){
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append(OperationEnum.get.name());
			errorMessage.append(" ");
			errorMessage.append(AppRegistryException.getErrorMessageForKey("service_not_configured_operation"));
			// Registry errors are reported with code 14042 and a message of "get " followed by the
			// service_not_configured_operation text. Any other exception reaches onError
			// unchanged.
			String errorCode = "14042";
			asyncHandler.onError(inputPayloadMetadata.getHttpServletRequest(), inputPayloadMetadata.getHttpServletResponse(), new AppRegistryException(errorCode, errorMessage.toString()), context);
		}catch(Exception ex){
			asyncHandler.onError(inputPayloadMetadata.getHttpServletRequest(), inputPayloadMetadata.getHttpServletResponse(), ex, context);
		}
	}
	
	/**
	 * Joins each non-empty key as "key eq value" with " and ". Keys {id, code} with id=5, code="a1"
	 * give "id eq 5 and code eq 'a1'". String values and values containing a space are quoted, with
	 * a quote inside doubled; a key present but empty after another can leave a trailing " and ",
	 * which the final trim cuts to " and".
	 */
	protected String getOdataFilterFromJsonPayload(JsonObject jsonpayload, List<String> primaryKeysList){
		LOGGER.debug(" Inside getOdataFilterFromJsonPayload()");
		StringBuffer odataFilter = new StringBuffer();
		for(String primaryKey:primaryKeysList){
			if(jsonpayload.has(primaryKey) && odataFilter.length() != 0){
				odataFilter.append(" and ");
			}
			JsonElement primaryKeyJson = jsonpayload.get(primaryKey);
			if(null != primaryKeyJson && !StringUtils.isEmpty(primaryKeyJson.getAsString())){
				String primaryKeyAsString = primaryKeyJson.getAsString();
				// A number 5 stays 5; a string a1 becomes 'a1', and O'Neil becomes 'O''Neil'.
				primaryKeyAsString = (primaryKeyJson.isJsonPrimitive() && primaryKeyJson.getAsJsonPrimitive().isString())
						|| primaryKeyAsString.contains(" ") ? ("'" + primaryKeyAsString.replace("'", "''") + "'")
						: primaryKeyAsString;
				odataFilter.append(primaryKey).append(" eq ").append(primaryKeyAsString);
			}
		}
		return odataFilter.toString().trim();
	}
	
	private boolean checkIfPKIsAutogenerated(ObjectMetadata objectMetadata){
		List<String> primaryKeysList = objectMetadata.getPrimaryKeys();
		boolean isPKAutogenerated = false;
		for(String key:primaryKeysList){
			FieldMetadata fieldMetadata = (FieldMetadata) objectMetadata.getFieldMetadataMap().get(key);
			isPKAutogenerated = fieldMetadata.isAutoGenerated();
			if(isPKAutogenerated){
				break;
			}
		}
		return isPKAutogenerated;
	}

	public void performAction(Row requestRow, InputPayloadMetadata inputPayloadMetadata, Context parentContext) {
		LOGGER.debug(" Inside performAction()");
		RowMetadata rowMetadata = requestRow.getMetadata();
		ObjectMetadata objectMetadata = rowMetadata.getObjectMetadata();
	    ConflictResolver conflictResolver = objectMetadata.getConflictResolver();
	    GetAfterConflictResolver conflictRowUploadhandler = new GetAfterConflictResolver(this, inputPayloadMetadata, (RowUploadHandler)parentContext.get("handler"), requestRow);
	    Context context = new Context();
	    context.put("handler", conflictRowUploadhandler);	
	    context.put("parentContext", parentContext);
	    // Check if any primary key is auto generated
	    if(checkIfPKIsAutogenerated(objectMetadata) && OperationEnum.create.name().equalsIgnoreCase(rowMetadata.getAction())){
	    	requestRow.getStrategy().process(requestRow, inputPayloadMetadata, context);
	    }else{
	    	// call get
	    	ConflictResolvingHandler resolvingHandler = new ConflictResolvingHandler(requestRow, inputPayloadMetadata, conflictResolver, conflictRowUploadhandler);
	    	// The handler entry is overwritten, so the context holds resolvingHandler, which wraps
	    	// conflictRowUploadhandler; doGet also reports its errors to resolvingHandler.
	    	context.put("handler", resolvingHandler);	
	    	doGet(requestRow, inputPayloadMetadata, resolvingHandler, requestRow, context);
	    }
	}
	
}
