/*
 * Turns REST-style create, read, update and delete calls into middleware data-controller requests,
 * then reshapes the middleware's JSON reply into a small response object. Each public method asks
 * the builder from IQueryBuilderFactory for query DTOs and uses only the first one. It wraps that
 * DTO's JSON via createJsonDcr, adds extra input, and runs it through executeRequest.
 * executeRequest stores the controller from AppServicesServlet in a static field and returns the
 * "chunkedresults_json" attribute. Bad payloads, unexpected replies and empty query lists each
 * become a DataAccessException with its own code.
 */
package com.wellato.foundation.common.helper;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.foundation.common.dataaccess.dto.ColumnValueDto;
import com.wellato.foundation.common.dataaccess.dto.DeleteQueryDto;
import com.wellato.foundation.common.dataaccess.dto.InsertQueryDto;
import com.wellato.foundation.common.dataaccess.dto.QueryDto;
import com.wellato.foundation.common.dataaccess.dto.SelectQueryDto;
import com.wellato.foundation.common.dataaccess.dto.UpdateDto;
import com.wellato.foundation.common.dataaccess.dto.UpdateQueryDto;
import com.wellato.foundation.common.dataaccess.exception.DataAccessException;
import com.wellato.foundation.common.dataaccess.exception.DataAccessExceptionCode;
import com.wellato.foundation.common.factory.IQueryBuilderFactory;
import com.wellato.foundation.common.model.SFLoggingContext;
import com.wellato.foundation.common.query.IQueryBuilder;
import com.wellato.foundation.common.util.AfnUtil;
import com.wellato.foundation.servlet.AppServicesServlet;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.controller.impl.DataControllerRequestJSONImpl;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.PathSegment;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class DataFoundationWSHelper {

	private static final Logger logger = Logger.getLogger(DataFoundationWSHelper.class);
	/**
	 * Reassigned from AppServicesServlet on every executeRequest call and read only there, so it
	 * holds whichever controller the latest call fetched; all threads share it.
	 */
	private static DataController controller;

	/**
	 * Needs pathParts to have at least two entries, passed as the builder's first and second
	 * arguments, and a payload with a "columnValueDto" array. Returns a JSON string holding
	 * "recordId" plus the attributes AfnUtil.addMiddlewareAttributes adds.
	 */
	public static String createRecord(HttpServletRequest request, HttpServletResponse response, String[] pathParts,
			JSONObject payload, SFLoggingContext sfLoggingContext) throws DataAccessException {
		String json = null;
		List<ColumnValueDto> columnValueDtos = null;
		JSONArray columnValueDtoJsonArray = null;
		try {
			// getJSONArray throws JSONException when the key is missing or not an array; that is
			// reported as an invalid payload rather than a query error.
			columnValueDtoJsonArray = payload.getJSONArray("columnValueDto");
			columnValueDtos = getColumnValueDtos(columnValueDtoJsonArray);
		} catch (JSONException e) {
			logger.error("Error occured in createRecord, invalid payload for create record", e);
			throw new DataAccessException(e, DataAccessExceptionCode.CD_INVALID_JSON_PAYLOAD,
					DataAccessExceptionCode.MSG_INVALID_JSON_PAYLOAD, null);
		}

		// The builder API takes an array, so the list is copied; an empty payload array yields a
		// zero-length array here.
		ColumnValueDto[] columnValueDtoArray = columnValueDtos.toArray(new ColumnValueDto[columnValueDtos.size()]);

		IQueryBuilder builder = IQueryBuilderFactory.getiQueryBuilder();
		List<InsertQueryDto> insertQueries = builder.createInsertQuery(pathParts[0], pathParts[1], columnValueDtoArray,
				sfLoggingContext);

		// Only the first insert query is sent; any others the builder returns are ignored. A null
		// or empty list skips to the query-error throw below.
		if (null !=insertQueries && insertQueries.size() > 0) {
			InsertQueryDto queryDto = insertQueries.get(0);

			/**
			 * Create a DataControllerRequest object instance , which conatins the payload 
			 * and ProcessingService name to be invoked
			 */
			DataControllerRequestJSONImpl JSONdcr = createJsonDcr(request, queryDto);

			/**
			 * Append payload to main JSon object for getting all input as part JSON.
			 */
			addNestedChild(JSONdcr, payload, "columnValueDto");

			/**
			 * Execute Request with the above DataControllerRequest Object
			 */
			json = executeRequest(JSONdcr, sfLoggingContext);

			// The primary key name picks the id out of the first returned row. For example, base
			// table "account" with key "id" and reply {"account":[{"id":"42"}]} gives
			// {"recordId":"42"}.
			String primaryKey = queryDto.getBaseTable().getPrimaryKeyName();
			JSONObject outputResponse = new JSONObject();

			try {
				JSONObject middlewareResponse = new JSONObject(json);
				JSONArray jsonArray = middlewareResponse.getJSONArray(queryDto.getBaseTable().getName());
				// An empty result array makes getJSONObject(0) throw, which surfaces as an invalid
				// output format.
				JSONObject jsonRecord = jsonArray.getJSONObject(0);
				outputResponse.put("recordId", jsonRecord.get(primaryKey));
				AfnUtil.addMiddlewareAttributes(outputResponse);
				return outputResponse.toString();
			} catch (JSONException e) {
				logger.error("error ocured in create records ,response is not a expected json", e);
				throw new DataAccessException(e, DataAccessExceptionCode.CD_INVALID_OUTPUT_FORMAT,
						DataAccessExceptionCode.MSG_INVALID_OUTPUT_FORMAT, null);
			}
		}

		// Reached only when the builder returned null or no insert queries; the service id from
		// the logging context is attached here, unlike the payload and output errors.
		logger.error("Error occured in createRecord,  while processing selectqueries");
		throw new DataAccessException(DataAccessExceptionCode.CD_QUERY_ERROR, DataAccessExceptionCode.MSG_QUERY_ERROR,
				sfLoggingContext.getServiceId());

	}

	/**
	 * Builds the middleware request whose body is the DTO's JSON, then adds appID and serviceID
	 * from the DTO and a fixed channel value "rc".
	 */
	private static DataControllerRequestJSONImpl createJsonDcr(HttpServletRequest request, QueryDto queryDto) {
		DataControllerRequestJSONImpl dcr = new DataControllerRequestJSONImpl(queryDto.toJson(), request);
		dcr.addRequestParam_("appID", queryDto.getAppId());
		dcr.addRequestParam_("serviceID", queryDto.getServiceId());
		dcr.addRequestParam_("channel", "rc");
		return dcr;
	}

	/**
	 * Copies the caller's extra top-level payload fields into the request JSON, leaving out the
	 * entry the query builder already consumed. For example, {"columnValueDto":[...],"tenant":"x"}
	 * adds only "tenant".
	 */
	private static void addNestedChild(DataControllerRequestJSONImpl JSONdcr, JSONObject payload,
			String columnValuesEntry) {
		JsonParser parser = new JsonParser();
		// The payload is re-parsed with Gson because the request's JSON object is a Gson tree; the
		// cast holds because a JSONObject always serialises to a JSON object.
		JsonObject jsonObject = (JsonObject) parser.parse(payload.toString());
		jsonObject.remove(columnValuesEntry);
		for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
			JSONdcr.getJsonObject().add(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Only the first value of each multi-valued URL parameter is forwarded; for ?a=1&a=2 the
	 * request gets a=1. The OData query built from the same parameters is added after them.
	 */
	private static void addGetInput(Map<String, String[]> urlParams, SelectQueryDto selectQueryDto,
			DataControllerRequestJSONImpl JSONdcr) {

		for (String key : urlParams.keySet()) {
			JSONdcr.addRequestParam_(key, urlParams.get(key)[0]);
		}

		JSONdcr.addRequestParam_("odata", selectQueryDto.getoDataQuery());

	}

	/**
	 * Serialises the jettison array to text and lets Jackson map it to ColumnValueDto objects, so
	 * field names in the payload must match what Jackson expects for that class. An empty array
	 * gives an empty list.
	 */
	private static List<ColumnValueDto> getColumnValueDtos(JSONArray columnValueDtoJsonArray)
			throws DataAccessException {
		List<ColumnValueDto> columnValueDtos;
		try {
			columnValueDtos = new ObjectMapper().readValue(columnValueDtoJsonArray.toString(),
					new TypeReference<List<ColumnValueDto>>() {
					});
		} catch (JsonParseException e) {
			// JsonParseException and JsonMappingException are both IOException subclasses; they
			// are caught first only so the log names the cause. All three paths throw the same
			// invalid-payload code.
			logger.error("JsonParseException occured in getColumnValueDtos", e);
			throw new DataAccessException(e, DataAccessExceptionCode.CD_INVALID_JSON_PAYLOAD,
					DataAccessExceptionCode.MSG_INVALID_JSON_PAYLOAD, null);

		} catch (JsonMappingException e) {
			logger.error("JsonMappingException occured in getColumnValueDtos", e);
			throw new DataAccessException(e, DataAccessExceptionCode.CD_INVALID_JSON_PAYLOAD,
					DataAccessExceptionCode.MSG_INVALID_JSON_PAYLOAD, null);

		} catch (IOException e) {

			logger.error("IOException occured in getColumnValueDtos", e);
			throw new DataAccessException(e, DataAccessExceptionCode.CD_INVALID_JSON_PAYLOAD,
					DataAccessExceptionCode.MSG_INVALID_JSON_PAYLOAD, null);
		}
		return columnValueDtos;
	}

	/**
	 * The builder derives the table and filters from the path segments and URL parameters. The
	 * reply's array for the first table is returned wrapped as {"records":[...]}.
	 */
	public static String getRecord(HttpServletRequest request, HttpServletResponse response,
			List<PathSegment> pathSegments, Map<String, String[]> urlParams, SFLoggingContext sfLoggingContext)
			throws DataAccessException {
		String json = null;
		List<SelectQueryDto> selectQueriesDto = null;
		IQueryBuilder builder = IQueryBuilderFactory.getiQueryBuilder();

		selectQueriesDto = builder.createSelectQuery(urlParams, pathSegments, sfLoggingContext);

		if (null !=selectQueriesDto && selectQueriesDto.size() > 0) {
			SelectQueryDto queryDto = selectQueriesDto.get(0);

			/**
			 * Create a DataControllerRequest object instance , which conatins the payload and ProcessingService name to be invoked
			 */
			DataControllerRequestJSONImpl JSONdcr = createJsonDcr(request, queryDto);

			/**
			 * Set URL parameters and oData query to DataControllerRequest Object
			 */
			addGetInput(urlParams, queryDto, JSONdcr);

			/**
			 * Execute Request with the above DataControllerRequest Object
			 */
			json = executeRequest(JSONdcr, sfLoggingContext);
			// The first table's name is the key under which the middleware returns rows, so it
			// must match the reply's top-level field.
			String tableName = queryDto.getTables().get(0).getName();

			try {
				JSONObject jsonResponse = new JSONObject(json);
				JSONObject records = new JSONObject();
				// A reply without an array under that table name throws JSONException and is
				// reported as an invalid output format.
				records.put("records", jsonResponse.getJSONArray(tableName));
				AfnUtil.addMiddlewareAttributes(records);
				return records.toString();
			} catch (JSONException e) {
				logger.error("error ocured in get records ,response is not a expected json", e);
				throw new DataAccessException(e, DataAccessExceptionCode.CD_INVALID_OUTPUT_FORMAT,
						DataAccessExceptionCode.MSG_INVALID_OUTPUT_FORMAT, null);
			}
		}
		logger.error("Error occured in getRecord, while processing selectqueries");
		throw new DataAccessException(DataAccessExceptionCode.CD_QUERY_ERROR, DataAccessExceptionCode.MSG_QUERY_ERROR,
				sfLoggingContext.getServiceId());
	}

	/**
	 * Expects a payload shaped {"updateDto":{"criteria":"...","columnValues":[...]}}; a missing
	 * key or wrong type throws JSONException, mapped to an invalid payload. pathParts needs at
	 * least two entries.
	 */
	public static String updateRecord(HttpServletRequest request, HttpServletResponse response, String[] pathParts,
			JSONObject payload, SFLoggingContext sfLoggingContext) throws DataAccessException {

		String json = null;
		String criteria;
		List<ColumnValueDto> columnValueDtos;

		try {
			JSONObject updateDto = payload.getJSONObject("updateDto");
			criteria = updateDto.getString("criteria");
			JSONArray jsonArray = updateDto.getJSONArray("columnValues");
			columnValueDtos = getColumnValueDtos(jsonArray);
		} catch (JSONException e) {
			logger.error("Error occured in updateRecord,invalid payload for update record", e);
			throw new DataAccessException(e, DataAccessExceptionCode.CD_INVALID_JSON_PAYLOAD,
					DataAccessExceptionCode.MSG_INVALID_JSON_PAYLOAD, null);

		}
		ColumnValueDto[] columnValueDtoArray = columnValueDtos.toArray(new ColumnValueDto[columnValueDtos.size()]);

		// Combines the criteria string and column values into the single DTO the update builder
		// takes.
		UpdateDto upDto = new UpdateDto();
		upDto.setCriteria(criteria);
		upDto.setColumnValue(columnValueDtoArray);

		IQueryBuilder builder = IQueryBuilderFactory.getiQueryBuilder();
		List<UpdateQueryDto> updateDtos = builder.createUpdateQuery(pathParts[0], pathParts[1], upDto,
				sfLoggingContext);

		// As with insert, only the first update query runs; a null or empty list falls through to
		// the query error.
		if (null !=updateDtos && updateDtos.size() > 0) {

			UpdateQueryDto updateQueryDto = updateDtos.get(0);
			// Read before the request is built; later it names the request parameter whose value
			// is reported as the updated id.
			String primaryKey = updateQueryDto.getBaseTable().getPrimaryKeyName();

			/**
			 * Create a DataControllerRequest object instance , which conatins the payload and ProcessingService name to be invoked
			 */
			DataControllerRequestJSONImpl JSONdcr = createJsonDcr(request, updateQueryDto);

			/**
			 * Append payload to main JSon object for getting all input as part JSON.
			 */
			addNestedChild(JSONdcr, payload, "updateDto");

			// "updateDto" was removed from the copied payload just before this, since its content
			// already travels inside the query DTO's JSON.
			json = executeRequest(JSONdcr, sfLoggingContext);

			JSONObject outputResponse = new JSONObject();

			try {
				JSONObject middlewareResponse = new JSONObject(json);
				// totalRecords is fixed at 1, while updatedRecords comes from the middleware's
				// integer "results". A missing or non-numeric "results" throws JSONException,
				// reported as an invalid output format.
				outputResponse.put("totalRecords", 1);
				outputResponse.put("updatedRecords", middlewareResponse.getInt("results"));
				outputResponse.put("updatedRecordId", JSONdcr.getParameter(primaryKey));
				AfnUtil.addMiddlewareAttributes(outputResponse);
				return outputResponse.toString();
			} catch (JSONException e) {
				logger.error("error ocured in update records ,response is not a expected json", e);
				throw new DataAccessException(e, DataAccessExceptionCode.CD_INVALID_OUTPUT_FORMAT,
						DataAccessExceptionCode.MSG_INVALID_OUTPUT_FORMAT, null);
			}
		}

		logger.error("Error occured in updateRecord, while processing updatequeries");
		throw new DataAccessException(DataAccessExceptionCode.CD_QUERY_ERROR, DataAccessExceptionCode.MSG_QUERY_ERROR,
				sfLoggingContext.getServiceId());
	}

	/**
	 * Takes no payload; the raw URL parameter map goes to the delete builder together with the two
	 * path parts, so pathParts needs at least two entries.
	 */
	public static String deleteRecord(HttpServletRequest request, HttpServletResponse response, String[] pathParts,
			Map urlParams, SFLoggingContext sfLoggingContext) throws DataAccessException {

		String json = null;
		List<DeleteQueryDto> deleteDtos = null;
		IQueryBuilder builder = IQueryBuilderFactory.getiQueryBuilder();
		deleteDtos = builder.createDeleteQuery(pathParts[0], urlParams, pathParts[1], sfLoggingContext);

		if (null !=deleteDtos && deleteDtos.size() > 0) {
			DeleteQueryDto deleteQueryDto = deleteDtos.get(0);

			// The key name is used after execution to read the deleted record's id from the
			// request's parameters, not from the middleware reply.
			String primaryKey = deleteQueryDto.getBaseTable().getPrimaryKeyName();
			/**
			 * Create a DataControllerRequest object instance , which conatins the payload and ProcessingService name to be invoked
			 */
			DataControllerRequestJSONImpl JSONdcr = createJsonDcr(request, deleteQueryDto);

			/**
			 * Execute Request with the above DataControllerRequest Object
			 */
			json = executeRequest(JSONdcr, sfLoggingContext);

			JSONObject outputResponse = new JSONObject();

			try {
				JSONObject middlewareResponse = new JSONObject(json);
				outputResponse.put("totalRecords", 1);
				// Mirrors the update response: totalRecords is always 1, and deletedRecords is the
				// middleware's "results" count.
				outputResponse.put("deletedRecords", middlewareResponse.getInt("results"));
				outputResponse.put("deletedRecordId", JSONdcr.getParameter(primaryKey));
				AfnUtil.addMiddlewareAttributes(outputResponse);
				return outputResponse.toString();
			} catch (JSONException e) {
				logger.error("error ocured in delete records ,response is not a expected json", e);
				throw new DataAccessException(e, DataAccessExceptionCode.CD_INVALID_OUTPUT_FORMAT,
						DataAccessExceptionCode.MSG_INVALID_OUTPUT_FORMAT, null);
			}

		}

		logger.error("Error occured in  deleteRecord, while processing deletequeries");
		throw new DataAccessException(DataAccessExceptionCode.CD_QUERY_ERROR, DataAccessExceptionCode.MSG_QUERY_ERROR,
				sfLoggingContext.getServiceId());

	}

	/**
	 * Runs one request through the servlet's data controller and returns the raw result JSON text
	 * that the callers then parse.
	 */
	private static String executeRequest(DataControllerRequest dataControllerRequest,
			SFLoggingContext sfLoggingContext) throws DataAccessException {
		try {

			/**
			 * Obtain controller instance.
			 */
			controller = AppServicesServlet.getDataController();

			/**
			 * Invoke {@link DataController#processDataRequest} method for executing given call.
			 */
			DataControllerResponse dcResponse = controller.processDataRequest(dataControllerRequest);

			/**
			 * Get result JSON from {@link DataController}
			 */
			String result = (String) dcResponse.getAttribute("chunkedresults_json");

			// Its return value is not used.
			AfnUtil.isMiddlewareError(result);
			return result;

		} catch (DataAccessException dae) {
			// A DataAccessException raised inside the try is rethrown as is, so its own code
			// survives. Only other exceptions are wrapped as middleware errors with the service
			// id.
			throw dae;
		} catch (Exception ex) {
			logger.error("error occured in executeRequest", ex);
			throw new DataAccessException(ex, DataAccessExceptionCode.CD_MIDDLEWARE_ERROR,
					DataAccessExceptionCode.MSG_MIDDLEWARE_ERROR, sfLoggingContext.getServiceId());
		}
	}

}
