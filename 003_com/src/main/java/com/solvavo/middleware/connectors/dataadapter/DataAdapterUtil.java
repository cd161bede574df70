/*
 * Static helpers that fill the connection maps a data adapter is configured with, locate its asset
 * streams, run cache-driven adapter initialization, and move session and polling state between an
 * adapter's Context and the controller request. Most helpers fill two maps side by side.
 * connectionMap receives the live values, including byte streams for file inputs.
 * connectionMapForHash receives a parallel form: asset names tagged with the app version instead
 * of streams, and attachment-store settings without template properties. processResponseInfo and
 * updateContextWithPollingInfo form a pair: the first stores PollingInfo in the session under a
 * tenant-scoped poll id and returns a poll URL, and the second reads it back with that id.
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
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cannot be instantiated; every member is static.
 */
public final class DataAdapterUtil {

    private static final Logger LOGGER = LogManager.getLogger(DataAdapterUtil.class);

    /**
     * Key under which populateAdvancedJson nests the storage properties, mount path and template
     * properties inside advancedSettings.
     */
    private static final String SYSTEM_PROPERTIES = "systemProperties";

    private static final String TEMPLATE_PROPERTIES = "templateProperties";

    private static final String MOUNT_PATH = "mountPath";

    private static final String STORAGE_PROPERTIES = "storageProperties";

    /**
     * These three base packages mark a non-storage-connector service as an attachment store, and
     * addStorageConnectionProperties compares against them exactly.
     */
    private static final String ATTACHMENT_STORE_BASE_PACKAGE = "com.wellato.fsa";

    private static final String ATTACHMENT_STORE_BASE_PACKAGE_S3 = "com.wellato.s3fsa";

    private static final String ATTACHMENT_STORE_BASE_PACKAGE_CLOUDIAN = "com.wellato.cloudianfsa";

    /**
     * computeMountedPath reads this key first, and the internal mount-path key below is used only
     * when this one is blank.
     */
    private static final String ROOT_DIRECTORY_KEY = "KONY_SERVER_FILESERVICE_ROOT_DIRECTORY";

    private static final String KONY_INTERNAL_FSA_MOUNT_PATH = "KONY_SERVER_FSA_MOUNT_PATH";
    
    /**
     * When this config property is not blank, it overrides the schema name passed to
     * constructStorageProperties.
     */
    private static final String FSA_SCHEMA_NAME = "fsa_db_name";
    
    /**
     * Filled with app id, object id and poll id; for example, app A, object O and poll p give
     * /data/v1/A/objects/O?pollId=p.
     */
    private static final String POLL_URL_TEMPLATE = "/data/v1/%s/objects/%s?pollId=%s";
    
    /**
     * setDefaultMountPathForCloud writes this as the internal mount-path property when cloud
     * support is on.
     */
    private static final String CLOUD_EFS_MOUNT_PATH = "/mnt/shared/kony";

    /**
     * Written into the template properties as httpStatusCode by constructTemplateProperties.
     */
    private static final int BINARY_STATUS_CODE = 309;

    private DataAdapterUtil() {

    }

    /**
     * Asks the classloader manager for the adapter instance of the given base package. It returns
     * null both for a null package and when the lookup throws MiddlewareException (which is
     * logged), so callers must handle null.
     */
    public static DataAdapter getAdapterByBasePackage(String adapterBasePackage){
        if(adapterBasePackage !=null){
            try {
                return MiddlewareClassloaderFactory.getClassLoaderManager().getDataAdapterInstance(adapterBasePackage);
            } catch (MiddlewareException e) {
                LOGGER.error("Error occurred while getAdapterByBasePackage", e);
            }
        }
        return null;

    }

