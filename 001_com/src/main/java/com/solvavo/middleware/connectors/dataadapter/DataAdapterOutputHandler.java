/*
 * Rebuilds a connector Result from configured paths and then writes it to the response as JSON.
 * When the service config has a "pathMetadata" param and the result has no errmsg, each JSON path
 * and then each XML path names a param to look for anywhere in the result tree. That param's JSON
 * or XML text is parsed into params, records and datasets in a new Result, along with the declared
 * output params and all records and datasets. That new Result replaces the original contents
 * before conversion. The rootValue field carries each path's match from the search helpers to the
 * path processors, so a path's value is read only after its search has finished.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavo.middleware.connectors.XPathEngineImpl;
import com.solvavo.middleware.connectors.io.BaseOutputHandler;
import com.solvavo.middleware.connectors.json.JsonParseUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.convertions.ResultToJSON;
import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DataAdapterOutputHandler extends BaseOutputHandler {
    private static final Logger LOGGER =
            Logger.getLogger(DataAdapterOutputHandler.class);

    /**
     * Holds the value of the last param whose name matched the current path, or null when nothing
     * matched; getRootValueFromResult resets it before every search.
     */
    private String rootValue;

    @Override
    public void processOutput(Service service,
                              DataControllerRequest request,
                              DataControllerResponse response,
                              Result result) throws ConnectorException {
        String responseStr = null;
        String opstatusCode = null;
        try {
            ConfigParam pathsMetadata =
                    service.getServiceConfig().getConfigParam("pathMetadata");
            if (pathsMetadata != null
                    && result.getParamByName("errmsg") == null) {
                // The new Result must be built before result is cleared, because it is filled from
                // result's own params, records and datasets.
                Result newResult = applyPathsOnResult(service, result, request,
                        pathsMetadata);
                resetResult(result);
                result.addAllParams(newResult.getAllParams());
                result.addAllRecords(newResult.getAllRecords());
                result.addAllDatasets(newResult.getAllDatasets());

            }
            //Convert the response contents to JSON Format
            responseStr = ResultToJSON.convert(result, response);
            LOGGER.debug("Response message: " + responseStr);
            LOGGER.debug("Processing the output for the DataAdapter");
            response.setResponse(responseStr);
        } catch (Exception e) {
            // Any failure in path processing or JSON conversion lands here, including malformed
            // pathMetadata JSON. The early return skips super.processOutput and the opstatus
            // header handling, and setResponse may not have run. The errmsg param is added only
            // when log.description.error is true, which is the default.
            MiddlewareUtils.maskTrace("5007",
                    "Error parsing the JSON response.", e);
            result.addParam(new Param("opstatus", "777777", "int"));
            result.addParam(new Param("httpStatusCode", "500", "int"));
            if (ConfigUtility.getBoolean("log.description.error", true)) {
                result.addParam(new Param("errmsg",
                        "Cannot parse. Invalid Json for " + service.getId(),
                        "string"));
            }
            return;
        }

        // The status code is read before super.processOutput runs, and that value is what the
        // params below report.
        String httpStatusCode = String.valueOf(response.getStatusCode());
        super.processOutput(service, request, response, result);

        // The params added from here on come after the body was serialized at setResponse, so they
        // appear only on the result object, not in responseStr.
        if ((responseStr == null) || (responseStr.trim().length() == 0)) {
            LOGGER.debug("Empty response received.");
            result.addParam(new Param("opstatus", "8005", "int"));
            result.addParam(new Param("httpStatusCode", httpStatusCode, "int"));
            result.addParam(
                    new Param("errmsg", "empty response received", "string"));
        } else {
            // A missing header gives opstatus "0", so a non-empty response counts as success
            // unless the header says otherwise.
            opstatusCode = response.getHeaders()
                    .get("X-Kony-Service-Opstatus");
            result.addParam(new Param("opstatus",
                    (opstatusCode == null) ? "0" : opstatusCode, "int"));
            // An httpStatusCode param already on the result overrides the response's status code,
            // for example "404" sets the status to 404. The parseInt call sits outside the try
            // block, so a non-numeric value throws NumberFormatException from this method.
            Param status = result.getParamByName("httpStatusCode");
            if (status == null) {
                result.addParam(new Param("httpStatusCode", httpStatusCode,
                        "int"));
            } else {
            	response.setStatusCode(Integer.parseInt(status.getValue()));
            }
        }

    }

    /**
     * Empties the passed result in place so the rebuilt contents can be added without duplicating
     * the old ones.
     */
    private void resetResult(Result dataObjectResult) {
        dataObjectResult.clearParams();
        dataObjectResult.clearDatasets();
        dataObjectResult.clearRecords();

    }

    /**
     * pathsMetadata is read as a JSON object with optional "jsonPaths" and "xmlPaths" string
     * arrays, and a missing key counts as an empty array. For example, {"jsonPaths":["body"]}
     * gives one processJsonPaths call with "body" and no XML calls.
     */
    private Result applyPathsOnResult(Service service, Result result,
            DataControllerRequest request, ConfigParam pathsMetadata)
            throws Exception {
        JsonObject jsonObject = new JsonParser()
                .parse(pathsMetadata.getValue())
                .getAsJsonObject();
        JsonArray arrayOfjsonPaths = jsonObject
                .get("jsonPaths") != null ? jsonObject.get("jsonPaths")
                        .getAsJsonArray()
                        : new JsonArray();
        JsonArray arrayOfXmlPaths = jsonObject
                .get("xmlPaths") != null ? jsonObject.get("xmlPaths")
                        .getAsJsonArray() : new JsonArray();
        Result deconstructedResult = new Result();
        // JSON paths run before XML paths, and all of them add to the same deconstructedResult, so
        // items already copied for an earlier path are not copied again.
        for (JsonElement jsPath : arrayOfjsonPaths) {
            processJsonPaths(service, result, request, jsPath.getAsString(),
                    deconstructedResult);
        }
        for (JsonElement xmlPath : arrayOfXmlPaths) {
            processXmlPaths(service, result, request, xmlPath.getAsString(),
                    deconstructedResult);
        }
        return deconstructedResult;
    }
    
    /**
     * Returns the declared output param names in declaration order, keeping duplicates. Only these
     * names are checked against the result's top-level params.
     */
    private List<String> getParamNamesFromService(
            List<com.solvavo.middleware.registry.vo.Param> params) {
        List<String> paramNames = new ArrayList<>();
        for (com.solvavo.middleware.registry.vo.Param param : params) {
            paramNames.add(param.getName());
        }
        return paramNames;
    }

    private void processXmlPaths(Service service, Result result,
            DataControllerRequest request, String paramPath,
            Result deconstructedResult) throws Exception {
        // The copy and search run again for every path, so one search's match never leaks into the
        // next path.
        getRootValueFromResult(result, paramPath, service, deconstructedResult);
        // rootValue is an instance field set as a side effect of getRootValueFromResult; it is
        // cleared first, so it stays null when no param matched this path.
        if (rootValue != null && rootValue.startsWith("<")) {
            // The matched value must begin with "<" exactly, since leading whitespace is not
            // trimmed. The engine then reads it as UTF-8 XML and fills params straight into
            // deconstructedResult.
            XPathEngineImpl xpathEngineImpl = new XPathEngineImpl(rootValue,
                    "UTF-8");
            xpathEngineImpl.fillParams(service, request, deconstructedResult);
            deconstructedResult.addAllRecords(xpathEngineImpl.fillRecords(
                    service.getServiceOutput().getRecords()));
            deconstructedResult.addAllDatasets(xpathEngineImpl.fillDatasets(
                    service.getServiceOutput().getDatasets()));
        }
    }

    private void getRootValueFromResult(Result result, String paramPath,
            Service service, Result deconstructedResult) {
        rootValue = null;
        // Top-level params are copied only when they are declared service outputs; records and
        // datasets are copied whole.
        List<String> listOfVoOutputParams = getParamNamesFromService(
                service.getServiceOutput().getParams());
        for (Param param : result.getAllParams()) {
            // Example: declared outputs a and b, with result params a and c. Only a is copied, and
            // a later path finds a already present and skips it. Duplicate detection relies on the
            // equals of Param, Record and Dataset.
            if (listOfVoOutputParams.contains(param.getName())
                    && !deconstructedResult.getAllParams().contains(param)) {
                deconstructedResult.addParam(param);
            }
        }
        for (Record record : result.getAllRecords()) {
            if (!deconstructedResult.getAllRecords().contains(record)) {
                deconstructedResult.addRecord(record);
            }
        }
        for (Dataset dataset : result.getAllDatasets()) {
            if (!deconstructedResult.getAllDatasets().contains(dataset)) {
                deconstructedResult.addDataset(dataset);
            }
        }
        // Everything, nested items too, is searched for the path value.
        getRootValueFromParams(paramPath, result.getAllParams());
        // The search order is top-level params, then records, then datasets. Because the last
        // match wins, a nested param named like the path overrides a top-level one, for example a
        // "body" inside a record replaces a top-level "body".
        getRootValueFromRecords(paramPath, result.getAllRecords());
        getRootValueFromDataSets(paramPath, result.getAllDatasets());
    }

    private void getRootValueFromDataSets(String paramPath,
            List<Dataset> allDatasets) {
        for (Dataset dataset : allDatasets) {
            // Each dataset's records are searched with the same recursion as top-level records.
            getRootValueFromRecords(paramPath, dataset.getAllRecords());
        }
    }

    private void getRootValueFromRecords(String paramPath,
            List<Record> allRecords) {
        for (Record record : allRecords) {
            // Depth-first: a record's own params are checked first, then its child records, then
            // its child datasets, all the way down.
            getRootValueFromParams(paramPath, record.getAllParams());
            getRootValueFromRecords(paramPath, record.getAllRecords());
            getRootValueFromDataSets(paramPath, record.getAllDatasets());
        }
    }

    /**
     * Every param is checked against paramPath, and the last match wins.
     */
    private void getRootValueFromParams(String paramPath,
            List<Param> dataObjectParams) {
        for (Param param : dataObjectParams) {
            // Names are compared exactly and case-sensitively with equals.
            if (param.getName().equals(paramPath)) {
                rootValue = param.getValue();
            }
        }
    }

    private void processJsonPaths(Service service, Result result,
            DataControllerRequest request, String paramPath,
            Result deconstructedResult) throws Exception {
        getRootValueFromResult(result, paramPath, service, deconstructedResult);
        // Only values that start with "{" or "[" are parsed as JSON. Any other non-null match is
        // skipped silently, and the copied params, records and datasets stay in
        // deconstructedResult.
        if (rootValue != null
                && (rootValue.startsWith("{") || rootValue.startsWith("["))) {

            // fillParams and fillRecords write straight into deconstructedResult, while
            // constructResult returns datasets that are appended here.
            JsonParseUtils.fillParams(service.getServiceOutput().getParams(),
                    rootValue, deconstructedResult, request);
            JsonParseUtils.fillRecords(service.getServiceOutput().getRecords(),
                    rootValue, deconstructedResult);
            deconstructedResult.addAllDatasets(JsonParseUtils.constructResult(
                    service.getServiceOutput().getDatasets(), rootValue));
        }

    }
}
