/*
 * Maps a JSON backend response onto a Result. After base processing, an empty body yields only
 * opstatus, HTTP status and errmsg. Otherwise the body must start with { or [, and an engine
 * chosen by the service's jsonpath setting fills params, records and datasets. Then opstatus and
 * errmsg come from request attributes. JSON path and JSON parse errors are recorded on the Result;
 * other exceptions propagate as ConnectorException.
 */
package com.solvavo.middleware.connectors.json;

import com.solvavo.middleware.connectors.io.BaseOutputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ExceptionUtil;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MaskUtils;

import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.json.JSONException;

/**
 * The Class JSONOutputHandler.
 */
public class JSONOutputHandler extends BaseOutputHandler {

    @Override
    public void processOutput(Service service, DataControllerRequest request, DataControllerResponse response,
                              Result result) throws ConnectorException {

        String responseStr = response.getResponse();
        super.processOutput(service, request, response, result);
        if (responseStr == null || responseStr.trim().length() == 0) {
            // A 204 status counts as success with opstatus 0, while any other empty body gets the
            // MW_EMPTY_RESPONSE code; the errmsg is added in both cases.
            result.addOpstatusParam((response.getStatusCode() == 204) ? 0 : Opstatus.MW_EMPTY_RESPONSE.getCode());
            result.addHttpStatusCodeParam(response.getStatusCode());
            result.addErrMsgParam(Opstatus.MW_EMPTY_RESPONSE.getMessage());
            return;
        }
        String serviceId = service.getId();
        // A body that fails the leading-character check throws here, before any output is filled.
        JsonPathEngine engine = validateAndGetEngine(service, response, responseStr, serviceId);

        try {
            List<Param> params = service.getServiceOutput().getParams();
            // Params and datasets are filled only when configured, but records are always passed
            // to the engine, even an empty list.
            if (params.size() > 0) {
                result.addAllParams(engine.fillParams(params, request, null));
            }
            List<Record> records = service.getServiceOutput().getRecords();
            result.addAllRecords(engine.fillRecords(records, request, null));
            List<Dataset> datasets = service.getServiceOutput().getDatasets();
            if (datasets.size() > 0) {
                List<com.solvavo.middleware.dataobject.Dataset> datasetList = engine.fillDatasets(datasets,
                        request, null);
                if (datasetList != null && datasetList.size() > 0) {
                    result.addAllDatasets(datasetList);
                }
            }
            String opstatus = (String) request.getAttribute("opstatus");
            // Opstatus defaults to "0" when the request carries no opstatus attribute.
            result.addOpstatusParam((opstatus != null) ? opstatus : "0");

            com.solvavo.middleware.dataobject.Param errmsgParam = result.getParamByName("errmsg");
            // An errmsg param with an empty value is removed; if the request has an errmsg
            // attribute it then takes its place. For example an empty errmsg param plus attribute
            // X leaves errmsg X.
            if (errmsgParam != null && "".equals(errmsgParam.getValue())) {
                result.removeParam(errmsgParam);
            }
            String errmsg = (String) request.getAttribute("errmsg");
            if (errmsg != null) {
                if (((errmsgParam == null) || "".equals(errmsgParam.getValue()))) {
                    result.addErrMsgParam(errmsg);
                }
            }

        } catch (XPathExpressionException xe) {
            MaskUtils.maskTrace(Opstatus.MW_INVALID_JSON_EXPRESSION.getCode(), "Error parsing the JSON path.", xe);
            ExceptionUtil.addErrorAttributes(result, Opstatus.MW_INVALID_JSON_EXPRESSION, serviceId);
        } catch (JSONException t) {
            MaskUtils.maskTrace(Opstatus.MW_INVALID_CONTENT.getCode(), "Error parsing the JSON response.", t);
            ExceptionUtil.addErrorAttributes(result, Opstatus.MW_INVALID_CONTENT, "JSON", serviceId);
        } catch (ConnectorException ex) {
            // Rethrown as is so the generic catch below does not wrap it a second time.
            throw ex;
        } catch (Exception ex) {
            throw new ConnectorException("jsonConnector", ex, Opstatus.CONNECTOR_MALFORMED_JSON,
                    ex.getMessage());
        }
        // Reached on success and after either recorded error, but not on the empty-body early
        // return.
        result.addHttpStatusCodeParam(response.getStatusCode());
    }

    /**
     * This method is used to validate and get the json engine.
     *
     * @param service
     * @param response
     * @param responseStr
     * @param serviceId
     * @return JsonPathEngine object
     * @throws ConnectorException
     */
    private JsonPathEngine validateAndGetEngine(Service service, DataControllerResponse response, String responseStr,
            String serviceId) throws ConnectorException{
        // Only the first character is checked, on the untrimmed string, so a body with leading
        // whitespace is rejected here.
        if (!responseStr.startsWith("{") && !responseStr.startsWith("[")) {
            throw new ConnectorException("jsonConnector", response.getStatusCode(), Opstatus.CONNECTOR_MALFORMED_JSON,
                    "Response is not starting with { or [ for " + serviceId);
        }

        try {
            // Boolean.valueOf is true only for "true" in any letter case; a missing value or
            // anything else selects the JsonPathFromXpathEngineImpl engine.
            if (Boolean.valueOf(service.getServiceConfig().getConfigParamValue("jsonpath"))) {
                return new JsonPathEngineImpl(responseStr);
            } else {
                return new JsonPathFromXpathEngineImpl(responseStr);
            }
        } catch (Exception ex) {
            throw new ConnectorException("jsonConnector", ex, Opstatus.CONNECTOR_MALFORMED_JSON,
                    ex.getMessage());
        }
    }


}