    public static void addStorageConnectionProperties(ServiceMetadata servMeta, Map<String, Object> connectionMap,
            Map<String, Object> connectionMapForHash, String schemaName) {
        String basePackage = servMeta.getServiceConfigParamByParamName("basepackage");

        if (IdentityProvider.ConnectorType.storageConnector.nameEquals(servMeta.getService().getServiceType())) {
            updateStorageConnectionProperties(servMeta, connectionMap);
            if (connectionMapForHash != null) {
                updateStorageConnectionProperties(servMeta, connectionMapForHash);
            }
        } else if (ATTACHMENT_STORE_BASE_PACKAGE.equals(basePackage)
                || ATTACHMENT_STORE_BASE_PACKAGE_S3.equals(basePackage)
                || ATTACHMENT_STORE_BASE_PACKAGE_CLOUDIAN.equals(basePackage)) {
            // Unlike the storage-connector branch, this path needs a non-null
            // connectionMapForHash, because the callee writes to it without a check.
            updateAttachmentStoreConnectionProperties(servMeta, connectionMap, connectionMapForHash, schemaName);
        }
    }

    /**
     * Parses the service's advancedSettings text as a JSON object, or starts from an empty object
     * when the text is null or empty. It then attaches a systemProperties object holding the
     * storage props, the computed mount path and the template props. Gson's add replaces any
     * systemProperties already in the input, and text that is not a JSON object makes
     * getAsJsonObject throw.
     */
    public static JsonObject populateAdvancedJson(String advancedJson, JsonObject templateProperties,
            JsonObject storageProps) {
        JsonObject advancedSettings = StringUtils.isEmpty(advancedJson) ? new JsonObject()
                : new JsonParser().parse(advancedJson).getAsJsonObject();

        JsonObject systemProperties = new JsonObject();
        systemProperties.add(STORAGE_PROPERTIES, storageProps);
        systemProperties.addProperty(MOUNT_PATH, computeMountedPath());
        LOGGER.debug("Mount path resolved: {}", systemProperties.get(MOUNT_PATH));
        systemProperties.add(TEMPLATE_PROPERTIES, templateProperties);
        advancedSettings.add(SYSTEM_PROPERTIES, systemProperties);
        return advancedSettings;
    }

    /**
     * Builds the upload template for binary content: relative path
     * /data/v1/<appId>/binary/<objectId>/, a domain placeholder, a multipart POST sent in chunks,
     * and file content under the key data.
     */
    public static JsonObject constructTemplateProperties(ServiceMetadata servMeta) {
        JsonObject templateProperties = new JsonObject();
        templateProperties.addProperty("relativepath",
                String.format("/data/v1/%s/binary/%s/", servMeta.getAppId(), servMeta.getObjectId()));
        templateProperties.addProperty("domain", "#middlewaredomain");
        templateProperties.addProperty("method", "post");
        templateProperties.addProperty("uploadMode", "multipart");
        templateProperties.addProperty("httpStatusCode", BINARY_STATUS_CODE);
        templateProperties.addProperty("fileContentKey", "data");
        templateProperties.addProperty("chunkupload", "true");
        return templateProperties;
    }

    /**
     * Resolves the schema, with the config value winning over the argument when it is not blank,
     * and lets ApplicationHelper fill the DB connection props for it. The schema, folder, pool
     * size and timeout entries are put afterwards, so they override any same-named keys
     * ApplicationHelper added. Gson then turns the map into a JSON object.
     */
    public static JsonObject constructStorageProperties(String schemaName, DatabaseHelper databaseHelper) {
        schemaName = StringUtils.defaultIfBlank(ConfigUtility.getProperty(FSA_SCHEMA_NAME), schemaName);
        Map<String, Object> props = new HashMap<>();
        ApplicationHelper.populateStorageConnectionProps(databaseHelper, schemaName, props);
        props.put("schema", databaseHelper.getStorageSchemaName(schemaName, null));
        props.put("access_folder_name", schemaName);
        props.put("maxPoolSize", FileStorageProperties.FILE_STORAGE_DB_MAX_CONNECTIONS.getFromConfig());
        props.put("connectionTimeout",
                FileStorageProperties.FILE_STORAGE_DB_CONNECTION_TIMEOUT_IN_SECS.getFromConfig());
        return new Gson().toJsonTree(props).getAsJsonObject();
    }

