/*
 * Builds the input map that a connector call runs with, from the params, records and datasets a
 * service declares. Each declared input names a source: a null, blank or "request" source reads
 * the request parameter of that name, "session" reads the session attribute, and any other value
 * fails with a ConnectorException. Request values for records and datasets are JSON text, turned
 * into dataobject Record and Dataset values. The three kinds fill one shared map in the order
 * params, records, datasets. Conversion failures come back out of processInputParam as
 * ConnectorExceptions.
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
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the connector name, which tags every ConnectorException it throws, so one instance
 * can serve every call for that connector.
 */
public class ConnectorJsonUtils {
	private static final Logger LOGGER = Logger.getLogger(ConnectorJsonUtils.class);
	/**
	 * Read once when the class loads, so a later change of log level does not switch the value
	 * logging below on or off, though the unguarded debug calls still follow the logger.
	 */
	private static final boolean isDebug = LOGGER.isDebugEnabled();
	private final String connectorName;
	
	public ConnectorJsonUtils(String connectorName) {
		this.connectorName = connectorName;
	}
	
	/**
	 * A ConnectorException or any other exception is logged and thrown as a ConnectorException, so
	 * an invalid param source fails the call instead of running it with missing inputs.
	 */
	public HashMap<String, Object> processInputParam(Service service, DataControllerRequest request) throws ConnectorException {
        ServiceInput serviceInput = service.getServiceInput();
        ArrayList<Param> params = serviceInput.getParams();
        ArrayList<Record> records = serviceInput.getRecords();
        ArrayList<Dataset> datasets = serviceInput.getDatasets();
        // One map is shared by all three populate steps, so a record or dataset whose id equals a
        // param name replaces that param's entry.
        HashMap<String, Object> inputMap = new HashMap<String, Object>();

        LOGGER.debug("Param Size : " + params.size());
        LOGGER.debug("Record Size : " + records.size());
        LOGGER.debug("Dataset Size : " + datasets.size());

        String serviceId = service.getId();
        try {
            // Each step throws on the first input with an unknown source, so later inputs and
            // kinds are not read after a failure.
            populateParams(request, params, inputMap);
            populateRecords(request, records, inputMap);
            populateDatasets(request, datasets, inputMap);
        } catch(ConnectorException e) {
            LOGGER.error("Connector exception for input params of service " + serviceId, e);
            throw e;
        } catch(Exception e) {
            LOGGER.error("Exception for input params of service " + serviceId, e);
            throw new ConnectorException(connectorName, e, Opstatus.CONNECTOR_UNKNOWN_ERROR, serviceId, e.getMessage());
        }
        return inputMap;
    }

    private void populateParams(final DataControllerRequest request, ArrayList<Param> params,
            HashMap<String, Object> inputMap) throws ConnectorException {

        // The service id is used only to enrich log lines and exception messages; null just drops
        // that part of the text.
        String serviceId = null;
        if (request != null) {
            serviceId = request.getParameter("serviceID");
        }

        // Passing false does not create a session; a missing one is only logged here, and the loop
        // still runs.
        Session session = request.getSession(false);
        if (session == null) {
            if (serviceId != null) {
                LOGGER.error(
                        "Very rare scenario. Did not find an exisitng session when in scrapping connector for service "
                                + serviceId);
            } else {
                LOGGER.error("Very rare scenario. Did not find an exisitng session when in scrapping connector");
            }
        }

        for (Param param : params) {
            String source = param.getSource();
            String paramName = param.getName();
            LOGGER.debug("Param Source : " + source + " Name: " + paramName);

            // Matching is exact and case-sensitive: "  " trims to empty and reads the request,
            // while "Session" is neither "request" nor "session" and so throws.
            if (source != null && source.trim().length() != 0 && !"request".equals(source)) {
                if ("session".equals(source)) {
                    Object paramValue = session.getAttribute(paramName);
                    if (isDebug) {
                        // The value is masked only when its name is in the validation key list and
                        // the attribute is a String; anything else is logged unmasked.
                        if (MiddlewareValidationListener.getKeyList().contains(paramName)
                                && session.getAttribute(paramName) instanceof String) {
                            LOGGER.debug("Param Value : " + MiddlewareUtils.maskString((String) paramValue));
                        } else {
                            LOGGER.debug("Param Value : " + paramValue);
                        }
                    }
                    inputMap.put(paramName, paramValue);
                    // Skips the request lookup below, so a session value is never overwritten by a
                    // request parameter of the same name.
                    continue;
                }
                LOGGER.debug("Invalid source type " + source + " while preparing request for scraping service");
                if (serviceId != null) {
                    // Code 8804 marks a bad param source; records use 8805 and datasets 8806.
                    throw new ConnectorException(connectorName, "8804",
                            "Invalid source to the param for " + paramName + " for service " + serviceId);
                } else {
                    throw new ConnectorException(connectorName, "8804",
                            "Invalid source to the param for " + paramName);
                }
            }

            // Stored even when the request lacks the parameter, so the map holds the key with a
            // null value, unlike records and datasets.
            String paramValue = request.getParameter(paramName);
            if (isDebug) {
                // Masking is decided by MaskUtils from the parameter name.
                LOGGER.debug("Param Value : " + MaskUtils.maskParamValue(paramName, paramValue));
            }
            inputMap.put(paramName, paramValue);
        }
    }

