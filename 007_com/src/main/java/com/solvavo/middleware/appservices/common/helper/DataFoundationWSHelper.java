/*
 * Runs one object-service request through the middleware data controller and reshapes its JSON
 * answer for the caller. execute loads the table metadata and has createDcr build a controller
 * request: the raw HTTP body in request passthrough, a JSON payload otherwise. It hands that
 * request to executeRequest and, unless response passthrough is on, rewrites a successful
 * middleware reply per operation (create, get, update, partialupdate or delete). executeRequest
 * stores the data controller from AppServicesServlet in a static field on every call before using
 * it. insertPk trims created records down to their keys, recursing through related entities.
 */
package com.solvavo.middleware.appservices.common.helper;

import com.google.gson.JsonObject;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.appservices.common.constants.OperationEnum;
import com.solvavo.middleware.appservices.common.dataaccess.dto.RelationshipDto;
import com.solvavo.middleware.appservices.common.dataaccess.dto.TableDto;
import com.solvavo.middleware.appservices.common.dataaccess.exception.DataAccessException;
import com.solvavo.middleware.appservices.common.factory.LocalMetadataDaoFactory;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.appservices.servlet.AppServicesServlet;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.controller.impl.DataControllerRequestHttpImpl;
import com.solvavo.middleware.controller.impl.DataControllerRequestJSONImpl;
import com.solvavo.middleware.convertions.ResultToJSON;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ControllerException;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.PassthroughUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public final class DataFoundationWSHelper {

	private static final Logger logger = Logger.getLogger(DataFoundationWSHelper.class);

	private static DataController controller;

	/**
	 * Returns a copy of a record that holds only its primary key fields, plus each related
	 * entity's array trimmed the same way using that entity's metadata. Example: keys [id],
	 * relationship orders with key oid, input {id:5, name:x, orders:[{oid:1, qty:2}]} gives {id:5,
	 * orders:[{oid:1}]}. With no key list the input comes back untouched and relationships are not
	 * visited.
	 */
	private static JSONObject insertPk(JSONObject inputJson, TableDto tableDto, AppVersion appVersion)
			throws JSONException, DataAccessException {

		JSONObject outputJson = new JSONObject();

		List<String> primaryKeys = tableDto.getPrimaryKey();
		if (primaryKeys != null && !primaryKeys.isEmpty()) {

			for (String primaryKey : primaryKeys) {
				//If primary key is not in result
				if (!inputJson.has(primaryKey)) {
					outputJson = inputJson;
					break;
				}
				outputJson.put(primaryKey, inputJson.get(primaryKey));
			}

			List<RelationshipDto> relationships = tableDto.getRelationshipList();
			if (relationships != null && !relationships.isEmpty()) {
				for (RelationshipDto relationshipDto : relationships) {

					String relatedEntity = relationshipDto.getRelatedEntity();
					if (inputJson.has(relatedEntity)) {
						JSONArray jsonArray = inputJson.getJSONArray(relatedEntity);

						// Metadata is looked up per relationship so the recursion uses the related
						// table's own keys.
						TableDto relatedTableDto = LocalMetadataDaoFactory.getLocalMetadataDao()
								.getLocalMetaDataObjectFields(appVersion, relatedEntity);

						JSONArray array = new JSONArray();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject record = insertPk(jsonArray.getJSONObject(i), relatedTableDto, appVersion);
							array.put(record);
						}
						outputJson.put(relatedEntity, array);
					}
				}
			}
		} else {
			outputJson = inputJson;
		}
		return outputJson;
	}

	public static Object execute(HttpServletRequest request, RequestData requestData, HttpServletResponse response)
			throws DataAccessException, JSONException, IOException {

		DataControllerRequest JSONdcr = null;
		Object result;
		Map<String, String[]> urlParams = request.getParameterMap();
		AppVersion appVersion = requestData.getAppVersion();
		String objectId = requestData.getObjectId();
		TableDto tableDto = LocalMetadataDaoFactory.getLocalMetadataDao().getLocalMetaDataObjectFields(appVersion,
				objectId);

		JSONdcr = createDcr(request, urlParams, requestData);

		String operationId = requestData.getOperationId();

		// Delete filters are applied only for JSON requests; the cast holds because createDcr
		// builds a DataControllerRequestJSONImpl whenever request passthrough is off. Only the
		// first $filter value is used.
		if (!requestData.getRequestPassThrough() && OperationEnum.delete.name().equals(operationId)) {
			String[] filters = urlParams.get("$filter");
			if (filters != null) {
				String exp = filters[0];
				ObjectServiceUtil.addFilterValues(exp, (DataControllerRequestJSONImpl) JSONdcr);
			}

		}
		result = executeRequest(JSONdcr, response, requestData);

		// With response passthrough the controller output is returned as is. It may be null after
		// executeRequest has written an error straight to the response.
		if (!requestData.getResponsePassThrough()) {
			// Non-passthrough results are JSON text: either the chunkedresults_json attribute or
			// an error Result converted by ResultToJSON.
			String jsonString = (String) result;
			logger.debug("response from middleware " + jsonString);
			JSONObject middlewareResponse = new JSONObject(jsonString);
			JSONObject outputResponse;
			boolean isStatus204 = (middlewareResponse.has("httpStatusCode")
					&& middlewareResponse.getInt("httpStatusCode") == 204);
			// Replies that carry errmsg are returned unchanged unless they report 204.
			if ((isStatus204) || !middlewareResponse.has("errmsg")) {
				if (OperationEnum.create.name().equals(operationId)) {

					JSONObject jsonRecord = null;
					// Create takes the first record under the object's name, or the whole reply
					// when that key is absent, and keeps only its keys.
					if (middlewareResponse.has(objectId)) {
						JSONArray jsonArray = middlewareResponse.getJSONArray(objectId);
						jsonRecord = jsonArray.getJSONObject(0);
					} else {
						jsonRecord = middlewareResponse;
					}

					outputResponse = insertPk(jsonRecord, tableDto, appVersion);
					ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);
				}

				else if (OperationEnum.get.name().equals(operationId)) {
					outputResponse = new JSONObject();

					// Get always answers with a records array, and a single object is wrapped in a
					// one-element array.
					if (middlewareResponse.has(objectId)) {
						Object middlewareResponseObject = middlewareResponse.get(objectId);
						if (middlewareResponseObject instanceof JSONArray) {
							outputResponse.put("records", middlewareResponseObject);
						} else {
							outputResponse.put("records",
									new JSONArray().put(middlewareResponseObject));
						}
					} else {
						// Without a record list the reply itself becomes the only record. Before
						// that, its httpStatusCode and opstatus are moved to the top level so they
						// are not repeated inside it.
						Object httpStatusCode = 200L;
						Object opStatus = 0;

						if (middlewareResponse.has("httpStatusCode")) {
							httpStatusCode = middlewareResponse.get("httpStatusCode");
							outputResponse.put("httpStatusCode", httpStatusCode);
							middlewareResponse.remove("httpStatusCode");
						}

						if (middlewareResponse.has("opstatus")) {
							opStatus = middlewareResponse.get("opstatus");
							outputResponse.put("opstatus", opStatus);
							middlewareResponse.remove("opstatus");
						}
						outputResponse.put("records", new JSONArray().put(middlewareResponse));

					}
					ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);
				}

				else if (OperationEnum.update.name().equals(operationId)) {
					outputResponse = new JSONObject();

					List<String> primaryKeys = tableDto.getPrimaryKey();
					// httpStatusCode must be present here. Jettison's getInt throws JSONException
					// when it is missing, and that exception propagates out of execute.
					boolean isEmptyResponse = (middlewareResponse.getInt("httpStatusCode") == 204);
					if (!isEmptyResponse) {
						// totalRecords is fixed at 1, and the key values are echoed from the
						// request parameters, not read from the reply.
						outputResponse.put("totalRecords", 1);
						if (middlewareResponse.has("updatedRecords")) {
							outputResponse.put("updatedRecords", middlewareResponse.getInt("updatedRecords"));
						}

						if (primaryKeys != null && !primaryKeys.isEmpty()) {
							for (String primaryKey : primaryKeys) {

								outputResponse.put(primaryKey, JSONdcr.getParameter(primaryKey));
							}
						}
						ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);
					} else {
						// A 204 reply is returned unchanged, with no totalRecords or key fields.
						outputResponse = middlewareResponse;
					}
				}
				else if (OperationEnum.partialupdate.name().equals(operationId)) {
					// Same shape as update: a 204 reply passes through, otherwise the count,
					// updatedRecords and request key values are returned.
					boolean isEmptyResponse = (middlewareResponse.getInt("httpStatusCode") == 204);
					if (!isEmptyResponse) {
						outputResponse = new JSONObject();
						outputResponse.put("totalRecords", 1);
						if (middlewareResponse.has("updatedRecords")) {
							outputResponse.put("updatedRecords",
								middlewareResponse.getInt("updatedRecords"));
						}
						List<String> primaryKeys = tableDto.getPrimaryKey();
						if (primaryKeys != null && !primaryKeys.isEmpty()) {
							for (String primaryKey : primaryKeys) {
								outputResponse.put(primaryKey, JSONdcr.getParameter(primaryKey));
							}
						}
						ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);
					} else {
						outputResponse = middlewareResponse;
					}
				}
				else if (OperationEnum.delete.name().equals(operationId)) {
					outputResponse = new JSONObject();

					List<String> primaryKeys = tableDto.getPrimaryKey();

					// Delete reports deletedRecords instead of updatedRecords. As with update, a
					// reply without httpStatusCode throws here.
					boolean isEmptyResponse = (middlewareResponse.getInt("httpStatusCode") == 204);
					if (!isEmptyResponse) {
						outputResponse.put("totalRecords", 1);
						if (middlewareResponse.has("deletedRecords")) {
							outputResponse.put("deletedRecords",
									middlewareResponse.getInt("deletedRecords"));
						}

						if (primaryKeys != null && !primaryKeys.isEmpty()) {
							for (String primaryKey : primaryKeys) {
								outputResponse.put(primaryKey, JSONdcr.getParameter(primaryKey));
							}
						}
						ObjectServiceUtil.addMiddlewareAttributes(middlewareResponse, outputResponse);
					} else {
						outputResponse = middlewareResponse;
					}
				} else {
					// Other operation ids get the middleware reply back unchanged.
					outputResponse = middlewareResponse;
				}
			} else {
				outputResponse = middlewareResponse;
			}
			result = outputResponse.toString();
		}
		return result;
	}

	/**
	 * Sends the request to the data controller and returns its chunkedresults_json attribute.
	 * Headers are first copied to the servlet response: all passthrough headers, or only the
	 * device headers otherwise. Controller failures become a JSON error result; with response
	 * passthrough they are written to the servlet response instead, and null is returned. Other
	 * exceptions are logged and rethrown as a DataAccessException with code 500004 unless
	 * passthrough is on, and a wrapped DataAccessException keeps its own code.
	 */
	public static Object executeRequest(DataControllerRequest dataControllerRequest, HttpServletResponse response,
			RequestData requestData) throws DataAccessException {
		Object result = null;
		DataControllerResponse dcResponse = null;
		Result results;
		try {
			controller = AppServicesServlet.getDataController();
			dcResponse = controller.processDataRequest(dataControllerRequest);

			if (requestData.getResponsePassThrough()) {
				PassthroughUtils.addResponseHeadersToServletResponse(response, dcResponse);
			} else {
				MiddlewareUtils.addResponseHeaders(response, dcResponse.getDeviceHeaders());
			}
			result = dcResponse.getAttribute("chunkedresults_json");
		} catch (ControllerException ex) {
			if (requestData.getResponsePassThrough()) {
				// dcResponse is still null here when processDataRequest itself threw.
				PassthroughUtils.updatePassThroughErrorResponse(response, dcResponse, ex);
			} else {
				results = new Result();
				ExceptionUtil.addErrorAttributes(results, ex);
				result = ResultToJSON.convert(results, null);
			}
		} catch (ControllerInitializationException ex) {
			if (requestData.getResponsePassThrough()) {
				PassthroughUtils.updatePassThroughErrorResponse(response, dcResponse, ex);
			} else {
				results = new Result();
				ExceptionUtil.addErrorAttributes(results, ex);
				result = ResultToJSON.convert(results, null);
			}
		} catch (Exception ex) {
			if (!requestData.getResponsePassThrough()) {
				logger.error("error occured in executeRequest", ex);
				throw new DataAccessException(ex, 500004,
						"Error occurred in middleware while processing request");
			} else {
				PassthroughUtils.updatePassThroughErrorResponse(response, dcResponse, ex);
			}
		}
		return result;
	}

	/**
	 * Builds the controller request. In request passthrough this is an HTTP-backed request
	 * carrying the raw body stream; otherwise it is a JSON request from the parsed jsondata
	 * payload, with the first value of every URL parameter copied in. Both kinds then get
	 * objectID, appID, serviceID, the query map, a channel and the API version header.
	 */
	private static DataControllerRequest createDcr(HttpServletRequest request, Map<String, String[]> urlParams,
			RequestData requestData) throws IOException {
		String objectServiceName = requestData.getAppId();
		String objectId = requestData.getObjectId();
		String serviceId = requestData.getServiceId();
		boolean requestPassThrough = requestData.getRequestPassThrough();
		String channel = request.getParameter("channel");
		DataControllerRequest dcr;

		if (requestPassThrough) {
			dcr = new DataControllerRequestHttpImpl(request, null);
			dcr.setAttribute("passThruHttpEntity", request.getInputStream());
		} else {

			JsonObject payload = (JsonObject) requestData.getParam("jsondata");
			dcr = new DataControllerRequestJSONImpl(payload, request);
			dcr.setAttribute("queryparams", requestData.getQueryParamMap());
			Set<String> keys = urlParams.keySet();
			for (String key : keys) {
				
				// Only the first value of a repeated parameter is kept, e.g. ?a=1&a=2 sends a=1.
				dcr.addRequestParam_(key, urlParams.get(key)[0]);
			}

		}
		dcr.addRequestParam_("objectID", objectId);
		dcr.addRequestParam_("appID", objectServiceName);
		dcr.addRequestParam_("serviceID", serviceId);

		dcr.setAttribute("kqueryparams", requestData.getQueryParamMap());
		// A missing or blank channel, such as " ", defaults to rc.
		dcr.addRequestParam_("channel", channel != null && !channel.trim().isEmpty() ? channel : "rc");
		dcr.getHeaderMap().put("X-Kony-API-Version", requestData.getAppVersion().getVersion());

		return dcr;
	}

	private DataFoundationWSHelper() {
	}

}
