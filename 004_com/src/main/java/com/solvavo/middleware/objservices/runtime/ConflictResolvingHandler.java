/*
 * Checks a client's row change against the backend's current record and either applies it or
 * resolves the conflict. onSuccess picks a detector by the request row's operation id (create,
 * update or delete). It classifies the backend result as missing, soft-deleted or present. With no
 * conflict, the row's own strategy processes the row; otherwise the conflict is counted in the
 * request's metrics and sent to the matching ConflictResolver method. Errors, failures and
 * exceptions thrown during this work are forwarded to the wrapped GetAfterConflictResolver, which
 * is also placed in the context under "handler".
 */
package com.solvavo.middleware.objservices.runtime;

import static com.wellato.mobilefabric.temenos.Logger.T;

import com.google.gson.JsonObject;
import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.servlet.RowUploadHandler;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.objservices.runtime.metadata.ObjectMetadata;
import com.solvavo.middleware.objservices.runtime.metadata.SoftDeleteFieldObject;
import com.solvavo.middleware.request.builder.GetAfterConflictResolver;
import com.solvavo.middleware.request.builder.InputPayloadMetadata;
import com.solvavo.middleware.request.builder.Row;
import com.temenos.tracer.TemnSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConflictResolvingHandler implements RowUploadHandler {

	private static final Logger LOGGER = Logger.getLogger(ConflictResolvingHandler.class);
	/**
	 * Built once and shared by every instance; only the create, update and delete operation ids
	 * have a detector.
	 */
	private static final Map<String, ConflictDetector> CONFLICT_DETECTORS = initConflictMap();

	/**
	 * The client-side row being uploaded; its metadata supplies both the operation id and the
	 * soft-delete settings.
	 */
	private final Row requestRow;
	private final ConflictResolver conflictResolver;
	private final InputPayloadMetadata inputPayloadMetadata;
	/**
	 * Delegate that receives every error and failure and is exposed to later processing through
	 * the context.
	 */
	private final GetAfterConflictResolver rowUploadHandler;

	public ConflictResolvingHandler(Row requestRow, InputPayloadMetadata inputPayloadMetadata,
			ConflictResolver conflictResolver, GetAfterConflictResolver rowUploadHandler) {
		this.requestRow = requestRow;
		this.inputPayloadMetadata = inputPayloadMetadata;
		this.conflictResolver = conflictResolver;
		this.rowUploadHandler = rowUploadHandler;
	}

	/**
	 * An empty JSON object in the result means the backend has no record, and an empty checksum is
	 * passed. Otherwise the server checksum comes from the result's metadata.
	 */
	private ConflictHolder conflictDetector(ConflictDetector detector, Row result) {
		JsonObject responseJsonOnGet = result.getJsonElement().getAsJsonObject();

		ConflictHolder conflictHolder = null;
		if (responseJsonOnGet.entrySet().isEmpty()) {
			conflictHolder = detector.detectIfBackendHasNoRecord("", requestRow);
		} else {
			String serverCheckSum = result.getMetadata().getCheckSum();
			// A soft-deleted record is checked first, so it is never treated as a plain existing
			// record.
			if (checkIfJsonObjectHasSoftDeleteFieldSet(responseJsonOnGet)) {
				conflictHolder = detector.detectIfBackendHasRecordWithSoftDeleteSet(serverCheckSum, requestRow);
			} else {
				conflictHolder = detector.detectIfBackendHasRecord(serverCheckSum, requestRow);
			}
		}
		return conflictHolder;
	}

	/**
	 * Each conflict type maps to exactly one resolver method, which also gets the soft-delete
	 * flag. NONE and any unlisted type do nothing.
	 */
	private void conflictsResolver(ConflictHolder conflictHolder, Row result, Context context) {
		switch (conflictHolder.getConflictType()) {
		case NONE:
			break;
		case CLIENT_CREATE_SERVER_EXISTS:
			conflictResolver.resolveClientCreateServerExists(requestRow, result, inputPayloadMetadata, context,
					conflictHolder.isBackendRecordSoftDeleted());
			break;
		case CLIENT_UPDATE_SERVER_UPDATE:
			conflictResolver.resolveClientUpdateServerUpdate(requestRow, result, inputPayloadMetadata, context,
					conflictHolder.isBackendRecordSoftDeleted());
			break;
		case CLIENT_UPDATE_SERVER_DELETE:
			conflictResolver.resolveClientUpdateServerDelete(requestRow, result, inputPayloadMetadata, context,
					conflictHolder.isBackendRecordSoftDeleted());
			break;
		case CLIENT_DELETE_SERVER_UPDATE:
			conflictResolver.resolveClientDeleteServerUpdate(requestRow, result, inputPayloadMetadata, context,
					conflictHolder.isBackendRecordSoftDeleted());
			break;
		case CLIENT_DELETE_SERVER_DELETE:
			conflictResolver.resolveClientDeleteServerDelete(requestRow, result, inputPayloadMetadata, context,
					conflictHolder.isBackendRecordSoftDeleted());
			break;
		default:
			break;
		}
	}

	/**
	 * Returns false when the object has no soft-delete field configured or when the result lacks
	 * that field or holds null in it.
	 */
	protected boolean checkIfJsonObjectHasSoftDeleteFieldSet(JsonObject resultJson) {
		ObjectMetadata objMetadata = this.requestRow.getMetadata().getObjectMetadata();
		SoftDeleteFieldObject softDeleteObject = objMetadata.getSoftDeleteFieldObj();

		if (softDeleteObject != null) {
			String softDeleteField = softDeleteObject.getSoftDeleteFieldName();
			return resultJson.has(softDeleteField) && !resultJson.get(softDeleteField).isJsonNull()
					&& isRowDeleted(softDeleteObject, resultJson.get(softDeleteField).getAsString());
		}

		return false;
	}

	/**
	 * When a deleted value is configured, the row counts as deleted only on an exact match with
	 * it. Otherwise any value other than the active value counts as deleted. For example, with
	 * active value "1" and no deleted value, a field holding "0" is deleted.
	 */
	protected boolean isRowDeleted(SoftDeleteFieldObject softDeleteObject, String softDeleteFieldValue) {
		return softDeleteObject.getDeletedValue() != null ? softDeleteObject.getDeletedValue().equals(softDeleteFieldValue)
				: !softDeleteObject.getActiveValue().equals(softDeleteFieldValue);
	}

	@Override
	public void onSuccess(HttpServletRequest request, HttpServletResponse response, Row result, Context context) {
		Optional<TemnSpan> span = Tracer.createSpan(getClass(), "onSuccess");
		try {
			// The key is the operation id string, matching the enum toString keys used in
			// initConflictMap.
			ConflictDetector detector = CONFLICT_DETECTORS.get(this.requestRow.getMetadata().getOperationId());
			ConflictHolder conflictHolder = conflictDetector(detector, result);
			// The delegate is stored before either branch runs, so the strategy and the resolver
			// both run with it already in the context.
			context.put("handler", rowUploadHandler);
			if (ConflictType.NONE == conflictHolder.getConflictType()) {
				LOGGER.D().debugLog(T, "no conflict");
				this.requestRow.getStrategy().process(this.requestRow, inputPayloadMetadata, context);
			} else {
				LOGGER.D().debugLog(T, "conflict has occured");
				// Adds one to the cnfcnt counter for each conflicting row, using the MetricsBean
				// stored as the metricsBean request attribute.
				MetricsBean metricsBean = (MetricsBean) request.getAttribute("metricsBean");
				metricsBean.incrementParamValue("cnfcnt", 1L);
				conflictsResolver(conflictHolder, result, context);
			}
		} catch (Exception ex) {
			LOGGER.E().errorLog(T, "Error while resolving conflicts", ex);
			rowUploadHandler.onError(request, response, ex, context);
		} finally {
			// Stopping the span in finally closes it on both the normal and the exception path.
			Tracer.stopSpan(span);
		}
	}

	@Override
	public void onError(HttpServletRequest request, HttpServletResponse response, Exception exception,
			Context context) {
		Optional<TemnSpan> span = Tracer.createSpan(getClass(), "onError");
		// Errors and failures skip conflict detection entirely and only forward to the delegate
		// inside a tracing span.
		this.rowUploadHandler.onError(request, response, exception, context);
		Tracer.stopSpan(span);
	}

	@Override
	public void onFailure(HttpServletRequest request, HttpServletResponse response, Row result, Context context) {
		Optional<TemnSpan> span = Tracer.createSpan(getClass(), "onFailure");
		this.rowUploadHandler.onFailure(request, response, result, context);
		Tracer.stopSpan(span);
	}

	private static Map<String, ConflictDetector> initConflictMap() {
		Map<String, ConflictDetector> map = new HashMap<>();
		map.put(OperationEnum.create.toString(), new CreateConflictDetector());
		map.put(OperationEnum.update.toString(), new UpdateConflictDetector());
		map.put(OperationEnum.delete.toString(), new DeleteConflictDetector());
		return map;
	}
}