    /**
     * Walks the connection-input tree depth-first. Property entries are resolved into the maps,
     * group entries recurse into their child list, and any other ConnectionInput kind is skipped.
     * A missing file asset aborts the whole walk with the exception.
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
     * Merges the declared connection-property values into both maps and returns them. putAll
     * overwrites existing keys, and connectionMapForHash must not be null here.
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
     * Looks up the adapter archive by asset name in the app's own asset map first, then in the
     * shared DATAADAPTER assets, and returns null if neither has it.
     */
    public static InputStream getAdapterZipStream(Map<String, Object> assetMap, ServiceMetadata servMeta,
            AppCache konyAppCache) {

        final Map<String, Object> sharedAssetMap = konyAppCache.getSharedAssetMapByType("DATAADAPTER");
        final String assetName = getDataAdapterAssetName(servMeta);
        InputStream asset = getAssetStream(assetMap, assetName);

        return asset != null ? asset : getAssetStream(sharedAssetMap, assetName);
    }

    /**
     * The order matters. A pending jar refresh runs first, and its flag is cleared in finally, so
     * a failed update is not retried on later calls. Next, adapters are destroyed if any assets
     * changed. Services are initialized last in every case, and that step is not wrapped in a try,
     * unlike the first two, whose failures are only logged.
     */
    public static void performAdapterIntialization(AppCache konyAppCache) {
        if (konyAppCache.getDataAdapterCache().isJarRefresh()) {
            try {
                new DataAdapterTask(konyAppCache).performJarUpdateTask();
            } catch (Exception e) {
                LOGGER.error("Error occurred while performJarUpdateTask", e);
            } finally {
                konyAppCache.getDataAdapterCache().setJarRefresh(false);
            }
        }
        try {
            if (!konyAppCache.getDataAdapterCache().getUpdatedAssets().isEmpty()) {
                new DataAdapterTask(konyAppCache).performDestroyTask();
            }

        } catch (DataAdapterException | MiddlewareException e) {
            LOGGER.error("Error occurred while destroying the Data adapter", e);
        }
        new DataAdapterTask(konyAppCache).servicesIntializationTask();

    }

    /**
     * True only for data-adapter or storage connector services whose adaptertype config matches
     * the CUSTOM type name.
     */
    public static boolean isCustomAdapterInitializableService(ServiceMetadata servMeta) {
        return isDataAdapterConnectorOrStorageConnector(servMeta.getService().getServiceType())
                && DataAdapterFactory.DataAdapterType.CUSTOM.nameEquals(servMeta.getServiceConfigParamByParamName("adaptertype"));
    }

    /**
     * Copies every entry of the adapter's internal session data into the request session,
     * overwriting any attribute with the same name.
     */
    public static void processInternalSessionDataFromAdapter(final Context context, final DataControllerRequest dataControllerRequest) {

        Session session = dataControllerRequest.getSession();
        Map<String, Object> internalSessionData = AdapterUtils.getInternalSessionData(context);
        internalSessionData.forEach(session::setAttribute);
    }
    
