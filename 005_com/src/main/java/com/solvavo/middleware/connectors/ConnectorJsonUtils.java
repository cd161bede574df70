/*
 * Builds a name-to-value input map for a service from its declared params, records and datasets,
 * reading each value from the request or the session according to its declared source.
 * processInputParam runs the three populate steps in that order against one shared HashMap, so a
 * later entry with the same name replaces an earlier one. Record and dataset values taken from the
 * request are parsed from JSON text into data objects, while session values are stored as they
 * are. Unexpected failures are wrapped in a ConnectorException tagged with the connector name
 * given at construction.
 */
package com.solvavo.middleware.connectors;

import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.ServiceInput;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectorJsonUtils {
	/**
	 * Passed as the first argument of every ConnectorException this class throws.
	 */
	private String connectorName;
	public static final Logger logger = Logger.getLogger(ConnectorJsonUtils.class.getName());
	/**
	 * Read once when the class loads, so changing the log level afterwards does not switch these
	 * debug branches on or off.
	 */
	public static final boolean isDebug = logger.isDebugEnabled();

	public ConnectorJsonUtils(String connectorName) {
		super();
		this.connectorName = connectorName;
	}

	/**
	 * Process the input for data objects
	 */

	public HashMap<String, Object> processInputParam(Service service, DataControllerRequest request) throws ConnectorException {
		ServiceInput serviceInput = service.getServiceInput();
		ArrayList<Param> params = serviceInput.getParams();
		ArrayList<Record> records = serviceInput.getRecords();
		ArrayList<Dataset> datasets = serviceInput.getDatasets();
		HashMap<String, Object> inputMap = new HashMap<String, Object>();

		if (isDebug) {
			MiddlewareUtils.logDebug(logger, "Param Size : " + params.size());
			MiddlewareUtils.logDebug(logger, "Record Size : " + records.size());
			MiddlewareUtils.logDebug(logger, "Dataset Size : " + datasets.size());
		}
		String serviceId = service.getId();
		// The call order decides overwrites: HashMap.put replaces, so a dataset whose id matches a
		// param name wins over that param.
		try {
			// Populate input params from request
			populateParams(request, params, inputMap);

			// Populate Records
			populateRecords(request, records, inputMap);

			// Populate Datasets if any
			populateDatasets(request, datasets, inputMap);

		} catch (ConnectorException e) {
			// Rethrown unchanged so the specific code, such as 8804, reaches the caller instead of
			// the generic unknown-error status.
			MiddlewareUtils.logError(logger, "Connector exception for input params of service " + serviceId + " " + e);
			throw e;
		} catch (Exception e) {
			MiddlewareUtils.logError(logger, "Exception for input params of service " + serviceId, e);
			throw new ConnectorException(connectorName, e, Opstatus.CONNECTOR_UNKNOWN_ERROR, serviceId, e.getMessage());
		}

		return inputMap;
	}

	/**
	 * Populates params from the request or session into inputMap
	 */

	private void populateParams(DataControllerRequest request, ArrayList<Param> params,
			HashMap<String, Object> inputMap) throws ConnectorException {
		// Read only to make log and error messages more specific.
		String serviceId = null;
		if (null != request) {
			serviceId = (String) request.getParameter("serviceID");
		}
		Session session = request.getSession(false);
		// A missing session is only logged here and does not stop processing.
		if (null == session) {
			if (null != serviceId) {
				MiddlewareUtils.logError(logger,
						"Very rare scenario. Did not find an exisitng session when in scrapping connector for service "
								+ serviceId);
			} else {
				MiddlewareUtils.logError(logger,
						"Very rare scenario. Did not find an exisitng session when in scrapping connector");
			}
		}

		for (Param param : params) {
			String source = param.getSource();
			String paramName = param.getName();
			if (isDebug)
				MiddlewareUtils.logDebug(logger, "Param Source : " + source + " Name: " + paramName);
			// A null, whitespace-only or exact "request" source all read from the request; the
			// match is case-sensitive, so "Request" falls through to the invalid-source branch.
			if (null == source || source.trim().length() == 0 || "request".equals(source)) {
				// Stored whatever its value, so an absent request parameter still gets a key in
				// the map, unlike records and datasets.
				String paramValue = (String) request.getParameter(paramName);
				if (isDebug) {
					// Names in the validation key list have their values masked in debug output.
					if (MiddlewareValidationListener.getKeyList().contains(paramName)) {
						MiddlewareUtils.logDebug(logger, "Param Value : " + MiddlewareUtils.maskString(paramValue));
					} else {
						MiddlewareUtils.logDebug(logger, "Param Value : " + paramValue);
					}
				}
				inputMap.put(paramName, paramValue);
			} else if ("session".equals(source)) {
				// Kept as a plain Object, so a session attribute of any type goes into the map
				// unconverted.
				Object paramValue = session.getAttribute(paramName);
				if (isDebug) {
					// Masking is used only for String values because maskString takes a String.
					if (MiddlewareValidationListener.getKeyList().contains(paramName)
							&& (session.getAttribute(paramName) instanceof String))
						MiddlewareUtils.logDebug(logger, "Param Value : " + MiddlewareUtils.maskString((String) paramValue));
					else
						MiddlewareUtils.logDebug(logger, "Param Value : " + paramValue);
				}
				inputMap.put(paramName, paramValue);
			} else {
				if (isDebug) {
					MiddlewareUtils.logDebug(logger,
							"Invalid source type " + source + " while preparing request for scraping service");
				}
				// The first param with an unknown source stops processing; params use code 8804,
				// records 8805 and datasets 8806.
				if (null != serviceId) {
					throw new ConnectorException(connectorName, "8804",
							"Invalid source to the param for " + paramName + " for service " + serviceId);
				} else {
					throw new ConnectorException(connectorName, "8804",
							"Invalid source to the param for " + paramName);
				}
			}
		}
	}

	/**
	 * Populates records from the request or session into inputMap
	 */

	private void populateRecords(DataControllerRequest request, ArrayList<Record> records,
			HashMap<String, Object> inputMap) throws ConnectorException {
		String serviceId = null;
		if (null != request) {
			serviceId = (String) request.getParameter("serviceID");
		}
		Session session = request.getSession(false);
		if (null == session) {
			if (null != serviceId) {
				MiddlewareUtils.logError(logger,
						"Very rare scenario. Did not find an exisitng session when in scrapping connector for service "
								+ serviceId);
			} else {
				MiddlewareUtils.logError(logger,
						"Very rare scenario. Did not find an exisitng session when in scrapping connector");
			}
		}

		for (Record record : records) {
			String source = record.getSource();
			// Records are keyed by id, not name, both in the request lookup and in the map.
			String paramName = record.getId();
			if (isDebug)
				MiddlewareUtils.logDebug(logger, "Record Source : " + source + " Name: " + paramName);
			if (null == source || source.trim().length() == 0 || "request".equals(source)) {
				String paramValue = (String) request.getParameter(paramName);
				if (isDebug) {
					if (MiddlewareValidationListener.getKeyList().contains(paramName)) {
						MiddlewareUtils.logDebug(logger, "Record Value : " + MiddlewareUtils.maskString(paramValue));
					} else {
						MiddlewareUtils.logDebug(logger, "Record Value : " + paramValue);
					}
				}
				// A null or empty string is skipped, leaving no key in the map at all.
				if (StringUtils.isNotEmpty(paramValue)) {
					// Invalid JSON throws IllegalArgumentException, which processInputParam wraps.
					com.solvavo.middleware.dataobject.Record convertedRecord = convertJSON2Record(paramValue,
							record.getId());
					inputMap.put(paramName, convertedRecord);
				}
			} else if ("session".equals(source)) {
				Object paramValue = session.getAttribute(paramName);
				if (isDebug) {
					if (MiddlewareValidationListener.getKeyList().contains(paramName)
							&& (session.getAttribute(paramName) instanceof String))
						MiddlewareUtils.logDebug(logger, "Record Value : " + MiddlewareUtils.maskString((String) paramValue));
					else
						MiddlewareUtils.logDebug(logger, "Record Value : " + paramValue);
				}
				// A session value is not parsed, even if it holds JSON text.
				inputMap.put(paramName, paramValue);
			} else {
				if (isDebug) {
					MiddlewareUtils.logDebug(logger,
							"Invalid source type " + source + " while preparing request for scraping service "
									+ serviceId);
				}
				if (null != serviceId) {
					throw new ConnectorException(connectorName, "8805",
							"Invalid source to the param for  " + paramName + " for service " + serviceId);
				} else {
					throw new ConnectorException(connectorName, "8805",
							"Invalid source to the param for  " + paramName);
				}
			}
		}
	}

	/**
	 * Populates datasets from the request or session into inputMap
	 */

	private void populateDatasets(DataControllerRequest request, ArrayList<Dataset> datasets,
			HashMap<String, Object> inputMap) throws ConnectorException {
		String serviceId = null;
		if (null != request) {
			serviceId = (String) request.getParameter("serviceID");
		}
		Session session = request.getSession(false);
		if (null == session) {
			if (null != serviceId) {
				MiddlewareUtils.logError(logger,
						"Very rare scenario. Did not find an exisitng session when in scrapping connector for service "
								+ serviceId);
			} else {
				MiddlewareUtils.logError(logger,
						"Very rare scenario. Did not find an exisitng session when in scrapping connector.");
			}
		}

		for (Dataset dataset : datasets) {
			String source = dataset.getSource();
			// Dataset id serves as both the request parameter name and the map key.
			String paramName = dataset.getId();
			if (isDebug)
				MiddlewareUtils.logDebug(logger, "Record Source : " + source + " Name: " + paramName);
			if (null == source || source.trim().length() == 0 || "request".equals(source)) {
				String paramValue = (String) request.getParameter(paramName);
				if (isDebug) {
					if (MiddlewareValidationListener.getKeyList().contains(paramName)) {
						MiddlewareUtils.logDebug(logger, "Record Value : " + MiddlewareUtils.maskString(paramValue));
					} else {
						MiddlewareUtils.logDebug(logger, "Record Value : " + paramValue);
					}
				}
				// As with records, an empty value adds no map entry.
				if (StringUtils.isNotEmpty(paramValue)) {
					com.solvavo.middleware.dataobject.Dataset convertedDataset = convertJSON2Dataset(paramValue,
							paramName);
					inputMap.put(paramName, convertedDataset);
				}
			} else if ("session".equals(source)) {
				Object paramValue = session.getAttribute(paramName);
				if (isDebug) {
					if (MiddlewareValidationListener.getKeyList().contains(paramName)
							&& (session.getAttribute(paramName) instanceof String))
						MiddlewareUtils.logDebug(logger, "Record Value : " + MiddlewareUtils.maskString((String) paramValue));
					else
						MiddlewareUtils.logDebug(logger, "Record Value : " + paramValue);
				}
				inputMap.put(paramName, paramValue);
			} else {
				if (isDebug) {
					MiddlewareUtils.logDebug(logger,
							"Invalid source type " + source + " while preparing request for scraping service "
									+ serviceId);
				}
				if (null != serviceId) {
					throw new ConnectorException(connectorName, "8806",
							"Invalid source to the param for  " + paramName + " for service " + serviceId);
				} else {
					throw new ConnectorException(connectorName, "8806",
							"Invalid source to the param for  " + paramName);
				}
			}
		}
	}

	/**
	 * Returns a record built from a JSON object string
	 */

	private com.solvavo.middleware.dataobject.Record convertJSON2Record(String jsonString, String id) {
		com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
		// Set before parsing, so the id is available for the error message if parsing fails.
		record.setID(id);
		try {

			// Each key of a flat JSON object becomes a param. A non-string value is stored as its
			// string form, and a JSON null as an empty string.
			JSONObject jsonObject = new JSONObject(jsonString);
			Iterator iterator = jsonObject.keys();
			String key = null;
			com.solvavo.middleware.dataobject.Param param = null;
			while (iterator.hasNext()) {
				key = (String) iterator.next();
				param = new com.solvavo.middleware.dataobject.Param();
				param.setName(key);
				// The param is added before its value is set.
				record.setParam(param);
				param.setValue(jsonObject.optString(key));
			}
		} catch (Exception ex) {
			MiddlewareUtils.logError(logger, "JSON to Record conversion exception", ex);
			throw new IllegalArgumentException("JSON to Record conversion exception for " + id, ex);
		}
		return record;
	}

	/**
	 * Returns a dataset built from a JSON array string
	 */

	private com.solvavo.middleware.dataobject.Dataset convertJSON2Dataset(String jsonString, String id) {
		com.solvavo.middleware.dataobject.Dataset dataset = new com.solvavo.middleware.dataobject.Dataset();
		// The whole JSON array becomes one dataset under this id, one record per array element.
		dataset.setId(id);
		try {
			// Only JSONException is caught here. A non-object element throws a ClassCastException
			// up to processInputParam.
			JSONArray jsonArray = new JSONArray(jsonString);
			if (null != jsonArray) {
				for (int idx = 0; idx < jsonArray.length(); idx++) {
					// Elements are taken with get and cast; only objects are handled, in array
					// order.
					JSONObject jsonObj = (JSONObject) jsonArray.get(idx);
					com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();

					Iterator it = jsonObj.keys();
					String chKey = null;
					com.solvavo.middleware.dataobject.Param param = null;
					while (it.hasNext()) {
						chKey = (String) it.next();
						// get rather than optString so an array value can be detected by type
						// before anything is turned into a string.
						Object obj = jsonObj.get(chKey);
						// One level of nesting is supported: an array value becomes a child
						// dataset whose elements must be flat objects.
						if (obj instanceof JSONArray) {
							com.solvavo.middleware.dataobject.Dataset dset = new com.solvavo.middleware.dataobject.Dataset();
							dset.setId(chKey);
							com.solvavo.middleware.dataobject.Record rec = new com.solvavo.middleware.dataobject.Record();
							// For example [{"n":"x","items":[{"k":1},{}]}] yields one record with
							// param n = "x" and a child dataset "items" holding one record with k
							// = "1".
							for (int i = 0; i < ((JSONArray) obj).length(); i++) {
								// A fresh record per child element, so params from one element
								// never carry over to the next.
								rec = new com.solvavo.middleware.dataobject.Record();

								JSONObject jsonOb = (JSONObject) ((JSONArray) obj).get(i);
								Iterator j = jsonOb.keys();
								String chhKey = null;
								while (j.hasNext()) {
									chhKey = (String) j.next();
									com.solvavo.middleware.dataobject.Param p = new com.solvavo.middleware.dataobject.Param();
									p.setName(chhKey);
									// Values below the child level, such as a nested object or
									// array, are stored as their JSON text through optString.
									p.setValue(jsonOb.optString(chhKey));
									rec.getParams().add(p);
								}
								// Empty child objects like {} add no record to the child dataset.
								if (rec.getParams().size() > 0) {
									dset.setRecord(rec);
								}
							}
							// Attached even when the child array is empty, giving an empty child
							// dataset under that key.
							record.setDataset(dset);
						} else {
							param = new com.solvavo.middleware.dataobject.Param();
							param.setName(chKey);
							// A JSON null becomes an empty string and a number its string form,
							// for example 1 becomes "1".
							param.setValue(jsonObj.optString(chKey));
							record.setParam(param);
						}
					}
					// Top-level records are added even when their object had no keys, unlike empty
					// child records.
					dataset.setRecord(record);
				}
			}
		} catch (JSONException jExe) {
			MiddlewareUtils.logError(logger, "JSON to Dataset conversion exception", jExe);
			// The id is put in the message so the caller can tell which dataset failed.
			throw new IllegalArgumentException("JSON to Dataset conversion exception for " + id, jExe);
		}
		return dataset;
	}
}
