/*
 * Turns a service's raw JSON response text into a middleware Result. processOutput lets the base
 * handler run first, then handles an empty body or one that does not start like JSON, and
 * otherwise parses it with createJSONObject into a JSONObject or JSONArray. That document goes to
 * JsonParseUtils, which fills the params, records and datasets the service declares. Then opstatus
 * and errmsg are set from request attributes, and last the HTTP status code. JSON or XPath errors
 * while mapping become error params on the Result; other failures are thrown as
 * ConnectorException.
 */
package com.solvavo.middleware.connectors.json;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.connectors.io.BaseOutputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON Connector Out put Handler
 */

public class JSONOutputHandler extends BaseOutputHandler {

    private static final org.apache.log4j.Logger logger = Logger
            .getLogger(JSONOutputHandler.class);
    /**
     * Read once when the class loads, so changing the log level at runtime does not turn debug
     * logging of responses on or off.
     */
    private static final boolean IS_DEBUG = logger.isDebugEnabled();
    private static final String INT_CONST = "int";
    private static final String OPSTATUS = "opstatus";
    private static final String HTTP_STATUS_CODE = "httpStatusCode";
    private static final String STRING_CONST = "string";
    private static final String ERR_MSG = "errmsg";

    @Override
    public void processOutput(Service service, DataControllerRequest request,
            DataControllerResponse response, Result result) throws ConnectorException {
        String responseStr = response.getResponse();
        super.processOutput(service, request, response, result);
        // Blank or whitespace-only bodies skip all mapping; for example status 204 gives opstatus
        // "0", while status 200 with an empty body gives "8005", and both also get httpStatusCode
        // and the errmsg.
        if (responseStr == null || responseStr.trim().length() == 0) {
            // 204 (No Content) is a successful empty response
            result.setParam(new com.solvavo.middleware.dataobject.Param(OPSTATUS, response.getStatusCode() == 204 ? "0" : "8005", INT_CONST));
            result.setParam(new com.solvavo.middleware.dataobject.Param(HTTP_STATUS_CODE, String.valueOf(response.getStatusCode()), INT_CONST));
            result.setParam(new com.solvavo.middleware.dataobject.Param(ERR_MSG, "empty response received", STRING_CONST));
            return;
        } else if(!responseStr.trim().startsWith("{") && ! responseStr.trim().startsWith("[")) {
            // Only the first non-whitespace character is checked here, so a body such as "{abc"
            // passes and is rejected later by the parser with code 5002.
            logger.error("Invalid JSON Response from Service: " + service.getId() + " " + responseStr);
            throw new ConnectorException("JsonConnector", "5001", response.getStatusCode(),
                    "Invalid JSON Response: response is not starting with { or [ for " + service.getId());
        }
        boolean secureDataPresent = MiddlewareUtils.isSecureParamsPresent(service);
        // The raw body is logged only when the service has no secure params; otherwise a masked
        // form is logged after parsing, because masking needs the parsed document.
        if (IS_DEBUG && !secureDataPresent) {
            logger.debug("Response message: " + responseStr);
        }
        Object jsonDocument = null;
        try {
            // A JSONException thrown by the org.json constructors is reported as error 5002 and
            // stops processing.
            jsonDocument = createJSONObject(responseStr);
            
            if (IS_DEBUG && secureDataPresent) {
                logger.debug("Response message is: " + MiddlewareUtils.maskJSONResponse(jsonDocument));
            }
        } catch (JSONException e) {
            logger.error("Malformed Json Response from Server  " + e.toString()+" for the service " +service.getId());
            throw new ConnectorException("JsonConnector", "5002", "Malformed Json Response for " + service.getId(),  e);
        }

        try {
            List<Param> params = service.getServiceOutput().getParams();
            List<Record> records = service.getServiceOutput().getRecords();
            // Params are mapped only when some are declared, but fillRecords is called even with
            // an empty record list.
            if (params.size() > 0) {
                JsonParseUtils.fillParams(params, jsonDocument, result, request);
            }
            JsonParseUtils.fillRecords(records, jsonDocument, result);
            //dataset

            List<Dataset> datasets = service.getServiceOutput().getDatasets();
            logger.debug("datasets - " + datasets.size());
            if (datasets.size() > 0) {
                ArrayList<com.solvavo.middleware.dataobject.Dataset> datasetList = null;
                datasetList = JsonParseUtils.constructResult(datasets, jsonDocument);
                if (datasetList != null && datasetList.size() > 0) {
                    result.setDataSets(datasetList);
                }
            }
            // populating opstatus and errmsg in Result from request attributes
            Object opstatus = request.getAttribute(OPSTATUS);
            // opstatus defaults to "0" unless a request attribute supplies one; the cast means a
            // non-String attribute raises ClassCastException, which the generic handler below
            // turns into error 5006.
            result.setParam(new com.solvavo.middleware.dataobject.Param(OPSTATUS, opstatus != null ? (String) opstatus
                    : "0", INT_CONST));
            // if errmsg is set as empty in JSON response,
            // remove errmsg parameter
            com.solvavo.middleware.dataobject.Param errmsgParam = result.findParam(ERR_MSG);
            if (errmsgParam != null && "".equals(errmsgParam.getValue())) {
                result.removeParam(errmsgParam);
            }

            // if errmsg is set in additional attribute and not in JSON
            // response set
            // errmsg from additionalAttribute
            if (request.getAttribute(ERR_MSG) != null
                    && (errmsgParam == null || "".equals(errmsgParam.getValue()))) {
                // Uses the request's errmsg only when the JSON gave none or an empty one;
                // errmsgParam still holds a value removed above, so its empty value makes this
                // condition true.
                result.setParam(new com.solvavo.middleware.dataobject.Param(ERR_MSG,
                        (String) request.getAttribute(ERR_MSG),
                        STRING_CONST));
            }
        } catch (XPathExpressionException xe) {
            // On an XPath error the Result keeps whatever was filled before the failure and gets
            // opstatus 5008; errmsg is added only when descriptive error logging is on.
            MiddlewareUtils.maskTrace(MiddlewareValidationListener.getNDCdelimiter() + "5008" + MiddlewareValidationListener
                    .getNDCdelimiter() + "Error parsing the Xpath.", xe);
            result.setParam(new com.solvavo.middleware.dataobject.Param(OPSTATUS, "5008", INT_CONST));
            if (MiddlewareValidationListener.isLogDescError()) {
                result.setParam(new com.solvavo.middleware.dataobject.Param(ERR_MSG,
                        "Invalid Xpath Expression Specified of " + service.getId(), STRING_CONST));
            }
        } catch (org.json.JSONException t) {
            MiddlewareUtils.maskTrace(MiddlewareValidationListener.getNDCdelimiter() + "5007" + MiddlewareValidationListener
                    .getNDCdelimiter() + "Error parsing the JSON response.", t);
            // A JSON error during mapping leaves the partly filled Result and sets opstatus 777777
            // instead of throwing.
            result.setParam(new com.solvavo.middleware.dataobject.Param(OPSTATUS, "777777", INT_CONST));
            if (MiddlewareValidationListener.isLogDescError()) {
                result.setParam(new com.solvavo.middleware.dataobject.Param(ERR_MSG, "Cannot parse. Invalid Json for "
                        + service.getId(), STRING_CONST));
            }
        } catch (ConnectorException ex){
            // Rethrown unchanged so the generic Exception handler below does not wrap it as error
            // 5006.
            throw ex;
        } catch (Exception ex) {
            MiddlewareUtils.maskTrace(ex.getMessage(), ex);
            throw new ConnectorException("JsonConnector", "5006", "InValid JSON Response for "
                    + service.getId() + ex.getMessage(), ex);
        }
        // Reached after successful mapping and after the two handled mapping errors, never after
        // the empty-body return or a thrown exception.
        result.setParam(new com.solvavo.middleware.dataobject.Param(HTTP_STATUS_CODE, String.valueOf(response.getStatusCode()), INT_CONST));
    }

    /**
     * Chooses the parser from the first trimmed character; anything not starting with "{" is
     * parsed as an array, which relies on the caller having already checked for "{" or "[".
     */
    Object createJSONObject(String responseStr) {
        Object jsonDocument;
        if (responseStr.trim().startsWith("{")) {
            jsonDocument = new JSONObject(responseStr.toString());
        } else {
            jsonDocument = new JSONArray(responseStr.toString());
        }
        return jsonDocument;
    }
}
