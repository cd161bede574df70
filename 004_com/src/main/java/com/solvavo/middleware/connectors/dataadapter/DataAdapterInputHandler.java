/*
 * Builds the input map a data adapter service call runs with, and fills the OData template string
 * from it. getInputMap walks the service's input metadata in a fixed order: the first template's
 * params, then plain params, records and datasets. Expression params come last, and each level can
 * overwrite keys set by an earlier one. Values come from request parameters, query parameters,
 * session attributes, identity, constants or expressions. JSON request values for records and
 * datasets are turned recursively into dataobject Record and Dataset trees. getOdataString checks
 * every "$"-prefixed input with Odata2CriteriaBuilder before it fills the first template.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.util.criteria.Odata2CriteriaBuilder;
import com.wellato.api.gateway.Gateway;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.connectors.io.AbstractServiceInputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.impl.AbstractDataControllerRequestImpl;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.ServiceInput;
import com.solvavo.middleware.registry.vo.TemplateParam;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.IdentityUtils;
import com.solvavo.middleware.utilities.MaskUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataAdapterInputHandler extends AbstractServiceInputHandler {
	private static final Logger LOGGER = Logger.getLogger(DataAdapterInputHandler.class);

	@Override
	public String getMessage(DataControllerRequest request,
			Map<String, Object> inputMap, Map<String, Object> configMap,
			Service service) throws ConnectorException {
		// getMessage is not supported by this handler and always throws; OData text is produced
		// through getOdataString instead.
		throw new ConnectorException(service.getServiceType(),
				Opstatus.CONNECTOR_UNIMPLEMENTED_MESSAGE);
	}

	public String getOdataString(DataControllerRequest request,
			Map<String, Object> inputMap, Map<String, Object> configMap,
			Service service) throws ConnectorException {
		// Validation runs before any template is filled, so one bad "$" option rejects the whole
		// call.
		validateOdataParams(inputMap);

		List<TemplateParam> tempParams = service.getServiceInput()
				.getTemplateParams();

		// Only the first template param is used; with no template params the result is null rather
		// than an empty string.
		if (tempParams.size() > 0) {

			TemplateParam param = tempParams.get(0);

			return fillMessage(param, inputMap, configMap);
		}

		return null;
	}

	void validateOdataParams(Map<String, Object> inputMap)
			throws ConnectorException {
		// Keys without a leading "$" are not checked, and the value under each "$" key is cast to
		// String.
		for (String key : inputMap.keySet()) {
			if (key.startsWith("$")) {
				// Each option is rebuilt as key=encodedValue, so "$top" with value "10" is checked
				// as "$top=10" after encoding.
				validateOdataParam(key + "=" + EncodeUtils.encode((String) inputMap.get(key)));
			}
		}
	}

	void validateOdataParam(String odataString) throws ConnectorException {
		try {
			// Only the batch context is built; its DataAdapterException becomes a
			// ConnectorException carrying the invalid-batch-size code and -1.
			new Odata2CriteriaBuilder(odataString).getBatchContext();
		} catch (DataAdapterException e) {
			throw new ConnectorException("DataAdapterConector", Opstatus.OBJECT_SERVICES_INVALID_BATCHSIZE_IN_URL.getCode(), e.getMessage(), -1, e);
		}
	}

	@Override
	public Map<String, Object> getInputMap(DataControllerRequest request, Map<String, Object> configMap,
									 Service service, String endpointURL)
			throws ConnectorException {
		// A HashMap is used, so a name shared by a param, record or dataset keeps the value from
		// the step that ran last.
		Map<String, Object> inputMap = new HashMap<>();
		try {
			ServiceInput serviceInput = service.getServiceInput();
			List<Param> params = serviceInput.getParams();
			List<Record> records = serviceInput.getRecords();
			List<Dataset> datasets = serviceInput.getDatasets();

			LOGGER.D().debugLog(Logger.T, "Param Size : {}", params.size());
			LOGGER.D().debugLog(Logger.T, "Record Size : {}", records.size());
			LOGGER.D().debugLog(Logger.T, "Dataset Size : {}", datasets.size());

			// Template params go in first, so plain params of the same name replace them.
			populateTemplateParams(request, service, inputMap);
			populateParams(request, service, params, inputMap);
			populateRecords(request, service, records, inputMap);
			populateDatasets(request, service, datasets, inputMap);
			//Params with source expression should be evaluated only at last since all other source is expected to be evaluated by the above population
			evaluateExpressionParams(params, inputMap);
		} catch (JSONException e) {
			// Any JSONException from parsing record or dataset JSON is reported as malformed JSON,
			// with the parser message as the argument.
			throw new ConnectorException(service.getServiceType(), e, Opstatus.CONNECTOR_MALFORMED_JSON,
					new Object[]{e.getMessage()});
		}
		return inputMap;
	}


	/**
	 * From the Params that we have gathered and the first evaluation we have done for all other params,
	 * We can now evaluate the params which has source expression and keep appending it to the final inputMap request
	 *
	 * @param params
	 * @param inputMap
	 * @throws ConnectorException
	 */
	private void evaluateExpressionParams(final List<Param> params, final Map<String, Object> inputMap) throws ConnectorException {
		// The input map is passed as both value source and config map, so an expression can refer
		// to anything filled earlier. Expressions run in list order, so a later expression also
		// sees the result of an earlier one.
		for (Param metadataParam : params) {
			if ("expression".equals(metadataParam.getSource())) {
				String expressionValue = fillMessageForParamsWithExpression(metadataParam, inputMap, inputMap);
				inputMap.put(metadataParam.getName(), expressionValue);
			}
		}
	}

	public void populateTemplateParams(DataControllerRequest request,
			Service service, Map<String, Object> inputMap)
			throws ConnectorException {

		List<TemplateParam> tempParams = service.getServiceInput()
				.getTemplateParams();

		if (tempParams.size() > 0) {

			// Template params go through the same source, default, date and NULL handling as plain
			// params.
			populateParams(request, service,
					tempParams.get(0).getParam(), inputMap);
		}

	}

	void populateParams(DataControllerRequest request, Service service,
			List<Param> params, Map<String, Object> inputMap)
			throws ConnectorException {

		Session session = request.getSession(false);

		// A missing session is only logged, and lookup goes on for every param.
		if (session == null) {
			LOGGER.E().errorLog(Logger.T, "Very rare scenario. Did not find an existing session in connector.");
		}

		for (Param param : params) {
			Object paramValue = getParamValue(service, request, session, param);
			
			// The default replaces a null value before date handling, so a default string is
			// parsed as a date as well.
			paramValue = getDefaultValueFromParamIfGivenValueIsNull(param, paramValue);

			// If parsing fails, the error is logged and the original value is kept.
			if (paramValue != null && "date".equalsIgnoreCase(param.getDataType())) {
				try {
					paramValue = convertStringToDate(paramValue, param.getFormatvalue());
				} catch (Exception ex) {
					LOGGER.E().errorLog(Logger.T, "Unable to format the value ", ex);
				}
			}

			// A value still null here adds no key at all, unlike records and datasets, which
			// always put their key.
			if (paramValue != null) {
				// The literal text NULL in any case stores an explicit null under the key. The
				// quoted form "NULL" is kept as the plain string NULL.
				if ("NULL".equalsIgnoreCase(paramValue.toString())) {
					paramValue = null;
				} else if ("\"NULL\"".equalsIgnoreCase(paramValue.toString())) {
					paramValue = "NULL";
				}
				inputMap.put(param.getName(), paramValue);
			}
		}
	}

	Date convertStringToDate (final Object paramValue, final String formatValue) throws ParseException {

		// A non-blank format is used as a SimpleDateFormat pattern. Without one, the value is
		// parsed as an XML Schema dateTime. Both paths cast the value to String.
		if (StringUtils.isNotBlank(formatValue)) {
			SimpleDateFormat sdf = new SimpleDateFormat(formatValue);
			return sdf.parse((String) paramValue);
		}

		return DatatypeConverter.parseDateTime((String)paramValue).getTime();

	}

	private Object getParamValue(Service service, DataControllerRequest request, Session session, Param param)
			throws ConnectorException {
		String source = param.getSource();
		String paramName = param.getName();
		Object paramValue = null;

		LOGGER.D().debugLog(Logger.T, "Param Source : {} Name: {}", source, paramName);

		// Blank and request sources read from the request; every other source must be one of the
		// named kinds, or the call fails.
		if (isBlankOrRequestSource(source)) {

			if ("collection".equals(param.getDataType())) {
				// A missing or empty collection parameter leaves the value null, so any configured
				// default can still apply.
				if (StringUtils.isNotEmpty(request.getParameter(paramName))) {
					paramValue = convertString2ListForPrimitiveCollection(request.getParameter(paramName), paramName,
							paramValue);
				}
			} else {
				paramValue = request.getParameter(paramName);
				// If the request has no parameter of that name, the query string is tried next;
				// this needs the request to be an AbstractDataControllerRequestImpl.
				if (paramValue == null) {
					paramValue = ((AbstractDataControllerRequestImpl) request).getQueryParameter(paramName);
				}
			}

			MaskUtils.logDebugWithMasking("ParamValue :", paramName, String.valueOf(paramValue));

		} else if ("session".equals(source)) {

			paramValue = session.getAttribute(paramName);
			MaskUtils.logDebugWithMasking("ParamValue :", paramName, String.valueOf(paramValue));

		} else if ("identity".equals(source)) {

			Gateway gateway = IdentityUtils.getGatewayFromDCR(request);
			paramValue = super.processIdentityParam(param, gateway);

		} else if ("constant".equals(source)) {

			// Constants come from the metadata's source value, not from the request.
			paramValue = param.getSourcevalue();

		} else if ("expression".equals(source)){
			//We will just assign the value here which will be evaluated later in the code flow
			paramValue = param.getValue();
		} else {
			// An unknown source name stops the whole input build with an invalid-source error
			// naming the param.
			throw new ConnectorException(service.getServiceType(),
					Opstatus.CONNECTOR_INVALID_SOURCE_PARAM, paramName);
		}

		return paramValue;
	}

	private static Object convertString2ListForPrimitiveCollection(String paramPrimitiveValue, String paramName,
			Object paramValue) throws ConnectorException {
		try {
			// Gson reads the text as a generic List, so "[1,2]" becomes a list of Doubles. The
			// paramValue argument is only used as the error argument when parsing fails.
			paramValue = new Gson().fromJson(paramPrimitiveValue, List.class);
		} catch (JsonSyntaxException e) {
			throw new ConnectorException("jsonConnector", e, Opstatus.CONNECTOR_INVALID_SOURCE_JSON, paramName,
					paramValue);
		}
		return paramValue;
	}

	private void populateRecords(DataControllerRequest request,
			Service service, List<Record> records,
			Map<String, Object> inputMap) throws ConnectorException {
		Session session = request.getSession(false);

		if (session == null)
			LOGGER.E()
					.errorLog(Logger.T, "Very rare scenario. Did not find an exisitng session when in scrapping connector.");

		// Records accept only blank/request or session sources; any other source throws.
		for (Record record : records) {
			String source = record.getSource();
			String paramName = record.getId();
			Object paramValue = null;

			LOGGER.D().debugLog(Logger.T, "Record Source : {} Name: {}", source, paramName);

			if (isBlankOrRequestSource(source)) {

				paramValue = request.getParameter(paramName);
				MaskUtils.logDebugWithMasking("Record value", paramName, String.valueOf(paramValue));
				// A missing request parameter arrives here as null and becomes an empty record
				// that carries only the id.
				paramValue = convertJSON2Record(paramValue, record.getId());

			} else {
				if (!"session".equals(source))
					throw new ConnectorException(service.getServiceType(),
							Opstatus.CONNECTOR_INVALID_SOURCE_RECORD,
							paramName);
				paramValue = session.getAttribute(paramName);
				MaskUtils.logDebugWithMasking("Record value", paramName, String.valueOf(paramValue));
			}
			inputMap.put(paramName, paramValue);
		}
	}

	private static com.solvavo.middleware.dataobject.Record convertJSON2Record(
			Object jsonString, String id) throws JSONException, ConnectorException {
		com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
		record.setId(id);

		JSONObject jsonObject = null;
		// The input may already be a JSONObject, as when nested values are converted. Any other
		// non-String input yields an empty record.
		if (jsonString instanceof JSONObject)
			jsonObject = (JSONObject) jsonString;
		else if (jsonString instanceof String)
			jsonObject = new JSONObject(((String) jsonString));
		else
			jsonObject = new JSONObject();

		// Each key becomes a param, a nested record or a nested dataset, depending on its JSON
		// type.
		for (String paramKey : jsonObject.keySet()) {
			Object paramValue = jsonObject.get(paramKey);
			addToRecord(record, paramKey, paramValue);
		}

		return record;
	}

	private static void addToRecord(
			com.solvavo.middleware.dataobject.Record record, String paramKey,
			Object paramValue) throws ConnectorException {
		if (paramValue instanceof JSONArray) {
			JSONArray paramValueArray = (JSONArray) paramValue;
			// An array whose first element is not an object becomes one "collection" param, so
			// [1,2] is a collection. [{"a":1}] and the empty array [] both become nested datasets.
			if (paramValueArray.length() >= 1 && !(paramValueArray.get(0) instanceof JSONObject)){
				com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(paramKey,
						"", "collection");
				// The array is turned back into text and parsed by Gson, so numbers in it end up
				// as Doubles.
				param.setObjectValue(convertString2ListForPrimitiveCollection(String.valueOf(paramValueArray), paramKey,
						paramValueArray));
				record.addParam(param);
			} else {
				record.addDataset(convertJSON2Dataset(paramValue, paramKey));
			}
		} else if (paramValue instanceof JSONObject)
			record.addRecord(convertJSON2Record(paramValue, paramKey));
		else {
			// Scalars keep both a string form and the raw object, and the type is set from the raw
			// object's class.
			com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(paramKey,
					paramValue == null ? null : paramValue.toString());
			param.setObjectValue(paramValue);
			record.addParam(param);
			setParamType(param, paramValue);
		}
	}

	private static void setParamType(com.solvavo.middleware.dataobject.Param param, Object paramValue) {
		// Only these Java types get a named type; any other class, such as BigDecimal, is typed
		// "object".
		if (paramValue instanceof String)
			param.setType("string");
		else if (paramValue instanceof Double)
			param.setType("double");
		else if (paramValue instanceof Float)
			param.setType("float");
		else if (paramValue instanceof Integer)
			param.setType("int");
		else if (paramValue instanceof Long)
			param.setType("long");
		else if (paramValue instanceof Boolean)
			param.setType("boolean");
		else if (paramValue instanceof Character)
			param.setType("char");
		else
			param.setType("object");
	}

	private void populateDatasets(DataControllerRequest request,
			Service service, List<Dataset> datasets,
			Map<String, Object> inputMap) throws ConnectorException {
		Session session = request.getSession(false);

		if (session == null)
			LOGGER.E()
					.errorLog(Logger.T, "Very rare scenario. Did not find an existing session when in connector.");

		// Datasets use the same rules as records: request or blank sources are parsed, session
		// values are stored as found, and other sources throw.
		for (Dataset dataset : datasets) {
			String source = dataset.getSource();
			String paramName = dataset.getId();
			Object paramValue = null;

			LOGGER.D().debugLog(Logger.T, "Record Source : {} Name: {}", source, paramName);

			if (isBlankOrRequestSource(source)) {

				paramValue = request.getParameter(paramName);
				MaskUtils.logDebugWithMasking("Record", paramName, String.valueOf(paramValue));
				// A missing request parameter becomes an empty dataset rather than null.
				paramValue = convertJSON2Dataset(paramValue, paramName);

			} else {

				if (!"session".equals(source))
					throw new ConnectorException(service.getServiceType(),
							Opstatus.CONNECTOR_INVALID_SOURCE_DATASET,
							paramName);
				paramValue = session.getAttribute(paramName);
				MaskUtils.logDebugWithMasking("Record", paramName, String.valueOf(paramValue));

			}
			inputMap.put(paramName, paramValue);
		}
	}

	private static com.solvavo.middleware.dataobject.Dataset convertJSON2Dataset(
			Object paramValue, String id) throws JSONException,
			ConnectorException {
		com.solvavo.middleware.dataobject.Dataset dataset = new com.solvavo.middleware.dataobject.Dataset();
		dataset.setId(id);

		JSONArray jsonArray = null;
		if (paramValue instanceof JSONArray)
			jsonArray = (JSONArray) paramValue;
		else if (paramValue instanceof JSONObject)
			dataset.addRecord(convertJSON2Record(paramValue, id));
		else if (paramValue != null)
			jsonArray = new JSONArray((String) paramValue);
		else
			jsonArray = new JSONArray();

		if (jsonArray != null) {
			for (int idx = 0; idx < jsonArray.length(); idx++) {
				// Every array element must be a JSON object, and each record takes the dataset's
				// id, not an index.
				JSONObject jsonObj = (JSONObject) jsonArray.get(idx);
				dataset.addRecord(convertJSON2Record(jsonObj, id));
			}
		}
		return dataset;
	}

	@Override
	protected String fillMessageForString(String tvalue, String key, String value,
			Map<String, Object> configMap, boolean encode, boolean escape) {
		// The value filled by the base class is encoded once more before it goes into the OData
		// string.
		return EncodeUtils.encode(super.fillMessageForString(tvalue, key, value, configMap, encode, escape));
	}

	@Override
	protected String fillMessageForDataSet(String template, com.solvavo.middleware.dataobject.Dataset dataset) {
		// Dataset filling is passed on to the base class without change.
		return super.fillMessageForDataSet(template, dataset);
	}
}
