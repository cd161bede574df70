/*
 * Resolves upload conflicts by fetching the stored record before a row is written. performAction
 * wraps the caller's row handler in a GetAfterConflictResolver and builds a fresh Context holding
 * that handler and the parent context. It then either processes a create on an object with a
 * generated key straight away, or routes the row through a ConflictResolvingHandler and doGet.
 * doGet builds a separate get row whose $filter is made from the incoming row's primary-key values
 * and runs it through GetOperationStrategy. It reports any failure to the handler it was given
 * instead of throwing.
 */
package com.solvavo.middleware.request.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.util.DeltaContextUtil;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.appservices.servlet.RowUploadHandler;
import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.objservices.runtime.AbstractUploadStrategy;
import com.solvavo.middleware.objservices.runtime.ConflictResolver;
import com.solvavo.middleware.objservices.runtime.ConflictResolvingHandler;
import com.solvavo.middleware.objservices.runtime.metadata.FieldMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.registry.AppRegistryException;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConflictUploadStrategy extends AbstractUploadStrategy {
	private static final Logger LOGGER = LogManager.getLogger(ConflictUploadStrategy.class);

	/**
	 * The only rquest allowed is getbypk.If it is not provisioned we use get
	 */
	public void doGet(Row requestRow, InputPayloadMetadata inputPayloadMetadata, RowUploadHandler asyncHandler,
			Row originalRequestRow, Context context) {
		LOGGER.debug(" Inside doGet()");
		try {
			RowMetadata rowMetadata = requestRow.getMetadata();
			ObjectMetadata objMetadata = rowMetadata.getObjectMetadata();

			// The lookup row always uses the get operation id, even when a getbypk variant service
			// is found; only the service id differs.
			String getOperationId = OperationEnum.get.name();
			String getServiceId = DeltaContextUtil.getGetVariantServiceId(
					inputPayloadMetadata.getRequestData().getAppMetadata(), rowMetadata.getObjectName(),
					OperationEnum.getbypk.name());
			// A blank variant id falls back to the plain get service. If that lookup also fails,
			// the AppRegistryException is reported below as the get operation not being
			// configured.
			if (StringUtils.isBlank(getServiceId)) {
				getServiceId = ObjectServiceUtil.getServiceId(
						inputPayloadMetadata.getRequestData().getAppMetadata(), rowMetadata.getObjectName(),
						getOperationId);
			}
			// The lookup travels in a new row with an empty body, so no incoming field values are
			// sent. Only the row id, primary key and app version are copied from the source row.
			Row getRequestRow = new Row(new JsonObject());
			RowMetadata metadata = new RowMetadata(objMetadata, rowMetadata.getObjectName());
			metadata.setOperationId(getOperationId);
			metadata.setRowId(rowMetadata.getRowId());
			metadata.setPrimaryKey(rowMetadata.getPrimaryKey());
			metadata.setAppVersion(rowMetadata.getAppVersion());
			metadata.setAction(getOperationId);
			getRequestRow.setMetadata(metadata);
			getRequestRow.setValue("_metadata", metadata.getAsJsonObject());
			// The cast assumes the row body is a JSON object; any other shape throws
			// ClassCastException, which the general catch passes to onError.
			JsonObject jsonpayload = (JsonObject) requestRow.getJsonElement();
			getRequestRow.setValue("appID", metadata.getAppVersion().getAppId());
			getRequestRow.setValue("X-Kony-API-Version", metadata.getAppVersion().getVersion());
			getRequestRow.setValue("serviceID", getServiceId);
			getRequestRow.setValue("objectID", metadata.getObjectName());
			getRequestRow.setStrategy(new GetOperationStrategy());
			List<String> primaryKeysList = objMetadata.getPrimaryKeys();
			String odataFilter = getOdataFilterFromJsonPayload(jsonpayload, primaryKeysList);
			// When the row carries no key values, the original row is tried. performAction passes
			// the same row for both arguments, so there the second attempt reads the same payload.
			if (StringUtils.isEmpty(odataFilter)) {
				odataFilter = getOdataFilterFromJsonPayload(originalRequestRow.getJsonElement().getAsJsonObject(),
						primaryKeysList);
			}
			// $filter is written into the query-parameter map shared by the whole payload
			// metadata, so it replaces any earlier filter for every later reader of that map.
			inputPayloadMetadata.getQueryParamMap().put("$filter", odataFilter);
			getRequestRow.setValue("$filter", odataFilter);
			getRequestRow.getStrategy().process(getRequestRow, inputPayloadMetadata, context);
		} catch (AppRegistryException ex) {
			asyncHandler.onError(inputPayloadMetadata.getHttpServletRequest(),
					inputPayloadMetadata.getHttpServletResponse(), new AppRegistryException(
							Opstatus.APP_REG_SERVICE_NOT_CONFIGURED_FOR_OPERATION,
							new Object[] { OperationEnum.get.name() }), context);
		} catch (Exception ex) {
			// Any other failure, including one thrown by the get strategy, goes to the handler
			// unchanged, so doGet itself does not throw.
			asyncHandler.onError(inputPayloadMetadata.getHttpServletRequest(),
					inputPayloadMetadata.getHttpServletResponse(), ex, context);
		}
	}

	/**
	 * Builds an OData filter from the primary key values present in the payload
	 * 
	 * @param jsonpayload
	 * @param primaryKeysList
	 * @return
	 */
	protected String getOdataFilterFromJsonPayload(JsonObject jsonpayload, List<String> primaryKeysList) {
		LOGGER.debug(" Inside getOdataFilterFromJsonPayload()");
		StringBuffer odataFilter = new StringBuffer();
		for (String primaryKey : primaryKeysList) {
			// The separator is added only when the payload contains the key and an earlier clause
			// exists, so missing keys leave no gap. For keys [id, code] and payload {"code":
			// "A1"}, the result is code eq 'A1'.
			if (jsonpayload.has(primaryKey) && odataFilter.length() != 0) {
				odataFilter.append(" and ");
			}
			JsonElement primaryKeyJson = jsonpayload.get(primaryKey);
			if (null != primaryKeyJson && !StringUtils.isEmpty(primaryKeyJson.getAsString())) {
				String primaryKeyAsString = primaryKeyJson.getAsString();
				// JSON string values are always quoted, and other values only when their text
				// holds a quote or whitespace; inner single quotes are doubled. For keys [id,
				// name] and {"id": 5, "name": "O'Neil"} this yields id eq 5 and name eq 'O''Neil'.
				primaryKeyAsString = (primaryKeyJson.isJsonPrimitive() && primaryKeyJson.getAsJsonPrimitive().isString())
						|| requiresQuoting(primaryKeyAsString)
						? "'" + primaryKeyAsString.replace("'", "''") + "'"
						: primaryKeyAsString;
				odataFilter.append(primaryKey).append(" eq ").append(primaryKeyAsString);
			}
		}
		return odataFilter.toString().trim();
	}

	/**
	 * Reports a single quote or any whitespace character, so a non-string value whose text is 12
	 * 34 is still written as '12 34'.
	 */
	private static boolean requiresQuoting(String value) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\'' || Character.isWhitespace(c)) {
				return true;
			}
		}
		return false;
	}

	private boolean checkIfPKIsAutogenerated(ObjectMetadata objectMetadata) {
		List<String> primaryKeysList = objectMetadata.getPrimaryKeys();
		boolean isPKAutogenerated = false;
		for (String key : primaryKeysList) {
			FieldMetadata fieldMetadata = (FieldMetadata) objectMetadata.getFieldMetadataMap().get(key);
			isPKAutogenerated = fieldMetadata.isAutoGenerated();
			if (isPKAutogenerated) {
				break;
			}
		}
		return isPKAutogenerated;
	}

	@Override
	public void performAction(Row requestRow, InputPayloadMetadata inputPayloadMetadata, Context parentContext) {
		LOGGER.debug(" Inside performAction()");
		RowMetadata rowMetadata = requestRow.getMetadata();
		ObjectMetadata objectMetadata = rowMetadata.getObjectMetadata();
		ConflictResolver conflictResolver = objectMetadata.getConflictResolver();
		GetAfterConflictResolver conflictRowUploadhandler = new GetAfterConflictResolver(this, inputPayloadMetadata,
				(RowUploadHandler) parentContext.getHandler(), requestRow);
		// The handler swap below happens in this new Context, not in the parent's, which stays
		// reachable under parentContext.
		Context context = new Context();
		context.put("handler", conflictRowUploadhandler);
		context.put("parentContext", parentContext);
		// A create on an object with any generated primary key skips the lookup and is processed
		// at once, with GetAfterConflictResolver as the context handler. The action name is
		// compared ignoring case.
		if (checkIfPKIsAutogenerated(objectMetadata) && OperationEnum.create.name().equalsIgnoreCase(rowMetadata.getAction())) {
			requestRow.getStrategy().process(requestRow, inputPayloadMetadata, context);
		} else {
			ConflictResolvingHandler resolvingHandler = new ConflictResolvingHandler(requestRow, inputPayloadMetadata,
					conflictResolver, conflictRowUploadhandler);
			// Otherwise the context handler is replaced by a ConflictResolvingHandler that wraps
			// the object's resolver and the GetAfterConflictResolver, and doGet reports its errors
			// to that same handler.
			context.put("handler", resolvingHandler);
			doGet(requestRow, inputPayloadMetadata, resolvingHandler, requestRow, context);
		}
	}
}
