/*
 * Builds the input map for a data adapter service call from the service's metadata and the
 * incoming request, and produces its OData query string. getInputMap fills the map in a fixed
 * order: first-template params, service params, records, datasets, and last the expression params,
 * which are evaluated against everything already collected. Request values for records and
 * datasets arrive as JSON text and are turned into nested dataobject Record and Dataset trees by
 * two mutually recursive converters. getOdataString first parses every "$"-prefixed map entry as
 * an OData query, then fills the first template param. Text produced by the parent's template
 * filling is additionally passed through EncodeUtils.encode.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.util.criteria.Odata2CriteriaBuilder;
import com.wellato.api.gateway.Gateway;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.connectors.io.AbstractServiceInputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;
import com.solvavo.middleware.mbaas.MiddlewareMBaasUtils;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.ServiceInput;
import com.solvavo.middleware.registry.vo.TemplateParam;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataAdapterInputHandler extends AbstractServiceInputHandler {

	private static final Logger LOGGER = Logger.getLogger(DataAdapterInputHandler.class);
	/**
	 * Read once when the class is initialised, so later changes to the logger level do not change
	 * which debug branches run.
	 */
	private static final boolean isDebug = LOGGER.isDebugEnabled();

	/**
	 * Not supported by this connector: every call logs and throws ConnectorException with code
	 * 1001.
	 */
	@Override
	public String getMessage(DataControllerRequest request, Map<String, Object> inputMap, Map configMap,
			Service service) throws ConnectorException {
		LOGGER.error("Unimplemented method for DataAdapterConnector-> getMessage()");
		throw new ConnectorException(service.getServiceType(), "1001",
				"Unimplemented method for DataAdapterConnector-> getMessage()");

	}

	/**
	 * Validation runs before any template filling, so a malformed "$" entry aborts with
	 * INVALID_ODATA. Only the first template param is used, and null is returned when the service
	 * defines none.
	 */
	public String getOdataString(DataControllerRequest request, Map<String, Object> inputMap,
			Map<String, Object> configMap, Service service) throws ConnectorException {
		this.validateOdataParams(inputMap);
		List<TemplateParam> tempParams = service.getServiceInput().getTemplateParams();
		if (tempParams.size() > 0) {
			TemplateParam param = tempParams.get(0);
			return fillMessage(param, inputMap, configMap);
		}
		return null;
	}

	/**
	 * Only keys beginning with "$" are checked. Each value is cast to String, encoded and joined
	 * to its key, e.g. key "$top" and value "10" is checked as "$top=" followed by the encoded
	 * "10".
	 */
	void validateOdataParams(Map<String, Object> inputMap) throws ConnectorException {
		for (String key : inputMap.keySet()) {
			if(key.startsWith("$")) {
				validateOdataParam(key +"="+ EncodeUtils.encode((String) inputMap.get(key)));
			}
		}
	}


	/**
	 * Parses the given odata query with the Odata2CriteriaBuilder to validate it.
	 * 
	 * @param odataString the odata query in the form key=value
	 * @throws ConnectorException if the query cannot be parsed
	 */
	void validateOdataParam(String odataString) throws ConnectorException {
		Odata2CriteriaBuilder odataParser;
		try {
			// Parsing is triggered by building the criteria and asking for the batch context; the
			// context itself is discarded, the call only surfaces a DataAdapterException for an
			// invalid query.
			odataParser = new Odata2CriteriaBuilder(odataString);
			odataParser.getBatchContext();
		} catch (DataAdapterException e) {
			LOGGER.error("Odata parsing failed ",e);
			// The parser's message and cause are kept, under the INVALID_ODATA code.
			throw new ConnectorException("DataAdapterConector", DataAdapterConnectorException.INVALID_ODATA, e.getMessage(),e);
		}

	}

	/**
	 * Order matters: service params are written after template params, so a shared name keeps the
	 * service param's value, and expressions run last so their templates can reference any
	 * collected value. JSON errors from record or dataset parsing are rethrown with empty service
	 * type and code.
	 */
	@Override
	public Map<String, Object> getInputMap(DataControllerRequest request, Map configMap, Service service,
			String endpointURL) throws ConnectorException {
		Map<String, Object> inputMap = new HashMap<>();
		try {
			ServiceInput serviceInput = service.getServiceInput();
			List<Param> params = serviceInput.getParams();
			List<Record> records = serviceInput.getRecords();
			List<Dataset> datasets = serviceInput.getDatasets();
			LOGGER.debug("Param Size : " + params.size());
			LOGGER.debug("Record Size : " + records.size());
			LOGGER.debug("Dataset Size : " + datasets.size());
			populateTemplateParams(request, service, inputMap);
			populateParams(request, params, inputMap);
			populateRecords(request, records, inputMap);
			populateDatasets(request, datasets, inputMap);
			evaluateExpressionParams(params, inputMap);
		} catch (org.json.JSONException e) {
			throw new ConnectorException("",
					"", e.getMessage(), e);
		}
		return inputMap;
	}

	/**
	 * Replaces the raw template stored for each "expression" param with its filled result, using
	 * the input map both as the values and as the config map.
	 */
	private void evaluateExpressionParams(List<Param> params, Map<String, Object> inputMap) throws ConnectorException {
		for (Param metadataParam : params) {
			if("expression".equals(metadataParam.getSource())) {
				String expressionValue = fillMessageForParamsWithExpression(metadataParam, inputMap, inputMap);
				inputMap.put(metadataParam.getName(), expressionValue);
			}
		}

	}

	/**
	 * Only the nested params of the first template param are read, with the same source rules as
	 * populateParams.
	 */
	public void populateTemplateParams(DataControllerRequest request, Service service, Map<String, Object> inputMap) throws ConnectorException {
		TemplateParam tparam = null;
		List<TemplateParam> tempParams = service.getServiceInput().getTemplateParams();
		if (tempParams.size() > 0) {
			tparam = tempParams.get(0);
			List<Param> tparams = tparam.getParam();
			populateParams(request, tparams, inputMap);
		}
	}

	/**
	 * Resolves each param by its source, then applies the default value, date conversion and the
	 * "NULL" markers before storing it under the param name.
	 */
	void populateParams(DataControllerRequest request, List<Param> params, Map<String, Object> inputMap) throws ConnectorException {
		Session session = request.getSession(false);
		if (session == null) {
			LOGGER.error("Very rare scenario. Did not find an exisitng session in connector.");
		}
		for (Param param : params) {
			String source = param.getSource();
			String paramName = param.getName();
			Object paramValue = null;
			LOGGER.debug("Param Source : " + source + " Name: " + paramName);
			// A missing or blank source is treated the same as "request".
			if (source == null || source.trim().length() == 0 || "request".equals(source)) {
				// A "collection" param's request value is parsed as a JSON list; a missing or
				// empty value leaves it null, so the default value can still apply.
				if("collection".equals(param.getDataType())){
					if(StringUtils.isNotEmpty(request.getParameter(paramName)))
						paramValue = convertString2ListForPrimitiveCollection(request.getParameter(paramName), paramName, paramValue);
				}
				else
					paramValue = request.getParameter(paramName);
				
				
				if (isDebug) {
					// Names listed by MiddlewareValidationListener.getKeyList() are logged masked,
					// all others in plain text.
					if (MiddlewareValidationListener.getKeyList().contains(paramName)) {
						LOGGER.debug("ParamValue :" + MiddlewareUtils.maskString(String.valueOf(paramValue)));
					} else {
						LOGGER.debug("ParamValue :" + paramValue);
					}
				}
	
			} else if ("session".equals(source)) {
				paramValue = session.getAttribute(paramName);

				if (isDebug) {
					if (MiddlewareValidationListener.getKeyList().contains(paramName) && session.getAttribute(paramName) instanceof String)
						LOGGER.debug("ParamValue :" + MiddlewareUtils.maskString((String) paramValue));
					else
						LOGGER.debug("ParamValue :" + paramValue);
				}

			} else if ("identity".equals(source)) {
				Gateway gateway = MiddlewareMBaasUtils.getGatewayFromDCR(request);
				// Identity values are resolved by the parent class using the gateway taken from
				// the request.
				paramValue = super.processIdentityParam(param, gateway);
			} else if ("constant".equals(source)) {
				paramValue = param.getSourcevalue();
			} else if ("expression".equals(source)) {
				// Only the raw template is stored here; evaluateExpressionParams later overwrites
				// it with the filled value.
				paramValue = param.getValue();				
			} else {
				LOGGER.debug("Invalid source type " + source + " while preparing request for scraping service");
				// Any other source rejects the whole input map with code 8701.
				throw new ConnectorException("sapConnector",
						"8701", "Invalid source to the param for  " + paramName);
			}

			// The default applies only to a null value; a non-blank value or an empty string from
			// the request is kept.
			if (null == paramValue && StringUtils.isNotBlank(param.getDefaultValue())) {
				paramValue = param.getDefaultValue();
			}
			// A value that cannot be parsed is logged and kept unconverted instead of failing the
			// call.
			if (null != paramValue && "date".equalsIgnoreCase(param.getDataType())) {
				try {
					paramValue = convertStringToDate(paramValue, param.getFormatvalue());
				} catch (Exception ex) {
					LOGGER.error("Unable to format the value ",ex);
				}
			}
			// Null values leave the key absent. A value equal to NULL in any case stores the key
			// with a null value, while a quoted one is stored without its quotes, e.g. "\"Null\""
			// becomes "Null".
			if(null != paramValue)
				if("NULL".equalsIgnoreCase(paramValue.toString())) inputMap.put(paramName, null);
				else if("\"NULL\"".equalsIgnoreCase(paramValue.toString())) inputMap.put(paramName, paramValue.toString().substring(1, paramValue.toString().length()-1));
				else inputMap.put(paramName, paramValue);
		}
	}

	/**
	 * A non-blank format is used as a SimpleDateFormat pattern; otherwise the text is parsed as an
	 * XML Schema dateTime. The value must be a String, and a ParseException reaches the caller.
	 */
	Date convertStringToDate(Object paramValue, String formatValue) throws ParseException {
		if (null != formatValue && formatValue.trim().length() > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat(formatValue);
			return sdf.parse((String) paramValue);
		} else {
			return DatatypeConverter.parseDateTime((String) paramValue).getTime();
		}
	}
	
	/**
	 * Gson maps the JSON into a List; numbers in an untyped list come back as Double, so "[1,2]"
	 * becomes [1.0, 2.0]. The paramValue argument is replaced on success and only appears in the
	 * error message.
	 */
	private Object convertString2ListForPrimitiveCollection (String paramPrimitiveValue, String paramName, Object paramValue) throws ConnectorException{
		try{
			paramValue = new Gson().fromJson(paramPrimitiveValue, List.class);
		}catch(JsonSyntaxException e){
			LOGGER.error("Error occurred: Value provided for " + paramName + "[" + paramValue + "] is not a valid json." , e);
			throw new ConnectorException("",
					"", "Error occurred: Value provided for " + paramName + "[" + paramValue + "] is not a valid json.", e);
		}
		return paramValue;
	}
	
	/**
	 * Request values are parsed from JSON into a Record; session values are stored as found
	 * without conversion. Sources other than request and session are rejected with code 8701.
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
			LOGGER.debug("Record Source : " + source + " Name: " + paramName);
			if (source == null || source.trim().length() == 0 || "request".equals(source)) {
				paramValue = request.getParameter(paramName);
				if (isDebug) {
					if (MiddlewareValidationListener.getKeyList().contains(paramName)) {
						LOGGER.debug("Record Value : " + MiddlewareUtils.maskString((String) paramValue));
					} else {
						LOGGER.debug("Record Value : " + paramValue);
					}

				}
				// A missing request parameter yields an empty record, because the converter treats
				// null as "{}".
				paramValue = convertJSON2Record(paramValue, record.getId());
			} else if ("session".equals(source)) {
				paramValue = session.getAttribute(paramName);

				if (isDebug) {
					if (MiddlewareValidationListener.getKeyList().contains(paramName) && session.getAttribute(paramName) instanceof String)
						LOGGER.debug("Record Value : " + MiddlewareUtils.maskString((String) paramValue));
					else
						LOGGER.debug("Record Value : " + paramValue);
				}

			} else {
				LOGGER.debug("Invalid source type " + source + " while preparing request for scraping service");
				throw new ConnectorException("sapConnector",
						"8701", "Invalid source to the param for  " + paramName);
			}
			inputMap.put(paramName, paramValue);
		}

	}

	/**
	 * Walks the JSON object key by key, each key becoming the name or id of its child: arrays
	 * become collection params or datasets, objects become nested records, and scalars become
	 * params tagged with a type derived from their Java class.
	 */
	private com.solvavo.middleware.dataobject.Record convertJSON2Record(Object jsonString, String id)
			throws org.json.JSONException, ConnectorException {
		com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
		record.setId(id);

		if (jsonString == null) {
			jsonString = "{}";
		}
		org.json.JSONObject jsonObject = null;
		if (jsonString instanceof org.json.JSONObject) {
			jsonObject = (org.json.JSONObject) jsonString;
		} else {
			jsonObject = new org.json.JSONObject((String) jsonString);
		}
		Iterator<String> it = jsonObject.keys();
		while (it.hasNext()) {
			String key = it.next();
			com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param();
			Object paramValue = jsonObject.get(key);
			if (paramValue instanceof org.json.JSONArray){
				org.json.JSONArray paramValueArray = (org.json.JSONArray)paramValue;
				// Only the first element is inspected: [1,2] becomes a "collection" param, while
				// [{"a":1}] and an empty array go to the dataset branch.
				if(paramValueArray.length() >= 1 && !(paramValueArray.get(0) instanceof org.json.JSONObject)){
					// The array is serialised back to text and parsed with Gson, so the param
					// holds a java.util.List instead of a JSONArray.
					param.setObjectValue(convertString2ListForPrimitiveCollection(String.valueOf(paramValueArray), key, paramValueArray));
					param.setName(key);
					param.setType("collection");
					record.addParam(param);
				}else{
					record.addDataset(convertJSON2Dataset(paramValue, key));
				}
			}
				
			else if (paramValue instanceof org.json.JSONObject)
				record.addRecord(convertJSON2Record(paramValue, key));
			else {
				// The type tag follows the Java class org.json produced for the value; anything
				// unmatched, such as JSONObject.NULL, is tagged "object" with its toString text as
				// value.
				if (paramValue instanceof String) {
					param.setName(key);
					param.setValue((String) paramValue);
					param.setType("string");
					record.addParam(param);
				} else if (paramValue instanceof Double) {
					param.setName(key);
					param.setValue(paramValue == null ? null : paramValue.toString());
					param.setObjectValue(paramValue);
					param.setType("double");
					record.addParam(param);
				} else if (paramValue instanceof Float) {
					param.setName(key);
					param.setValue(paramValue == null ? null : paramValue.toString());
					param.setObjectValue(paramValue);
					param.setType("float");
					record.addParam(param);
				} else if (paramValue instanceof Integer) {
					param.setName(key);
					param.setValue(paramValue == null ? null : paramValue.toString());
					param.setObjectValue(paramValue);
					param.setType("int");
					record.addParam(param);
				} else if (paramValue instanceof Long) {
					param.setName(key);
					param.setValue(paramValue == null ? null : paramValue.toString());
					param.setObjectValue(paramValue);
					param.setType("long");
					record.addParam(param);
				} else if (paramValue instanceof Boolean) {
					param.setName(key);
					param.setValue(paramValue == null ? null : paramValue.toString());
					param.setObjectValue(paramValue);
					param.setType("boolean");
					record.addParam(param);
				} else if (paramValue instanceof Character) {
					param.setName(key);
					param.setValue(paramValue == null ? null : paramValue.toString());
					param.setObjectValue(paramValue);
					param.setType("char");
					record.addParam(param);
				} else {
					param.setName(key);
					param.setValue(paramValue == null ? null : paramValue.toString());
					param.setObjectValue(paramValue);
					param.setType("object");
					record.addParam(param);
				}
			}
		}
		return record;
	}

	/**
	 * Mirrors populateRecords, but a request value is converted into a Dataset.
	 */
	private void populateDatasets(DataControllerRequest request, List<Dataset> datasets, Map<String, Object> inputMap)
			throws ConnectorException {

		Session session = request.getSession(false);
		if (session == null) {
			LOGGER.error("Very rare scenario. Did not find an exisitng session when in scrapping connector.");
		}
		for (Dataset dataset : datasets) {
			String source = dataset.getSource();
			String paramName = dataset.getId();
			Object paramValue = null;
			LOGGER.debug("Record Source : " + source + " Name: " + paramName);
			if (source == null || source.trim().length() == 0 || "request".equals(source)) {
				paramValue = request.getParameter(paramName);

				if (isDebug) {
					if (MiddlewareValidationListener.getKeyList().contains(paramName)) {
						LOGGER.debug("Record Value : " + MiddlewareUtils.maskString((String) paramValue));
					} else {
						LOGGER.debug("Record Value : " + paramValue);
					}
				}

				// A missing request parameter yields an empty dataset, because the converter
				// treats null as "[]".
				paramValue = convertJSON2Dataset(paramValue, paramName);
			} else if ("session".equals(source)) {
				paramValue = session.getAttribute(paramName);

				if (isDebug) {
					if (MiddlewareValidationListener.getKeyList().contains(paramName) && session.getAttribute(paramName) instanceof String)
						LOGGER.debug("Record Value : " + MiddlewareUtils.maskString((String) paramValue));
					else
						LOGGER.debug("Record Value : " + paramValue);
				}

			} else {
				LOGGER.debug("Invalid source type " + source + " while preparing request for scraping service");
				throw new ConnectorException("sapConnector",
						"8701", "Invalid source to the param for  " + paramName);
			}
			inputMap.put(paramName, paramValue);
		}
	}

	/**
	 * Accepts a JSONArray, a single JSONObject (becoming a one-record dataset) or JSON array text.
	 * Every record gets the dataset's id, e.g. '[{"a":"x"},{"a":"y"}]' with id "items" gives
	 * dataset "items" holding two records "items", each with string param a.
	 */
	private com.solvavo.middleware.dataobject.Dataset convertJSON2Dataset(Object paramValue, String id)
			throws org.json.JSONException, ConnectorException {
		com.solvavo.middleware.dataobject.Dataset dataset = new com.solvavo.middleware.dataobject.Dataset();
		dataset.setId(id);
		if (paramValue == null) {
			paramValue = "[]";
		}
		org.json.JSONArray jsonArray = null;
		if (paramValue instanceof org.json.JSONArray) {
			jsonArray = (org.json.JSONArray) paramValue;
		} else if (paramValue instanceof org.json.JSONObject) {
			dataset.addRecord(convertJSON2Record(paramValue, id));
		} else {
			jsonArray = new org.json.JSONArray((String) paramValue);
		}
		if (jsonArray != null) {
			for (int idx = 0; idx < jsonArray.length(); idx++) {
				// Each element is cast to JSONObject; an element of another kind throws
				// ClassCastException, which is not wrapped in ConnectorException.
				org.json.JSONObject jsonObj = (org.json.JSONObject) jsonArray.get(idx);
				dataset.addRecord(convertJSON2Record(jsonObj, id));
			}
		}
		return dataset;
	}

	/**
	 * The parent's filled text is passed through EncodeUtils.encode whatever the encode flag says.
	 */
	@Override
	protected String fillMessageForString(String tvalue, String key, String value, Map<String, String> configMap,
			boolean encode, boolean escape) {
		return EncodeUtils.encode(super.fillMessageForString(tvalue, key, value, configMap, encode, escape));
	}
	/**
	 * Filled dataset text is encoded the same way as filled strings.
	 */
	@Override
	protected String fillMessageForDataSet(String template, com.solvavo.middleware.dataobject.Dataset dataset) {

		return EncodeUtils.encode(super.fillMessageForDataSet(template, dataset));
	}
}