    /**
     * Publishes the adapter's ResponseInfo on the request, or a new empty one if the context holds
     * none. When the adapter left a PollingInfo, the response status becomes 202 and the
     * PollingInfo is stored in the session under tenant:uuid. The poll URL is then added as
     * poll_api, e.g. /data/v1/A/objects/O?pollId=<uuid>.
     */
    public static void processResponseInfo(
            final Context context,
            final DataControllerRequest dataControllerRequest,
            final DataControllerResponse dataControllerResponse) {
        ResponseInfo responseInfo =
                context.get("RESPONSE_INFO") != null
                        ? (ResponseInfo) context.get("RESPONSE_INFO")
                        : new ResponseInfo();
        // This attribute holds the same instance that later receives poll_api, so the request sees
        // the poll URL without being set again.
        dataControllerRequest.setAttribute("RESPONSE_INFO", responseInfo);
        PollingInfo pollingInfo = (PollingInfo) context.get("POLL_INFO");
        if (pollingInfo != null) {
            LOGGER.debug("Received 202 as status code from adapter.");
            dataControllerResponse.setStatusCode(202);
            Session session = dataControllerRequest.getSession();
            String tenantIdentifier = TenantUtilities.getTenantIdentifierFromDCReq(dataControllerRequest);
            // generate unique id for poll url
            String pollId = UUID.randomUUID().toString();
            LOGGER.debug("Generated pollid for the adapter context info {}", pollId);
            // The tenant prefix keeps the keys of different tenants apart, and
            // updateContextWithPollingInfo rebuilds exactly this key from the pollId parameter.
            session.setAttribute(tenantIdentifier + ":" + pollId, pollingInfo);
            String appId = dataControllerRequest.getParameter("appID");
            String objectId = dataControllerRequest.getParameter("objectID");
            String pollUrl = String.format(POLL_URL_TEMPLATE, appId, objectId, pollId);
            LOGGER.debug("Generated pollurl {}", pollUrl);
            responseInfo.add("poll_api", pollUrl);
        }
    }

    /**
     * Reverses processResponseInfo: it rebuilds the tenant-prefixed session key from the pollId
     * request parameter and puts whatever PollingInfo the session holds there into the context as
     * POLL_INFO.
     */
    public static void updateContextWithPollingInfo(Context context, DataControllerRequest dataControllerRequest) {
        String pollId = dataControllerRequest.getParameter("pollId");
        String tenantIdentifier = TenantUtilities.getTenantIdentifierFromDCReq(dataControllerRequest);
        LOGGER.debug("Reading poll info with key {}", pollId);
        PollingInfo pollingInfo =
                (PollingInfo) dataControllerRequest.getSession().getAttribute(tenantIdentifier + ":" + pollId);
        context.put("POLL_INFO", pollingInfo);
    }

    /**
     * Uses the root-directory setting, or the internal mount-path setting (empty if unset) when
     * that is blank. It returns only the first mount path that FSASystemConfigParser extracts from
     * the value.
     */
    public static String computeMountedPath() {
        String mountedPath = StringUtils.defaultIfBlank(ConfigUtility.getProperty(ROOT_DIRECTORY_KEY),
                ConfigUtility.getProperty(KONY_INTERNAL_FSA_MOUNT_PATH, ""));
        LOGGER.debug("Mount path configured: {}", mountedPath);
        return new FSASystemConfigParser().getFirstMountPath(mountedPath);
    }

    /**
     * In cloud mode, this sets the fallback mount-path property to the shared cloud mount, so
     * computeMountedPath has a default; outside cloud mode it does nothing. It must run before
     * computeMountedPath for the default to take effect.
     */
    public static void setDefaultMountPathForCloud() {
        if (MiddlewareValidationListener.isCloudSupport()) {
            LOGGER.debug("Cloud mode enabled");
            ConfigUtility.addPropertyInMapConfiguration(KONY_INTERNAL_FSA_MOUNT_PATH, CLOUD_EFS_MOUNT_PATH);
        }
    }

