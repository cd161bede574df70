/*
 * Turns a backend's raw JSON body into the middleware Result. After the base handler runs, the
 * body is checked for blankness and a leading brace or bracket, then parsed into a JSONObject or
 * JSONArray. The parsed document is mapped onto the service's configured output params, records
 * and datasets through JsonParseUtils, and opstatus, errmsg and httpStatusCode are added last.
 * JSON path and parse errors during mapping become opstatus and errmsg params, while a bad first
 * character, a malformed body or other failures are thrown as ConnectorException.
 */
package com.solvavo.middleware.connectors.json;

import com.solvavo.middleware.connectors.io.BaseOutputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONOutputHandler extends BaseOutputHandler {

	/** Logger for this JSON Connector */
	private static final Logger logger = Logger.getLogger(JSONOutputHandler.class);

	private static final String INT_CONST = "int";
	private static final String OPSTATUS = "opstatus";
	private static final String HTTP_STATUS_CODE = "httpStatusCode";
	private static final String STRING_CONST = "string";
	private static final String ERR_MSG = "errmsg";

	@Override
	public void processOutput(Service service, DataControllerRequest request, DataControllerResponse response,
			Result result) throws ConnectorException {

		/* first call the parent func */
		String responseStr = response.getResponse();
		super.processOutput(service, request, response, result);

		// A null, empty or whitespace-only body goes to handleEmptyResponse and nothing is parsed,
		// e.g. "  " with status 204 yields opstatus 0.
		if ((responseStr == null) || (responseStr.trim().length() == 0)) {
			handleEmptyResponse(response, result);
			return;
		}

		String serviceId = service.getId();
		// The prefix test runs on the untrimmed string, so a body such as " {...}" with leading
		// whitespace is rejected with code 5001.
		if ((responseStr.startsWith("{") ) || (responseStr.startsWith("["))) {
		}
		else {
			// The raw body is left out of the log when the service has secure params.
			logger.error("Invalid JSON Response from Service: " + serviceId + (MiddlewareUtils.isSecureParamsPresent(service) ? "" : " " + responseStr));
			throw new ConnectorException("JsonConnector","5001",response.getStatusCode(), "Invalid JSON Response: response is not starting with { or [ for " + serviceId);
		}
		Object jsonDocument = null;
		try {
			jsonDocument = createJSONObject(responseStr);
		} catch (JSONException e) {
			logger.error("Malformed Json Response from Server  " + e.toString() + " for the service "
					+ service.getId());
			throw new ConnectorException("JsonConnector","5002","Malformed Json Response for " + serviceId,e);
		}

		try {

			List<com.solvavo.middleware.registry.vo.Param> params = service.getServiceOutput().getParams();
			List<com.solvavo.middleware.registry.vo.Record> records = service.getServiceOutput().getRecords();
			// Params are filled only when some are configured, but fillRecords is called even for
			// an empty record list.
			if(params.size() > 0){
				JsonParseUtils.fillParams(params, jsonDocument, result, request);
			}
			JsonParseUtils.fillRecords(records, jsonDocument, result);
			List<com.solvavo.middleware.registry.vo.Dataset> datasets = service.getServiceOutput().getDatasets();
			if(datasets.size() > 0){
				List<com.solvavo.middleware.dataobject.Dataset> datasetList = JsonParseUtils.constructResult(
						datasets, jsonDocument);
				if (datasetList != null && datasetList.size() > 0) {
					result.addAllDatasets(datasetList);
				}
			}

			Object opstatus = request.getAttribute(OPSTATUS);
			// opstatus defaults to "0" unless an earlier step stored one on the request as a
			// String attribute.
			result.addParam(new com.solvavo.middleware.dataobject.Param(OPSTATUS, opstatus != null ? (String)opstatus : "0", INT_CONST));
			com.solvavo.middleware.dataobject.Param errmsgParam = result.getParamByName(ERR_MSG);
			// An empty errmsg is dropped; the local variable still holds it, so the next test sees
			// its "" value and lets a request errmsg take its place.
			if (errmsgParam != null && "".equals(errmsgParam.getValue())) {
				result.removeParam(errmsgParam);
			}
			if ((request.getAttribute(ERR_MSG) != null)
					&& (errmsgParam == null || "".equals(errmsgParam.getValue()))) {
				result.addParam(new com.solvavo.middleware.dataobject.Param(ERR_MSG, (String)request.getAttribute(ERR_MSG), STRING_CONST));
			}
		} catch (XPathExpressionException xe) {
			// Path errors do not stop the call: opstatus becomes 5008 and httpStatusCode is still
			// added below.
			MiddlewareUtils.maskTrace("5008", "Error parsing the JSON path.", xe);
			result.addParam(new com.solvavo.middleware.dataobject.Param(OPSTATUS, "5008", INT_CONST));
			if (ConfigUtility.getBoolean("log.description.error", true)) {
				result.addParam(new com.solvavo.middleware.dataobject.Param(ERR_MSG, "Invalid JSON path Expression Specified of "
						+ serviceId, STRING_CONST));
			}
		} catch (JSONException t) {
			// Parse errors during mapping set opstatus 777777; the errmsg text is added only when
			// log.description.error is true, which it is by default.
			MiddlewareUtils.maskTrace("5007", "Error parsing the JSON response.", t);
			result.addParam(new com.solvavo.middleware.dataobject.Param(OPSTATUS, "777777", INT_CONST));
			if (ConfigUtility.getBoolean("log.description.error", true)) {
				result.addParam(new com.solvavo.middleware.dataobject.Param(ERR_MSG, "Cannot parse. Invalid Json for "
						+ serviceId, STRING_CONST));
			}
		} catch (ConnectorException ex) {
			// Rethrown as-is so the generic catch below does not wrap it a second time.
			throw ex;
		} catch (Exception ex) {
			MiddlewareUtils.maskTrace(ex.getMessage(),ex);
			throw new ConnectorException("JsonConnector","5006","InValid JSON Response for " + serviceId + ex.getMessage(),ex);
		}
		// Reached only when no exception escaped, including the 5008 and 777777 cases.
		result.addParam(new com.solvavo.middleware.dataobject.Param(HTTP_STATUS_CODE, String.valueOf(response.getStatusCode()), INT_CONST));
	}

	/**
	 * The caller has already checked that the body starts with { or [, so a body not starting with
	 * { is parsed as an array.
	 */
	Object createJSONObject(String responseStr) {
		Object jsonDocument;
		if (responseStr.startsWith("{")) {
			jsonDocument =  new JSONObject(responseStr);
		} else {
			jsonDocument =  new JSONArray(responseStr);
		}
		return jsonDocument;
	}

	/**
	 * An empty or blank body: opstatus 0 for HTTP 204, 8005 for any other status. Subclasses whose
	 * backends may legitimately answer with no body override it.
	 */
	protected void handleEmptyResponse(DataControllerResponse response, Result result) {
		result.addParam(new com.solvavo.middleware.dataobject.Param(OPSTATUS,
				response.getStatusCode() == 204 ? "0" : "8005", INT_CONST));
		result.addParam(new com.solvavo.middleware.dataobject.Param(HTTP_STATUS_CODE,
				String.valueOf(response.getStatusCode()), INT_CONST));
		// The errmsg is added even for a 204, alongside opstatus 0.
		result.addParam(new com.solvavo.middleware.dataobject.Param(ERR_MSG, "empty response received", STRING_CONST));
	}
}
