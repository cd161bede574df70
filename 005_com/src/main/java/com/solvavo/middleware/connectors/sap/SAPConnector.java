/*
 * Runs a configured backend function module for a middleware service through the JCo library and
 * returns its outputs as a Result. execute first loads connection properties from the file named
 * by the "sapserverfile" service config value. It then either handles the "login" and "logout"
 * opcodes by storing or removing a JCoDestination in the session, or reuses the stored
 * destination, building a per-request one from credentials when none is stored and SSO is off.
 * Request and session inputs are gathered into one map, checked by the pre-processors, pushed into
 * import parameters, structures and tables by invoke, and copied back from export and table
 * parameters before post-processors run. When the properties enable SSO, a token fetched at login
 * is kept in the session and attached to every result, and the public begin, commit and rollback
 * methods let a caller hold one stateful context across several invoke calls.
 */
package com.solvavo.middleware.connectors.sap;

import com.solvavo.middleware.common.Base64Coder;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.connectors.Connector;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.ServiceInput;
import com.solvavo.middleware.services.logObservers.DatasourcePayloadLogger;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.AnnotationUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.rt.BasicRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SAPConnector implements Connector {

    /**
     * Standard function module names looked up in the destination's repository; the commit one is
     * also run by executeAutoCommit right after the service's own function.
     */
    private static final String TRANSACTION_ROLLBACK_BAPI = "BAPI_TRANSACTION_ROLLBACK";

    private static final String TRANSACTION_COMMIT_BAPI = "BAPI_TRANSACTION_COMMIT";

    public static final Logger logger = Logger.getLogger(SAPConnector.class);

    /**
     * Read once when the class is initialised, so a later change of the logger level does not
     * change which debug branches run.
     */
    public static final boolean isDebug = logger.isDebugEnabled();

    /**
     * Set from the "ssotoken_enabled" property at the start of every execute call, so a value
     * given through setSSOEnabled holds only until the next call; getDestination and the end of
     * execute both branch on it.
     */
    public boolean isSSOEnabled = false;

    public static String reqSAPSSOToken = null;

    /**
     * Failures inside the try blocks first hand the partly built result to the exception
     * post-processor and are then rethrown as ConnectorException with a code per cause; the checks
     * that come before those blocks throw directly without calling it.
     */
    @Override
    public Result execute(Service service, DataControllerRequest request, DataControllerResponse response)
            throws ConnectorInitializationException, ConnectorException {

        // serviceTime is what gets reported for the service; tempTime carries the time spent
        // building a fallback destination, because startTime is set again just before the function
        // runs.
        long serviceTime = 0;
        long startTime = 0;
        long tempTime = 0;
        Session session = request.getSession();
        ArrayList<ConfigParam> configParams = service.getServiceConfig().getServiceConfig();
        JCoDestination dest = null;
        String propertiesFile = null;
        HashMap<String, Object> config = new HashMap<String, Object>();
        Properties defaultConfig = null;
        // Every config entry is copied into the map that the pre- and post-processors receive and
        // that holds the opcode; with duplicate names the last entry wins.
        for (ConfigParam configParam : configParams) {
            config.put(configParam.getName(), configParam.getValue());
            if ("sapserverfile".equals(configParam.getName())) {
                propertiesFile = configParam.getValue();
            }
        }

        // reading and constructing properties
        if (StringUtils.isBlank(propertiesFile)) {
            MiddlewareUtils.logDebug(logger, "'sapserverfile' config value is missing in service config");
            throw new ConnectorException("SAPConnector", "8710", "SAP server properties are missing from server configuration.");
        }
        // A null return is treated like a missing file name and stops the request before any
        // credentials are read.
        defaultConfig = SAPConnectorUtils.getProperties(propertiesFile);
        if (defaultConfig == null) {
            MiddlewareUtils.logError(logger, "SAP server properties are missing for connecting to SAP system.");
            throw new ConnectorException("SAPConnector", "8713",
                    "SAP server properties are missing for connecting to SAP system.");

        }
        // Boolean.valueOf gives true only for "true" in any letter case; an absent property or any
        // other text turns SSO off.
        isSSOEnabled = Boolean.valueOf(defaultConfig.getProperty("ssotoken_enabled"));

        String username = null;
        String password = null;
        Result result = new Result();
        Param logInParam = new Param();
        logInParam.setName(service.getId());
        // Inputs are parsed before the opcode is checked, so a bad input definition or invalid
        // JSON makes login and logout fail as well.
        HashMap<String, Object> inputParams = processInputParam(service, request);
        // The key is built from the file's properties before any credentials are merged in; it
        // names the session attribute holding the destination and is the suffix of the SSO token
        // attribute.
        String userDestKey = MiddlewareUtils.prepareDestKey(defaultConfig);
        // == >>> Login operation code
        if ("login".equals(config.get("opcode"))) {
            username = request.getParameter("username");
            password = request.getParameter("password");
            // Request parameters win; the input map is consulted only when both are blank, so a
            // request carrying only a username still fails in addToDestination with the
            // missing-password error.
            if ((StringUtils.isBlank(username) && StringUtils.isBlank(password))) {
                username = (String) inputParams.get("username");
                password = (String) inputParams.get("password");
            }
            // Besides validating the credentials, this registers the credential-bearing copy with
            // Provider, which the non-SSO lookup in getDestination needs before it runs.
            defaultConfig = addToDestination(defaultConfig, username, password);
            BasicRepository repository = null;

            try {
                startTime = System.currentTimeMillis();
                dest = getDestination(session, defaultConfig, username, password, userDestKey);
                // Obtaining the repository acts as the login check: if it throws, the destination
                // is never put into the session.
                repository = (BasicRepository) dest.getRepository();

                // With a null repository no opstatus is set, and the login param is still added
                // below, without a value.
                if (repository != null) {
                    session.setAttribute(userDestKey, dest);
                    result.setParam(new Param("opstatus", "0", "int"));
                    result.setParam(new Param("httpStatusCode", "200", "int"));
                    logInParam.setValue("logged in successfully");
                }
            } catch (JCoException ex) {
                AnnotationUtils.callPostProcessorOnException(request, response, config, result, inputParams, ex);
                MiddlewareUtils.maskTrace("JCO Exception occurred:", ex);
                MiddlewareUtils.logError(logger, ex.getKey(), ex);
                throw new ConnectorException("SAPConnector", "8703", ex.getMessage(), ex);
            } catch (IOException ex) {
                AnnotationUtils.callPostProcessorOnException(request, response, config, result, inputParams, ex);
                MiddlewareUtils.maskTrace("IO Exception occurred:", ex);
                MiddlewareUtils.logError(logger, "IO Exception Occurred", ex);
                return result;
            } finally {
                // Runs on every exit from the try, so login time is recorded even when the login
                // fails.
                serviceTime = System.currentTimeMillis() - startTime;
                MiddlewareUtils.updateServiceTimeToRequest(request, serviceTime, service.getId());
                KonyAppFactory
                        .getLogService()
                        .logService(request, SAPConnector.class.getName(), String.valueOf(System.currentTimeMillis() - startTime));
            }

            result.setParam(logInParam);
            return result;
        }
        // == >>> Logout operation code ============
        else if ("logout".equals(config.get("opcode"))) {
            if (isDebug) {
                MiddlewareUtils.logDebug(logger, "LOGOUT is invoked and remove SAP Destination from session");
            }
            Param logOutParam = new Param();
            logOutParam.setName(service.getId());
            // Logout needs a stored destination; it and the token stored under the same key are
            // removed together, and without a destination the call fails with a session-expired
            // error.
            if (session.getAttribute(userDestKey) != null) {
                session.removeAttribute(userDestKey);
                session.removeAttribute("SAP_SSOTOKEN".concat(userDestKey));
                result.setParam(new Param("opstatus", "0", "int"));
                result.setParam(new Param("httpStatusCode", "200", "int"));
                logOutParam.setValue("logout successfully");
                result.setParam(logOutParam);
                return result;
            } else {
                if (isDebug) {
                    MiddlewareUtils.logDebug(logger, "Loggout failed due. No user logged in the current session");
                }
                throw new ConnectorException("SAPConnector", "8718", "Session Expired or User needs to be logged in, to perform log out!");
            }
        }

        try {
            // A destination stored by an earlier login on this session is reused as it is.
            dest = (JCoDestination) session.getAttribute(userDestKey);
            if (dest == null) {
                if (isDebug) {
                    MiddlewareUtils.logDebug(logger, "Unable to find the user session");
                }

                // In SSO mode there is no fallback, because a token is obtained only during the
                // login operation.
                if (isSSOEnabled()) {
                    throw new ConnectorException("SAPConnector", "8716",
                            "User session not found. Please login first inorder to use the services");
                }

                if (isDebug) {
                    MiddlewareUtils.logDebug(logger, "Going to backward compatability");
                }
                // Fallback path: credentials come from request parameters only, and the
                // destination built here serves this call but is not stored. A null key is passed
                // because getDestination uses it only in SSO mode, which cannot reach this line.
                username = request.getParameter("username");
                password = request.getParameter("password");
                defaultConfig = addToDestination(defaultConfig, username, password);
                startTime = System.currentTimeMillis();
                dest = getDestination(session, defaultConfig, username, password, null);
                // Kept so the fallback setup is counted in the service time even though startTime
                // is set again below.
                tempTime = System.currentTimeMillis() - startTime;
            }

            // A false return means a pre-processor has already filled the result, which is
            // returned without calling the function or running post-processors; the finally block
            // still records timing.
            boolean excuteService = PreProcessUtils.execute(config, inputParams, request, response, result);
            if (!excuteService) {
                return result;
            }

            // Removed so the credentials are not sent as import parameters, since invoke passes
            // every remaining plain entry to the function under its own name.
            inputParams.remove("username");
            inputParams.remove("password");
            // start the timer for sapconnector
            startTime = System.currentTimeMillis();
            DatasourcePayloadLogger.log("In SAPConnector --> Datasource Payload request for Service Id : " + service.getId());
            DatasourcePayloadLogger.log("Datasource Payload request input parameters : " + inputParams);
            // The service id is used as the function module name, and the result built so far is
            // replaced by the one invoke returns.
            result = invoke(service.getId(), inputParams, dest, configParams);
        } catch (AbapException ex) {
            AnnotationUtils.callPostProcessorOnException(request, response, config, result, inputParams, ex);
            MiddlewareUtils.maskTrace("ABAP Exception occurred:", ex);
            throw new ConnectorException("SAPConnector", "8704", "Request failed with Abap Exception: " + ex.getMessage(), ex);
        } catch (JCoException ex) {
            AnnotationUtils.callPostProcessorOnException(request, response, config, result, inputParams, ex);
            MiddlewareUtils.maskTrace("JCO Exception occurred:", ex);
            MiddlewareUtils.logError(logger, ex.getKey(), ex);
            throw new ConnectorException("SAPConnector", "8703", ex.getMessage(), ex);
        } catch (JCoRuntimeException ex) {
            AnnotationUtils.callPostProcessorOnException(request, response, config, result, inputParams, ex);
            MiddlewareUtils.maskTrace("JCoRuntimeException occurred:", ex);
            throw new ConnectorException("SAPConnector", "8705", "Request failed with JCoRuntimeException: " + ex.getMessage(), ex);
        } catch (ConnectorException ex) {
            AnnotationUtils.callPostProcessorOnException(request, response, config, result, inputParams, ex);
            throw ex;
        } catch (Exception ex) {
            AnnotationUtils.callPostProcessorOnException(request, response, config, result, inputParams, ex);
            MiddlewareUtils.maskTrace("Request failed with exception", ex);
            MiddlewareUtils.logError(logger, "Exception occurred in SAP system, while processing BAPI function module. ", ex);

            throw new ConnectorException("SAPConnector", "8702", "Exception occurred in SAP system, while processing BAPI function module. ",
                    ex);
        } finally {
            // The reported service time adds the fallback setup time, while the logged duration
            // covers only the part since startTime was last set.
            serviceTime = tempTime + System.currentTimeMillis() - startTime;
            MiddlewareUtils.updateServiceTimeToRequest(request, serviceTime, service.getId());
            KonyAppFactory
                    .getLogService()
                    .logService(request, SAPConnector.class.getName(), String.valueOf(System.currentTimeMillis() - startTime));
        }

        if (result != null) {
            result = PostProcessUtils.execute(config, result, request, response);

            // The token stored at login is required; if it is gone from the session the call fails
            // even though the function has already run and post-processing has finished.
            if (isSSOEnabled) {
                String ssotoken = (String) session.getAttribute("SAP_SSOTOKEN".concat(userDestKey));

                if (ssotoken == null) {
                    MiddlewareUtils.logError(logger, "SSO Token doesn't not exists in the session");
                    throw new ConnectorException("SAPConnector", "8720", -1, "SSO Token doesn't not exists in the session");
                }

                Param ssoParam = new Param();
                ssoParam.setName("SAP_SSOTOKEN");
                ssoParam.setValue(ssotoken);
                result.setParam(ssoParam);
            }
        }

        return result;
    }

    /**
     * In SSO mode a new token is requested on every call and the destination is built from it plus
     * host, system number, client and language from the properties. Otherwise the destination is
     * looked up by the key Provider derives from the properties, so addToDestination must have
     * registered those properties first.
     */
    private JCoDestination getDestination(Session session, Properties defaultConfig, String username, String password, String userDestKey)
            throws JCoException, IOException, ConnectorException {
        JCoDestination dest = null;
        String SSOToken = null;
        if (isSSOEnabled()) {

            SSOToken = getSSOToken(session, defaultConfig, username, password, userDestKey);

            String host = defaultConfig.getProperty("jco.client.ashost");
            String sysnum = defaultConfig.getProperty("jco.client.sysnr");
            String client = defaultConfig.getProperty("jco.client.client");
            String lang = defaultConfig.getProperty("jco.client.lang");

            dest = VtiIdentityServiceForSapSsoToken.createJcoDestination(SSOToken, host, sysnum, client, username, lang);

        } else {
            String key = Provider.prepareDestKey(defaultConfig);
            dest = JCoDestinationManager.getDestination(key);
        }
        return dest;
    }

    private String getSSOToken(Session session, Properties defaultConfig, String username, String password, String userDestKey)
            throws ConnectorException {
        String SSOToken = null;
        SSOToken = VtiIdentityServiceForSapSsoToken.getSsoTokenFromPortal(defaultConfig.getProperty("ssotoken_portalHost"),
                defaultConfig.getProperty("ssotoken_portalPort"), username, password);
        // A null token is the only failure checked here; a token is stored under the prefix plus
        // key, the same attribute that logout removes and execute reads at its end.
        if (SSOToken != null) {
            session.setAttribute("SAP_SSOTOKEN".concat(userDestKey), SSOToken);
            return SSOToken;
        } else {
            MiddlewareUtils
                    .logError(logger,
                            "Problem in getting the SSO Token - Either User/Password/SSO Token/Certificate is not specified for "
                                    + defaultConfig.getProperty("ssotoken_portalHost"));
            throw new ConnectorException("SAPConnector", "8717",
                    "Either User/Password/SSO Token/Certificate is not specified for "
                            + defaultConfig.getProperty("ssotoken_portalHost"));
        }
    }

    /**
     * Checks run in the order both, username, password, so each case gets its own code. The passed
     * Properties are cloned, so the loaded configuration stays without credentials and only the
     * copy, which is also registered with Provider, carries user and password.
     */
    private Properties addToDestination(Properties defaultConfig, String username, String password) throws ConnectorException {
        if (StringUtils.isBlank(username) && StringUtils.isBlank(password)) {
            MiddlewareUtils.logDebug(logger, "Provide 'username' and 'password' as a request param");
            throw new ConnectorException("SAPConnector", "8722", "Provide 'username' and 'password' as request params");
        } else if (StringUtils.isBlank(username)) {
            MiddlewareUtils.logDebug(logger, "Provide 'username' as a request param");
            throw new ConnectorException("SAPConnector", "8711", "Please provide SAP server 'username' as a request param");
        } else if (StringUtils.isBlank(password)) {
            MiddlewareUtils.logDebug(logger, "Provide 'password' as a request param.");
            throw new ConnectorException("SAPConnector", "8712", "Please provide SAP server 'password' as a request param.");
        }
        Properties clonedProps = (Properties) defaultConfig.clone();
        clonedProps.put("jco.client.user", username);
        clonedProps.put("jco.client.passwd", password);

        Provider.addDestination(clonedProps);
        return clonedProps;
    }

    /**
     * Params, records and datasets are merged into one map in that order, so a later entry with
     * the same name replaces an earlier one. A ConnectorException from the helpers is replaced by
     * one generic parsing error whose detail goes only to the debug log; the
     * IllegalArgumentException raised for invalid JSON is not caught here and passes through
     * unchanged.
     */
    private HashMap<String, Object> processInputParam(Service service, DataControllerRequest request) throws ConnectorException {
        ServiceInput serviceInput = service.getServiceInput();
        ArrayList<com.solvavo.middleware.registry.vo.Param> params = serviceInput.getParams();
        ArrayList<Record> records = serviceInput.getRecords();
        ArrayList<Dataset> datasets = serviceInput.getDatasets();
        HashMap<String, Object> inputMap = new HashMap<>();

        if (isDebug) {
            MiddlewareUtils.logDebug(logger, "Param Size : " + params.size());
            MiddlewareUtils.logDebug(logger, "Record Size : " + records.size());
            MiddlewareUtils.logDebug(logger, "Dataset Size : " + datasets.size());
        }
        try {
            populateParams(request, params, inputMap);
            populateRecords(request, records, inputMap);
            populateDatasets(request, datasets, inputMap);
            return inputMap;
        } catch (ConnectorException e) {
            MiddlewareUtils.logDebug(logger, "connector exception occured" + e);
            throw new ConnectorException("SAPConnector", "8714", "Error parsing input params");
        }

    }

    /**
     * Each param is read from the request when its source is null, blank or "request", or from the
     * session when it is "session"; any other source stops parsing. Debug output masks values
     * whose names are in the validation key list.
     */
    private void populateParams(DataControllerRequest request, ArrayList<com.solvavo.middleware.registry.vo.Param> params,
            HashMap<String, Object> inputMap) throws ConnectorException {

        Session session = request.getSession(false);
        if (session == null) {
            logger.error("Very rare scenario. Did not find an exisitng session when in scrapping connector.");
        }

        for (com.solvavo.middleware.registry.vo.Param param : params) {
            String source = param.getSource();
            String paramName = param.getName();
            String paramValue = null;
            if (isDebug) {
                MiddlewareUtils.logDebug(logger, "Param Source : " + source + " Name: " + paramName);
            }

            if (source == null || source.trim().length() == 0 || "request".equals(source)) {
                paramValue = request.getParameter(paramName);
                if (isDebug) {
                    if (MiddlewareValidationListener.getKeyList().contains(paramName)) {
                        MiddlewareUtils.logDebug(logger, "Param Value : " + MiddlewareUtils.maskString(paramValue));
                    } else {
                        MiddlewareUtils.logDebug(logger, "Param Value : " + paramValue);
                    }
                }

            } else if ("session".equals(source)) {

                // The session attribute is cast to String, so a param with session source must
                // refer to a String attribute or to none.
                paramValue = (String) session.getAttribute(paramName);
                if (isDebug) {
                    if (MiddlewareValidationListener.getKeyList().contains(paramName)
                            && session.getAttribute(paramName) instanceof String) {
                        MiddlewareUtils.logDebug(logger, "Param Value : " + MiddlewareUtils.maskString(paramValue));
                    } else {
                        MiddlewareUtils.logDebug(logger, "Param Value : " + paramValue);
                    }
                }
            } else {
                if (isDebug) {
                    MiddlewareUtils.logDebug(logger, "Invalid source type " + source + " while preparing request for scraping service");
                }
                throw new ConnectorException("sapConnector", "8701", "Invalid source to the param for  " + paramName);
            }
            // A missing or blank value falls back to the param's configured value: an empty
            // request value with a configured "EN" stores "EN", and with no configured value null
            // is stored and later passed to the function as it is.
            if (StringUtils.isBlank(paramValue)) {
                paramValue = param.getValue();
            }
            inputMap.put(paramName, paramValue);
        }
    }

    /**
     * Records from the request are parsed from JSON into a Record whose id is the record id;
     * records from the session are stored as whatever object the attribute holds, and invoke later
     * branches on that object's type. There is no fallback to a configured value.
     */
    private void populateRecords(DataControllerRequest request, ArrayList<Record> records, HashMap<String, Object> inputMap)
            throws ConnectorException {

        Session session = request.getSession(false);
        if (session == null) {
            logger.error("Very rare scenario. Did not find an exisitng session when in scrapping connector.");
        }

        for (Record record : records) {
            String source = record.getSource();
            String paramName = record.getId();
            if (isDebug) {
                MiddlewareUtils.logDebug(logger, "Record Source : " + source + " Name: " + paramName);
            }
            if (source == null || source.trim().length() == 0 || "request".equals(source)) {
                String paramValue = request.getParameter(paramName);
                if (isDebug) {
                    if (MiddlewareValidationListener.getKeyList().contains(paramName)) {
                        MiddlewareUtils.logDebug(logger, "Record Value : " + MiddlewareUtils.maskString(paramValue));
                    } else {
                        MiddlewareUtils.logDebug(logger, "Record Value : " + paramValue);
                    }
                }
                // A missing or blank request value becomes an empty record, so invoke still looks
                // up an import structure by this id.
                com.solvavo.middleware.dataobject.Record convertedRecord = convertJSON2Record(paramValue, record.getId());
                inputMap.put(paramName, convertedRecord);
            } else if ("session".equals(source)) {
                Object paramValue = session.getAttribute(paramName);
                if (isDebug) {
                    if (MiddlewareValidationListener.getKeyList().contains(paramName)
                            && session.getAttribute(paramName) instanceof String) {
                        MiddlewareUtils.logDebug(logger, "Record Value : " + MiddlewareUtils.maskString((String) paramValue));
                    } else {
                        MiddlewareUtils.logDebug(logger, "Record Value : " + paramValue);
                    }
                }
                inputMap.put(paramName, paramValue);
            } else {
                if (isDebug) {
                    MiddlewareUtils.logDebug(logger, "Invalid source type " + source + " while preparing request for scraping service");
                }
                throw new ConnectorException("sapConnector", "8701", "Invalid source to the param for  " + paramName);
            }
        }
    }

    /**
     * Non-string JSON values such as numbers are taken as their text. Invalid JSON is rejected.
     */
    private com.solvavo.middleware.dataobject.Record convertJSON2Record(String jsonString, String id) {

        com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
        record.setID(id);

        try {
            // A missing value is parsed as an empty object, giving a record with no params rather
            // than an error.
            if (StringUtils.isBlank(jsonString)) {
                jsonString = "{}";
            }
            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                String key = it.next();
                Param param = new Param();
                param.setName(key);
                record.setParam(param);
                // optString also turns nested objects and arrays into their JSON text, so only one
                // level is expanded. Example: {"ID":100,"ADDR":{"CITY":"X"}} gives ID "100" and
                // ADDR as the text {"CITY":"X"}.
                param.setValue(jsonObject.optString(key));
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException("invalid JSON for record " + id, ex);
        }
        return record;
    }

    /**
     * The input must be a JSON array of objects. A nested array becomes a child dataset named by
     * its key, and objects inside it with no keys are skipped. Top-level objects are always added,
     * even when empty. Invalid JSON is rejected.
     */
    public com.solvavo.middleware.dataobject.Dataset convertJSON2Dataset(String jsonString, String id) {

        com.solvavo.middleware.dataobject.Dataset dataset = new com.solvavo.middleware.dataobject.Dataset();
        dataset.setId(id);
        try {

            // A blank value yields an empty dataset with the given id.
            if (StringUtils.isBlank(jsonString)) {
                jsonString = "[]";
            }
            JSONArray jsonArray = new JSONArray(jsonString);
            if (jsonArray != null) {
                for (int idx = 0; idx < jsonArray.length(); idx++) {

                    // Each element is cast to JSONObject; a non-object element raises
                    // ClassCastException, which the JSONException handler below does not turn into
                    // IllegalArgumentException.
                    JSONObject jsonObj = (JSONObject) jsonArray.get(idx);
                    com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
                    Iterator<String> it = jsonObj.keys();
                    while (it.hasNext()) {
                        String chKey = it.next();
                        Object obj = jsonObj.get(chKey);
                        // Only arrays directly under a top-level object become child datasets;
                        // values inside their objects go through optString, so deeper arrays stay
                        // as JSON text. Example: [{"ID":"1","ITEMS":[{"QTY":2},{}]}] gives one
                        // record with param ID "1" and a child dataset ITEMS holding one record
                        // with QTY "2".
                        if (obj instanceof JSONArray) {
                            com.solvavo.middleware.dataobject.Dataset dset = new com.solvavo.middleware.dataobject.Dataset();
                            dset.setId(chKey);
                            com.solvavo.middleware.dataobject.Record rec = new com.solvavo.middleware.dataobject.Record();
                            for (int i = 0; i < ((JSONArray) obj).length(); i++) {
                                rec = new com.solvavo.middleware.dataobject.Record();
                                JSONObject jsonOb = (JSONObject) ((JSONArray) obj).get(i);
                                Iterator<String> j = jsonOb.keys();
                                while (j.hasNext()) {
                                    String chhKey = j.next();
                                    Param p = new Param();
                                    p.setName(chhKey);
                                    p.setValue(jsonOb.optString(chhKey));
                                    rec.getParams().add(p);
                                }
                                if (rec.getParams().size() > 0) {
                                    dset.setRecord(rec);
                                }

                            }
                            // The child dataset is added even when the array is empty or all of
                            // its objects were skipped.
                            record.setDataset(dset);

                        } else {
                            Param param = new Param();
                            param.setName(chKey);

                            param.setValue(jsonObj.optString(chKey));
                            record.setParam(param);
                        }
                    }
                    dataset.setRecord(record);
                }
            }
        } catch (JSONException jExe) {
            throw new IllegalArgumentException("invalid JSON for dataset " + id, jExe);
        }
        return dataset;
    }

    /**
     * Same source rules as populateRecords: request values are parsed as a JSON array into a
     * Dataset named by the dataset id, session values are stored as the attribute object, and an
     * unknown source stops parsing.
     */
    private void populateDatasets(DataControllerRequest request, ArrayList<Dataset> datasets, HashMap<String, Object> inputMap)
            throws ConnectorException {
        Session session = request.getSession(false);
        if (session == null) {
            logger.error("Very rare scenario. Did not find an exisitng session when in scrapping connector.");
        }

        for (Dataset dataset : datasets) {
            String source = dataset.getSource();
            String paramName = dataset.getId();
            if (isDebug) {
                MiddlewareUtils.logDebug(logger, "Record Source : " + source + " Name: " + paramName);
            }

            if (source == null || source.trim().length() == 0 || "request".equals(source)) {
                String paramValue = request.getParameter(paramName);
                if (isDebug) {
                    if (MiddlewareValidationListener.getKeyList().contains(paramName)) {
                        MiddlewareUtils.logDebug(logger, "Record Value : " + MiddlewareUtils.maskString(paramValue));
                    } else {
                        MiddlewareUtils.logDebug(logger, "Record Value : " + paramValue);
                    }
                }
                com.solvavo.middleware.dataobject.Dataset convertedDataset = convertJSON2Dataset(paramValue, paramName);
                inputMap.put(paramName, convertedDataset);
            } else if ("session".equals(source)) {
                Object paramValue = session.getAttribute(paramName);
                if (isDebug) {
                    if (MiddlewareValidationListener.getKeyList().contains(paramName)
                            && session.getAttribute(paramName) instanceof String) {
                        MiddlewareUtils.logDebug(logger, "Record Value : " + MiddlewareUtils.maskString((String) paramValue));
                    } else {
                        MiddlewareUtils.logDebug(logger, "Record Value : " + paramValue);
                    }
                }
                inputMap.put(paramName, paramValue);
            } else {
                if (isDebug) {
                    MiddlewareUtils.logDebug(logger, "Invalid source type " + source + " while preparing request for scraping service");
                }
                throw new ConnectorException("sapConnector", "8701", "Invalid source to the param for  " + paramName);
            }
        }
    }

    /**
     * Invokes the function of the destination
     * 
     * @param function
     *            name of the function module
     * @param inputParams
     *            import parameters, records and datasets
     * @return the export and table parameters of the function
     * @throws JCoException
     * @throws ConnectorException
     */
    public Result invoke(String function, HashMap<String, Object> inputParams, JCoDestination dest, List<ConfigParam> configParams)
            throws JCoException, ConnectorException {

        BasicRepository repository = (BasicRepository) dest.getRepository();
        JCoFunction function2 = repository.getFunction(function);

        // Each entry is applied by its value's type: a Record fills the import structure named by
        // its id rather than by the map key, a Dataset fills a table named by its id, and anything
        // else, null included, is set as the import parameter named by the key. For example
        // "CUSTOMER" mapped to "100" sets import field CUSTOMER to "100".
        if (inputParams != null && inputParams.size() > 0) {
            Set<Map.Entry<String, Object>> entrySet = inputParams.entrySet();
            Iterator<Map.Entry<String, Object>> iterator = entrySet.iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, Object> next = iterator.next();
                if (next.getValue() instanceof com.solvavo.middleware.dataobject.Record) {
                    com.solvavo.middleware.dataobject.Record rec = (com.solvavo.middleware.dataobject.Record) next.getValue();
                    JCoStructure structure = function2.getImportParameterList().getStructure(rec.getId());
                    create(rec, structure);
                } else if (next.getValue() instanceof com.solvavo.middleware.dataobject.Dataset) {
                    com.solvavo.middleware.dataobject.Dataset dataset = (com.solvavo.middleware.dataobject.Dataset) next.getValue();
                    create(dataset, function2);
                } else {
                    function2.getImportParameterList().setValue(next.getKey(), next.getValue());
                }
            }
        }
        // Auto commit runs only when the destination is not already in a stateful context; after
        // beginTransaction the function runs alone and the caller ends the unit with
        // commitTransaction or rollBackTransaction.
        if (!JCoContext.isStateful(dest) && autoCommitEnabled(configParams)) {
            executeAutoCommit(repository, dest, function2);
        } else {
            function2.execute(dest);
        }

        // construct the result
        Result set = new Result();

        // Export parameters and then table parameters are copied into one Result, so tables filled
        // as input come back as well, with their contents after the call.
        JCoParameterList returned = function2.getExportParameterList();
        if (returned != null) {
            copyFrom(returned, set);
        }

        JCoParameterList tableParameterList = function2.getTableParameterList();
        if (tableParameterList != null) {
            copyFrom(tableParameterList, set);
        }

        return set;
    }

    /**
     * The first entry named "isAutoCommitEnabled" with a non-blank value decides; Boolean.valueOf
     * makes "TRUE" enable it and "yes" disable it, and without such an entry auto commit is off.
     */
    private boolean autoCommitEnabled(List<ConfigParam> configParams) {
        for (ConfigParam configParam : configParams) {
            if ("isAutoCommitEnabled".equals(configParam.getName()) && StringUtils.isNotBlank(configParam.getValue())) {
                MiddlewareUtils.logDebug(logger, "AUTO_COMMIT_ENABLED");
                return Boolean.valueOf(configParam.getValue());
            }
        }

        return false;
    }

    /**
     * The context is begun before the function so that it and the commit function run in one
     * stateful session, and it is ended in finally even when either call fails. Any JCoException,
     * including an AbapException from the service's own function, becomes a ConnectorException
     * with the auto-commit code and without the original exception attached.
     */
    private void executeAutoCommit(BasicRepository repository, JCoDestination dest, JCoFunction function2) throws ConnectorException,
            JCoException {
        MiddlewareUtils.logDebug(logger, "Inside executeAutCommit");
        try {
            JCoFunction bapiTransactionCommit = repository.getFunction(TRANSACTION_COMMIT_BAPI);
            JCoContext.begin(dest);
            function2.execute(dest);
            bapiTransactionCommit.execute(dest);
        } catch (JCoException e) {
            MiddlewareUtils.maskTrace("JCO Exception occurred while executeAutCommit:", e);
            throw new ConnectorException("SAPConnector", "8715", "Auto commit failed with JCO Exception: " + e.getMessage());
        } finally {
            JCoContext.end(dest);
        }
    }

    /**
     * Fills a structure from a Record by field name: params use the object value when one is set,
     * such as a date, and the string value otherwise; child records fill the sub-structure with
     * their id, and child datasets fill this structure's table field with their id.
     */
    private static void create(com.solvavo.middleware.dataobject.Record rec, JCoStructure structure) {
        ArrayList<Param> params = rec.getParams();
        for (Param param : params) {
            // To handle the date objects here.
            structure.setValue(param.getName(), param.isObjectSet() ? param.getObjectValue() : param.getValue());
        }
        ArrayList<com.solvavo.middleware.dataobject.Record> records = rec.getRecords();
        for (com.solvavo.middleware.dataobject.Record record : records) {
            JCoStructure structure2 = structure.getStructure(record.getId());
            create(record, structure2);
        }

        ArrayList<com.solvavo.middleware.dataobject.Dataset> datasets = rec.getDatasets();
        for (com.solvavo.middleware.dataobject.Dataset d : datasets) {
            create(d, structure);
        }

    }

    private static void create(com.solvavo.middleware.dataobject.Dataset dataset, JCoStructure structure) {
        JCoTable table = structure.getTable(dataset.getId());
        create(dataset, table);

    }

    /**
     * The table parameter list is preferred when it declares a field with the dataset's id;
     * otherwise the import parameter list must hold a table of that name. A dataset "ITEMS"
     * therefore goes to the tables list only if that list has an ITEMS field.
     */
    private static void create(com.solvavo.middleware.dataobject.Dataset dataset, JCoFunction function2) {
        JCoParameterList tables = function2.getTableParameterList();
        JCoTable table = tables != null && tables.getMetaData().hasField(dataset.getId()) ? tables.getTable(dataset.getId())
                : function2.getImportParameterList().getTable(dataset.getId());
        create(dataset, table);
    }

    /**
     * All rows are appended first, then each record fills the current row and nextRow moves on to
     * the next one. Unlike structures, row params are set from getValue, so an object value such
     * as a date set on a param is not used here.
     */
    private static void create(com.solvavo.middleware.dataobject.Dataset dataset, JCoTable table) {
        ArrayList<com.solvavo.middleware.dataobject.Record> records = dataset.getRecords();
        table.appendRows(records.size());
        for (com.solvavo.middleware.dataobject.Record record : records) {
            ArrayList<Param> params = record.getParams();
            for (Param param : params) {
                table.setValue(param.getName(), param.getValue());
            }
            ArrayList<com.solvavo.middleware.dataobject.Record> recs = record.getRecords();
            for (com.solvavo.middleware.dataobject.Record rec : recs) {
                JCoStructure structure2 = table.getStructure(rec.getId());
                create(rec, structure2);
            }

            ArrayList<com.solvavo.middleware.dataobject.Dataset> datasets = record.getDatasets();
            for (com.solvavo.middleware.dataobject.Dataset d : datasets) {
                create(d, table.getTable(d.getId()));
            }

            table.nextRow();
        }
    }

    /**
     * With a null record a new one named after the field is returned. When copyFromTable passes
     * the row's own record, the structure's fields are added directly to that row, so a structure
     * inside a table row shows up as flat params of the row rather than as a child record.
     */
    private static com.solvavo.middleware.dataobject.Record copyFromStucture(JCoField nextField,
            com.solvavo.middleware.dataobject.Record record) {
        if (record == null) {
            record = new com.solvavo.middleware.dataobject.Record();
            record.setID(nextField.getName());
        }
        JCoStructure structure = nextField.getStructure();
        JCoRecordFieldIterator recordFieldIterator = structure.getRecordFieldIterator();
        while (recordFieldIterator.hasNextField()) {
            JCoField nextField2 = recordFieldIterator.nextField();
            if (nextField2.isStructure()) {
                // Nested structures become child records named by their own field and tables
                // become child datasets, both recursively.
                record.setRecord(copyFromStucture(nextField2, null));
            } else if (nextField2.isTable()) {
                record.setDataset(copyFromTable(nextField2));
            } else {
                record.setParam(createParamFromField(nextField2));
            }
        }
        return record;
    }

    private static Param createParamFromField(JCoField field) {
        Param param = new Param();
        param.setName(field.getName());
      
        // Dates stay as object values. Readers are read fully, turned into a String with the
        // platform charset, and Base64 encoded. Streams and byte arrays are Base64 encoded directly,
        // and everything else becomes its string form. A null value leaves the param without a
        // value.
        if (field.getValue() != null) {
        	Object val = field.getValue();
        	// To handle the date objects here.
        	if (val instanceof Date) {
				// Date values are kept as objects, which create then sends back through
				// isObjectSet when such a record fills a structure.
				param.setObjectValue(val);
        	} else {
            if (val instanceof InputStream) {
					try {
						byte[] byteArray = IOUtils.toByteArray((InputStream)val);
						param.setValue(String.valueOf(Base64Coder.encode(byteArray)));
					} catch (IOException ioe) {
						MiddlewareUtils.logError(logger, "error while converting inputsteam to base64 encoded string " + ioe);
					}
				} else if (val instanceof Reader) {
					try {
						byte[] byteArray = IOUtils.toByteArray((Reader) val);
						param.setValue(Base64Coder.encodeString(new String(byteArray)));
					} catch (IOException ioe) {
						MiddlewareUtils.logError(logger, "error while converting inputsteam to base64 encoded string " + ioe);
					}

				} else if (val instanceof byte[]) {
					byte[] bytea = (byte[]) val;
					param.setValue(String.valueOf(Base64Coder.encode(bytea)));
				}else {
					param.setValue(String.valueOf(val));
				}
            }
        } else {
            MiddlewareUtils.logDebug(logger, "value null for :" + field.getName());
		}

        return param;
    }

    /**
     * Walks the rows by index with setRow, turning each into a record whose id is the name in the
     * table's metadata, while the dataset itself takes the field name. For example a field ITEMS
     * with three rows gives dataset ITEMS with three records.
     */
    private static com.solvavo.middleware.dataobject.Dataset copyFromTable(JCoField nextField) {
        JCoTable table = nextField.getTable();
        com.solvavo.middleware.dataobject.Dataset dataset = new com.solvavo.middleware.dataobject.Dataset();
        dataset.setId(nextField.getName());
        for (int i = 0; i < table.getNumRows(); i++) {
            table.setRow(i);

            com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
            record.setID(table.getMetaData().getName());
            JCoRecordFieldIterator recordFieldIterator = table.getRecordFieldIterator();
            while (recordFieldIterator.hasNextField()) {
                JCoField nextParamField = recordFieldIterator.nextField();
                if (nextParamField.isStructure()) {
                    copyFromStucture(nextParamField, record);
                } else if (nextParamField.isTable()) {
                    record.setDataset(copyFromTable(nextParamField));
                } else {
                    record.setParam(createParamFromField(nextParamField));
                }
            }
            dataset.setRecord(record);
        }
        return dataset;
    }

    /**
     * Top-level structures are appended to the result's record list, tables are added through
     * setDataSet and plain fields become params, each converted by the helpers above.
     */
    private static void copyFrom(JCoParameterList parameters, Result result) {

        if (parameters != null) {
            JCoFieldIterator fieldIterator = parameters.getFieldIterator();
            while (fieldIterator.hasNextField()) {
                JCoField nextField = fieldIterator.nextField();
                if (nextField.isStructure()) {
                    result.getRecords().add(copyFromStucture(nextField, null));
                } else if (nextField.isTable()) {
                    result.setDataSet(copyFromTable(nextField));
                } else {
                    result.setParam(createParamFromField(nextField));
                }

            }
        }

    }

    private Param copyFrom(JCoField field) {

        Param param = new Param();
        param.setName(field.getName());
        if (field.getValue() != null) {
        	Object val = field.getValue();
        	// To handle the date objects here.
			if (val instanceof Date) {
				param.setObjectValue(val);
			} else {
				if (val instanceof InputStream) {
					try {
						byte[] byteArray = IOUtils.toByteArray((InputStream) val);
						param.setValue(String.valueOf(Base64Coder.encode(byteArray)));
					} catch (IOException ioe) {
						MiddlewareUtils.logError(logger, "error while converting inputsteam to base64 encoded string " + ioe);
					}
				} else if (val instanceof Reader) {
					try {
						byte[] byteArray = IOUtils.toByteArray((Reader) val);
						param.setValue(Base64Coder.encodeString(new String(byteArray)));
					} catch (IOException ioe) {
						MiddlewareUtils.logError(logger, "error while converting inputsteam to base64 encoded string " + ioe);
					}

				} else if (val instanceof byte[]) {
					byte[] bytea = (byte[]) val;
					param.setValue(String.valueOf(Base64Coder.encode(bytea)));
				}else {
					param.setValue(String.valueOf(val));
				}
			}
        } else {
            MiddlewareUtils.logDebug(logger, "value null for :" + field.getName());
		}

        return param;
    }

    @Override
    public void setCallingProcessor(Processor processor) {

    }

    public boolean isSSOEnabled() {
        return isSSOEnabled;
    }

    public void setSSOEnabled(boolean isSSOEnabled) {
        this.isSSOEnabled = isSSOEnabled;
    }

    /**
     * Transaction management methods
     */
    /**
     * 
     * @param dest
     * @return true is transaction is begin or else false.
     */
    public boolean beginTransaction(JCoDestination dest) {
        // Begins a stateful context on the destination; while it stays open, invoke sees
        // isStateful and skips its own auto commit, so a caller can run several functions and then
        // commit once.
        JCoContext.begin(dest);
        // The return value only reports whether the destination is stateful after begin.
        return JCoContext.isStateful(dest);
    }

    /**
     * 
     * @param dest
     * @return true is transaction is commit successfully else false.
     * @throws JCoException
     */
    public boolean commitTransaction(JCoDestination dest) throws JCoException {
        // Runs the commit function and then ends the context, which is ended even if the commit
        // throws.
        return endTransaction(dest, TRANSACTION_COMMIT_BAPI);
    }

    /**
     * 
     * @param dest
     * @return true is transaction is roll back else false.
     * @throws JCoException
     */
    public boolean rollBackTransaction(JCoDestination dest) throws JCoException {
        // Runs the rollback function and then ends the context, which is ended even if the
        // rollback throws.
        return endTransaction(dest, TRANSACTION_ROLLBACK_BAPI);
    }

    /**
     * 
     * @param dest
     * @param standardBAPIname
     * @return true on success or else false
     * @throws JCoException
     */
    private boolean endTransaction(JCoDestination dest, String standardBAPIname) throws JCoException {

        // success becomes true only when execute returns without throwing; an exception from the
        // lookup or execute still propagates, after the context has been ended. A failure to end
        // the context is printed, not thrown, so it does not change the outcome.
        boolean success = false;

        try {
            JCoRepository repository = dest.getRepository();
            JCoFunction aStandradFn = repository.getFunction(standardBAPIname);

            aStandradFn.execute(dest);

            success = true;// In case any exception is thrown above, this flag will not be set.

        } finally {

            try {

                JCoContext.end(dest); // Reset the stateful mode and releasing the connection.

            } catch (JCoException ex) {

                ex.printStackTrace();

            }
        }

        return success;
    }
}
