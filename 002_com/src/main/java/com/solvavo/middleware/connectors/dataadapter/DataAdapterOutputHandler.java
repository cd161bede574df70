/*
 * Builds the response for a data adapter service. When the service config has a pathMetadata JSON
 * and the result has no errmsg param, the result is first rebuilt from values found by JSON or XML
 * paths. The result is then converted to JSON, set on the response, and given opstatus and HTTP
 * status params. Rebuilding walks the whole result tree for a param named after each path and
 * stores its value in the rootValue field, while copying declared output params, records and
 * datasets into a new result. A JSON or XPath engine then parses that value against the service's
 * declared output and appends what it fills.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavo.middleware.connectors.XPathEngine;
import com.solvavo.middleware.connectors.XPathEngineImpl;
import com.solvavo.middleware.connectors.io.BaseOutputHandler;
import com.solvavo.middleware.connectors.json.JsonPathEngine;
import com.solvavo.middleware.connectors.json.JsonPathFromXpathEngineImpl;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.dataobject.ResultToJSON;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MaskUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataAdapterOutputHandler extends BaseOutputHandler {
    private static final Logger LOGGER = LogManager.getLogger(DataAdapterOutputHandler.class);
	/**
	 * Holds the value of the last param whose name equals the current path. It is shared between
	 * the walk in getRootValueFromResult and the process*Paths methods, which read it right after
	 * the walk.
	 */
	private String rootValue;

    @Override
    public void processOutput(Service service, DataControllerRequest request, DataControllerResponse response, Result result)
            throws ConnectorException {
        String responseStr = null;

        String opstatusCode;
        try {
            ConfigParam pathsMetadata = service.getServiceConfig().getConfigParam("pathMetadata");
            // Results that already carry an errmsg param skip path rebuilding and are converted as
            // they are.
            if ((pathsMetadata != null) && (result.getParamByName("errmsg") == null)) {
                Result newResult = applyPathsOnResult(service, result, request, pathsMetadata);
                // The caller's Result is cleared in place and refilled, so it ends up holding only
                // the rebuilt content.
                resetResult(result);
                result.addAllParams(newResult.getAllParams());
                result.addAllRecords(newResult.getAllRecords());
                result.addAllDatasets(newResult.getAllDatasets());
            }
            responseStr = ResultToJSON.convert(result, response);
            LOGGER.debug("Response message: {}", responseStr);
            LOGGER.debug("Processing the output for the DataAdapter");
            response.setResponse(responseStr); // Set the converted response
        } catch (Exception e) {
            MaskUtils.maskTrace(Opstatus.MW_INVALID_CONTENT.getCode(), "Error parsing response.", e);
            ExceptionUtil.addErrorAttributes(result, Opstatus.MW_INVALID_CONTENT,
                new Object[] {"Response", service.getId()});
            result.addHttpStatusCodeParam(500);
            return;
        }
        super.processOutput(service, request, response, result);

      // A null or blank JSON string counts as empty and gets the empty-response error instead of
      // an opstatus.
      if ((responseStr != null) && (responseStr.trim().length() != 0)) {
            opstatusCode = (String) response.getHeaders().get("X-Kony-Service-Opstatus");
            // Opstatus is read from the response header and defaults to "0" when the header is
            // absent.
            result.addOpstatusParam(opstatusCode == null ? "0" : opstatusCode);

            Param status = result.getParamByName("httpStatusCode");
            // An httpStatusCode param already in the result takes priority over the response's
            // status and is copied back onto the response, so its value must parse as an integer.
            if (status == null) {
                result.addHttpStatusCodeParam(response.getStatusCode()); // Add the status code of the response
            } else {
                response.setStatusCode(Integer.parseInt(status.getValue())); // Update the status code of the response
            }
        } else {
		    LOGGER.debug("Empty response received.");
            ExceptionUtil.addErrorAttributes(result, Opstatus.MW_EMPTY_RESPONSE, new Object[] {});
            result.addHttpStatusCodeParam(response.getStatusCode());
      }
    }

    private void resetResult(Result dataObjectResult) {
        dataObjectResult.clearParams();
        dataObjectResult.clearDatasets();
        dataObjectResult.clearRecords();
    }

	private Result applyPathsOnResult(Service service, Result result, DataControllerRequest request, ConfigParam pathsMetadata) throws Exception {
		// pathMetadata must hold a JSON object. Both path arrays are optional and each element is
		// read as a string; for example, {"jsonPaths":["body"]} runs one JSON path and no XML
		// path.
		JsonObject jsonObject = new JsonParser().parse(pathsMetadata.getValue()).getAsJsonObject();
		JsonArray arrayOfjsonPaths = jsonObject.get("jsonPaths") != null
				? jsonObject.get("jsonPaths").getAsJsonArray() : new JsonArray();
		JsonArray arrayOfXmlPaths = jsonObject.get("xmlPaths") != null
				? jsonObject.get("xmlPaths").getAsJsonArray() : new JsonArray();

		Result deconstructedResult = new Result();
		// All JSON paths run before any XML path. Each run walks the whole original result again
		// and adds to the same deconstructedResult what it does not hold yet.
		for (JsonElement jsPath : arrayOfjsonPaths) {
			processJsonPaths(service, result, request, jsPath.getAsString(), deconstructedResult);
		}

		for (JsonElement xmlPath : arrayOfXmlPaths) {
			processXmlPaths(service, result, request, xmlPath.getAsString(), deconstructedResult);
		}
        return deconstructedResult;
	}

	private List<String> getParamNamesFromService(List<com.solvavo.middleware.registry.vo.Param> params) {
		List<String> paramNames = new ArrayList<>();
		for (com.solvavo.middleware.registry.vo.Param param : params) {
			paramNames.add(param.getName());
		}
		return paramNames;
	}

	/**
	 * Finds the declared output record whose id matches the data record's id and returns its param
	 * names, or null when none matches. The null is harmless because getRootValueFromParams only
	 * reads the list when no record is passed.
	 */
	private List<String> getParamNamesFromDataObjectRecord(Service service, Record dataObjectRecord) {
		for (com.solvavo.middleware.registry.vo.Record voRecord : service.getServiceOutput().getRecords()) {
			if (voRecord.getId() == dataObjectRecord.getId()) {
				return getParamNamesFromService(voRecord.getParams());
			}
		}
		return null;
	}

	private void processXmlPaths(Service service, Result result, DataControllerRequest request, String paramPath,
								 Result deconstructedResult) throws Exception {
		getRootValueFromResult(result, paramPath, service, deconstructedResult);
		// rootValue is a field, set by the last param anywhere in the walk whose name equals
		// paramPath. If no param matches, it is null and nothing is parsed. Only values starting
		// with "<" are parsed as XML.
		if (rootValue != null && rootValue.startsWith("<")) {
			// The XPath engine fills params into deconstructedResult directly, while records and
			// datasets are returned and then appended.
			XPathEngine xpathEngine = new XPathEngineImpl(rootValue, "UTF-8");
			xpathEngine.fillParams(service, request, deconstructedResult);
			deconstructedResult.addAllRecords(xpathEngine.fillRecords(service.getServiceOutput().getRecords()));
			deconstructedResult.addAllDatasets(xpathEngine.fillDatasets(service.getServiceOutput().getDatasets()));
		}
	}

	private void getRootValueFromResult(Result result, String paramPath, Service service, Result deconstructedResult) {
		// Cleared first so that a value from an earlier path cannot be reused when this path
		// matches no param.
		rootValue = null;
		// Top-level params go straight into deconstructedResult, but only those named in the
		// service's declared output params.
		getRootValueFromParams(paramPath, result.getAllParams(), deconstructedResult, getParamNamesFromService(service.getServiceOutput().getParams()), null);
		getRootValueFromRecords(paramPath, result.getAllRecords(), service, deconstructedResult);
		getRootValueFromDataSets(paramPath, result.getAllDatasets(), service, deconstructedResult);
	}

	private void getRootValueFromDataSets(String paramPath, List<Dataset> allDatasets, Service service, Result newResult) {
		for (Dataset dataset : allDatasets) {
			// Each dataset is copied whole when not already present. Its nested records are
			// scanned against a throwaway Result, so they only affect rootValue.
			if (!newResult.getAllDatasets().contains(dataset)) {
				newResult.addDataset(dataset);
			}
			getRootValueFromRecords(paramPath, dataset.getAllRecords(), service, new Result());
		}
	}

	private void getRootValueFromRecords(String paramPath, List<Record> allRecords, Service service, Result newResult) {
		for (Record record : allRecords) {
			if (!newResult.getAllRecords().contains(record)) {
				newResult.addRecord(record);
			}
			// Nested levels use scanOnly, a throwaway Result, so they can update rootValue but add
			// nothing to the rebuilt result.
			Result scanOnly = new Result();
			getRootValueFromParams(paramPath, record.getAllParams(), scanOnly, getParamNamesFromDataObjectRecord(service, record), record);
			getRootValueFromRecords(paramPath, record.getAllRecords(), service, scanOnly);
			getRootValueFromDataSets(paramPath, record.getAllDatasets(), service, scanOnly);
		}
	}

	private Result getRootValueFromParams(
			String paramPath, List<com.solvavo.middleware.dataobject.Param> dataObjectParams,
			Result newResult, List<String> listOfVoOutputParams, Record addToRecord) {
		Record newRecord = null;
		if (addToRecord != null) {
			// The caller copies the record itself and passes a result without it, so this lookup
			// finds nothing and no params are appended.
			newRecord = newResult.getRecordById(addToRecord.getId());
		}
		for (com.solvavo.middleware.dataobject.Param param : dataObjectParams) {
			// There is no break, so a later match overwrites rootValue: with params a="x" then
			// a="y" and path "a", rootValue ends as "y".
			if (param.getName().equals(paramPath)) {
				rootValue = param.getValue();
			}
			// Top-level params are added only when declared and not yet present, which keeps
			// repeated path runs over the same result from duplicating them.
			if ((addToRecord == null) && listOfVoOutputParams.contains(param.getName())
					&& !newResult.getAllParams().contains(param)) {
				newResult.addParam(param);
			} else {
				if ((newRecord != null) && (addToRecord != null)) {
					newRecord.addParam(param);
				}
			}
		}
		if (newRecord != null) {
			newResult.addRecord(newRecord);
		}
		return newResult;
	}

	private void processJsonPaths(Service service, Result result, DataControllerRequest request, String paramPath,
								 Result deconstructedResult) throws Exception {
		getRootValueFromResult(result, paramPath, service, deconstructedResult);
		// Only values starting with "{" or "[" go to the JSON engine. A value such as "<a/>" under
		// a JSON path is skipped here and left to any XML path that names the same param.
		if (rootValue != null && (rootValue.startsWith("{") || rootValue.startsWith("["))) {
			JsonPathEngine engine = new JsonPathFromXpathEngineImpl(rootValue);
			// Params, records and datasets filled from the service's declared output are appended
			// after the originals copied during the walk.
			deconstructedResult.addAllParams(engine.fillParams(service.getServiceOutput().getParams(), request, null));
			deconstructedResult.addAllRecords(engine.fillRecords(service.getServiceOutput().getRecords(), request, null));
			deconstructedResult.addAllDatasets(engine.fillDatasets(service.getServiceOutput().getDatasets(), request, null));
		}
	}
}
