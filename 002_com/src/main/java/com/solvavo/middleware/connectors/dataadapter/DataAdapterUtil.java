/*
 * Helper methods that build connection property maps for data adapter and storage connectors,
 * locate adapter assets, run adapter initialization, and move polling and session data between
 * adapter contexts and controller requests. Connection setup often fills two maps side by side.
 * connMap gets the values the adapter uses, including asset byte streams. connMapForHash gets a
 * parallel copy in which file assets are recorded as their name plus app version, not as a stream.
 * Asset bytes are looked up first in the app's asset map and then in the shared DATAADAPTER asset
 * map. Polling takes two requests: processResponseInfo saves PollingInfo in the session under a
 * tenant-scoped random id and publishes a poll URL, and updateContextWithPollingInfo later reads
 * it back by that id.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.commons.objects.PollingInfo;
import com.wellato.adapter.commons.objects.ResponseInfo;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.utilities.TenantUtilities;
import java.util.UUID;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.DataAdapterFactory;
import com.wellato.adapter.annotations.connection.ConnectionInputProperty;
import com.wellato.adapter.commons.utils.AdapterUtils;
import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.ConnectionInput;
import com.wellato.adapter.metadata.model.ConnectionInputGroupMetadata;
import com.wellato.adapter.metadata.model.ConnectionInputPropertyMetadata;
import com.wellato.adapter.metadata.model.ConnectionPropertyDescriptor;
import com.wellato.adapter.model.Context;
import com.wellato.api.auth.exceptions.InvalidTokenException;
import com.wellato.api.auth.jwt.common.TokenSerDe;
import com.wellato.api.common.IToken;
import com.wellato.dataadapter.annotations.adapter.ConnectionPropertyContainer;
import com.wellato.dataadapter.annotations.adapter.DefaultAdapterInvocationProperties;
import com.wellato.dataadapter.annotations.utilities.HashUtil;
import com.wellato.middleware.db.DatabaseHelper;
import com.wellato.middleware.db.DatabaseHelperFactory;
import com.wellato.middleware.fsa.FSASystemConfigParser;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlewareClassloaderManager;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.identityproviders.MBaaSIdentityProvider;
import com.solvavo.middleware.objservices.runtime.metadata.FieldMetadata;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ApplicationHelper;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DataAdapterUtil {
	private static final Logger LOGGER = LogManager.getLogger(DataAdapterUtil.class);

	/**
	 * Key of the nested object that populateAdvancedJson writes into the advanced settings JSON;
	 * it holds the storage, mount path and template entries.
	 */
	private static final String SYSTEM_PROPERTIES = "systemProperties";
	
	private static final String TEMPLATE_PROPERTIES = "templateProperties";

	private static final String MOUNT_PATH = "mountPath";

	private static final String STORAGE_PROPERTIES = "storageProperties";

	private static final String ATTACHMENT_STORE_BASE_PACKAGE = "com.wellato.fsa";
	
	/**
	 * Configuration key read first by computeMountedPath; the internal mount path key is only the
	 * fallback when this one is blank.
	 */
	public static final String ROOT_DIRECTORY_KEY = "KONY_SERVER_FILESERVICE_ROOT_DIRECTORY";
	public static final String KONY_INTERNAL_FSA_MOUNT_PATH = "KONY_SERVER_FSA_MOUNT_PATH";

	/**
	 * Configuration key whose non-blank value overrides the schema name passed to
	 * constructStorageProperties.
	 */
	private static final String FSA_SCHEMA_NAME = "fsa_db_name";

    /**
     * Placeholders are filled in the order app id, object id, poll id, e.g. "a1", "o1", "u-9"
     * gives /data/v1/a1/objects/o1?pollId=u-9.
     */
    private static final String POLL_URL_TEMPLATE = "/data/v1/%s/objects/%s?pollId=%s";

	private DataAdapterUtil() {

	}

	/**
	 * The digest is taken over the toString form, so the result changes only when that string
	 * representation changes.
	 */
	public static String getConnectionPropertiesHashValue(ConnectionProperties connectionProperties){
		return HashUtil.digest(connectionProperties.toString());
	}

	public static boolean isDataAdapterConnectorOrStorageConnector(String serviceType) {
		return (MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.dataAdapterConnector.name().equals(serviceType) || MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.storageConnector.name().equals(serviceType)); //$NON-NLS-1$
	}

	/**
	 * Returns the adapter instance for a given base package
	 * @param adapterBasePackage base package
	 * @return DataAdapter instance/null incase of error
	 */
	public static DataAdapter getAdapterByBasePackage(String adapterBasePackage) {
		// A null package skips the class loader lookup entirely and falls through to the null
		// return.
		if(adapterBasePackage != null) {
			MiddlewareClassloaderManager middlewareClassloaderManager = MiddlewareClassloaderFactory.getClassLoaderManager();
	        try {
		        return middlewareClassloaderManager.getDataAdapterInstance(adapterBasePackage);
	        } catch (MiddlewareException e1) {
		        LOGGER.error("Error occurred while getAdapterByBasePackage", e1);
	        }
		}
		return null;
		
	}

	public static String getConfigParam(ServiceMetadata serviceMetadata, String paramName) {
		// Returns null when the parameter is absent; the cast assumes any stored value is a
		// String.
		return (String) serviceMetadata.getServiceConfigParamMap().get(paramName);
	}

	public static void addStorageConnectionProperties(ServiceMetadata servMeta, Map<String, Object> connMap,
		Map<String, Object> connMapForHash, String schemaName) {
		final String basePackage = servMeta.getServiceConfigParamByParamName("basepackage");
		if (MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.storageConnector.name().equals(servMeta.getService().getServiceType())) {
			updateStorageConnPropMap(servMeta, connMap);
			// The hash map is optional here; when null only connMap is filled.
			if (connMapForHash != null) {
				updateStorageConnPropMap(servMeta, connMapForHash);
			}
		} else if (ATTACHMENT_STORE_BASE_PACKAGE.equals(basePackage)) {
			final String advancedJson = servMeta.getServiceConfigParamByParamName("advancedSettings");
			final JsonObject templateProperties = constructTemplateProperties(servMeta);
			final DatabaseHelper databaseHelper = DatabaseHelperFactory.createDatabaseHelper();
			final JsonObject storageProps = constructStorageProperties(schemaName, databaseHelper);
			
			final JsonObject advancedSettings = populateAdvancedJson(advancedJson, templateProperties, storageProps);
			// connMap keeps the full JSON, template properties included, because it is serialized
			// to a string before the removal below.
			connMap.put("advancedSettings", advancedSettings.toString());
			// Removing templateProperties after connMap has its copy means the hash copy omits the
			// template block, which contains the app and object ids.
			advancedSettings.get(SYSTEM_PROPERTIES).getAsJsonObject().remove(TEMPLATE_PROPERTIES);
			if (connMapForHash != null) {
				connMapForHash.put("advancedSettings", advancedSettings.toString());
			}
		}
	}

	public static JsonObject populateAdvancedJson(String advancedJson, JsonObject templateProperties, JsonObject storageProps) {
		// An empty or null setting starts from an empty object; otherwise the stored JSON is
		// parsed and must be a JSON object.
		final JsonObject advancedSettings = StringUtils.isEmpty(advancedJson) ? new JsonObject()
			: new JsonParser().parse(advancedJson).getAsJsonObject();
		final JsonObject systemProperties = new JsonObject();
		systemProperties.add(STORAGE_PROPERTIES, storageProps);
		systemProperties.addProperty(MOUNT_PATH, computeMountedPath());
		LOGGER.debug("Mount path resolved: {}",
			systemProperties.get(MOUNT_PATH));
		systemProperties.add(TEMPLATE_PROPERTIES, templateProperties);
		// Adding under an existing key replaces it, so any systemProperties already present in the
		// stored advanced JSON are overwritten by the computed ones.
		advancedSettings.add(SYSTEM_PROPERTIES, systemProperties);
		return advancedSettings;
	}

	public static JsonObject constructTemplateProperties(ServiceMetadata servMeta) {
		final JsonObject templateProperties = new JsonObject();
		// Builds the upload path from the app and object ids, e.g. app "app" and object "obj" give
		// /data/v1/app/binary/obj/.
		templateProperties.addProperty("relativepath",
			new StringBuilder("/data/v1/").append(servMeta.getAppId()).append("/binary/")
				.append(servMeta.getObjectId()).append("/").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		templateProperties.addProperty("domain", "#middlewaredomain");
		templateProperties.addProperty("method", "post");
		templateProperties.addProperty("uploadMode", "multipart");
		// Fixed status code value written into the template; the method applies no logic to it.
		templateProperties.addProperty("httpStatusCode",
			Integer.valueOf(309));
		templateProperties.addProperty("fileContentKey", "data");
		return templateProperties;
	}

	public static JsonObject constructStorageProperties(String schemaName, DatabaseHelper databaseHelper) {
		// A non-blank configured schema name wins; otherwise the caller's schemaName is used for
		// every lookup below.
		schemaName = StringUtils.defaultIfBlank(ConfigUtility.getProperty(FSA_SCHEMA_NAME), schemaName);
		final Map<String, Object> props = new HashMap<>();
		// The helper fills props first, so the entries put afterwards replace any keys of the same
		// name it added.
		ApplicationHelper.populateStorageConnectionProps(databaseHelper, schemaName, props);
		props.put("schema",
			databaseHelper.getStorageSchemaName(schemaName, null));
		props.put("access_folder_name", schemaName);
		props.put("maxPoolSize", FileStorageProperties.FILE_STORAGE_DB_MAX_CONNECTIONS.getFromConfig());
		props.put("connectionTimeout", FileStorageProperties.FILE_STORAGE_DB_CONNECTION_TIMEOUT_IN_SECS.getFromConfig());
		// Gson turns the flat map into a JsonObject so it can be nested under storageProperties.
		return new Gson().toJsonTree(props).getAsJsonObject();
	}


	/**
	 * Walks the metadata tree depth first: property entries are resolved against config, and group
	 * entries recurse into their children with the same target maps.
	 */
	@SuppressWarnings("unchecked")
	public static void populateConnectionInputGroupMetadata(List<ConnectionInput> conInputMetadataList,
	        Map<String, ?> config, Map<String, Object> connMap, Map<String, Object> assetMap,
	        Map<String, Object> sharedAssetMap, Map<String, Object> connMapForHash, AppVersion appVersion)
	        throws DataAdapterConnectorException{
		// Groups can nest to any depth; any entry that is neither a property nor a group is
		// ignored.
		for (ConnectionInput conInput : conInputMetadataList) {
			if (conInput instanceof ConnectionInputPropertyMetadata)
				populateConnectionInputPropertyMetadata((ConnectionInputPropertyMetadata)conInput, config, connMap, assetMap, sharedAssetMap, connMapForHash, appVersion);
			else if (conInput instanceof ConnectionInputGroupMetadata) {
				List<ConnectionInput> conInputList = ((ConnectionInputGroupMetadata)conInput).getConnectionInputList();
				populateConnectionInputGroupMetadata(conInputList, config, connMap, assetMap, sharedAssetMap, connMapForHash, appVersion);
			}
		}
	}

	/**
	 * Properties come from the adapter's declared connection descriptors, not from the UI inputs
	 * handled by populateConnectionInputGroupMetadata.
	 */
	public static Map<String, Object> addDynamicConnectionProperties(ServiceMetadata servMeta,
		DefaultAdapterInvocationProperties invocationProperties, Map<String, Object> connMap,
		Map<String, Object> connMapForHash) throws DataAdapterException {
		final Map<String, Object> dynamicConnProps = prepareConnectionProperties(invocationProperties, servMeta);
		connMap.putAll(dynamicConnProps);
		// connMapForHash is used without a null check here, so callers must pass a map, unlike in
		// addStorageConnectionProperties.
		connMapForHash.putAll(dynamicConnProps);
		return dynamicConnProps;
	}

	/**
	 * Returns InputStream for the adapter zip, taken from the asset map or else from the shared asset map.
	 * @param assetMap
	 * @param servMeta
	 * @param konyAppCache
	 * @return the adapter zip stream, or null if the asset is not found
	 */
	public static InputStream getAdapterZipStream(Map<String, Object> assetMap, ServiceMetadata servMeta,
	        AppCache konyAppCache) {
		// The shared map is fetched on every call, even when the app-level asset map already has
		// the asset.
		Map<String, Object> sharedAssetMap = konyAppCache.getSharedAssetMapByType("DATAADAPTER");
		String assetName = getDataAdapterAssetName(servMeta);
		// The app's own asset wins over a shared asset with the same name.
		if (assetMap != null && assetMap.containsKey(assetName)) {
			return new ByteArrayInputStream((byte[]) assetMap.get(assetName));
		}
		else if (sharedAssetMap != null && sharedAssetMap.containsKey(assetName)) {
			return new ByteArrayInputStream((byte[]) sharedAssetMap.get(assetName));
		}
		else {
			// Null means the asset name matched neither map; callers such as isCodeless pass it on
			// to their own stream handling.
			return null;
		}
	}

	private static void populateConnectionInputPropertyMetadata(ConnectionInputPropertyMetadata conInputPropertyMeta,
	        Map<String, ?> config, Map<String, Object> connMap, Map<String, Object> assetMap,
	        Map<String, Object> sharedAssetMap, Map<String, Object> connMapForHash, AppVersion appVersion)
	        throws DataAdapterConnectorException{
		// The value is looked up by the metadata name, so an input without a config entry yields
		// null and is later left out of connMap.
		Object configValue = config.get(conInputPropertyMeta.getName());
		// instanceof Object is true only for non-null values, so the hash map records every value
		// that is present, before any asset substitution.
		if (configValue instanceof Object && connMapForHash != null) {
			connMapForHash.put(conInputPropertyMeta.getName(), configValue);
		}
		// Only FILE-type inputs are resolved as asset names; every other type is passed through as
		// given.
		if (isConfigParamOfFileType(conInputPropertyMeta)) {
			// An empty file name is kept as an empty string and skips the asset lookup, so no
			// not-found error is raised for it.
			if (configValue instanceof String && ((String)configValue).isEmpty()) {
				configValue = "";
			}
			else if (assetMap != null && assetMap.get(configValue) != null) {
				// For the hash, a file value becomes name plus app version, e.g. "cert.p12|1.0",
				// so the same file name under another version hashes differently.
				if (appVersion != null && connMapForHash != null) {
					connMapForHash.put(conInputPropertyMeta.getName(), configValue + "|" + appVersion.toString());
				}
				// connMap gets a fresh stream over the asset bytes in place of the name.
				configValue = new ByteArrayInputStream((byte[]) assetMap.get(configValue));
			}
			else if (sharedAssetMap != null && sharedAssetMap.containsKey(configValue)) {
				if (appVersion != null && connMapForHash != null) {
					connMapForHash.put(conInputPropertyMeta.getName(), configValue + "|" + appVersion.toString());
				}
				configValue = new ByteArrayInputStream((byte[]) sharedAssetMap.get(configValue));
			}
			else if (configValue != null) {
				// A non-empty name found in neither asset map stops population with the
				// asset-not-found status and the missing name.
				throw new DataAdapterConnectorException(Opstatus.DATA_ADAPTER_ASSET_NOT_FOUND_ERROR, new Object[] {configValue});
			}
		}
		if (configValue != null)
			connMap.put(conInputPropertyMeta.getName(), configValue);
	}

	private static boolean isConfigParamOfFileType(ConnectionInputPropertyMetadata conInputPropertyMeta) {
		// A null UI field type maps to null, which the case-insensitive comparison treats as not
		// FILE.
		String fieldType = conInputPropertyMeta.getUiFieldType() == null ? null : conInputPropertyMeta.getUiFieldType().name();
		return ConnectionInputProperty.UIFieldType.FILE.name().equalsIgnoreCase(fieldType);
	}
	
	/**
	 * Perform adapter services initialization task. Updates the adapter jars if a jar refresh is pending
	 * and destroys the adapters of updated assets first.
	 * @param konyAppCache
	 */
	public static void performAdapterIntialization(AppCache konyAppCache) {
		
		// Jar refresh runs first. The flag is reset in finally, so a failed update is logged and
		// not retried on the next call.
		if(konyAppCache.getDataAdapterCache().isJarRefresh()) {
			try {
		        new DataAdapterTask(konyAppCache).performJarUpdateTask();
	        } catch (Exception e) {
		         LOGGER.error("Error occurred while performJarUpdateTask", e);
	        } finally {
			konyAppCache.getDataAdapterCache().setJarRefresh(false);
			}
		}
			
		try {
			// Adapters of changed assets are destroyed before services are initialized; errors are
			// logged and do not stop initialization.
			if(!konyAppCache.getDataAdapterCache().getUpdatedAssets().isEmpty()) {
				new DataAdapterTask(konyAppCache).performDestroyTask();
			}
		} catch (DataAdapterException | MiddlewareException e) {
		         LOGGER.error("Error occurred while destroying the Data adapter", e);
	        }
		 // Always runs, and exceptions from it are not caught here, unlike the two steps above.
		 new DataAdapterTask(konyAppCache).servicesIntializationTask();
	}

	public static boolean isCustomAdapterInitializableService(ServiceMetadata servMeta){
		// The adaptertype parameter is read only for data adapter or storage connector services,
		// because && short-circuits.
		return (isDataAdapterConnectorOrStorageConnector((servMeta.getService().getServiceType()))
		        && getConfigParam(servMeta, "adaptertype").equalsIgnoreCase(DataAdapterFactory.DataAdapterType.CUSTOM.toString()));
	}
	
	/**
	 * Checks if adapter is codless or not. Returns true Iff zip file constains properties.json file else returns false.
	 * @param assetMap
	 * @param servMeta
	 * @param konyAppCache
	 * @return
	 * @throws MiddlewareException
	 */
	public static boolean isCodeless(final Map<String, Object> assetMap, ServiceMetadata servMeta, AppCache konyAppCache) throws com.solvavo.middleware.exceptions.MiddlewareException {
		// Both streams are declared outside try so the finally block can close whichever were
		// opened, including on early return.
		InputStream stream = null;
		ZipInputStream zin = null;
		try {
			stream = getAdapterZipStream(assetMap, servMeta, konyAppCache);
			// The decision uses the asset name's extension; a non-zip asset is reported as not
			// codeless without reading the stream.
			if (FilenameUtils.isExtension(getDataAdapterAssetName(servMeta), "zip")) {
				zin = new ZipInputStream(stream);
				ZipEntry entry;
				while ((entry = zin.getNextEntry()) != null) {
					// Exact name match, so only a top-level properties.json counts; an entry like
					// "conf/properties.json" does not.
					if (entry.getName().equals("properties.json")) {
						return true;
					}
				}
				return false;
			} else {
				return false;
			}
		} catch (IOException e) {
			// Read errors are rethrown as a MiddlewareException carrying the I/O message.
			throw new MiddlewareException(e, Opstatus.DATA_ADAPTER_EXCEPTION, new Object[] { e.getMessage() });
		} finally {
			IOUtils.closeQuietly(zin);
			IOUtils.closeQuietly(stream);
		}
	}

	public static String getPuidFromClaimsToken(String claimsToken) {
		// Blank tokens return null without attempting to deserialize.
		if(StringUtils.isNotBlank(claimsToken)) {
		try {
			IToken iToken = TokenSerDe.deserializeToken(claimsToken);
			// A missing _puid claim gives null; any other claim value is turned into its string
			// form.
			Object value = iToken.getClaim("_puid");
			return value != null ? String.valueOf(value) : null;
		} catch (InvalidTokenException e) {
			// An invalid token is logged and treated like a missing claim.
			LOGGER.error(e, e);
			return null;
		}

		}
		return null;
	}

	public static void processInternalSessionDataFromAdapter(Context context, DataAdapterData adapterData) {
		Session session = adapterData.getDataControllerRequest().getSession();
		Map<String, Object> internalSessionData = AdapterUtils.getInternalSessionData(context);
		// Each internal session entry becomes a session attribute, overwriting any existing
		// attribute with the same name.
		internalSessionData.forEach(session::setAttribute);
	}

	/**
	 * Prepares the dynamic connection properties from the service config parameters
	 * 
	 * @param invocationProperties
	 * @param servMeta
	 * @return prepared dynamicConnectionProperties
	 */
	private static Map<String, Object> prepareConnectionProperties(DefaultAdapterInvocationProperties invocationProperties,
	        ServiceMetadata servMeta) {
		Map<String, Object> dynamicConnProperties = new LinkedHashMap<>();
		// Without invocation properties or a connection manager with descriptors, an empty map is
		// returned, and callers merge nothing.
		if (invocationProperties == null) return dynamicConnProperties;
		
		ConnectionPropertyContainer connPropertyContainer = invocationProperties.getConnectionManager();
		if (connPropertyContainer == null || connPropertyContainer.getConnectionProperties() == null) return dynamicConnProperties;
		
		//Iterate over the list of Connection Properties provided in the ConnectionPropertyContainer
		for (ConnectionPropertyDescriptor property: connPropertyContainer.getConnectionProperties()) {
			//Get the value of the property from Service Meta config parameters
			String value = getConfigParam(servMeta, property.getName());
			//If value is not sent from the service metadata, use the default value
			value = StringUtils.defaultIfEmpty(value, property.getDefaultValue());
			//Add the property and its value to the dynamicConnectionProperties
			if (value != null)
				dynamicConnProperties.put(property.getName(), (Object)value);
		}
		
		// A LinkedHashMap keeps descriptor order. For example a config value "" with default "10"
		// gives "10", while a missing value with no default leaves the property out.
		return dynamicConnProperties;
	}

	private static String getDataAdapterAssetName(ServiceMetadata servMeta) {
		// The zipName parameter is preferred; when it is blank the ramlStream parameter names the
		// asset instead.
		String assetName = DataAdapterUtil.getConfigParam(servMeta, "zipName");
		return isInitalCaseofOnPremOrEmptyOrDefaultInCloud(assetName)
		        ? DataAdapterUtil.getConfigParam(servMeta, "ramlStream") : assetName;
	}

	/**
	 * Called separately for connMap and the hash map, so each gets its own newly built
	 * advancedSettings string.
	 */
	private static void updateStorageConnPropMap(ServiceMetadata servMeta, Map<String, Object> connMap) {
		final JsonObject advancedSettings = new JsonObject();
		final JsonObject autogeneratedFields = getStorageObjectsAutogeneratedFields(servMeta);
		advancedSettings.add("AutogeneratedFields", autogeneratedFields);
		advancedSettings.addProperty("lastupdatetimestamp", "LastUpdatedDateTime");
		// Values are copied as stored in the service config, and are null when a parameter is
		// absent.
		connMap.put("maxPoolSize", servMeta.getServiceConfigParamMap().get("maxPoolSize"));
		connMap.put("connectionTimeout", servMeta.getServiceConfigParamMap().get("connectionTimeout"));
		connMap.put("advancedSettings", advancedSettings.toString());
	}

	private static JsonObject getStorageObjectsAutogeneratedFields(ServiceMetadata servMeta) {
		final JsonObject allObjectsAutoGeneratedFields = new JsonObject();
		final ApplicationMetadata StorageAppMeta = servMeta.getAppMetadata();
		StorageAppMeta.getObjectNames().forEach(objectName -> {
			final JsonArray anObjectAutoGeneratedFields = new JsonArray();
			StorageAppMeta.getObjectMetadata(objectName).getFieldMetadataMap().values().stream()
					.filter(FieldMetadata::isAutoGenerated)
					.forEach(fieldMeta -> anObjectAutoGeneratedFields.add(fieldMeta.getName()));
			allObjectsAutoGeneratedFields.add(objectName, anObjectAutoGeneratedFields);
		});
		return allObjectsAutoGeneratedFields;
	}

	public static String computeMountedPath() {
		// Falls back to the internal mount path, and then to an empty string, before taking the
		// first path the parser finds.
		String mountedPath = StringUtils.defaultIfBlank(ConfigUtility.getProperty(DataAdapterUtil.ROOT_DIRECTORY_KEY),
		        ConfigUtility.getProperty(KONY_INTERNAL_FSA_MOUNT_PATH, ""));
		LOGGER.debug("Mount path configured: {}", mountedPath);
		return new FSASystemConfigParser().getFirstMountPath(mountedPath);
	}

	private static boolean isInitalCaseofOnPremOrEmptyOrDefaultInCloud(String assetName) {
		return StringUtils.isBlank(assetName);
	}

    public static void processResponseInfo(
            final Context context,
            final DataControllerRequest dataControllerRequest,
            final DataControllerResponse dataControllerResponse) {
        // A ResponseInfo is always placed on the request, as a new empty one when the adapter set
        // none, so later steps can add attributes.
        ResponseInfo responseInfo =
                context.get("RESPONSE_INFO") != null
                        ? (ResponseInfo) context.get("RESPONSE_INFO")
                        : new ResponseInfo();
        dataControllerRequest.setAttribute("RESPONSE_INFO", responseInfo);
        PollingInfo pollingInfo = (PollingInfo) context.get("POLL_INFO");
        // PollingInfo from the adapter marks an asynchronous result, answered with status 202 and
        // a poll URL.
        if (pollingInfo != null) {
            LOGGER.debug("Received 202 as status code from adapter.");
            dataControllerResponse.setStatusCode(202);
            Session session = dataControllerRequest.getSession();
            String tenantIdentifier = TenantUtilities.getTenantIdentifierFromDCReq(dataControllerRequest);
            // generate unique id for poll url
            String pollId = UUID.randomUUID().toString();
            LOGGER.debug("Generated pollid for the adapter context info {}", pollId);
            // The key is tenant id, colon, poll id, e.g. "t1:u-9"; updateContextWithPollingInfo
            // rebuilds the same key to read the entry back.
            session.setAttribute(tenantIdentifier + ":" + pollId, pollingInfo);
            String appId = dataControllerRequest.getParameter("appID");
            String objectId = dataControllerRequest.getParameter("objectID");
            // appID and objectID come from the current request parameters; missing ones are
            // formatted as the text "null".
            String pollUrl = String.format(POLL_URL_TEMPLATE, appId, objectId, pollId);
            LOGGER.debug("Generated pollurl {}", pollUrl);
            // The URL reaches the caller through the response info's additional attributes under
            // poll_api.
            responseInfo.addAdditionalAttribute("poll_api", pollUrl);
        }
    }

    public static void updateContextWithPollingInfo(Context context, DataControllerRequest dataControllerRequest) {
        String pollId = dataControllerRequest.getParameter("pollId");
        // The tenant id must match the one used when the entry was stored, or the lookup finds
        // nothing.
        String tenantIdentifier = TenantUtilities.getTenantIdentifierFromDCReq(dataControllerRequest);
        LOGGER.debug("Reading poll info with key {}", pollId);
        // An unknown or missing pollId yields null, which is still put into the context under
        // POLL_INFO.
        PollingInfo pollingInfo =
                (PollingInfo) dataControllerRequest.getSession().getAttribute(tenantIdentifier + ":" + pollId);
        context.put("POLL_INFO", pollingInfo);
    }
}
