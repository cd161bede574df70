package com.solvavo.middleware.connectors.sap;

import com.wellato.mobilefabric.timer.FabricTimerCategory;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.appservices.common.util.ObjectServiceUtil;
import com.solvavo.middleware.asset.AssetType;
import com.solvavo.middleware.common.Base64Coder;
import com.solvavo.middleware.config.DatasourcePayloadLogger;
import com.solvavo.middleware.connectors.Connector;
import com.solvavo.middleware.connectors.ConnectorUtils;
import com.solvavo.middleware.connectors.postprocessor.PostProcessUtils;
import com.solvavo.middleware.connectors.preprocessor.PreProcessUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Param;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.metrics.MWMetricsTimer;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Record;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.ServiceInput;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.AnnotationUtils;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;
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

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>SAPConnector</code> invokes a SAP BAPIs using SAP Java Connector (SAP JCO) and has the following capabilities:
 * BAPIs that deal with tables or structures are supported. BAPI can access and/or modify data in one SAP system.
 * <p/>
 * It is expected that session attributes are non-null
 * 
 * <p/>
 * <p>
 * The configuration file of the SAP system is taken from the "sapserverfile" entry of the service configuration.
 * <br/>
 * <b>Config File</b>:
 * 
 * <pre>
 * {
 *     "jco.client.client": "&lt;&lt;client ID&gt;&gt;",
 *     "jco.client.sysnr": "00",
 *     "jco.client.ashost": "&lt;&lt;Server URL&gt;&gt;",
 *     "jco.client.saprouter": "/H/203.0.113.25/H/203.0.113.201/H/",
 *     "jco.client.lang": "en"
 * }
 * </pre>
 * 
 * <br/>
 * <b>To handle SSO add the below config</b>:
 * 
 * <pre>
 * {
 *     "jco.client.client": "&lt;&lt;client ID&gt;&gt;",
 *     "jco.client.sysnr": "00",
 *     "jco.client.ashost": "&lt;&lt;Server URL&gt;&gt;",
 *     "jco.client.saprouter": "/H/203.0.113.25/H/203.0.113.201/H/",
 *     "jco.client.lang": "en",
 *     "ssotoken_enabled":"&lt;&lt;true/false&gt;&gt;",
 *     "ssotoken_portalHost":"&lt;&lt;SAP ECC HOST&gt;&gt;",
 *     "ssotoken_portalPort":"&lt;&lt;SAP ECC PORT&gt;&gt;"
 * }
 * </pre>
 * 
 * </p>
 * 
 * Mention the opcode as "login" or "logout" to the corresponding service to handle login and logout of the user. The
 * user name and password are added to the SAP destination from the request parameters.
 * 
 * <br/>
 * <b>Sample contents of the SAP server file</b>:
 * 
 * <pre>
 * #Specify the SAP system Name:
 * jco.client.client=***
 * 
 * #Specify the SAP system Number:
 * jco.client.sysnr=***
 * jco.client.lang=EN
 * 
 * #Specify the SAP server Name:
 * jco.client.ashost=***
 * </pre>
 * 
 */
public class SAPConnector implements Connector {

	/**
	 * Shared logger for every connector instance; the debug lines it writes pass parameter values
	 * through MaskUtils first.
	 */
	private static final Logger LOGGER = LogManager.getLogger(SAPConnector.class);

	public static final String NAME = "sapConnector";

	private static final String TRANSACTION_COMMIT_BAPI = "BAPI_TRANSACTION_COMMIT";

	private static final String TRANSACTION_ROLLBACK_BAPI = "BAPI_TRANSACTION_ROLLBACK";

	/**
	 * Public mutable instance field, overwritten on every call to execute from the
	 * "ssotoken_enabled" config entry, so its value reflects the last request handled by this
	 * instance.
	 */
	public boolean isSSOEnabled;

	/**
	 * Static and shared across all instances and requests; nothing in this class reads or writes
	 * it.
	 */
	public static String reqSAPSSOToken;

