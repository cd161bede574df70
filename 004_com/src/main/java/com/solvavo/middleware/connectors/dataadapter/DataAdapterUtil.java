/*
 * Static helpers that build the connection settings a data adapter service is started with, and
 * that move adapter results between the adapter context and the request session. Connection maps
 * are filled from connection input metadata, dynamic properties declared by the adapter, and
 * storage-specific JSON. A second map, used for hashing, gets the same values, except that asset
 * streams become an asset name (plus app version when given) and template properties are left out.
 * performAdapterIntialization runs jar refresh, then destroy of updated assets, then service
 * initialization. processResponseInfo keeps polling info in the session under a tenant-scoped poll
 * id, and updateContextWithPollingInfo reads it back.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.DataAdapterFactory;
import com.wellato.adapter.annotations.connection.ConnectionInputProperty;
import com.wellato.adapter.commons.objects.PollingInfo;
import com.wellato.adapter.commons.objects.ResponseInfo;
import com.wellato.adapter.commons.utils.AdapterUtils;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.ConnectionInput;
import com.wellato.adapter.metadata.model.ConnectionInputGroupMetadata;
import com.wellato.adapter.metadata.model.ConnectionInputPropertyMetadata;
import com.wellato.adapter.metadata.model.ConnectionPropertyDescriptor;
import com.wellato.adapter.model.Context;
import com.wellato.dataadapter.annotations.adapter.ConnectionPropertyContainer;
import com.wellato.dataadapter.annotations.adapter.DefaultAdapterInvocationProperties;
import com.wellato.middleware.db.DatabaseHelper;
import com.wellato.middleware.db.DatabaseHelperFactory;
import com.wellato.middleware.fsa.FSASystemConfigParser;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.http.HttpMethods;
import com.solvavo.middleware.identityproviders.IdentityProvider;
import com.solvavo.middleware.objservices.runtime.metadata.FieldMetadata;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ApplicationHelper;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public final class DataAdapterUtil {

	private static final Logger LOGGER = Logger.getLogger(DataAdapterUtil.class);
	private static final String ATTACHMENT_STORE_BASE_PACKAGE = "com.wellato.fsa";
	private static final String ATTACHMENT_STORE_BASE_PACKAGE_S3 = "com.wellato.s3fsa";
	private static final String ATTACHMENT_STORE_BASE_PACKAGE_CLOUDIAN = "com.wellato.cloudianfsa";
	private static final String ATTACHMENT_STORE_BASE_PACKAGE_CLOUD_FSA = "com.wellato.inbuilt.cloudfsa";
	private static final String KONY_INTERNAL_FSA_MOUNT_PATH = "KONY_SERVER_FSA_MOUNT_PATH";
	private static final String FSA_SCHEMA_NAME = "fsa_db_name";
	private static final String POLL_URL_TEMPLATE = "/data/v1/%s/objects/%s?pollId=%s";
	private static final String CLOUD_EFS_MOUNT_PATH = "/mnt/shared/kony";

	/**
	 * Base packages whose services get attachment-store settings; filled by
	 * populateStorageAdapterSet on every addStorageConnectionProperties call, where repeated adds
	 * leave the set unchanged.
	 */
	private static final Set<String> STORAGE_ADAPTER_SET = new HashSet<>();
	/**
	 * Written as httpStatusCode into the template properties built by constructTemplateProperties.
	 */
	private static final int BINARY_STATUS_CODE = 309;

	// this is a util class
	private DataAdapterUtil() {
	}

	/**
	 * Returns null both for a blank package and when the class loader lookup throws (the error is
	 * logged), so callers must handle null.
	 */
	public static DataAdapter getAdapterByBasePackage(String adapterBasePackage) {

		if (StringUtils.isNotBlank(adapterBasePackage)) {
			try {
				return MiddlewareClassloaderFactory.getClassLoaderManager()
								.getDataAdapterInstance(adapterBasePackage);
			} catch (MiddlewareException e) {
				LOGGER.E().errorLog(Logger.T,"Error occurred while getting base package.", e);
				// skip adapter
			}
		}
		return null;
	}

	/**
	 * Adds storage related properties to the given connection maps; both maps are modified in place.
	 */
	@SuppressWarnings("CyclomaticComplexity")
	public static void addStorageConnectionProperties(ServiceMetadata servMeta, Map<String, Object> connectionMap,
					Map<String, Object> connectionMapForHash, String schemaName) {
		String basePackage = servMeta.getServiceConfigParamByParamName("basepackage");
		populateStorageAdapterSet();
		// The storage connector type is checked first, so a storage connector whose base package
		// is also in the set gets only the storage connection properties.
		if (IdentityProvider.ConnectorType.storageConnector.nameEquals(servMeta.getService().getServiceType())) {
			updateStorageConnectionProperties(servMeta, connectionMap);
			// The hash map is optional on this path only; the attachment-store branch writes to it
			// unconditionally.
			if (connectionMapForHash != null) {
				updateStorageConnectionProperties(servMeta, connectionMapForHash);
			}
		} else if (STORAGE_ADAPTER_SET.contains(basePackage)) {
			updateAttachmentStoreConnectionProperties(servMeta, connectionMap, connectionMapForHash, schemaName);
		}
	}

	/**
	 * A null or empty advancedJson starts from an empty object; otherwise it must parse to a JSON
	 * object. Any "systemProperties" key already present is replaced, because JsonObject.add
	 * overwrites an existing member.
	 */
	public static JsonObject populateAdvancedJson(String advancedJson, JsonObject templateProperties,
					JsonObject storageProps, JsonObject defaultS3Props) {
		JsonObject advancedSettings = StringUtils.isEmpty(advancedJson) ? new JsonObject()
						: JsonParser.parseString(advancedJson).getAsJsonObject();

		JsonObject systemProperties = new JsonObject();
		systemProperties.add("storageProperties", storageProps);
		systemProperties.addProperty("mountPath", computeMountedPath());
		LOGGER.D().debugLog(Logger.T,"Mount path resolved: {}", systemProperties.get("mountPath"));

		systemProperties.add("templateProperties", templateProperties);
		systemProperties.add("defaultS3Properties", defaultS3Props);
		advancedSettings.add("systemProperties", systemProperties);
		return advancedSettings;
	}

	/**
	 * For appId "A1" and objectId "O2" the relative path is "/data/v1/A1/binary/O2/"; the method
	 * is stored as "post" and chunkupload as the string "true".
	 */
	public static JsonObject constructTemplateProperties(ServiceMetadata servMeta) {
		JsonObject templateProperties = new JsonObject();
		templateProperties.addProperty("relativepath",
						String.format("/data/v1/%s/binary/%s/", servMeta.getAppId(), servMeta.getObjectId()));
		templateProperties.addProperty("domain", "#middlewaredomain");
		templateProperties.addProperty("method", HttpMethods.POST.name().toLowerCase());
		templateProperties.addProperty("uploadMode", "multipart");
		templateProperties.addProperty("httpStatusCode", BINARY_STATUS_CODE);
		templateProperties.addProperty("fileContentKey", "data");
		templateProperties.addProperty("chunkupload", String.valueOf(true));
		return templateProperties;
	}

	public static JsonObject constructStorageProperties(String schemaName, DatabaseHelper databaseHelper) {
		// The fsa_db_name config property wins when non-blank. For example, a blank config value
		// with the argument "db1" keeps "db1".
		schemaName = (String) StringUtils.defaultIfBlank(ConfigUtility.getProperty(FSA_SCHEMA_NAME), schemaName);

		Map<String, Object> props = new HashMap<>();
		ApplicationHelper.populateStorageConnectionProps(databaseHelper, schemaName, props);
		// These puts run after populateStorageConnectionProps, so they overwrite any same-named
		// keys it added.
		props.put("schema", databaseHelper.getStorageSchemaName(schemaName, null));
		props.put("access_folder_name", schemaName);
		props.put("maxPoolSize", FileStorageProperties.FILE_STORAGE_DB_MAX_CONNECTIONS.getFromConfig());
		props.put("connectionTimeout", FileStorageProperties.FILE_STORAGE_DB_CONNECTION_TIMEOUT_IN_SECS.getFromConfig());

		return new Gson().toJsonTree(props).getAsJsonObject();
	}

	/**
	 * Walks the metadata tree depth-first in list order: property entries are resolved directly,
	 * groups recurse into their children, and any other ConnectionInput subtype is ignored. A
	 * later property with the same name overwrites an earlier one in both maps.
	 */
	public static void populateConnectionInputGroupMetadata(List<ConnectionInput> conInputMetadataList,
					Map<String, ?> config, Map<String, Object> connectionMap, Map<String, Object> assetMap,
					Map<String, Object> sharedAssetMap, Map<String, Object> connectionMapForHash, AppVersion appVersion)
					throws DataAdapterConnectorException {

		for (ConnectionInput conInput : conInputMetadataList) {

			if (conInput instanceof ConnectionInputPropertyMetadata) {
				populateConnectionInputPropertyMetadata((ConnectionInputPropertyMetadata) conInput, config,
								connectionMap, assetMap, sharedAssetMap, connectionMapForHash, appVersion);
			} else if (conInput instanceof ConnectionInputGroupMetadata) {
				List<ConnectionInput> conInputList = ((ConnectionInputGroupMetadata) conInput).getConnectionInputList();
				populateConnectionInputGroupMetadata(conInputList, config, connectionMap, assetMap, sharedAssetMap,
								connectionMapForHash, appVersion);
			}
		}
	}

	/**
	 * Copies the resolved properties into both maps, overwriting existing keys, so
	 * connectionMapForHash must be non-null. The returned map is the same one that was copied.
	 */
	public static Map<String, Object> addDynamicConnectionProperties(ServiceMetadata servMeta,
					DefaultAdapterInvocationProperties invocationProperties, Map<String, Object> connectionMap,
					Map<String, Object> connectionMapForHash) throws DataAdapterException {

		Map<String, Object> dynamicConnProps = prepareConnectionProperties(invocationProperties, servMeta);
		connectionMap.putAll(dynamicConnProps);
		connectionMapForHash.putAll(dynamicConnProps);
		return dynamicConnProps;
	}

	/**
	 * The app's own asset map is searched before the shared DATAADAPTER map. Each hit returns a
	 * new stream over the stored bytes, and null is returned when neither map has the name.
	 */
	public static InputStream getAdapterZipStream(Map<String, Object> assetMap, ServiceMetadata servMeta,
					AppCache konyAppCache) {

		Map<String, Object> sharedAssetMap = konyAppCache.getSharedAssetMapByType("DATAADAPTER");
		String assetName = getDataAdapterAssetName(servMeta);

		InputStream asset = getAssetStream(assetMap, assetName);

		return asset != null ? asset : getAssetStream(sharedAssetMap, assetName);
	}

	public static void performAdapterIntialization(AppCache konyAppCache) {
		// The refresh flag is cleared in finally, so a failed jar update is not retried on the
		// next call.
		if (konyAppCache.getDataAdapterCache().isJarRefresh()) {
			try {
				new DataAdapterTask(konyAppCache).performJarUpdateTask();
			} catch (Exception e) {
				LOGGER.E().errorLog(Logger.T,"Error occurred while performJarUpdateTask", e);
			} finally {
				konyAppCache.getDataAdapterCache().setJarRefresh(false);
			}
		}

		try {
			// Perform operation/service level Destroy
			if (!konyAppCache.getDataAdapterCache().getUpdatedAssets().isEmpty()) {
				new DataAdapterTask(konyAppCache).performDestroyTask();
			}
		} catch (DataAdapterException | MiddlewareException e) {
			LOGGER.E().errorLog(Logger.T,"Error occurred while destroying the Data adapter", e);
		}
		// Runs whatever happened above, because both earlier steps catch their exceptions;
		// exceptions thrown here are not caught.
		new DataAdapterTask(konyAppCache).servicesIntializationTask();
	}

	/**
	 * Needs both a data adapter or storage connector service type and an "adaptertype" parameter
	 * matching CUSTOM.
	 */
	public static boolean isCustomAdapterInitializableService(ServiceMetadata servMeta) {
		return isDataAdapterConnectorOrStorageConnector(servMeta.getService().getServiceType())
						&& DataAdapterFactory.DataAdapterType.CUSTOM.nameEquals(servMeta.getServiceConfigParamByParamName("adaptertype"));
	}

	public static void processInternalSessionDataFromAdapter(Context context,
					DataControllerRequest dataControllerRequest) {
		Session session = dataControllerRequest.getSession();
		Map<String, Object> internalSessionData = AdapterUtils.getInternalSessionData(context);

		// Each internal entry becomes a session attribute of the same name, replacing any existing
		// value.
		internalSessionData.forEach(session::setAttribute);
	}

	public static void processResponseInfo(Context context, DataControllerRequest dataControllerRequest,
					DataControllerResponse dataControllerResponse) {
		// Set response info
		ResponseInfo responseInfo = context.get("RESPONSE_INFO") != null
						? (ResponseInfo) context.get("RESPONSE_INFO")
						: new ResponseInfo();
		// Always set, falling back to an empty ResponseInfo, so downstream code finds one even
		// when the adapter supplied none.
		dataControllerRequest.setAttribute("RESPONSE_INFO", responseInfo);

		PollingInfo pollingInfo = (PollingInfo) context.get("POLL_INFO");
		// Polling info from the adapter marks an asynchronous result. A 202 is returned, and a
		// random poll id keys the info in the session. For tenant "t1", poll id "abc", app "APP"
		// and object "OBJ", the key is "t1:abc" and the URL is
		// "/data/v1/APP/objects/OBJ?pollId=abc".
		if (pollingInfo != null) {
			LOGGER.D().debugLog(Logger.T,"Received 202 as status code from adapter.");
			dataControllerResponse.setStatusCode(202);
			Session session = dataControllerRequest.getSession();
			String tenantIdentifier = TenantUtilities.getTenantIdentifierFromDCReq(dataControllerRequest);

			String pollId = UUID.randomUUID().toString();
			LOGGER.D().debugLog(Logger.T,"Generated poll id for the adapter context info {}", pollId);
			session.setAttribute(tenantIdentifier + ":" + pollId, pollingInfo);

			String appId = dataControllerRequest.getParameter("appID");
			String objectId = dataControllerRequest.getParameter("objectID");
			String pollUrl = String.format(POLL_URL_TEMPLATE, appId, objectId, pollId);
			LOGGER.D().debugLog(Logger.T,"Generated poll url {}", pollUrl);

			// Added to the same ResponseInfo already set on the request, so the poll URL reaches
			// it without setting it again.
			responseInfo.add("poll_api", pollUrl);
		}
	}

	/**
	 * Uses the same "tenant:pollId" key format as processResponseInfo. When no attribute exists
	 * for the key, the null lookup result is put into the context unchanged.
	 */
	public static void updateContextWithPollingInfo(Context context, DataControllerRequest dataControllerRequest) {
		String pollId = dataControllerRequest.getParameter("pollId");
		String tenantIdentifier = TenantUtilities.getTenantIdentifierFromDCReq(dataControllerRequest);

		LOGGER.D().debugLog(Logger.T,"Reading poll info with key {}", pollId);
		PollingInfo pollingInfo = (PollingInfo) dataControllerRequest.getSession()
						.getAttribute(tenantIdentifier + ":" + pollId);
		context.put("POLL_INFO", pollingInfo);
	}

	public static String computeMountedPath() {

		// Precedence: a non-blank file service root directory first, then the internal mount path
		// property, then "". The parser then picks the first mount path from the chosen value.
		String mountedPath = (String) StringUtils.defaultIfBlank(
						ConfigUtility.getProperty("KONY_SERVER_FILESERVICE_ROOT_DIRECTORY"),
						ConfigUtility.getProperty(KONY_INTERNAL_FSA_MOUNT_PATH, ""));
		LOGGER.D().debugLog(Logger.T,"Mount path configured: {}", mountedPath);

		return new FSASystemConfigParser().getFirstMountPath(mountedPath);
	}

	public static void setDefaultMountPathForCloud() {
		// In cloud mode this sets the fallback that computeMountedPath reads, so it must run
		// before that lookup to take effect.
		if (MiddlewareValidationListener.isCloudSupport()) {
			LOGGER.D().debugLog(Logger.T,"Cloud mode enabled");
			ConfigUtility.addPropertyInMapConfiguration(KONY_INTERNAL_FSA_MOUNT_PATH, CLOUD_EFS_MOUNT_PATH);
		}
	}

	private static void populateConnectionInputPropertyMetadata(ConnectionInputPropertyMetadata conInputPropertyMeta,
					Map<String, ?> config, Map<String, Object> connectionMap, Map<String, Object> assetMap,
					Map<String, Object> sharedAssetMap, Map<String, Object> connectionMapForHash, AppVersion appVersion)
					throws DataAdapterConnectorException {
		// The raw configured value goes into the hash map first; for file-type inputs it may be
		// replaced below with name plus version.
		Object configValue = config.get(conInputPropertyMeta.getName());

		if (configValue != null && connectionMapForHash != null) {
			connectionMapForHash.put(conInputPropertyMeta.getName(), configValue);
		}
		// A file-type value is treated as an asset name and looked up in app assets, then in
		// shared assets. When it is found, the stream replaces the value in the connection map. A
		// non-empty String that is not found throws. A null or empty value passes through, and the
		// empty string is stored as is.
		if (isConfigParamOfFileType(conInputPropertyMeta)) {
			InputStream asset = getAssetStream(assetMap, configValue);
			if (asset == null) {
				asset = getAssetStream(sharedAssetMap, configValue);
			}
			if (asset != null) {
				addAssetNameToHash(connectionMapForHash, conInputPropertyMeta.getName(), appVersion, configValue);
				configValue = asset;
			} else if (configValue instanceof String && !((String) configValue).isEmpty()) {
				throw new DataAdapterConnectorException(Opstatus.DATA_ADAPTER_ASSET_NOT_FOUND_ERROR, configValue);
			}
		}
		// Null values are never stored, so an absent config entry leaves any existing key
		// untouched.
		if (configValue != null) {
			connectionMap.put(conInputPropertyMeta.getName(), configValue);
		}
	}

	/**
	 * With a non-null version, the hash entry becomes the asset name, "|", and
	 * appVersion.toString(), so the hash changes when the app version changes. With a null
	 * version, the raw name written earlier stays.
	 */
	private static void addAssetNameToHash(Map<String, Object> connectionMapForHash, String propertyName,
					AppVersion appVersion, Object configValue) {
		if (appVersion != null) {
			connectionMapForHash.put(propertyName, configValue + "|" + appVersion.toString());
		}
	}

	private static InputStream getAssetStream(Map<String, Object> assetMap, Object assetName) {
		// The stored value is cast to byte[], so asset maps must hold raw bytes under each name.
		return assetMap != null && assetMap.containsKey(assetName)
						? new ByteArrayInputStream((byte[]) assetMap.get(assetName))
						: null;
	}

	private static boolean isConfigParamOfFileType(ConnectionInputPropertyMetadata conInputPropertyMeta) {
		// A null UI field type yields null, which never matches FILE; the comparison ignores case.
		String fieldType = (conInputPropertyMeta.getUiFieldType() == null) ? null
						: conInputPropertyMeta.getUiFieldType().name();

		return ConnectionInputProperty.UIFieldType.FILE.name().equalsIgnoreCase(fieldType);
	}

	private static Map<String, Object> prepareConnectionProperties(
					DefaultAdapterInvocationProperties invocationProperties, ServiceMetadata servMeta) {
		// A LinkedHashMap keeps properties in the order the adapter declares them.
		Map<String, Object> dynamicConnProperties = new LinkedHashMap<>();

		if (invocationProperties == null) {
			return dynamicConnProperties;
		}
		ConnectionPropertyContainer connPropertyContainer = invocationProperties.getConnectionManager();

		if (connPropertyContainer != null && connPropertyContainer.getConnectionProperties() != null) {
			for (ConnectionPropertyDescriptor property : connPropertyContainer.getConnectionProperties()) {
				String value = servMeta.getServiceConfigParamByParamName(property.getName());
				// An empty or missing service parameter falls back to the declared default. For
				// example, parameter "" with default "30" gives "30", and a property with neither
				// is skipped.
				value = (String) StringUtils.defaultIfEmpty(value, property.getDefaultValue());
				if (value != null) {
					dynamicConnProperties.put(property.getName(), value);
				}
			}
		}
		return dynamicConnProperties;
	}

	public static String getDataAdapterAssetName(ServiceMetadata servMeta) {
		String assetName = servMeta.getServiceConfigParamByParamName("zipName");
		// If zipName not found, fetch custom connector config zip name
		return StringUtils.isBlank(assetName) ? servMeta.getServiceConfigParamByParamName("ramlStream") : assetName;
	}

	/**
	 * Builds advanced settings from scratch, replacing any "advancedSettings" entry. Pool size and
	 * timeout are copied from service parameters even when they are absent, so null may be stored.
	 */
	private static void updateStorageConnectionProperties(ServiceMetadata servMeta, Map<String, Object> connectionMap) {
		JsonObject advancedSettings = new JsonObject();
		JsonObject autogeneratedFields = getStorageObjectsAutogeneratedFields(servMeta);
		advancedSettings.add("AutogeneratedFields", autogeneratedFields);
		advancedSettings.addProperty("lastupdatetimestamp", "LastUpdatedDateTime");
		connectionMap.put("maxPoolSize", servMeta.getServiceConfigParamMap().get("maxPoolSize"));
		connectionMap.put("connectionTimeout", servMeta.getServiceConfigParamMap().get("connectionTimeout"));
		connectionMap.put("advancedSettings", advancedSettings.toString());
	}

	/*
	 * Collects, per storage object, the names of its auto-generated fields from
	 * the application metadata.
	 */
	private static JsonObject getStorageObjectsAutogeneratedFields(ServiceMetadata servMeta) {
		JsonObject allObjectsAutoGeneratedFields = new JsonObject();

		ApplicationMetadata storageAppMeta = servMeta.getAppMetadata();
		storageAppMeta.getObjectNames().forEach(objectName -> {
			JsonArray anObjectAutoGeneratedFields = new JsonArray();
			storageAppMeta.getObjectMetadata(objectName).getFieldMetadataMap().values().stream()
							.filter(FieldMetadata::isAutoGenerated).forEach(fieldMeta -> {
								anObjectAutoGeneratedFields.add(fieldMeta.getName());
							});
			allObjectsAutoGeneratedFields.add(objectName, anObjectAutoGeneratedFields);
		});

		return allObjectsAutoGeneratedFields;
	}

	private static void updateAttachmentStoreConnectionProperties(ServiceMetadata servMeta, Map<String, Object> connectionMap,
					Map<String, Object> connectionMapForHash, String schemaName) {

		String advancedJson = servMeta.getServiceConfigParamByParamName("advancedSettings");
		JsonObject templateProperties = constructTemplateProperties(servMeta);
		JsonObject storageProps = constructStorageProperties(schemaName, DatabaseHelperFactory.createDatabaseHelper());
		JsonObject advancedSettings = populateAdvancedJson(advancedJson, templateProperties, storageProps,
						constructS3Properties());
		// Serialized with template properties before they are removed below. Swapping these steps
		// would drop the template from the connection map too.
		connectionMap.put("advancedSettings", advancedSettings.toString());

		// Removing the template keeps the hash independent of it; unlike the storage path, appID
		// and objectID are added to the hash map instead.
		advancedSettings.get("systemProperties").getAsJsonObject().remove("templateProperties");

		connectionMapForHash.put("appID", servMeta.getAppId());
		connectionMapForHash.put("objectID", servMeta.getObjectId());
		connectionMapForHash.put("advancedSettings", advancedSettings.toString());

	}

	/**
	 * A missing bucket or region config value is stored as a JSON null member by addProperty.
	 */
	private static JsonObject constructS3Properties() {
		JsonObject defaultConfigProps = new JsonObject();

		defaultConfigProps.addProperty("defaultS3Bucket",
						(String) FileStorageProperties.FSA_S3_BUCKET_NAME.getFromConfig());
		defaultConfigProps.addProperty("defaultS3Region",
						(String) FileStorageProperties.FSA_S3_REGION_NAME.getFromConfig());

		return defaultConfigProps;
	}

	private static boolean isDataAdapterConnectorOrStorageConnector(String serviceType) {
		return IdentityProvider.ConnectorType.dataAdapterConnector.nameEquals(serviceType)
						|| IdentityProvider.ConnectorType.storageConnector.nameEquals(serviceType);
	}

	private static void populateStorageAdapterSet() {
		STORAGE_ADAPTER_SET.add(ATTACHMENT_STORE_BASE_PACKAGE);
		STORAGE_ADAPTER_SET.add(ATTACHMENT_STORE_BASE_PACKAGE_S3);
		STORAGE_ADAPTER_SET.add(ATTACHMENT_STORE_BASE_PACKAGE_CLOUDIAN);
		STORAGE_ADAPTER_SET.add(ATTACHMENT_STORE_BASE_PACKAGE_CLOUD_FSA);
	}
}
