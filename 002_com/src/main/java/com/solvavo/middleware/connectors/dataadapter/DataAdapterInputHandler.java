/*
 * Builds the input map for a data adapter service call from the request, the session, identity
 * data, constants and expressions, and turns that map into an OData query string. getInputMap
 * fills one fresh map in a fixed order: template params first, then params, records and datasets,
 * and last the expression params, which are worked out from the map filled so far. A later step
 * overwrites any entry an earlier step stored under the same name. Records and datasets sent as
 * JSON text are turned recursively into nested Record, Dataset and Param data objects.
 * getOdataString checks every "$"-prefixed entry as OData before it fills the first template, and
 * getMessage is not supported.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.util.criteria.Odata2CriteriaBuilder;
import com.wellato.api.gateway.Gateway;
import com.solvavo.middleware.connectors.io.AbstractServiceInputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.impl.AbstractDataControllerRequestImpl;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.mbaas.MiddlewareMBaasUtils;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.ServiceInput;
import com.solvavo.middleware.registry.vo.TemplateParam;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.MaskUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataAdapterInputHandler extends AbstractServiceInputHandler {

    private static final Logger LOGGER = LogManager.getLogger(DataAdapterInputHandler.class);

    @Override
    public String getMessage(DataControllerRequest request, Map<String, Object> inputMap,
            Map<String, Object> configMap, Service service) throws ConnectorException {

        // Plain message building is not offered for this handler: every call fails with
        // CONNECTOR_UNIMPLEMENTED_MESSAGE, and the OData string comes from getOdataString instead.
        throw new ConnectorException(service.getServiceType(), Opstatus.CONNECTOR_UNIMPLEMENTED_MESSAGE);
    }

    /**
     * Returns the first template param filled from inputMap and configMap, or null when the
     * service has no template params; all other template params are ignored.
     */
    public String getOdataString(DataControllerRequest request, Map<String, Object> inputMap,
            Map<String, Object> configMap, Service service) throws ConnectorException {
        // Validation runs before any filling, so one malformed "$" entry fails the whole call and
        // no partial query string is built.
        validateOdataParams(inputMap);

        List<TemplateParam> tempParams = service.getServiceInput().getTemplateParams();
        if (tempParams.size() > 0) {
            TemplateParam param = tempParams.get(0);
            return fillMessage(param, inputMap, configMap);
        }

        return null;
    }

    /**
     * Only keys starting with "$" are checked, and their values are cast to String, so these
     * entries must hold text; all other keys pass unchecked.
     */
    void validateOdataParams(Map<String, Object> inputMap) throws ConnectorException {

        for (String key : inputMap.keySet()) {
            /*
             * Incase there is any pollution of parameter by overlapping > ("$format", "json"), ("$filter",
             * "Property1 eq 2 eq 3 ne [201, 3]"), // invalid odata - overloaded
             */
            if (key.startsWith("$")) {
                // Each option is parsed on its own as "key=encodedValue", for example "$top" with
                // "10" gives "$top=10". A value that packs several clauses together is rejected
                // here and not merged into the query.
                validateOdataParam(key + "=" + EncodeUtils.encode((String) inputMap.get(key)));
            }
        }
    }

    void validateOdataParam(String odataString) throws ConnectorException {
        try {
            // The builder is created and asked for its batch context only so that it parses the
            // string; the result is dropped. A DataAdapterException is rethrown as a
            // ConnectorException that keeps the parser's message and cause.
            new Odata2CriteriaBuilder(odataString).getBatchContext();
        } catch (DataAdapterException e) {
            throw new ConnectorException("DataAdapterConector", Opstatus.OBJECT_SERVICES_INVALID_BATCHSIZE_IN_URL.getCode(),
                    e.getMessage(), -1, e);
        }
    }

    @Override
    public Map<String, Object> getInputMap(DataControllerRequest request, Map<String, Object> configMap,
            Service service, String endpointURL) throws ConnectorException {
        // A new map per call, so nothing carries over between requests.
        Map<String, Object> inputMap = new HashMap<>();
        try {
            ServiceInput serviceInput = service.getServiceInput();
            List<Param> params = serviceInput.getParams();
            List<Record> records = serviceInput.getRecords();
            List<Dataset> datasets = serviceInput.getDatasets();
            LOGGER.debug("Param Size : {}", params.size());
            LOGGER.debug("Record Size : {}", records.size());
            LOGGER.debug("Dataset Size : {}", datasets.size());
            // Template params go first, so ordinary params, records and datasets with the same
            // name replace them.
            populateTemplateParams(request, service, inputMap);
            populateParams(request, params, inputMap);
            populateRecords(request, records, inputMap);
            populateDatasets(request, datasets, inputMap);
            // Expressions run last because their templates may refer to any value resolved by the
            // four earlier steps.
            evaluateExpressionParams(params, inputMap);
            return inputMap;
        } catch (JSONException e) {
            throw new ConnectorException(service.getServiceType(), e, Opstatus.CONNECTOR_MALFORMED_JSON, e.getMessage());
        }
    }

    /**
     * Each "expression" param is filled with inputMap as both its values and its config map. The
     * result replaces the raw expression text that populateParams stored under the same name.
     */
    private void evaluateExpressionParams(List<Param> params, Map<String, Object> inputMap)
            throws ConnectorException {

        for (Param metadataParam : params) {
            if ("expression".equals(metadataParam.getSource())) {
                String expressionValue = fillMessageForParamsWithExpression(metadataParam, inputMap, inputMap);
                inputMap.put(metadataParam.getName(), expressionValue);
            }
        }
    }

    /**
     * Only the params of the first template param are resolved; they use the same source rules as
     * ordinary params.
     */
    public void populateTemplateParams(DataControllerRequest request, Service service, Map<String, Object> inputMap)
            throws ConnectorException {
        List<TemplateParam> tempParams = service.getServiceInput().getTemplateParams();
        if (tempParams.size() > 0) {
            populateParams(request, tempParams.get(0).getParam(), inputMap);
        }

    }

    void populateParams(DataControllerRequest request, List<Param> params, Map<String, Object> inputMap)
            throws ConnectorException {
        // A missing session is only logged here; it becomes a problem only when a param asks for
        // the "session" source.
        Session session = request.getSession(false);
        if (session == null) {
            LOGGER.error("Very rare scenario. Did not find an exisitng session in connector.");

        }
        for (Param param : params) {
            String source = param.getSource();
            String paramName = param.getName();
            Object paramValue = null;
            LOGGER.debug("Param Source : {} Name: {}", source, paramName);

            if (isBlankOrRequestSource(source)) {

                // A "collection" param must arrive as JSON array text, for example "[1,2]". An
                // empty or absent value leaves the param null, so its default can apply.
                if ("collection".equals(param.getDataType())) {
                    if (StringUtils.isNotEmpty(request.getParameter(paramName))) {
                        paramValue = convertString2ListForPrimitiveCollection(request.getParameter(paramName), paramName,
                                paramValue);
                    }
                } else {
                    paramValue = request.getParameter(paramName);
                    if (paramValue == null) {
                        // When there is no request parameter, the query string is tried next. This
                        // cast requires the request to be an AbstractDataControllerRequestImpl.
                        paramValue = ((AbstractDataControllerRequestImpl) request).getQueryParameter(paramName);
                    }
                }
                MaskUtils.logDebugWithMasking("ParamValue :", paramName, String.valueOf(paramValue));
            } else if ("session".equals(source)) {
                paramValue = session.getAttribute(paramName);
                MaskUtils.logDebugWithMasking("ParamValue :", paramName, String.valueOf(paramValue));
            } else if ("identity".equals(source)) {
                Gateway gateway = MiddlewareMBaasUtils.getGatewayFromDCR(request);
                paramValue = super.processIdentityParam(param, gateway);
            } else if ("constant".equals(source)) {
                paramValue = param.getSourcevalue();
            } else if ("expression".equals(source)) {
                paramValue = param.getValue();
            } else {
                // Any source other than blank/request, session, identity, constant or expression
                // rejects the whole input map.
                throw new ConnectorException("sapConnector", Opstatus.CONNECTOR_INVALID_SOURCE_PARAM, paramName);
            }

            // The default applies only when no value was found, so an empty string found in the
            // request is kept as it is.
            paramValue = getDefaultValueFromParamIfGivenValueIsNull(param, paramValue);
            // Date params become Date objects. If parsing fails, the error is logged and the
            // original string is kept.
            if (paramValue != null && "date".equalsIgnoreCase(param.getDataType())) {
                try {
                    paramValue = convertStringToDate(paramValue, param.getFormatvalue());
                } catch (Exception ex) {
                    LOGGER.error("Unable to format the value ", ex);
                }
            }
            // A value that is still null is never put, so its key stays absent or keeps the value
            // an earlier step stored.
            if (paramValue != null) {
                // The literal NULL in any case stores an explicit null under the key. Quoted, as
                // "\"null\"", it is stored as the text null with the quotes removed.
                if (("NULL").equalsIgnoreCase(paramValue.toString())) {
                    inputMap.put(paramName, null);
                } else if (("\"NULL\"").equalsIgnoreCase(paramValue.toString())) {
                    inputMap.put(paramName, paramValue.toString().substring(1, paramValue.toString().length() - 1));
                } else
                    inputMap.put(paramName, paramValue);
            }
        }

    }

    /**
     * With a format pattern the text is parsed by SimpleDateFormat; with a blank pattern it must
     * be in XML Schema dateTime form. A non-String value fails the cast, which populateParams
     * catches.
     */
    Date convertStringToDate(Object paramValue, String formatValue) throws ParseException {
        if (StringUtils.isNotBlank(formatValue)) {
            SimpleDateFormat sdf = new SimpleDateFormat(formatValue);
            return sdf.parse((String) paramValue);
        }
        return DatatypeConverter.parseDateTime((String) paramValue).getTime();
    }

    /**
     * Gson parses the JSON array text into an untyped List, so numbers come back as Double, for
     * example "[1,2]" gives [1.0, 2.0]. The paramValue argument is used only in the error raised
     * for bad JSON.
     */
    private Object convertString2ListForPrimitiveCollection(String paramPrimitiveValue, String paramName,
            Object paramValue) throws ConnectorException {
        try {
            paramValue = new Gson().fromJson(paramPrimitiveValue, List.class);
        } catch (JsonSyntaxException e) {
            throw new ConnectorException("jsonConnector", e, Opstatus.CONNECTOR_INVALID_SOURCE_JSON, paramName, paramValue);
        }
        return paramValue;
    }

    /**
     * Request-source records are parsed from JSON, while session-source records are stored exactly
     * as the session holds them. Unlike params, every record id is put even when its value is
     * null.
     */
    private void populateRecords(DataControllerRequest request, List<Record> records, Map<String, Object> inputMap)
            throws ConnectorException {

        Session session = request.getSession(false);
        if (session == null) {
            LOGGER.error("Very rare scenario. Did not find an exisitng session when in scrapping connector.");
        }
        for (Record record : records) {
            String source = record.getSource();
            String paramName = record.getId();
            Object paramValue = null;
            LOGGER.debug("Record Source : {} Name: {}", source, paramName);
            if (isBlankOrRequestSource(source)) {
                paramValue = request.getParameter(paramName);
                MaskUtils.logDebugWithMasking("Record value", paramName, String.valueOf(paramValue));
                // An absent request parameter reaches the converter as null and becomes an empty
                // Record with only its id set.
                paramValue = convertJSON2Record(paramValue, record.getId());
            } else if ("session".equals(source)) {
                paramValue = session.getAttribute(paramName);
                MaskUtils.logDebugWithMasking("Record value", paramName, String.valueOf(paramValue));
            } else {
                throw new ConnectorException("sapConnector", Opstatus.CONNECTOR_INVALID_SOURCE_RECORD, paramName);
            }
            inputMap.put(paramName, paramValue);
        }

    }

    /**
     * Accepts a JSONObject, JSON object text, or null, which yields an empty record. Each key is
     * sorted by its value: arrays of scalars become collection params, arrays of objects become
     * datasets, objects become child records, and anything else becomes a typed scalar param. For
     * example {"a":[1],"b":[{"x":1}],"c":{}} gives a collection param a, a dataset b and a child
     * record c.
     */
    private com.solvavo.middleware.dataobject.Record convertJSON2Record(Object jsonString, String id)
            throws JSONException, ConnectorException {
        com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
        record.setId(id);
        JSONObject jsonObject = null;
        if (jsonString instanceof JSONObject)
            jsonObject = (JSONObject) jsonString;
        else if (jsonString != null) {
            jsonObject = new JSONObject((String) jsonString);
        }
        else {
            jsonObject = new JSONObject();
        }

        for (String key : jsonObject.keySet()) {
            Object paramValue = jsonObject.get(key);
            if (paramValue instanceof JSONArray) {
                JSONArray paramValueArray = (JSONArray) paramValue;
                // Only the first element decides the kind of array. An empty array takes the
                // dataset branch and becomes an empty dataset.
                if (paramValueArray.length() >= 1 && !(paramValueArray.get(0) instanceof JSONObject)) {
                    com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param();

                    param.setObjectValue(
                            convertString2ListForPrimitiveCollection(String.valueOf(paramValueArray), key, paramValueArray));
                    param.setName(key);
                    param.setType("collection");
                    record.addParam(param);
                } else {
                    record.addDataset(convertJSON2Dataset(paramValue, key));
                }
            } else if (paramValue instanceof JSONObject) {
                record.addRecord(convertJSON2Record(paramValue, key));
                // nested objects
            } else {
                com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param();
                param.setName(key);
                // org.json stores a JSON null as JSONObject.NULL and not as Java null, so such a
                // value gets the text "null" and falls through to type "object".
                param.setValue(paramValue == null ? null : paramValue.toString());
                param.setObjectValue(paramValue);
                // The param is added before its type is set; the type set below still lands on
                // this same object.
                record.addParam(param);
                if (paramValue instanceof String) {
                    param.setType("string");
                } else if (paramValue instanceof Double) {
                    param.setType("double");
                } else if (paramValue instanceof Float) {
                    param.setType("float");
                } else if (paramValue instanceof Integer) {
                    param.setType("int");
                } else if (paramValue instanceof Long) {
                    param.setType("long");
                } else if (paramValue instanceof Boolean) {
                    param.setType("boolean");
                } else if (paramValue instanceof Character) {
                    param.setType("char");
                } else {
                    param.setType("object");
                }
            }
        }

        return record;
    }

    /**
     * Works like populateRecords, but request values are parsed as JSON arrays of objects, and an
     * absent parameter becomes an empty dataset.
     */
    private void populateDatasets(DataControllerRequest request, List<Dataset> datasets, Map<String, Object> inputMap)
            throws ConnectorException {

        Session session = request.getSession(false);
        if (session == null) {
            LOGGER.error("Very rare scenario. Did not find an existing session when in connector.");
        }
        for (Dataset dataset : datasets) {
            String source = dataset.getSource();
            String paramName = dataset.getId();
            Object paramValue = null;
            LOGGER.debug("Record Source : {} Name: {}", source, paramName);
            if (isBlankOrRequestSource(source)) {
                paramValue = request.getParameter(paramName);
                MaskUtils.logDebugWithMasking("Record", paramName, String.valueOf(paramValue));
                paramValue = convertJSON2Dataset(paramValue, paramName);
            } else if ("session".equals(source)) {
                paramValue = session.getAttribute(paramName);
                MaskUtils.logDebugWithMasking("Record", paramName, String.valueOf(paramValue));
            } else {
                throw new ConnectorException("sapConnector", Opstatus.CONNECTOR_INVALID_SOURCE_DATASET, paramName);
            }

            inputMap.put(paramName, paramValue);
        }

    }

    /**
     * A JSONArray or array text gives one record per element, and every element must be a JSON
     * object. A single JSONObject is wrapped as a one-record dataset, and null gives an empty
     * dataset. Each record takes the dataset's id.
     */
    private com.solvavo.middleware.dataobject.Dataset convertJSON2Dataset(Object paramValue, String id)
            throws JSONException, ConnectorException {
        com.solvavo.middleware.dataobject.Dataset dataset = new com.solvavo.middleware.dataobject.Dataset();
        dataset.setId(id);

        JSONArray jsonArray = null;
        if (paramValue instanceof JSONArray)
            jsonArray = (JSONArray) paramValue;
        else if (paramValue instanceof JSONObject) {
            dataset.addRecord(convertJSON2Record(paramValue, id));
        }
        else if (paramValue != null)
            jsonArray = new JSONArray((String) paramValue);
        else
            jsonArray = new JSONArray();

        // jsonArray stays null only in the single-object case, which already added its record, so
        // the loop is skipped there.
        if (jsonArray != null)
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                dataset.addRecord(convertJSON2Record(jsonObj, id));
            }

        return dataset;
    }

    @Override
    protected String fillMessageForString(String tvalue, String key, String value, Map<String, Object> configMap,
            boolean encode, boolean escape) {
        // Each value filled into a template is also passed through EncodeUtils.encode, so it sits
        // encoded in the OData string built by getOdataString.
        return EncodeUtils.encode(super.fillMessageForString(tvalue, key, value, configMap, encode, escape));
    }

    @Override
    protected String fillMessageForDataSet(String template, com.solvavo.middleware.dataobject.Dataset dataset) {
        // Keeps the base class's dataset filling with no extra encoding, unlike string values.
        return super.fillMessageForDataSet(template, dataset);
    }
}