	/**
	 * This method is invoked by API Server runtime when SAP operation needs to execute. The server file mentioned in
	 * the service configuration is loaded from the application assets or from the connector. If login is the opcode,
	 * the login credentials are taken from the request (or the service inputs) and the destination is stored in the
	 * session. If logout is the opcode, the logged in user's destination is removed from the session. Otherwise the
	 * destination is obtained from the session (or created from the request credentials), the BAPI is invoked, and the
	 * response is handled as <code>Result</code>.
	 */
	@Override
	public Result execute(Service service, DataControllerRequest request, DataControllerResponse response)
			throws ConnectorException {
		long serviceTime = 0L;
		long startTime = 0L;
		long tempTime = 0L;
		// The service configuration map supplies "sapserverfile", "opcode" and the
		// pre/post-processor settings used below.
		Map<String, Object> config = MiddlewareUtils.populateConfigMap(service);
		String serverFileName = (String) config.get("sapserverfile");
		if (StringUtils.isBlank(serverFileName)) {
			throw new ConnectorException(NAME, Opstatus.CONNECTOR_SAP_CONFIG_MISSING);
		}
		JCoDestination dest = null;
		Properties defaultConfig = null;

		ApplicationMetadata appMetadata = ObjectServiceUtil.getApplicationMetadataFromService(service);
		if(appMetadata != null) {
			// An application asset with the same name as the server file takes precedence over the
			// file loaded by SAPConnectorUtils.
			defaultConfig = (Properties) appMetadata.getAssetByName(AssetType.SAPJCO.getType(),serverFileName);
		}

		// Fallback lookup when there is no application metadata or no matching SAPJCO asset.
		if (defaultConfig == null) {
			defaultConfig = SAPConnectorUtils.getProperties(serverFileName);
		}

		if (defaultConfig == null) {
			throw new ConnectorException(NAME, Opstatus.CONNECTOR_SAP_CONFIG_MISSING);
		}
		// Boolean.valueOf returns false for a missing or non-"true" property, so SSO is off unless
		// the entry is present and reads "true" (case-insensitive).
		isSSOEnabled = Boolean.valueOf(defaultConfig.getProperty("ssotoken_enabled"));
		String username = null;
		String password = null;
		Result result = new Result();
		Param logInParam = new Param();
		logInParam.setName(service.getId());
		// Inputs are resolved before the opcode check, so login can fall back to "username" and
		// "password" service inputs and a bad input source fails even for login and logout.
		HashMap<String, Object> inputParams = processInputParam(service, request);

		// The destination key is derived from the server config before credentials are added, so
		// all users of one server file share one session attribute name within their own session.
		String userDestKey = MiddlewareUtils.prepareDestKey(defaultConfig);
		Session session = request.getSession();
		if ("login".equals(config.get("opcode"))) {
			username = request.getParameter("username");
			password = request.getParameter("password");
			// Request credentials are used unless both are blank; if only one is blank, the
			// service inputs are not consulted and addToDestination reports the missing one.
			if (StringUtils.isBlank(username) && StringUtils.isBlank(password)) {
				username = (String) inputParams.get("username");
				password = (String) inputParams.get("password");
			}
			// Registers a per-user clone of the config with the Provider; the cached config passed
			// in is left without credentials.
			defaultConfig = addToDestination(defaultConfig, username, password);
			BasicRepository repository = null;
			try (MWMetricsTimer timer = new MWMetricsTimer(request, FabricTimerCategory.BACKEND_REQUEST, "serviceTimeInMillis")) {
				dest = getDestination(session, defaultConfig, username, password, userDestKey);

				// Fetching the repository forces a round trip to SAP, which is how bad credentials
				// surface here as a JCoException.
				repository = (BasicRepository) dest.getRepository();

				// The destination is stored in the session only when a repository came back; a
				// null repository leaves the result without opstatus, but the login param is still
				// added with no value.
				if (repository != null) {
					session.setAttribute(userDestKey, dest);
					result.addOpstatusParam(0);
					result.addHttpStatusCodeParam(200);
					logInParam.setValue("logged in successfully");
				}
			} catch (JCoException ex) {
				// Post-processors see the failure before it is rethrown, so they can still shape
				// the error response.
				AnnotationUtils.callPostProcessorOnException(request, response, config, result, inputParams, ex);
				throw new ConnectorException(NAME, ex, Opstatus.CONNECTOR_SAP_BAPI_ERROR, ex.getMessage());
			} catch (IOException ex) {
				AnnotationUtils.callPostProcessorOnException(request, response, config, result, inputParams, ex);
				MaskUtils.maskTrace("IO Exception occurred:",ex);
				// An IOException does not fail the call: the result returned carries no opstatus
				// and no login param.
				return result;
			}
			result.addParam(logInParam);
			return result;
		} else if ("logout".equals(config.get("opcode"))) {
			LOGGER.debug("LOGOUT is invoked and remove SAP Destination from session");
			Param logOutParam = new Param();
			logOutParam.setName(service.getId());
			// Logout of a session that never logged in is reported as an expired session rather
			// than treated as a no-op.
			if (session.getAttribute(userDestKey) != null) {
				session.removeAttribute(userDestKey);
				// The SSO token is keyed per destination key, so it is removed together with the
				// destination.
				session.removeAttribute("SAP_SSOTOKEN" + userDestKey);
				result.addOpstatusParam(0);
				result.addHttpStatusCodeParam(200);
				logOutParam.setValue("logout successfully");
				result.addParam(logOutParam);
				return result;
			} else {
				throw new ConnectorException(NAME, Opstatus.CONNECTOR_SAP_SESSION_EXPIRED);
			}
		}
		AppVersion appVersion = MiddlewareUtils.getAppVersionFromService(service);
		try {
			// A destination left by an earlier login in this session is reused without re-checking
			// credentials.
			dest = (JCoDestination) session.getAttribute(userDestKey);
			if (dest == null) {
				// Try the backwardcompatible handling
				if (isSSOEnabled()) {
					// With SSO enabled a token can only be obtained at login, so a missing
					// destination cannot be rebuilt from request credentials.
					throw new ConnectorException(NAME, Opstatus.CONNECTOR_SAP_SESSION_NOT_EXIST);
				}
				// Without a prior login, every call must carry its own username and password
				// request parameters; service inputs are not used here.
				LOGGER.debug("Going to backward compatability");
				username = request.getParameter("username");
				password = request.getParameter("password");
				defaultConfig = addToDestination(defaultConfig, username, password);

				startTime = System.currentTimeMillis();
				// A null key means getSSOToken would store under "SAP_SSOTOKEN" + "null"; this
				// path is reached only when SSO is off, so getSSOToken is not called.
				dest = getDestination(session, defaultConfig, username, password, null);
				// Time spent creating the destination is kept apart because startTime is reset
				// before the BAPI call and both parts are summed in finally.
				tempTime = System.currentTimeMillis() - startTime;
			}
			// A pre-processor that returns false stops the call; the result it may have filled is
			// returned without invoking SAP or running post-processors.
			boolean executed = PreProcessUtils.execute(service, config, inputParams, request, response, result, appVersion, null);

			if (!executed) {
				return result;
			}
			
			// removing username and password from input params before invoking SAP
			inputParams.remove("username");
			inputParams.remove("password");

			// Service invocation
			startTime = System.currentTimeMillis();
			DatasourcePayloadLogger.log("SAPConnector Datasource Payload request for Service Id : %s",
					service.getId());
			DatasourcePayloadLogger.log("SAPConnector Datasource Payload request input parameters : %s ", inputParams);
			// The service id is used as the BAPI function name.
			result = invoke(service.getId(), inputParams, dest, service.getServiceConfig()
                    .getServiceConfig());

		} catch (ConnectorException ex) {
			AnnotationUtils.callPostProcessorOnException(request, response, config, result, inputParams, ex);
			throw ex;
		} catch (Exception ex) {
			AnnotationUtils.callPostProcessorOnException(request, response, config, result, inputParams, ex);
			throw new ConnectorException(NAME, ex, Opstatus.CONNECTOR_SAP_BAPI_ERROR, ex.getMessage());
		} finally {
			// When the call fails before startTime is set, startTime is 0 and the recorded time is
			// the whole epoch millisecond count.
			serviceTime = tempTime + (System.currentTimeMillis() - startTime);

			MWMetricsTimer.manualUpdate(request, FabricTimerCategory.BACKEND_REQUEST, "serviceTimeInMillis", serviceTime);
		}

		if (result != null) {
			// Post-processing runs only after a successful invoke and may replace the result.
			result = PostProcessUtils.execute(service, config, inputParams, result, request, response, appVersion, null);

			// The stored SSO token is echoed back to the client on every successful call, and its
			// absence fails an otherwise successful call.
			if (isSSOEnabled) {
				String ssotoken = (String) session.getAttribute("SAP_SSOTOKEN" + userDestKey);
				if (ssotoken == null) {
					throw new ConnectorException(NAME, Opstatus.CONNECTOR_SAP_SSO_TOKEN_MISSING);
				}
				Param ssoParam = new Param();
				ssoParam.setName("SAP_SSOTOKEN");
				ssoParam.setValue(ssotoken);
				result.addParam(ssoParam);
			}
		}
		return result;
	}