    /**
     * Resolves one input by its name in config, and the raw value goes to connectionMapForHash
     * first. For FILE inputs, the value is treated as an asset name and searched in the app
     * assets, then the shared ones. For example, cert.p12 with app version v puts a byte stream in
     * connectionMap and cert.p12|v in the hash map.
     */
    private static void populateConnectionInputPropertyMetadata(ConnectionInputPropertyMetadata conInputPropertyMeta,
            Map<String, ?> config, Map<String, Object> connectionMap, Map<String, Object> assetMap,
            Map<String, Object> sharedAssetMap, Map<String, Object> connectionMapForHash, AppVersion appVersion)
            throws DataAdapterConnectorException {

        Object configValue = config.get(conInputPropertyMeta.getName());
        if (configValue != null && connectionMapForHash != null) {
            connectionMapForHash.put(conInputPropertyMeta.getName(), configValue);
        }
        if (isConfigParamOfFileType(conInputPropertyMeta)) {
            InputStream asset = getAssetStream(assetMap, configValue);
            // App-level assets take precedence, so a shared asset is used only when the app has
            // none under this name.
            if (asset == null) {
                asset = getAssetStream(sharedAssetMap, configValue);
            }
            if (asset != null) {
                // With a null appVersion, this call leaves the bare asset name that was stored
                // above.
                addAssetNameToHash(connectionMapForHash, conInputPropertyMeta.getName(), appVersion, configValue);
                configValue = asset;
            } else if (configValue instanceof String && !((String) configValue).isEmpty()) {
                throw new DataAdapterConnectorException(Opstatus.DATA_ADAPTER_ASSET_NOT_FOUND_ERROR, configValue);
            }
        }
        // Null values are never added, so an input missing from config leaves no entry in
        // connectionMap.
        if (configValue != null) {
            connectionMap.put(conInputPropertyMeta.getName(), configValue);
        }
    }

    /**
     * Appends the app version to the asset name, so a new app version changes the hash entry even
     * when the asset name stays the same.
     */
    private static void addAssetNameToHash(Map<String, Object> connectionMapForHash, String propertyName,
            AppVersion appVersion, Object configValue) {
        if (appVersion != null && connectionMapForHash != null) {
            connectionMapForHash.put(propertyName, configValue + "|" + appVersion.toString());
        }
    }

    /**
     * Returns null when the map is null or lacks the key. Each call wraps the stored byte array in
     * a new stream that starts at position zero, and the stored value must be a byte array or the
     * cast fails.
     */
    private static InputStream getAssetStream(Map<String, Object> assetMap, Object assetName) {
        return (assetMap != null && assetMap.containsKey(assetName))
                ? new ByteArrayInputStream((byte[]) assetMap.get(assetName))
                : null;
    }

    /**
     * Compares the enum constant's name to FILE, ignoring case; a null UI field type counts as not
     * a file.
     */
    private static boolean isConfigParamOfFileType(ConnectionInputPropertyMetadata conInputPropertyMeta) {
        final String fieldType = conInputPropertyMeta.getUiFieldType() == null ? null
                : conInputPropertyMeta.getUiFieldType().name();
        return ConnectionInputProperty.UIFieldType.FILE.name().equalsIgnoreCase(fieldType);
    }

    /**
     * Returns an insertion-ordered map of each declared connection property. The service config
     * value is used unless it is null or empty, in which case the descriptor's default is used,
     * and properties with neither are left out. A null invocation-properties object or a null
     * container yields an empty map.
     */
    private static Map<String, Object> prepareConnectionProperties(
            DefaultAdapterInvocationProperties invocationProperties, ServiceMetadata servMeta) {
        Map<String, Object> dynamicConnProperties = new LinkedHashMap<>();

        if (invocationProperties == null) {
            return dynamicConnProperties;
        }

        // Get connection properties
        ConnectionPropertyContainer connPropertyContainer = invocationProperties.getConnectionManager();
        if (connPropertyContainer != null && connPropertyContainer.getConnectionProperties() != null) {
            for (ConnectionPropertyDescriptor property : connPropertyContainer.getConnectionProperties()) {
                String value = servMeta.getServiceConfigParamByParamName(property.getName());
                value = StringUtils.defaultIfEmpty(value, property.getDefaultValue());
                if (value != null) {
                    dynamicConnProperties.put(property.getName(), value);
                }
            }
        }
        return dynamicConnProperties;
    }

