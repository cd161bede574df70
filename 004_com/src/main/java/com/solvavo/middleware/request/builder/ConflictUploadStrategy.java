package com.solvavo.middleware.request.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.util.DeltaContextUtil;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.appservices.servlet.RowUploadHandler;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.objservices.runtime.AbstractUploadStrategy;
import com.solvavo.middleware.objservices.runtime.ConflictResolver;
import com.solvavo.middleware.objservices.runtime.ConflictResolvingHandler;
import com.solvavo.middleware.objservices.runtime.metadata.FieldMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.registry.AppRegistryException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ConflictUploadStrategy extends AbstractUploadStrategy {
	
	private final static Logger LOGGER = Logger.getLogger(ConflictUploadStrategy.class);
	
	/**
	 * Failures are not thrown; each one, including a missing service registration, is passed to
	 * asyncHandler.onError with the servlet request and response.
	 */
	public void doGet(Row requestRow, InputPayloadMetadata inputPayloadMetadata, RowUploadHandler asyncHandler, Row originalRequestRow, Context context) {
		LOGGER.D().debugLog(Logger.T, " Inside doGet()");
		try {
			RowMetadata rowMetadata = requestRow.getMetadata();
			ObjectMetadata objMetadata = rowMetadata.getObjectMetadata();
			String getOperationId = OperationEnum.get.name();

			// Prefers the service registered for the getbypk variant of the object, and falls back
			// to the plain get service only when that is blank.
			String getServiceId = DeltaContextUtil.getGetVariantServiceId(
					inputPayloadMetadata.getRequestData().getAppMetadata(),
					rowMetadata.getObjectName(), OperationEnum.getbypk.name());
			if(StringUtils.isBlank(getServiceId)){
				getServiceId = ObjectServiceUtil.getServiceId(inputPayloadMetadata.getRequestData().getAppMetadata(),
						rowMetadata.getObjectName(), getOperationId);
			}
			
			// The get row starts from an empty JSON object with fresh metadata copying the row id,
			// primary key and app version, so the incoming row is not modified.
			Row getRequestRow = new Row(new JsonObject());
			RowMetadata metadata  = new RowMetadata(objMetadata, rowMetadata.getObjectName());
			metadata.setOperationId(getOperationId);
			metadata.setRowId(rowMetadata.getRowId());
			metadata.setPrimaryKey(rowMetadata.getPrimaryKey());
			metadata.setAppVersion(rowMetadata.getAppVersion());
			metadata.setAction(getOperationId);
			getRequestRow.setMetadata(metadata);
			getRequestRow.setValue("_metadata",metadata.getAsJsonObject());
			JsonObject jsonpayload = (JsonObject)requestRow.getJsonElement();
			getRequestRow.setValue("appID",metadata.getAppVersion().getAppId());
			getRequestRow.setValue("X-Kony-API-Version",metadata.getAppVersion().getVersion());
			getRequestRow.setValue("serviceID",getServiceId);
			getRequestRow.setValue("objectID",metadata.getObjectName());
			getRequestRow.setStrategy(new GetOperationStrategy());
			List<String> primaryKeysList = objMetadata.getPrimaryKeys();
			// Key values are taken from the current payload first, and the original request row is
			// tried only if that yields no filter; performAction passes the same row for both.
			String odataFilter = getOdataFilterFromJsonPayload(jsonpayload, primaryKeysList);
			if(StringUtils.isEmpty(odataFilter)) {
				odataFilter = getOdataFilterFromJsonPayload(
						originalRequestRow.getJsonElement().getAsJsonObject(), primaryKeysList);
			}
			// Also written into the query parameter map shared through inputPayloadMetadata,
			// replacing any earlier $filter for this request.
			inputPayloadMetadata.getQueryParamMap().put("$filter", odataFilter);
			getRequestRow.setValue("$filter", odataFilter);
			getRequestRow.getStrategy().process(getRequestRow, inputPayloadMetadata, context);
		} catch (AppRegistryException ex) {
			// Reported as a new exception with the not-configured-for-operation status naming the
			// get operation, not as the caught exception.
			asyncHandler.onError(inputPayloadMetadata.getHttpServletRequest(), inputPayloadMetadata.getHttpServletResponse(),
					new AppRegistryException(Opstatus.APP_REG_SERVICE_NOT_CONFIGURED_FOR_OPERATION,
							new Object[] { OperationEnum.get.name() }),context);
		} catch (Exception ex) {
			asyncHandler.onError(inputPayloadMetadata.getHttpServletRequest(), inputPayloadMetadata.getHttpServletResponse(), ex,context);
		}

	}
	
	/**
	 * Builds an OData filter joining each present key with " and ", e.g. keys id and code with
	 * values 5 and "a1" give: id eq 5 and code eq 'a1'.
	 */
	protected String getOdataFilterFromJsonPayload(JsonObject jsonpayload, List<String> primaryKeysList){
		LOGGER.D().debugLog(Logger.T, " Inside getOdataFilterFromJsonPayload()");
		StringBuffer odataFilter = new StringBuffer();
		for (String primaryKey :primaryKeysList) {
			if (jsonpayload.has(primaryKey) && odataFilter.length() != 0) {
				odataFilter.append(" and ");
			}
			JsonElement primaryKeyJson = jsonpayload.get(primaryKey);
			// Keys whose value is missing or an empty string add no condition, so no usable key
			// values give an empty filter.
			if (primaryKeyJson != null && !StringUtils.isEmpty(primaryKeyJson.getAsString())) {
				String primaryKeyAsString = primaryKeyJson.getAsString();
				// String values and values containing a space are quoted; others are appended as is.
				primaryKeyAsString = (primaryKeyJson.isJsonPrimitive() && primaryKeyJson.getAsJsonPrimitive().isString())
						|| primaryKeyAsString.contains(" ") ? ("'" + primaryKeyAsString.replace("'", "''") + "'")
						: primaryKeyAsString;
				odataFilter.append(primaryKey).append(" eq ").append(primaryKeyAsString);
			}
		}
		return odataFilter.toString().trim();
	}
	
	private boolean checkIfPKIsAutogenerated(ObjectMetadata objectMetadata) {
		List<String> primaryKeysList = objectMetadata.getPrimaryKeys();
		boolean isPKAutogenerated = false;
		for (String key : primaryKeysList) {
			FieldMetadata fieldMetadata = objectMetadata.getFieldMetadataMap().get(key);
			isPKAutogenerated = fieldMetadata.isAutoGenerated();
			if(isPKAutogenerated)
				break;
		}

		return isPKAutogenerated;
	}

	@Override
	public void performAction(Row requestRow, InputPayloadMetadata inputPayloadMetadata, Context parentContext) {
		LOGGER.D().debugLog(Logger.T, " Inside performAction()");
		RowMetadata rowMetadata = requestRow.getMetadata();
		ObjectMetadata objectMetadata = rowMetadata.getObjectMetadata();
		ConflictResolver conflictResolver = objectMetadata.getConflictResolver();
		// Wraps the caller's RowUploadHandler from the parent context; the new context carries it
		// under "handler" together with the parent context.
		GetAfterConflictResolver conflictRowUploadhandler = new GetAfterConflictResolver(this, inputPayloadMetadata,
				(RowUploadHandler) parentContext.getHandler(), requestRow);
		Context context = new Context();
		context.put("handler", conflictRowUploadhandler);
		context.put("parentContext", parentContext);

		// The action check ignores case, and this branch fetches no existing record.
		if (checkIfPKIsAutogenerated(objectMetadata)
				&& OperationEnum.create.name().equalsIgnoreCase(rowMetadata.getAction())) {
			requestRow.getStrategy().process(requestRow, inputPayloadMetadata, context);
		} else {
			ConflictResolvingHandler resolvingHandler = new ConflictResolvingHandler(requestRow, inputPayloadMetadata,
					conflictResolver, conflictRowUploadhandler);
			// Replaces the handler stored above, so doGet reports to the resolving handler, which
			// holds the object's resolver and the GetAfterConflictResolver.
			context.put("handler", resolvingHandler);
			doGet(requestRow, inputPayloadMetadata, resolvingHandler, requestRow, context);
		}
	}	
}