	/**
	 * This method returns <code>JCODestination</code> to invoke SAP BAPI.
	 * 
	 * @param session
	 * @param defaultConfig
	 * @param username
	 * @param password
	 * @param userDestKey
	 * @return <code>JCODestination</code>
	 * @throws JCoException
	 * @throws IOException
	 * @throws ConnectorException
	 */
	private JCoDestination getDestination(Session session, Properties defaultConfig, String username, String password,
			String userDestKey) throws JCoException, IOException, ConnectorException {
		JCoDestination dest = null;
		String SSOToken = null;
		// With SSO, a destination is built from the portal token plus host, system number, client
		// and language, and the password itself is not passed to it.
		if (isSSOEnabled()) {
			SSOToken = getSSOToken(session, defaultConfig, username, password, userDestKey);
			String host = defaultConfig.getProperty("jco.client.ashost");
			String sysnum = defaultConfig.getProperty("jco.client.sysnr");
			String client = defaultConfig.getProperty("jco.client.client");
			String lang = defaultConfig.getProperty("jco.client.lang");
			dest = VtiIdentityServiceForSapSsoToken.createJcoDestination(SSOToken, host, sysnum, client, username, lang);
		} else {
			// Without SSO, the destination is looked up by a key computed from the cloned config
			// holding the credentials, so each user gets a distinct registered destination.
			String key = Provider.prepareDestKey(defaultConfig);
			dest = JCoDestinationManager.getDestination(key);
		}
		return dest;
	}

	/**
	 * This method returns the SAP SSOToken for seamless authentication.
	 * 
	 * @param session
	 * @param defaultConfig
	 * @param username
	 * @param password
	 * @param userDestKey
	 * @return SAP SSOToken
	 * @throws ConnectorException 
	 */
	private String getSSOToken(Session session, Properties defaultConfig, String username, String password,
			String userDestKey) throws ConnectorException {
		String SSOToken = null;
		// Exchanges the user's credentials at the configured portal host and port for a token.
		SSOToken = VtiIdentityServiceForSapSsoToken.getSsoTokenFromPortal(
				defaultConfig.getProperty("ssotoken_portalHost"), defaultConfig.getProperty("ssotoken_portalPort"),
				username, password);
		if (SSOToken != null) {
			// Stored per destination key so later calls and logout can find it; a null userDestKey
			// gives the attribute name "SAP_SSOTOKEN" + "null".
			session.setAttribute("SAP_SSOTOKEN" + userDestKey, SSOToken);
			return SSOToken;
		} else {
			// A null token is treated as bad credentials; the error carries the portal host.
			throw new ConnectorException(NAME, Opstatus.CONNECTOR_SAP_INVALID_CREDENTIALS,
					defaultConfig.getProperty("ssotoken_portalHost"));
		}
	}