    /**
     * Uses the zipName config when it is not blank and falls back to the ramlStream config value
     * otherwise.
     */
    public static String getDataAdapterAssetName(ServiceMetadata servMeta) {
        final String assetName = servMeta.getServiceConfigParamByParamName("zipName");
        return isInitalCaseofOnPremOrEmptyOrDefaultInCloud(assetName)
                ? servMeta.getServiceConfigParamByParamName("ramlStream") : assetName;
    }

    private static void updateStorageConnectionProperties(ServiceMetadata servMeta,
            Map<String, Object> connectionMap) {

        JsonObject advancedSettings = new JsonObject();
        JsonObject autogeneratedFields = getStorageObjectsAutogeneratedFields(servMeta);
        advancedSettings.add("AutogeneratedFields", autogeneratedFields);
        advancedSettings.addProperty("lastupdatetimestamp", "LastUpdatedDateTime");
        // update the maxPoolSize and connectionTimeout
        connectionMap.put("maxPoolSize", servMeta.getServiceConfigParamMap().get("maxPoolSize"));
        connectionMap.put("connectionTimeout", servMeta.getServiceConfigParamMap().get("connectionTimeout"));

        connectionMap.put("advancedSettings", advancedSettings.toString());
    }

    private static JsonObject getStorageObjectsAutogeneratedFields(ServiceMetadata servMeta) {
        JsonObject allObjectsAutoGeneratedFields = new JsonObject();
        final ApplicationMetadata storageAppMeta = servMeta.getAppMetadata();
        storageAppMeta.getObjectNames().forEach(objectName -> {
            JsonArray anObjectAutoGeneratedFields = new JsonArray();
            storageAppMeta.getObjectMetadata(objectName
                    ).getFieldMetadataMap().values(
                    ).stream(
                    ).filter(FieldMetadata::isAutoGenerated
                    ).forEach(fieldMeta -> anObjectAutoGeneratedFields.add(fieldMeta.getName()));
            allObjectsAutoGeneratedFields.add(objectName, anObjectAutoGeneratedFields);
        });
        return allObjectsAutoGeneratedFields;
    }

    /**
     * Builds the full advancedSettings for connectionMap, then derives the hash copy from the same
     * JsonObject, adding appID and objectID to the hash map.
     */
    private static void updateAttachmentStoreConnectionProperties(ServiceMetadata servMeta,
            Map<String, Object> connectionMap, Map<String, Object> connectionMapForHash, String schemaName) {
        String advancedJson = servMeta.getServiceConfigParamByParamName("advancedSettings");
        JsonObject templateProperties = constructTemplateProperties(servMeta);
        JsonObject storageProps = constructStorageProperties(schemaName, DatabaseHelperFactory.createDatabaseHelper());
        JsonObject advancedSettings = populateAdvancedJson(advancedJson, templateProperties, storageProps);
        connectionMap.put("advancedSettings", advancedSettings.toString());
        // This removal must come after the toString above; otherwise connectionMap would lose the
        // template as well, since both strings come from one JsonObject.
        advancedSettings.get(SYSTEM_PROPERTIES).getAsJsonObject().remove(TEMPLATE_PROPERTIES);
        connectionMapForHash.put("appID", servMeta.getAppId());
        connectionMapForHash.put("objectID", servMeta.getObjectId());
        connectionMapForHash.put("advancedSettings", advancedSettings.toString());
    }

    private static boolean isDataAdapterConnectorOrStorageConnector(String serviceType) {
        return IdentityProvider.ConnectorType.dataAdapterConnector.nameEquals(serviceType)
                || IdentityProvider.ConnectorType.storageConnector.nameEquals(serviceType);
    }

    /**
     * True when the value is null, empty or whitespace only.
     */
    private static boolean isInitalCaseofOnPremOrEmptyOrDefaultInCloud(final String mountedPath) {
        return StringUtils.isBlank(mountedPath);
    }

}
