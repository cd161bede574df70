/*
 * Rebuilds a service's output Result from a payload string held in one of its params, then fills
 * in default opstatus and HTTP status. When the service config has a pathMetadata JSON with
 * jsonPaths or xmlPaths arrays, each entry is used as a param name. That name is searched for
 * across the result's params, records and datasets, and the value found is passed to a JSON-path
 * or XPath engine, which fills params, records and datasets according to the service output
 * definition. The search leaves its hit in the rootValue field, so each path's search must run
 * right before its engine call. The rebuilt content replaces the original result's content before
 * the response attribute is set.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.connectors.XPathEngine;
import com.solvavo.middleware.connectors.XPathEngineImpl;
import com.solvavo.middleware.connectors.io.BaseOutputHandler;
import com.solvavo.middleware.connectors.json.JsonPathEngine;
import com.solvavo.middleware.connectors.json.JsonPathFromXpathEngineImpl;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MaskUtils;

import java.util.ArrayList;
import java.util.List;

public class DataAdapterOutputHandler extends BaseOutputHandler {

	private static final Logger LOGGER = Logger.getLogger(DataAdapterOutputHandler.class);
	/**
	 * Value of the last param found with the name being searched for in the current path search;
	 * null means no param had that name.
	 */
	private String rootValue;

	@Override
	public void processOutput(Service service, DataControllerRequest request, DataControllerResponse response,
			Result result) throws ConnectorException {

		try {
		ConfigParam pathsMetadata = service.getServiceConfig().getConfigParam("pathMetadata");
			
			// Paths are applied only to a result without an error message; a result that already
			// carries one goes out with its content unchanged.
			if (pathsMetadata != null && result.getErrMsgParamValue() == null) {
				Result newResult = applyPathsOnResult(service, result, request, pathsMetadata);
				// Clearing waits until newResult is built, because building it reads the original
				// params, records and datasets.
				resetResult(result);
				result.addAllParams(newResult.getAllParams());
				result.addAllRecords(newResult.getAllRecords());
				result.addAllDatasets(newResult.getAllDatasets());
			}
			response.setAttribute("results", result);
			
		} catch (Exception e) {
			// Any failure while parsing the metadata or applying the paths ends here. The result
			// gets MW_INVALID_CONTENT with the service id and HTTP 500, and the early return skips
			// the base handler and the status defaults below.
			MaskUtils.maskTrace(Opstatus.MW_INVALID_CONTENT.getCode(), "Error parsing response.", e);
			ExceptionUtil.addErrorAttributes(result, Opstatus.MW_INVALID_CONTENT, new Object[] { "Response",
					service.getId() });
			result.addHttpStatusCodeParam(500);
			return;
		}
		
		// The base handler runs only after the paths have been applied without error.
		super.processOutput(service, request, response, result);
		if (result == null) {
			LOGGER.D().debugLog(Logger.T, "result object is null");
			throw new ConnectorException("DataAdapterOutputHandler", Opstatus.MW_EMPTY_RESPONSE,
					new Object[] { "Result object is not defined" });
		}
		// NB:Setting Opstatus if not set by the Service
		String opstatus = result.getOpstatusParamValue();
		result.addOpstatusParam(opstatus == null ? "0" : opstatus);
		String status = result.getHttpStatusCodeParamValue();
		// When the result has no HTTP status, the response's code is copied into it. Otherwise the
		// result's value wins and must parse as an int: "404" sets the response to 404, while a
		// non-numeric value throws NumberFormatException.
		if (status == null) {
			result.addHttpStatusCodeParam(response.getStatusCode());
		} else {
			response.setStatusCode(Integer.parseInt(status));
		}
	}

	/**
	 * Empties the result in place, so the same object that is later set as the response attribute
	 * carries the rebuilt content.
	 */
	private void resetResult(Result dataObjectResult) {
		dataObjectResult.clearParams();
		dataObjectResult.clearDatasets();
		dataObjectResult.clearRecords();
	}

	private Result applyPathsOnResult(Service service, Result result, DataControllerRequest request,
			ConfigParam pathsMetadata) throws Exception {

		// The metadata must be a JSON object such as
		// {"jsonPaths":["body"],"xmlPaths":["xmlBody"]}. Either key may be absent and is then
		// treated as an empty array, and each element is read as a string param name.
		JsonObject jsonObject = JsonParser.parseString(pathsMetadata.getValue()).getAsJsonObject();
		JsonArray arrayOfjsonPaths = jsonObject.get("jsonPaths") != null ? jsonObject.get("jsonPaths").getAsJsonArray()
				: new JsonArray();
		JsonArray arrayOfXmlPaths = jsonObject.get("xmlPaths") != null ? jsonObject.get("xmlPaths").getAsJsonArray()
				: new JsonArray();
		Result deconstructedResult = new Result();

		// Every path call walks the whole result again, but params, records and datasets already in
		// deconstructedResult are not added again; the JSON paths run before the XML paths.
		for (JsonElement jsPath : arrayOfjsonPaths) {
			processJsonPaths(service, result, request, jsPath.getAsString(), deconstructedResult);
		}

		for (JsonElement xmlPath : arrayOfXmlPaths) {
			processXmlPaths(service, result, request, xmlPath.getAsString(), deconstructedResult);
		}

		return deconstructedResult;

	}

	private List<String> getParamNamesFromService(List<Param> params) {
		List<String> paramNames = new ArrayList<String>();
		for (Param param : params) {
			paramNames.add(param.getName());
		}
		return paramNames;
	}

	/**
	 * Finds the service-defined record whose id equals the data record's id, compared with ==, and
	 * returns its declared param names, or null when none matches.
	 */
	private List<String> getParamNamesFromDataObjectRecord(Service service, Record dataObjectRecord) {
		for (com.solvavo.middleware.registry.vo.Record voRecord : service.getServiceOutput().getRecords()) {
			if (voRecord.getId() == dataObjectRecord.getId()) {
				return getParamNamesFromService(voRecord.getParams());
			}
		}
		return null;
	}

	private void processXmlPaths(Service service, Result result, DataControllerRequest request,
			String paramPath, Result deconstructedResult) throws Exception {

		rootValue = null;
		getRootValueFromResult(result, paramPath, service, deconstructedResult);
		// rootValue is reset before each path's search, so a path that matches no param adds
		// nothing beyond what the search copied.
		if (rootValue != null && rootValue.startsWith("<")) {
			// xpath engine for the xml response
			XPathEngine xpathEngine = new XPathEngineImpl(rootValue, "UTF-8");

			// get the results from the xpath engine and include in the result
			xpathEngine.fillParams(service, request, deconstructedResult);
			// Only a value starting with "<" is taken as XML. The engine writes params straight
			// into deconstructedResult, while records and datasets come back from the engine and
			// are appended.
			deconstructedResult.addAllRecords(xpathEngine.fillRecords(service.getServiceOutput().getRecords()));
			deconstructedResult.addAllDatasets(xpathEngine.fillDatasets(service.getServiceOutput().getDatasets()));
		}

	}

	/**
	 * The search order is top-level params, then records (recursively), then datasets. Each
	 * top-level record and dataset is also added to deconstructedResult, once.
	 */
	private void getRootValueFromResult(Result result, String paramPath, Service service, Result deconstructedResult) {
		// Top-level params are checked against the param names the service output declares.
		getRootValueFromParams(paramPath, result.getAllParams(), deconstructedResult,
				getParamNamesFromService(service.getServiceOutput().getParams()), null);
		// Because rootValue is overwritten on each hit, a later match wins: if a top-level param
		// and a record param are both named "body", the record's value is the one used.
		getRootValueFromRecords(paramPath, result.getAllRecords(), service, deconstructedResult);
		getRootValueFromDataSets(paramPath, result.getAllDatasets(), service, deconstructedResult);
	}

	private void getRootValueFromDataSets(String paramPath, List<Dataset> allDatasets, Service service,
			Result newResult) {

		for (Dataset dataset : allDatasets) {
			if (!newResult.getAllDatasets().contains(dataset)) {
				newResult.addDataset(dataset);
			}
			// Records inside a dataset are searched with a throwaway Result, so they are not added
			// to the output.
			getRootValueFromRecords(paramPath, dataset.getAllRecords(), service, new Result());
		}
	}

	private void getRootValueFromRecords(String paramPath, List<Record> allRecords, Service service,
			Result newResult) {

		for (Record record : allRecords) {
			if (!newResult.getAllRecords().contains(record)) {
				newResult.addRecord(record);
			}
			// Nested levels get a fresh Result, so only the records passed in at this level reach
			// newResult.
			Result scanOnly = new Result();
			getRootValueFromParams(paramPath, record.getAllParams(), scanOnly,
					getParamNamesFromDataObjectRecord(service, record), record);
			getRootValueFromRecords(paramPath, record.getAllRecords(), service, scanOnly);
			getRootValueFromDataSets(paramPath, record.getAllDatasets(), service, scanOnly);
		}
	}

	private Result getRootValueFromParams(String paramPath,
			List<com.solvavo.middleware.dataobject.Param> dataObjectParams, Result newResult,
			List<String> listOfVoOutputParams, Record addToRecord) {
		Record newRecord = null;
		if (addToRecord != null) {
			// Only a record with the same id already present in newResult receives this record's
			// params.
			newRecord = newResult.getRecordById(addToRecord.getId());
		}
		for (com.solvavo.middleware.dataobject.Param param : dataObjectParams) {

			if (param.getName().equals(paramPath)) {
				// There is no break, so every param is still visited and a later param with the
				// same name replaces rootValue.
				rootValue = param.getValue();
			}

			// Top-level params are kept (once) only if the service output declares them by name,
			// while record params are copied only when the record with the same id is already in
			// newResult; records are walked with a scan-only result, so that lookup finds none.
			if (addToRecord == null && listOfVoOutputParams.contains(param.getName())
					&& !newResult.getAllParams().contains(param)) {
				newResult.addParam(param);
			} else if (newRecord != null && addToRecord != null) {
				newRecord.addParam(param);
			}
		}
		// The filled record is added to newResult again after its params are copied into it.
		if (newRecord != null) {
			newResult.addRecord(newRecord);
		}
		return newResult;
	}

	private void processJsonPaths(Service service, Result result, DataControllerRequest request, String paramPath,
			Result deconstructedResult) throws Exception {
		// Same search as for XML paths. It may add top-level params, records and datasets to
		// deconstructedResult even when the value found is not JSON.
		rootValue = null;
		getRootValueFromResult(result, paramPath, service, deconstructedResult);
		// Only a value starting with "{" or "[" is taken as JSON, so an XML payload named under
		// jsonPaths gets nothing from the engine.
		if (rootValue != null && (rootValue.startsWith("{") || rootValue.startsWith("["))) {
			// json path engine for the json response
			JsonPathEngine engine = new JsonPathFromXpathEngineImpl(rootValue);
			// get record/records as defined by the service definition
			deconstructedResult.addAllParams(engine.fillParams(service.getServiceOutput().getParams(), request, null));
			deconstructedResult.addAllRecords(engine.fillRecords(service.getServiceOutput().getRecords(), request, null));
			deconstructedResult.addAllDatasets(engine.fillDatasets(service.getServiceOutput().getDatasets(), request,
					null));
		}

	}
}