	/**
	 * This method returns a clone of cached <code>Properties</code> with username password set.
	 * 
	 * @param defaultConfig
	 * @param username
	 * @param password
	 * @return <code>Properties</code> clone of cached <code>defaultConfig</code>
	 */
	private Properties addToDestination(Properties defaultConfig, String username, String password)
			throws ConnectorException {
		// Both blank, only username blank and only password blank each map to a distinct opstatus.
		if (StringUtils.isBlank(username) && StringUtils.isBlank(password)) {
			throw new ConnectorException(NAME, Opstatus.CONNECTOR_SAP_USERNAME_PASSWORD_MISSING);
		} else if (StringUtils.isBlank(username)) {
			throw new ConnectorException(NAME, Opstatus.CONNECTOR_SAP_USERNAME_MISSING);
		} else if (StringUtils.isBlank(password)) {
			throw new ConnectorException(NAME, Opstatus.CONNECTOR_SAP_PASSWORD_MISSING);
		}
		// The clone keeps the shared cached config free of one user's credentials.
		Properties cloneProps = (Properties) defaultConfig.clone();
		cloneProps.put("jco.client.user", username);
		cloneProps.put("jco.client.passwd", password);
		// Registration must happen before getDestination, which looks the destination up by a key
		// derived from these same properties.
		Provider.addDestination(cloneProps);
		return cloneProps;
	}

	/**
	 * This method process the Service Object having the Service Inputs and returns the HashMap representation of the
	 * parameters. <code>ServiceInput</code> has the input parameter, record and dataset. The method populates the HashMap by
	 * extracting the values from the request.
	 * 
	 * @param service
	 * @param request
	 * @return <code>HashMap</code> with <code>'Key as a String'</code> and <code>'Object'</code> as <code>'Value'</code>
	 */
	private HashMap<String, Object> processInputParam(Service service, DataControllerRequest request)
			throws ConnectorException {
		// Parameters, records and datasets share one map keyed by name, so a later kind overwrites
		// an earlier one with the same name.
		ServiceInput serviceInput = service.getServiceInput();
		ArrayList<com.solvavo.middleware.registry.vo.Param> params = serviceInput.getParams();
		ArrayList<Record> records = serviceInput.getRecords();
		ArrayList<Dataset> datasets = serviceInput.getDatasets();
		HashMap<String, Object> inputMap = new HashMap<String, Object>();

		LOGGER.debug("Param Size : {}", params.size());
		LOGGER.debug("Record Size : {}", records.size());
		LOGGER.debug("Dataset Size : {}", datasets.size());

		populateParams(request, params, inputMap);
		populateRecords(request, records, inputMap);
		populateDatasets(request, datasets, inputMap);
		return inputMap;
	}

	/**
	 * Extracts the parameter values from the request and session and sets them in the inputMap with the parameter name
	 * as key.The parameter can be fetched either from request or session using the specified source. If the value
	 * obtained from request or session is blank, the value is taken from the service configuration.
	 * 
	 * @param request
	 * @param params
	 *            - <code>com.solvavo.middleware.registry.vo.Param</code>
	 * @param inputMap
	 *            - <code>HashMap</code> with <code>'Key as a String'</code> and <code>'Object'</code> as
	 *            <code>'Value'</code>
	 * @throws ConnectorException
	 */
	private void populateParams(DataControllerRequest request,
			ArrayList<com.solvavo.middleware.registry.vo.Param> params, HashMap<String, Object> inputMap)
					throws ConnectorException {
		// The session may be null; only the "session" source dereferences it, which would then
		// throw NullPointerException.
		Session session = request.getSession(false);
		if (session == null) {
			LOGGER.error("Very rare scenario. Did not find an exisitng session when in scrapping connector.");
		}
		for (com.solvavo.middleware.registry.vo.Param param : params) {
			String source = param.getSource();
			String paramName = param.getName();
			String paramValue = null;
			LOGGER.debug("Param Source : {} Name: {}", source, paramName);
			if (ConnectorUtils.isBlankOrRequestSource(source)) {
				paramValue = request.getParameter(paramName);
				MaskUtils.logDebugWithMasking("Param Value", paramName, paramValue);
			} else if ("session".equals(source)) {
				// Session values are cast to String; a non-String attribute throws
				// ClassCastException.
				paramValue = (String) session.getAttribute(paramName);
				MaskUtils.logDebugWithMasking("Record Value", paramName, String.valueOf(paramValue));
			} else {
				throw new ConnectorException(NAME, Opstatus.CONNECTOR_INVALID_SOURCE_PARAM, paramName);
			}
			// A blank request or session value falls back to the configured default, which may
			// itself be null and is still put in the map.
			if(StringUtils.isBlank(paramValue)){
				paramValue = param.getValue();
			}
			inputMap.put(paramName, paramValue);
		}
	}

	/**
	 * Extracts the record values from the request and session and sets them in the inputMap with the record name as
	 * key.The record can be fetched either from request or session using the specified source.
	 * 
	 * @param request
	 * @param records
	 * @param inputMap
	 * @throws ConnectorException
	 */
	private void populateRecords(DataControllerRequest request, ArrayList<Record> records, HashMap<String, Object> inputMap)
			throws ConnectorException {
		Session session = request.getSession(false);
		if (session == null) {
			LOGGER.error("Very rare scenario. Did not find an exisitng session when in scrapping connector.");
		}
		for (Record record : records) {
			String source = record.getSource();
			String paramName = record.getId();
			LOGGER.debug("Record Source : {} Name: {}", source, paramName);
			if (ConnectorUtils.isBlankOrRequestSource(source)) {
				String paramValue = request.getParameter(paramName);
				MaskUtils.logDebugWithMasking("Record Value", paramName, paramValue);
				// A blank JSON value still yields an empty Record with the expected id,
				// so the BAPI receives an empty structure rather than nothing.
				com.solvavo.middleware.dataobject.Record convertedRecord = convertJSON2Record(paramValue,
						record.getId());
				inputMap.put(paramName, convertedRecord);
			} else if ("session".equals(source)) {
				// Session records are put as stored; invoke treats them as structures only if they
				// are middleware Record objects, and passes anything else as a plain import value.
				Object paramValue = session.getAttribute(paramName);
				MaskUtils.logDebugWithMasking("Record Value", paramName, String.valueOf(paramValue));
				inputMap.put(paramName, paramValue);
			} else {
				throw new ConnectorException(NAME, Opstatus.CONNECTOR_INVALID_SOURCE_RECORD, paramName);
			}
		}
	}