    private void populateRecords(final DataControllerRequest request, ArrayList<Record> records,
            HashMap<String, Object> inputMap) throws ConnectorException {
        String serviceId = null;
        if (request != null) {
            serviceId = request.getParameter("serviceID");
        }

        Session session = request.getSession(false);
        if (session == null) {
            if (serviceId != null) {
                LOGGER.error(
                        "Very rare scenario. Did not find an exisitng session when in scrapping connector for service "
                                + serviceId);
            } else {
                LOGGER.error("Very rare scenario. Did not find an exisitng session when in scrapping connector");
            }
        }

        for (Record record : records) {
            String source = record.getSource();
            String paramName = record.getId();
            LOGGER.debug("Record Source : " + source + " Name: " + paramName);

            // Same source rule as for params.
            if (source != null && source.trim().length() != 0 && !"request".equals(source)) {
                if ("session".equals(source)) {
                    // Session values are stored as they are, not parsed as JSON, so a record entry
                    // can be of any type here.
                    Object paramValue = session.getAttribute(paramName);
                    if (isDebug) {
                        if (MiddlewareValidationListener.getKeyList().contains(paramName)
                                && session.getAttribute(paramName) instanceof String) {
                            LOGGER.debug("Record Value : " + MiddlewareUtils.maskString((String) paramValue));
                        } else {
                            LOGGER.debug("Record Value : " + paramValue);
                        }
                    }
                    inputMap.put(paramName, paramValue);
                    continue;
                }
                LOGGER.debug("Invalid source type " + source + " while preparing request for scraping service "
                        + serviceId);
                if (serviceId != null) {
                    throw new ConnectorException(connectorName, "8805",
                            "Invalid source to the param for  " + paramName + " for service " + serviceId);
                } else {
                    throw new ConnectorException(connectorName, "8805",
                            "Invalid source to the param for  " + paramName);
                }
            }

            String paramValue = request.getParameter(paramName);
            if (isDebug) {
                LOGGER.debug("Record Value : " + MaskUtils.maskParamValue(paramName, paramValue));
            }

            // A null or empty value adds no entry at all, so the map has no key for that record.
            if (StringUtils.isNotEmpty(paramValue)) {
                // Malformed or non-object JSON throws IllegalArgumentException, which
                // processInputParam turns into a ConnectorException.
                com.solvavo.middleware.dataobject.Record convertedRecord = convertJSON2Record(paramValue,
                        record.getId());
                inputMap.put(paramName, convertedRecord);
            }
        }
    }

