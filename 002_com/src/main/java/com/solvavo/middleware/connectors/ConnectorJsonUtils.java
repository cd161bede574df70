/*
 * Builds the input map for a connector call from a service's declared params, records and
 * datasets, taking each value either from the request or from the session. processInputParam runs
 * three populate steps in a fixed order (params, then records, then datasets), all writing into
 * one shared map keyed by name or id. A later step overwrites an earlier entry with the same key.
 * Record and dataset values arrive as JSON text and are turned into Record and Dataset objects. A
 * declared source other than blank, request or session stops the build with a ConnectorException.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.ServiceInput;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.MaskUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectorJsonUtils {

	private static final Logger LOGGER = LogManager.getLogger(ConnectorJsonUtils.class);

	/**
	 * Passed into every ConnectorException this class throws.
	 */
	private final String connectorName;

	public ConnectorJsonUtils(String connectorName) {
		this.connectorName = connectorName;
	}

	/**
	 * Errors from any populate step are logged and thrown as a ConnectorException, so the call does
	 * not run with missing params, records or datasets.
	 */
	public Map<String, Object> processInputParam(Service service, DataControllerRequest request) throws ConnectorException {
		ServiceInput serviceInput = service.getServiceInput();
		List<Param> params = serviceInput.getParams();
		List<Record> records = serviceInput.getRecords();
		List<Dataset> datasets = serviceInput.getDatasets();
		Map<String, Object> inputMap = new HashMap<>();
		// Only the lists are dereferenced here, so a null list from the service input fails before
		// any population happens.
		LOGGER.debug("Param Size : {}", params.size());
		LOGGER.debug("Record Size : {}", records.size());
		LOGGER.debug("Dataset Size : {}", datasets.size());
		String serviceId = service.getId();
		try {
			populateParams(request, params, inputMap);
			populateRecords(request, records, inputMap);
			populateDatasets(request, datasets, inputMap);
		} catch (ConnectorException e) {
			LOGGER.error("Connector exception for input params of service {}", serviceId, e);
			throw e;
		} catch (Exception e) {
			LOGGER.error("Exception for input params of service {}", serviceId, e);
			throw new ConnectorException(connectorName, e, Opstatus.CONNECTOR_UNKNOWN_ERROR, serviceId, e.getMessage());
		}
		return inputMap;
	}

	private void populateParams(DataControllerRequest request, List<Param> params, Map<String, Object> inputMap) throws ConnectorException {
		// The service id is read from the request's serviceID parameter and is used only in log
		// and error messages.
		String serviceId = getServiceId(request);
		Session session = getSession(request, serviceId);
		for (Param param : params) {
			String source = param.getSource();
			String paramName = param.getName();
			if (ConnectorUtils.isBlankOrRequestSource(source)) {
				String paramValue = request.getParameter(paramName);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Param Source : {} Name: {}", source, paramName);
					LOGGER.debug("Param Value : {}", MaskUtils.maskParamValue(paramName, paramValue));
				}
				// Unlike records and datasets, a request param is stored even when its value is
				// empty, so the key is present for every declared request param.
				inputMap.put(paramName, paramValue);
			} else if ("session".equals(source)) {
				processSessionParam(inputMap, session, paramName, "Param");
			} else {
				// Throwing here abandons the remaining params and skips the record and dataset
				// steps entirely.
				throwInvalidSourceException(serviceId, paramName, Opstatus.CONNECTOR_INVALID_SOURCE_PARAM);
			}
		}
	}

	private void populateRecords(DataControllerRequest request, List<Record> records, Map<String, Object> inputMap) throws ConnectorException {
		String serviceId = getServiceId(request);
		// Each populate step looks up the session separately; a missing session only logs, and
		// session-sourced entries are then skipped.
		Session session = getSession(request, serviceId);
		for (Record record : records) {
			String source = record.getSource();
			String paramName = record.getId();
			if (ConnectorUtils.isBlankOrRequestSource(source)) {
				String paramValue = request.getParameter(paramName);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Record Source : {} Name: {}", source, paramName);
					LOGGER.debug("Record Value : {}", MaskUtils.maskParamValue(paramName, paramValue));
				}
				// An empty value leaves no key at all, so downstream code cannot tell an absent
				// record from one that was never declared.
				if (StringUtils.isNotEmpty(paramValue)) {
					com.solvavo.middleware.dataobject.Record convertedRecord = convertJSON2Record(paramValue, record.getId());
					inputMap.put(paramName, convertedRecord);
				}
			} else if ("session".equals(source)) {
				processSessionParam(inputMap, session, paramName, "Records");
			} else {
				throwInvalidSourceException(serviceId, paramName, Opstatus.CONNECTOR_INVALID_SOURCE_RECORD);
			}
		}
	}

	private void populateDatasets(DataControllerRequest request, List<Dataset> datasets, Map<String, Object> inputMap) throws ConnectorException {
		String serviceId = getServiceId(request);
		Session session = getSession(request, serviceId);
		for (Dataset dataset : datasets) {
			String source = dataset.getSource();
			String paramName = dataset.getId();
			if (ConnectorUtils.isBlankOrRequestSource(source)) {
				String paramValue = request.getParameter(paramName);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Record Source : {} Name: {}", source, paramName);
					LOGGER.debug("Record Value : {}", MaskUtils.maskParamValue(paramName, paramValue));
				}
				if (StringUtils.isNotEmpty(paramValue)) {
					com.solvavo.middleware.dataobject.Dataset convertedDataset = convertJSON2Dataset(paramValue, paramName);
					inputMap.put(paramName, convertedDataset);
				}
			} else if ("session".equals(source)) {
				processSessionParam(inputMap, session, paramName, "Datasets");
			} else {
				throwInvalidSourceException(serviceId, paramName, Opstatus.CONNECTOR_INVALID_SOURCE_DATASET);
			}
		}
	}

	/**
	 * Expects a flat JSON object and turns each key into one Param. A nested object or array
	 * becomes its JSON text, so {"a":1,"b":true} yields a="1" and b="true".
	 */
	private com.solvavo.middleware.dataobject.Record convertJSON2Record(String jsonString, String id) {
		com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
		record.setId(id);
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			// Every value is read as text, so numbers and booleans are kept as well.
			jsonObject.keys().forEachRemaining(key -> record.addParam(new com.solvavo.middleware.dataobject.Param(key, jsonObject.optString(key))));
		} catch (Exception ex) {
			LOGGER.error("JSON to Record conversion exception", ex);
			// The id is added to the message so the failing record can be identified once
			// processInputParam wraps this as an unknown-error ConnectorException.
			throw new IllegalArgumentException("JSON to Record conversion exception for " + id, ex);
		}
		return record;
	}

	/**
	 * Expects a JSON array of objects, each becoming one unnamed Record. Any array-valued field
	 * becomes a child Dataset with that field's key as its id, and only one level is expanded. For
	 * [{"n":"x","items":[{"q":"2"},{}]}], the result is one record with n="x" and a dataset
	 * "items" that holds one record q="2".
	 */
	private com.solvavo.middleware.dataobject.Dataset convertJSON2Dataset(String jsonString, String id) {
		com.solvavo.middleware.dataobject.Dataset dataset = new com.solvavo.middleware.dataobject.Dataset();
		dataset.setId(id);
		try {
			JSONArray jsonArray = new JSONArray(jsonString);
			if (jsonArray != null) {
				for (int idx = 0; idx < jsonArray.length(); idx++) {
					// Each array element must be an object; the cast failing ends the whole
					// conversion.
					JSONObject jsonObj = (JSONObject) jsonArray.get(idx);
					com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
					for (String chKey : jsonObj.keySet()) {
						Object obj = jsonObj.get(chKey);
						if (obj instanceof JSONArray) {
							com.solvavo.middleware.dataobject.Dataset dset = new com.solvavo.middleware.dataobject.Dataset();
							dset.setId(chKey);
							for (int i = 0; i < ((JSONArray) obj).length(); i++) {
								com.solvavo.middleware.dataobject.Record rec = new com.solvavo.middleware.dataobject.Record();
								// getJSONObject throws JSONException for a non-object element,
								// which is caught below, unlike the cast on top-level elements.
								JSONObject jsonOb = ((JSONArray) obj).getJSONObject(i);
								jsonOb.keys().forEachRemaining(key -> rec.addParam(new com.solvavo.middleware.dataobject.Param(key, jsonOb.optString(key))));
								// Empty nested objects are dropped, but an empty top-level object
								// still adds an empty record.
								if (rec.getAllParams().size() > 0) {
									dset.addRecord(rec);
								}
							}
							record.addDataset(dset);
						} else {
							record.addParam(new com.solvavo.middleware.dataobject.Param(chKey, jsonObj.optString(chKey)));
						}
					}
					dataset.addRecord(record);
				}
			}
		} catch (JSONException jExe) {
			LOGGER.error("JSON to Dataset conversion exception", jExe);
			throw new IllegalArgumentException("JSON to Dataset conversion exception for " + id, jExe);
		}
		return dataset;
	}

	private void throwInvalidSourceException(String serviceId, String paramName, Opstatus opstatus) throws ConnectorException {
		String messageParam;
		// For example, paramName "acct" with service "getBal" gives "acct for service getBal", and
		// a blank service id gives just "acct".
		if (StringUtils.isBlank(serviceId)) {
			messageParam = paramName;
		} else {
			messageParam = paramName + " for service " + serviceId;
		}
		throw new ConnectorException(connectorName, opstatus, new Object[] { messageParam });
	}

	/**
	 * With no session nothing is stored, so the key stays absent. A missing attribute is still
	 * stored, logging as "null" through String.valueOf.
	 */
	private static void processSessionParam(Map<String, Object> inputMap, Session session, String paramName, String context) {
		if (session != null) {
			Object paramValue = session.getAttribute(paramName);
			MaskUtils.logDebugWithMasking(context, paramName, String.valueOf(paramValue));
			inputMap.put(paramName, paramValue);
		}
	}

	private static Session getSession(DataControllerRequest request, String serviceId) {
		// The false argument is passed so that the lookup asks for an existing session rather than
		// a new one; a null result is returned to the caller as is.
		Session session = request.getSession(false);
		if (session == null) {
			if (StringUtils.isNotBlank(serviceId)) {
				LOGGER.error("Very rare scenario. Did not find an existing session in connector for service {}", serviceId);
			} else {
				LOGGER.error("Very rare scenario. Did not find an existing session connector");
			}
		}
		return session;
	}

	private static String getServiceId(DataControllerRequest request) {
		return request != null ? request.getParameter("serviceID") : null;
	}
}