	/**
	 * This method uses to convert JSON2Record. This method returns a <code>Record</code> representation of the JSON
	 * after converting the JSON to Record type. If the jsonString is null or empty, an empty record object is returned.
	 * 
	 * @param jsonString
	 *            - JSON string
	 * @param id
	 *            - Id of the required Record object
	 * @return Record - <code>com.solvavo.middleware.dataobject.Record</code> object
	 */
	private com.solvavo.middleware.dataobject.Record convertJSON2Record(String jsonString, String id) {
		com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
		record.setId(id);
		try {
			if(StringUtils.isBlank(jsonString)){
				// A blank value becomes an empty object, so blank input produces an empty record
				// rather than a parse error.
				jsonString = "{}";
			}
			JSONObject jsonObject = new JSONObject(jsonString);
			jsonObject.keys().forEachRemaining(key -> {
				// Non-string JSON values such as numbers are taken as their text.
				record.addParam(new Param(key, jsonObject.optString(key)));
			});
		} catch (Exception ex) {
			LOGGER.error("error occurred while converting JSON to record", ex);
			throw new IllegalArgumentException("invalid JSON for record " + id, ex);
		}
		return record;
	}

	/**
	 * This method converts JSON2Dataset. This method returns a <code>Dataset</code> representation of the JSON after
	 * converting the JSON to Dataset type.
	 * 
	 * @param jsonString
	 * @param id
	 *            - id of the dataset
	 * @return Dataset - <code>com.solvavo.middleware.dataobject.Dataset</code> object
	 */
	public com.solvavo.middleware.dataobject.Dataset convertJSON2Dataset(String jsonString, String id) {
		com.solvavo.middleware.dataobject.Dataset dataset = new com.solvavo.middleware.dataobject.Dataset();
		dataset.setId(id);
		try {
			if(StringUtils.isBlank(jsonString)){
				// A blank value becomes an empty array, giving a dataset with no records.
				jsonString = "[]";
			}
			JSONArray jsonArray = new JSONArray(jsonString);
			if (jsonArray != null) {
				for (int idx = 0; idx < jsonArray.length(); idx++) {
					// Each element must be an object; any other type throws ClassCastException,
					// which the JSONException catch does not handle.
					JSONObject jsonObj = (JSONObject) jsonArray.get(idx);
					com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
					for (String chKey : jsonObj.keySet()) {
						Object obj = jsonObj.get(chKey);
						// One level of nesting is supported: an array value becomes a child
						// dataset, and deeper values inside it are taken as their text.
						if(obj instanceof JSONArray) {
							com.solvavo.middleware.dataobject.Dataset dset = new com.solvavo.middleware.dataobject.Dataset();
							dset.setId(chKey);
							for(int i=0;i<((JSONArray) obj).length(); i++){
							com.solvavo.middleware.dataobject.Record rec =  new com.solvavo.middleware.dataobject.Record();
							JSONObject jsonOb = (JSONObject) ((JSONArray) obj).get(i);
								jsonOb.keys().forEachRemaining(key ->{
								rec.addParam(new Param(key, jsonOb.optString(key)));
							});
							// Empty objects in a nested array are dropped, while empty top-level
							// objects still add a record.
							if (rec.getAllParams().size() > 0) {
								dset.addRecord(rec);
							}
							}
							record.addDataset(dset);
						} else { 
						record.addParam(new Param(chKey, jsonObj.optString(chKey)));
						}
					}
					dataset.addRecord(record);
				}
			}
		} catch (JSONException jExe) {
			LOGGER.error("error while converting JSON to dataset",jExe);
			throw new IllegalArgumentException("invalid JSON for dataset " + id, jExe);
		}
		return dataset;
	}

	/**
	 * adds dataset parameters to inputMap
	 * 
	 * @param request
	 *            - request object
	 * @param datasets
	 *            - list of datasets parameters
	 * @param inputMap
	 *            - parameter map
	 */
	private void populateDatasets(DataControllerRequest request, ArrayList<Dataset> datasets,
			HashMap<String, Object> inputMap) throws ConnectorException {
		Session session = request.getSession(false);
		if (session == null) {
			LOGGER.error("Very rare scenario. Did not find an exisitng session when in scrapping connector.");
		}
		for (Dataset dataset : datasets) {
			String source = dataset.getSource();
			String paramName = dataset.getId();
			LOGGER.debug("Record Source : {} Name: {}", source, paramName);
			if (ConnectorUtils.isBlankOrRequestSource(source)) {
				String paramValue = request.getParameter(paramName);
				MaskUtils.logDebugWithMasking("Record Value", paramName, paramValue);
				com.solvavo.middleware.dataobject.Dataset convertedDataset = convertJSON2Dataset(paramValue,
						paramName);
				inputMap.put(paramName, convertedDataset);
			} else if ("session".equals(source)) {
				Object paramValue = session.getAttribute(paramName);
				MaskUtils.logDebugWithMasking("Record Value", paramName, String.valueOf(paramValue));
				inputMap.put(paramName, paramValue);
			} else {
				throw new ConnectorException(NAME, Opstatus.CONNECTOR_INVALID_SOURCE_DATASET, paramName);
			}
		}
	}

