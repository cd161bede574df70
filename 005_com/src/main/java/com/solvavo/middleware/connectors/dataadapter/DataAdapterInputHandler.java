/*
 * Builds the map of named inputs that a data-adapter service call receives, using the service's
 * registry definition and the incoming request. getInputMap fills one HashMap in a fixed order:
 * template params, then plain params, then records, then datasets, so a later entry with the same
 * name replaces an earlier one. Each entry's source picks its value: a request parameter when the
 * source is null, blank or "request", or a session attribute when it is "session"; any other
 * source raises error 8701. Records and datasets read from the request are parsed from JSON text
 * into dataobject Record and Dataset trees by two converters that call each other. getMessage is
 * not supported and always throws.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.connectors.io.AbstractServiceInputHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.ServiceInput;
import com.solvavo.middleware.registry.vo.TemplateParam;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataAdapterInputHandler extends AbstractServiceInputHandler {
	private static final Logger logger = Logger
			.getLogger(DataAdapterInputHandler.class);
	/**
	 * Read once when the class loads, so changing the log level later does not switch these debug
	 * statements on or off.
	 */
	private static final boolean isDebug = logger.isDebugEnabled();

	@SuppressWarnings({ "unchecked" })
	@Override
	public String getMessage(DataControllerRequest request,
			Map<String, Object> inputMap, Map configMap, Service service)
			throws ConnectorException {
		// Always throws with code 1001; this connector builds its input only through getInputMap.
		throw new ConnectorException(service.getServiceType(), "1001",
				"Unimplemented method for DataAdapterConnector-> getMessage()");
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Map<String, Object> getInputMap(DataControllerRequest request,
			Map configMap, Service service, String endpointURL)
			throws ConnectorException {
		HashMap<String, Object> inputMap = new HashMap<String, Object>();
		ServiceInput serviceInput = service.getServiceInput();
		ArrayList<Param> params = serviceInput.getParams();
		ArrayList<Record> records = serviceInput.getRecords();
		ArrayList<Dataset> datasets = serviceInput.getDatasets();
		if (isDebug) {
			logger.debug("Param Size : " + params.size());
			logger.debug("Record Size : " + records.size());
			logger.debug("Dataset Size : " + datasets.size());
		}

		// Template params go in first, so a plain param, record or dataset with the same name
		// overwrites a template value.
		try {
			populateTemplateParams(request, service, inputMap);
			populateParams(request, params, inputMap);
			populateRecords(request, records, inputMap);
			populateDatasets(request, datasets, inputMap);
			return inputMap;
		} catch (ConnectorException e) {
			logger.error("connector exception occured", e);
			throw new ConnectorException(service.getServiceType(), "8714",
					"Error parsing input params");
		} catch (Exception e) {
			logger.error("connector exception occured", e);
			throw new ConnectorException(service.getServiceType(), "8714",
					"Error parsing input params");
		}
	}

	/**
	 * Uses only the first template param set of the service, and reads its params the same way as
	 * plain params.
	 */
	public void populateTemplateParams(DataControllerRequest request,
			Service service, Map<String, Object> inputMap)
			throws ConnectorException {
		TemplateParam tparam = null;

		@SuppressWarnings("rawtypes")
		ArrayList<TemplateParam> tempParams = service.getServiceInput()
				.getTemplateParams();
		// With no template params nothing is added and no error is raised.
		if (tempParams.size() > 0) {
			tparam = tempParams.get(0);

			@SuppressWarnings("rawtypes")
			ArrayList<Param> tparams = tparam.getParam();
			populateParams(request, tparams, inputMap);
		}

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void populateParams(DataControllerRequest request,
			ArrayList<Param> params, Map<String, Object> inputMap)
			throws ConnectorException {

		// The session is only read for entries whose source is "session".
		Session session = request.getSession(false);
		if (session == null) {
			logger.error("Very rare scenario. Did not find an exisitng session in connector.");
		}
		for (Param param : params) {
			String source = param.getSource();
			String paramName = param.getName();

			Object paramValue = null;
			if (isDebug) {
				logger.debug("Param Source : " + source + " Name: "
						+ paramName);
			}
			// A null, blank or "request" source all read the request parameter with the param's
			// name.
			if (source == null || source.trim().length() == 0
					|| "request".equals(source)) {
				paramValue = request.getParameter(paramName);
				if (isDebug) {
					// Names in the validation listener's key list are masked in the debug log, so
					// their values are not written in clear.
					if (MiddlewareValidationListener.getKeyList().contains(paramName)) {
						logger.debug("Param Value : "
								+ MiddlewareUtils.maskString((String) paramValue));
					} else {
						logger.debug("Param Value : " + paramValue);
					}
				}
			} else if ("session".equals(source)) {
				// The session attribute is cast to String, so a param from the session is expected
				// to hold text.
				paramValue = (String) session.getAttribute(paramName);
				if (isDebug) {
					if (MiddlewareValidationListener.getKeyList().contains(paramName)
							&& session.getAttribute(paramName) instanceof String) {
						logger.debug("Param Value : "
								+ MiddlewareUtils.maskString((String) paramValue));
					} else {
						logger.debug("Param Value : " + paramValue);
					}
				}
			} else {
				if (isDebug) {
					logger.debug("Invalid source type " + source
							+ " while preparing request for scraping service");
				}
				throw new ConnectorException("sapConnector", "8701",
						"Invalid source to the param for  " + paramName);

			}
			// The default applies only when no value was found and the default is not blank; an
			// empty string from the request is kept as it is.
			if (paramValue == null
					&& StringUtils.isNotBlank(param.getDefaultValue())) {
				paramValue = param.getDefaultValue();
			}
			// getFormatValue converts the value using the param's data type and format value, and
			// is skipped for null values.
			if (paramValue != null)
				paramValue = getFormatValue(paramValue, param.getDataType(),
						param.getFormatvalue());

			// A value that is still null leaves the key out of the map entirely.
			if (paramValue != null) {
				// Any casing of NULL, for example "null", stores the key with a null value, which
				// differs from leaving the key out.
				if ("NULL".equalsIgnoreCase(paramValue.toString())) {
					inputMap.put(paramName, null);
				} else if ("\"NULL\"".equalsIgnoreCase(paramValue.toString())) {
					// Quoted "NULL" is passed on as the literal text NULL
					inputMap.put(paramName, paramValue.toString().substring(1,
							paramValue.toString().length() - 1));
				} else {
					inputMap.put(paramName, paramValue);
				}
			}
		}
	}

	/**
	 * Records are keyed by record id, not by name.
	 */
	private void populateRecords(DataControllerRequest request,
			ArrayList<Record> records, HashMap<String, Object> inputMap)
			throws Exception {

		Session session = request.getSession(false);
		if (session == null) {
			logger.error("Very rare scenario. Did not find an exisitng session when in scrapping connector.");
		}
		for (Record record : records) {
			String source = record.getSource();
			String paramName = record.getId();

			Object paramValue = null;
			if (isDebug) {
				logger.debug("Record Source : " + source + " Name: "
						+ paramName);
			}
			if (source == null || source.trim().length() == 0
					|| "request".equals(source)) {
				paramValue = request.getParameter(paramName);
				if (isDebug) {
					if (MiddlewareValidationListener.getKeyList().contains(paramName)) {
						logger.debug("Record Value : "
								+ MiddlewareUtils.maskString((String) paramValue));
					} else {
						logger.debug("Record Value : " + paramValue);
					}
				}
				// The request value is parsed as JSON object text; a missing parameter becomes a
				// record that holds only its id.
				paramValue = convertJSON2Record(paramValue, record.getId());
			} else if ("session".equals(source)) {
				// Session values are stored as found, without JSON conversion.
				paramValue = session.getAttribute(paramName);
				if (isDebug) {
					if (MiddlewareValidationListener.getKeyList().contains(paramName)
							&& session.getAttribute(paramName) instanceof String) {
						logger.debug("Record Value : "
								+ MiddlewareUtils.maskString((String) paramValue));
					} else {
						logger.debug("Record Value : " + paramValue);
					}
				}
			} else {
				if (isDebug) {
					logger.debug("Invalid source type " + source
							+ " while preparing request for scraping service");
				}
				throw new ConnectorException("sapConnector", "8701",
						"Invalid source to the param for  " + paramName);

			}
			// Unlike params, the key is stored even when the value is null, and no default, format
			// or NULL handling applies.
			inputMap.put(paramName, paramValue);

		}
	}

	/**
	 * Accepts a JSONObject or JSON text. Each string member becomes a named param, and every other
	 * member is passed to convertJSON2Dataset with its key as the dataset id. Example:
	 * {"a":"1","b":[{"c":"2"}]} gives param a=1 and a dataset b whose record, also with id b,
	 * holds param c=2.
	 */
	private com.solvavo.middleware.dataobject.Record convertJSON2Record(Object jsonString, String id)
			throws Exception {
		com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
		record.setID(id);
		// A null input is treated as an empty object, giving a record with an id and no params.
		if (jsonString == null)
			jsonString = "{}";

		JSONObject jsonObject = null;
		if (jsonString instanceof JSONObject)
			jsonObject = (JSONObject) jsonString;
		else
			jsonObject = new JSONObject((String) jsonString);

		for (Iterator<String> it = jsonObject.keys(); it.hasNext();) {
			String key = it.next();
			com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param();
			Object paramValue = jsonObject.get(key);
			if (paramValue instanceof String) {
				param.setName(key);
				param.setValue((String) paramValue);
				record.setParam(param);
			} else {
				record.getDatasets().add(convertJSON2Dataset(paramValue, key));
			}
		}

		return record;
	}

	/**
	 * Follows the same source rules as populateRecords, but request values are parsed as JSON
	 * arrays into datasets.
	 */
	private void populateDatasets(DataControllerRequest request,
			ArrayList<Dataset> datasets, HashMap<String, Object> inputMap)
			throws Exception {

		Session session = request.getSession(false);
		if (session == null) {
			logger.error("Very rare scenario. Did not find an exisitng session when in scrapping connector.");
		}
		for (Dataset dataset : datasets) {
			String source = dataset.getSource();
			String paramName = dataset.getId();

			Object paramValue = null;
			if (isDebug) {
				MiddlewareUtils.logDebug(logger, "Record Source : " + source + " Name: "
						+ paramName);
			}
			if (source == null || source.trim().length() == 0
					|| "request".equals(source)) {
				paramValue = request.getParameter(paramName);
				if (isDebug) {
					if (MiddlewareValidationListener.getKeyList().contains(paramName)) {
						MiddlewareUtils.logDebug(logger, "Record Value : "
								+ MiddlewareUtils.maskString((String) paramValue));
					} else {
						MiddlewareUtils.logDebug(logger, "Record Value : " + paramValue);
					}
				}
				// A missing parameter becomes an empty dataset carrying only its id.
				paramValue = convertJSON2Dataset(paramValue, paramName);
			} else if ("session".equals(source)) {
				paramValue = session.getAttribute(paramName);
				if (isDebug) {
					if (MiddlewareValidationListener.getKeyList().contains(paramName)
							&& session.getAttribute(paramName) instanceof String) {
						MiddlewareUtils.logDebug(logger, "Record Value : "
								+ MiddlewareUtils.maskString((String) paramValue));
					} else {
						MiddlewareUtils.logDebug(logger, "Record Value : " + paramValue);
					}
				}
			} else {
				if (isDebug) {
					MiddlewareUtils.logDebug(logger, "Invalid source type " + source
							+ " while preparing request for scraping service");
				}
				throw new ConnectorException("sapConnector", "8701",
						"Invalid source to the param for  " + paramName);

			}
			inputMap.put(paramName, paramValue);

		}
	}

	/**
	 * Builds a dataset from a JSONArray, a JSONObject or JSON array text. A JSONObject becomes the
	 * single record of the dataset, and an array gives one record per element. Every record
	 * created here takes the dataset's id as its own id.
	 */
	private com.solvavo.middleware.dataobject.Dataset convertJSON2Dataset(Object paramValue, String id)
			throws Exception {
		com.solvavo.middleware.dataobject.Dataset dataset = new com.solvavo.middleware.dataobject.Dataset();
		dataset.setId(id);
		// A null input is treated as an empty array, giving a dataset with no records.
		if (paramValue == null)
			paramValue = "[]";

		JSONArray jsonArray = null;
		if (paramValue instanceof JSONArray)
			jsonArray = (JSONArray) paramValue;
		else if (paramValue instanceof JSONObject)
			dataset.getRecords().add(convertJSON2Record(paramValue, id));
		else
			jsonArray = new JSONArray((String) paramValue);

		// jsonArray stays null only in the JSONObject case, which has already added its one
		// record.
		if (null != jsonArray)
			for (int idx = 0; idx < jsonArray.length(); idx++) {
				// Each array element is cast to JSONObject, so every element is expected to be a
				// JSON object.
				JSONObject jsonObj = (JSONObject) jsonArray.get(idx);
				dataset.setRecord(convertJSON2Record(jsonObj, id));
			}

		return dataset;
	}

}