    private void populateDatasets(final DataControllerRequest request, ArrayList<Dataset> datasets,
            HashMap<String, Object> inputMap) throws ConnectorException {
        String serviceId = null;
        if (request != null) {
            serviceId = request.getParameter("serviceID");
        }

        Session session = request.getSession(false);
        if (session == null) {
            if (serviceId != null) {
                LOGGER.error(
                        "Very rare scenario. Did not find an exisitng session when in scrapping connector for service "
                                + serviceId);
            } else {
                LOGGER.error("Very rare scenario. Did not find an exisitng session when in scrapping connector.");
            }
        }

        for (Dataset dataset : datasets) {
            String source = dataset.getSource();
            String paramName = dataset.getId();
            LOGGER.debug("Record Source : " + source + " Name: " + paramName);

            if (source != null && source.trim().length() != 0 && !"request".equals(source)) {
                if ("session".equals(source)) {
                    Object paramValue = session.getAttribute(paramName);

                    if (isDebug) {
                        if (MiddlewareValidationListener.getKeyList().contains(paramName)
                                && session.getAttribute(paramName) instanceof String) {
                            LOGGER.debug("Record Value : " + MiddlewareUtils.maskString((String) paramValue));
                        } else {
                            LOGGER.debug("Record Value : " + paramValue);
                        }
                    }
                    inputMap.put(paramName, paramValue);
                    continue;
                }
                LOGGER.debug("Invalid source type " + source + " while preparing request for scraping service "
                        + serviceId);
                if (serviceId != null) {
                    throw new ConnectorException(connectorName, "8806",
                            "Invalid source to the param for  " + paramName + " for service " + serviceId);
                } else {
                    throw new ConnectorException(connectorName, "8806",
                            "Invalid source to the param for  " + paramName);
                }
            }

            String paramValue = request.getParameter(paramName);
            if (isDebug) {
                LOGGER.debug("Record Value : " + MaskUtils.maskParamValue(paramName, paramValue));
            }

            // As with records, an absent or empty value leaves no key in the map.
            if (StringUtils.isNotEmpty(paramValue)) {
                // For example, "[{\"a\":\"1\"}]" becomes a Dataset with this id and one Record
                // holding param a = "1".
                com.solvavo.middleware.dataobject.Dataset convertedDataset = convertJSON2Dataset(paramValue,
                        paramName);
                inputMap.put(paramName, convertedDataset);
            }
        }
    }
    /**
     * Turns a flat JSON object into a Record with the given id, with one param per key, each value
     * read as text. Parse errors are logged and thrown.
     */
    private com.solvavo.middleware.dataobject.Record convertJSON2Record(String jsonString, String id) {
		com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
		record.setId(id);
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			Iterator<String> it = jsonObject.keys();
			while (it.hasNext()) {
				String key = it.next();
				// optString returns the text of any value, so numbers, booleans and nested objects
				// or arrays all become strings; params follow the key iterator's order.
				record.addParam(new com.solvavo.middleware.dataobject.Param(key, jsonObject.optString(key)));
			}
		} catch (Exception ex) {
			LOGGER.error("JSON to Record conversion exception", ex);
			throw new IllegalArgumentException("JSON to Record conversion exception for " + id, ex);
		}
		return record;
	}

    /**
     * Expects a JSON array of objects. Each object becomes a Record: other values become params as
     * text, and a nested array becomes a child Dataset named by its key. Only one level of nesting
     * is handled.
     */
    private com.solvavo.middleware.dataobject.Dataset convertJSON2Dataset(String jsonString, String id) {
		com.solvavo.middleware.dataobject.Dataset dataset = new com.solvavo.middleware.dataobject.Dataset();
		dataset.setId(id);
		try {
			// The text must be a JSON array; an object such as "{}" throws JSONException here.
			JSONArray jsonArray = new JSONArray(jsonString);
			if (jsonArray != null) {
				for (int idx = 0; idx < jsonArray.length(); idx++) {
					// An element that is not an object, such as a number, throws
					// ClassCastException, which the JSONException handler below does not catch, so
					// it reaches processInputParam's generic handler.
					JSONObject jsonObj = (JSONObject) jsonArray.get(idx);
					com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
					Iterator<String> it = jsonObj.keys();
					while (it.hasNext()) {
						String chKey = it.next();
						Object obj = jsonObj.get(chKey);
						// A nested array becomes a child Dataset whose id is the key. For example,
						// {"a":"1","items":[{},{"b":"2"}]} gives a record with param a and a
						// dataset items holding one record with b = "2".
						if (obj instanceof JSONArray) {
							com.solvavo.middleware.dataobject.Dataset dset = new com.solvavo.middleware.dataobject.Dataset();
							dset.setId(chKey);
							com.solvavo.middleware.dataobject.Record rec = new com.solvavo.middleware.dataobject.Record();
							for (int i = 0; i < ((JSONArray) obj).length(); i++) {
								// Each element of the nested array gets a new Record, so params do
								// not carry over between elements.
								rec = new com.solvavo.middleware.dataobject.Record();
								// Elements of the nested array must also be objects; deeper arrays
								// inside them are kept only as text by optString.
								JSONObject jsonOb = (JSONObject) ((JSONArray) obj).get(i);
								Iterator<String> j = jsonOb.keys();
								while (j.hasNext()) {
									String chhKey = j.next();
									rec.addParam(new com.solvavo.middleware.dataobject.Param(chhKey,
											jsonOb.optString(chhKey)));
								}
								// Empty nested objects like {} are dropped, so the child dataset
								// can end up with no records.
								if (rec.getAllParams().size() > 0) {
									dset.addRecord(rec);
								}
							}
							record.addDataset(dset);
						} else {
							// Any non-array value, including a nested object, is stored as its
							// text.
							record.addParam(new com.solvavo.middleware.dataobject.Param(chKey, jsonObj.optString(chKey)));
						}
					}
					// Top-level records are added even when they have no params, so [{}] yields
					// one empty record.
					dataset.addRecord(record);
				}
			}
		} catch (JSONException jExe) {
			LOGGER.error("JSON to Dataset conversion exception", jExe);
			throw new IllegalArgumentException("JSON to Dataset conversion exception for " + id, jExe);
		}
		return dataset;
	}

}