	/**
	 * This method invokes the SAP BAPI with the provided function name and immediately returns the result.The result
	 * set contains the export and table parameters received from the BAPI.
	 * 
	 * @param function
	 *            - function name
	 * @param inputParams
	 *            - input parameters as map
	 * @param dest
	 *            - JCo destination
	 * @param configParams
	 *            - service configuration, checked for auto commit
	 * @return Result returns the result object
	 * @throws ConnectorException 
	 */
	public Result invoke(String function, HashMap<String, Object> inputParams, JCoDestination dest, List<ConfigParam> configParams)
			throws JCoException, ConnectorException {
		// The repository is cast to BasicRepository; a destination whose repository is not of that
		// type fails here.
		BasicRepository repository = (BasicRepository) dest.getRepository();

		JCoFunction jcoFunction = repository.getFunction(function);
		if (inputParams != null && inputParams.size() > 0) {
			Iterator<Map.Entry<String, Object>> entrySet = inputParams.entrySet().iterator();
			while (entrySet.hasNext()) {
				Map.Entry<String, Object> next = entrySet.next();
				if (next.getValue() instanceof com.solvavo.middleware.dataobject.Record) {
					com.solvavo.middleware.dataobject.Record rec = (com.solvavo.middleware.dataobject.Record) next
							.getValue();
					// A Record is matched to the import structure named by the record's id, not by
					// the map key.
					JCoStructure structure = jcoFunction.getImportParameterList().getStructure(rec.getId());
					create(rec, structure);
				} else if (next.getValue() instanceof com.solvavo.middleware.dataobject.Dataset) {
					com.solvavo.middleware.dataobject.Dataset dataset = (com.solvavo.middleware.dataobject.Dataset) next
							.getValue();
					// A Dataset goes to a table parameter when one with its id exists, otherwise
					// to an import table.
					create(dataset, jcoFunction);
				} else {
					// Values of other types, including null defaults, are set directly; an unknown
					// parameter name makes JCo throw.
					jcoFunction.getImportParameterList().setValue(next.getKey(), next.getValue());
				}
			}
		}
		// Inside a stateful context begun by the caller, commit is left to commitTransaction or
		// rollBackTransaction, so auto-commit applies only to stateless calls.
		if(JCoContext.isStateful(dest) || !autoCommitEnabled(configParams)) {
			jcoFunction.execute(dest);
		} else {
			executeAutoCommit(repository, dest, jcoFunction);
		}

		Result resultSet = new Result();
		// Export fields and table parameters land in one Result, so an export and a table with the
		// same name both appear.
		JCoParameterList returned = jcoFunction.getExportParameterList();
		if (returned != null) {
			copyFrom(returned, resultSet);
		}
		JCoParameterList tableParameterList = jcoFunction.getTableParameterList();
		if (tableParameterList != null) {
			copyFrom(tableParameterList, resultSet);
		}
		return resultSet;
	}
	
	private boolean autoCommitEnabled(List<ConfigParam> configParams){
		// The first "isAutoCommitEnabled" entry with a non-blank value decides; a null list throws
		// NullPointerException.
		for(ConfigParam configParam : configParams) {
			if("isAutoCommitEnabled".equals(configParam.getName()) && StringUtils.isNotBlank(configParam.getValue()) ){
				LOGGER.debug("AUTO_COMMIT_ENABLED");
				return Boolean.valueOf(configParam.getValue());
			}
		}
		return false;
	}
	
	private void executeAutoCommit(BasicRepository repository, JCoDestination dest, JCoFunction jcoFunction) throws ConnectorException, JCoException  {
		LOGGER.debug("Inside executeAutCommit");
		JCoFunction bapiTransactionCommit;
		try {
			// The commit BAPI is resolved before the context begins, so a failed lookup leaves no
			// context open, while JCoContext.end in finally still runs.
			bapiTransactionCommit = repository.getFunction(TRANSACTION_COMMIT_BAPI);
			// The stateful context keeps the function and the commit on one connection; without it
			// the commit could run in a different SAP session and commit nothing.
			JCoContext.begin(dest);
			jcoFunction.execute(dest);
			bapiTransactionCommit.execute(dest);
		} catch (JCoException ex) {
			// A failure of either the function or the commit is reported as an auto-commit
			// failure, and no rollback is issued.
			throw new ConnectorException(NAME, ex, Opstatus.CONNECTOR_SAP_AUTOCOMMIT_FAILED, ex.getMessage());
		} finally {
			// Always ends the context; an exception thrown by end here replaces any earlier
			// exception.
			JCoContext.end(dest);
		}
	}

	/**
	 * This method is used to fill the import parameters for the function(BAPI).
	 * 
	 * @param rec
	 *            - record object
	 * @param structure
	 *            - called structure
	 */
	private static void create(com.solvavo.middleware.dataobject.Record rec, JCoStructure structure) {

		for (Param param : rec.getAllParams()) {
			// Record params set the structure fields by name using the object value, so typed
			// values are passed as they are.
			structure.setValue(param.getName(), param.getObjectValue());
		}
		for (com.solvavo.middleware.dataobject.Record record : rec.getAllRecords()) {
			// Nested records map to sub-structures and nested datasets to tables inside this
			// structure, both looked up by their ids.
			JCoStructure nestedStructure = structure.getStructure(record.getId());
			create(record, nestedStructure);
		}
		for (com.solvavo.middleware.dataobject.Dataset d : rec.getAllDatasets()) {
			create(d, structure);
		}
	}

	/**
	 * gets the table of the structure and calls create method with the <code>JCoTable</code>
	 * 
	 * @param dataset
	 * @param structure
	 */
	private static void create(com.solvavo.middleware.dataobject.Dataset dataset, JCoStructure structure) {
		JCoTable table = structure.getTable(dataset.getId());
		create(dataset, table);
	}

	/**
	 * method will create a jco table from the <code>dataset</code> and from <code>jcoFunction</code>
	 * 
	 * @param dataset
	 * @param jcoFunction
	 */
	private static void create(com.solvavo.middleware.dataobject.Dataset dataset, JCoFunction jcoFunction) {
		// Table parameters take precedence; if the id exists in neither list, the import lookup
		// throws.
		JCoTable table = jcoFunction.getTableParameterList().getMetaData().hasField(dataset.getId())
				? jcoFunction.getTableParameterList().getTable(dataset.getId())
				: jcoFunction.getImportParameterList().getTable(dataset.getId());
		create(dataset, table);
	}

	/**
	 * Method is used to create table parameters to send to SAP. This method uses the <code>Dataset</code> and fill the
	 * table parameters for the invoking function
	 * 
	 * @param dataset
	 * @param table
	 */
	private static void create(com.solvavo.middleware.dataobject.Dataset dataset, JCoTable table) {
		List<com.solvavo.middleware.dataobject.Record> records = dataset.getAllRecords();
		// All rows are appended first and the cursor moves with nextRow, so row N of the dataset
		// fills the Nth appended row, assuming the table starts empty; appendRows leaves the
		// cursor on the first new row.
		table.appendRows(records.size());
		for (com.solvavo.middleware.dataobject.Record record : records) {
			for (Param param : record.getAllParams()) {
				// Unlike structures, table cells take the string value of each param.
				table.setValue(param.getName(), param.getValue());
			}
			for (com.solvavo.middleware.dataobject.Record rec : record.getAllRecords()) {
				JCoStructure nestedStructure = table.getStructure(rec.getId());
				create(rec, nestedStructure);
			}
			for (com.solvavo.middleware.dataobject.Dataset d : record.getAllDatasets()) {
				create(d, table.getTable(d.getId()));
			}
			// Advances to the next appended row; after the last record the cursor simply stays at
			// the end.
			table.nextRow();
		}
	}

	/**
	 * Method is used to create the <code>Record</code> object from the structure object from SAP server. This method is
	 * a recursive one and will use this method to create the Dataset from the SAP also.
	 * 
	 * @param nextField
	 * @param record
	 * @return <code>Record</code> which obtained after parsing the JCOStructure object
	 */
	private static com.solvavo.middleware.dataobject.Record copyFromStucture(JCoField nextField,
			com.solvavo.middleware.dataobject.Record record) {
		// A null record starts a new one named after the field; a supplied record, used for table
		// rows, is extended in place.
		if (record == null) {
			record = new com.solvavo.middleware.dataobject.Record();
			record.setId(nextField.getName());
		}
		JCoStructure structure = nextField.getStructure();
		JCoRecordFieldIterator recordFieldIterator = structure.getRecordFieldIterator();
		while (recordFieldIterator.hasNextField()) {
			JCoField subField = recordFieldIterator.nextField();
			if (subField.isStructure()) {
				// Each nested structure is added as a further child record of this record.
				List<com.solvavo.middleware.dataobject.Record> recs = new ArrayList<com.solvavo.middleware.dataobject.Record>();
				recs.add(copyFromStucture(subField, null));
				record.addAllRecords(recs);
			} else if (subField.isTable()) {
				record.addDataset(copyFromTable(subField));
			} else {
				record.addParam(createParamFromField(subField));
			}
		}
		return record;
	}

	/**
	 * Method is used to create the <code>Param</code> object from the <code>JCoField</code>
	 * 
	 * @param field
	 *            - field value may of the instance of other JCO Objects or simple data type
	 * @return Param - <code>Param</code> holding the value of the field
	 */
	private static Param createParamFromField(JCoField field) {
		Param param = new Param();
		param.setName(field.getName());
		// Null values leave a Param with a name but no value.
		if(field.getValue() != null) {
			Object val = field.getValue();
			if(val instanceof Date){
				param.setObjectValue(val);
				return param;
			}else if(val instanceof InputStream){
				try {
					byte[] byteArray = IOUtils.toByteArray((InputStream)val);
					// Stream bytes are Base64-encoded directly, so their bytes are kept exactly.
					param.setValue(String.valueOf(Base64Coder.encode(byteArray)));
					return param;
				} catch (IOException ioe) {
					LOGGER.error("error while converting inputsteam to base64 encoded string ", ioe);
					return param;
				}
			}else if(val instanceof Reader){
				try {
					// IOUtils.toByteArray on a Reader encodes characters with the platform
					// charset, and the bytes are then decoded back with it before Base64.
					byte[] byteArray = IOUtils.toByteArray((Reader)val);
					param.setValue(Base64Coder.encodeString(new String(byteArray)));
					return param;
				} catch (IOException ioe) {
					LOGGER.error("error while converting inputsteam to base64 encoded string ", ioe);
					return param;
				}
			}else if(val instanceof byte[]){
				byte[] bytea = (byte[]) val;
				// Raw byte arrays are Base64-encoded directly, so their bytes are kept exactly.
				param.setValue(String.valueOf(Base64Coder.encode(bytea)));
			}else{
				param.setValue(String.valueOf(val));
			}
		} else {
			LOGGER.debug("value null for :"+field.getName());
		}
		return param;
	}

	/**
	 * Method is used to create the <code>Dataset</code> object from the <code>JCOField</code>
	 * 
	 * @param nextField
	 *            - field value may of the instance of other JCO Objects or simple data type
	 * @return Dataset - <code>Dataset</code> value of the field
	 */
	private static com.solvavo.middleware.dataobject.Dataset copyFromTable(JCoField nextField) {
		JCoTable table = nextField.getTable();
		com.solvavo.middleware.dataobject.Dataset dataset = new com.solvavo.middleware.dataobject.Dataset();
		dataset.setId(nextField.getName());

		for (int i = 0; i < table.getNumRows(); i++) {
			// setRow moves the table cursor; the field iterator below reads the current row.
			table.setRow(i);
			com.solvavo.middleware.dataobject.Record record = new com.solvavo.middleware.dataobject.Record();
			// Every row record takes the table type's metadata name as its id, not the field name.
			record.setId(table.getMetaData().getName());

			JCoRecordFieldIterator recordFieldIterator = table.getRecordFieldIterator();
			while (recordFieldIterator.hasNextField()) {
				JCoField nextParamField = recordFieldIterator.nextField();
				if (nextParamField.isStructure()) {
					// Structure fields in a row are flattened into that row's record rather than
					// added as a child record.
					copyFromStucture(nextParamField, record);
				} else if (nextParamField.isTable()) {
					record.addDataset(copyFromTable(nextParamField));
				} else {
					record.addParam(createParamFromField(nextParamField));
				}
			}
			dataset.addRecord(record);
		}
		return dataset;
	}

	/**
	 * Creates the <code>Param</code> object for Simple Data Type and <code>Record</code> object for Structure
	 * Object and <code>Dataset</code> for Table Object from a JCOParameterList
	 * 
	 * @param parameters
	 * @param result
	 *            - target result
	 */
	private static void copyFrom(JCoParameterList parameters, Result result) {
		if (parameters != null) {
			JCoFieldIterator fieldIterator = parameters.getFieldIterator();
			while (fieldIterator.hasNextField()) {
				JCoField nextField = fieldIterator.nextField();

				if (nextField.isStructure()) {
					result.addRecord(copyFromStucture(nextField, null));
				} else if (nextField.isTable()) {
					result.addDataset(copyFromTable(nextField));
				} else {
					result.addParam(createParamFromField(nextField));
				}
			}
		}
	}

	@Override
	public void setCallingProcessor(Processor processor) {
		// Calling Processor not needed.

	}
	/**
	 * method returns a boolean to check wheather SSOToken is enabled for authentication 
	 */
	public boolean isSSOEnabled() {
		return isSSOEnabled;
	}

	/**
	 * set true if you want to enable SSOToken
	 * @param isSSOEnabled
	 */
	public void setSSOEnabled(boolean isSSOEnabled) {
		this.isSSOEnabled = isSSOEnabled;
	}

	/**
	 * begins a stateful bapi transaction.
	 * @return true if the destination is stateful after beginning the transaction
	 */
	public boolean beginTransaction(JCoDestination dest) {
		// The caller must end the context through commitTransaction or rollBackTransaction; invoke
		// then sees a stateful destination and skips auto-commit.
		JCoContext.begin(dest);
		return JCoContext.isStateful(dest);
	}
	
	/**
	 * Method is used to commit a stateful transaction and parameter for this method is destination parameter
	 * @param dest
	 * @return true if the commit BAPI was executed
	 * @throws JCoException 
	 */
	public boolean commitTransaction(JCoDestination dest) throws JCoException {
		return endTransaction(dest, TRANSACTION_COMMIT_BAPI);
	}
	
	/**
	 * Method is used to roll back a stateful transaction and parameter for this method is destination parameter
	 * @param dest
	 * @return true if the rollback BAPI was executed
	 * @throws JCoException 
	 */
	public boolean rollBackTransaction(JCoDestination dest) throws JCoException {
		return endTransaction(dest, TRANSACTION_ROLLBACK_BAPI);
	}

	private boolean endTransaction(JCoDestination dest, String standardBAPIname) throws JCoException {
		// Returns false only if an exception is thrown, and that exception propagates, so a normal
		// return is always true.
		boolean success =false;
		try {
			JCoRepository repository = dest.getRepository();
			JCoFunction standardFunction = repository.getFunction(standardBAPIname);
			standardFunction.execute(dest);
			success=true;
		} finally {
			try {
				// The context is ended even when the BAPI fails; a failure to end it is logged
				// only, so it never hides the original exception.
				JCoContext.end(dest);
			} catch (JCoException ex) {
				LOGGER.warn("Jco exception while ending the transaction", ex);
			}
		}
		return success;
	}


}
