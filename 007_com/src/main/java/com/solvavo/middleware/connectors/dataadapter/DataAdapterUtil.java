/*
 * Manages the lifecycle of custom data adapters behind data adapter and storage connector services
 * of each app version. For each service it builds connection properties from the service config
 * and app assets, hashes them, and lets every operation with the same hash share one initialized
 * adapter connection, tracked by a reference count. All state lives in the data adapter cache held
 * by the application cache singleton: app version to operation ID to hash, and per hash the
 * connection properties, adapter base package, connection info key and count. performAdapterTask
 * is the driving entry: optional full re-initialization after jar updates, then rebuilding of app
 * versions whose assets changed, then initialization of created or updated services. The
 * connection info key, produced by the adapter's initialize callback, is published into each
 * service's processed config map under "ConnectionInfoKey".
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.DataAdapterFactory;
import com.wellato.adapter.annotations.connection.ConnectionInputProperty;
import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.model.ConnectionInput;
import com.wellato.adapter.metadata.model.ConnectionInputGroupMetadata;
import com.wellato.adapter.metadata.model.ConnectionInputMetadata;
import com.wellato.adapter.metadata.model.ConnectionInputPropertyMetadata;
import com.wellato.adapter.model.Context;
import com.wellato.dataadapter.annotations.adapter.AnnotationAdapter;
import com.wellato.dataadapter.annotations.utilities.HashUtil;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlwareClassloader;
import com.solvavo.middleware.exceptions.DataAdapterConnectorException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.identityproviders.MBaaSIdentityProvider;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.registry.impl.ServiceMetadata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Static helpers only; the private constructor at the end prevents instances.
 */
public final class DataAdapterUtil {

	private static final Logger LOGGER = Logger.getLogger(DataAdapterUtil.class);

	/**
	 * True once any operation-to-hash map is stored for this app version, even an empty one; used
	 * as the sign that the version was initialized before.
	 */
	public static boolean hasOperationKey(AppVersion appVersion) {
		return KonyAppCache.getInstance().getDataAdapterCache().getAppVerOperationIDConnectionHashMap().get(appVersion) != null;
	}

	/**
	 * Hashes the string form of the properties, so two property sets with equal string form get
	 * the same hash and share one adapter connection.
	 */
	public static String getConnectionPropertiesHashValue(ConnectionProperties connectionProperties) {
		return HashUtil.digest(connectionProperties.toString());
	}

	/**
	 * Exact, case-sensitive match against the two enum constant names; any other service type is
	 * ignored by the initialize and destroy loops.
	 */
	public static boolean isDataAdapterConnectorOrStorageConnector(String serviceType) {
		return MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.dataAdapterConnector.name().equals(serviceType) || MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.storageConnector.name().equals(serviceType);
	}

	/**
	 * Uses the service ID as the operation ID, the same key newOperationInitialize stores under.
	 */
	private static void destroyAdapter(DataAdapter adapter, AppVersion appVersion, ServiceMetadata servMeta) {
		destroyAdapter(adapter, appVersion, servMeta.getService().getId(), servMeta);
	}

	/**
	 * Releases one operation's reference to its connection hash and does nothing if the operation
	 * is not mapped for this app version. Example: operations A and B share hash H with count 2;
	 * releasing A only decrements to 1, then releasing B runs the adapter destroy and purges H
	 * from the count, properties, base package and info key maps.
	 */
	private static void destroyAdapter(DataAdapter adapter, AppVersion appVersion, String operationID, ServiceMetadata servMeta) {
		DataAdapterCache dataAdapterCache = KonyAppCache.getInstance().getDataAdapterCache();

		if (dataAdapterCache.getOperationIDConnectionHashMap(appVersion).containsKey(operationID)) {
			String hash = dataAdapterCache.getOperationIDConnectionHashMap(appVersion).get(operationID);
			dataAdapterCache.getOperationIDConnectionHashMap(appVersion).remove(operationID);
			// only the last operation sharing this connection destroys it
			if (dataAdapterCache.getCountOfConnectionPropsHash(hash) == 1) {
				// The finally purges the cache entries for the hash even if the destroy call
				// throws, so a failed destroy never leaves a stale count or info key that
				// newOperationInitialize would reuse.
				try {
					executedestroy(adapter, dataAdapterCache.getConnectionHashConnectionInfoKeyMap().get(hash));
				} finally {
					dataAdapterCache.removeHashCountMap(hash);
					dataAdapterCache.getConnectionHashConnectionPropertiesMap().remove(hash);
					dataAdapterCache.getHashAdapterBasePackage().remove(hash);
					dataAdapterCache.getConnectionHashConnectionInfoKeyMap().remove(hash);
					// servMeta is null when the service no longer exists in the app metadata, as
					// for deleted operations in checkForDeletedServices.
					if (servMeta != null && servMeta.getProcessedConfigMap().containsKey("ConnectionInfoKey")) {
						servMeta.getProcessedConfigMap().remove("ConnectionInfoKey");
					}
				}
			} else {
				dataAdapterCache.decrementHashCountMap(hash);
			}
		}
	}

	/**
	 * Passes the connection info key to the adapter in the context; results arrive through the
	 * handler, which only logs, and a synchronous DataAdapterException is logged too, so no
	 * failure reaches the caller. destroyAll passes a null key.
	 */
	private static void executedestroy(DataAdapter adapter, String connectionInfoKey) {
		AsyncHandler<DataAdapter> responseHandler = new AsyncHandler<DataAdapter>() {

			@Override
			public void onSuccess(DataAdapter response, Context context) {
				LOGGER.debug("Succesfully executed the destroy on data adapter");
			}

			@Override
			public void onError(DataAdapterException exception, Context context) {
				LOGGER.error("Error occurred while executing the data adapter destroy operation ", exception);
			}
		};

		try {
			Context context = new Context();
			context.put("ConnectionInfoKey", connectionInfoKey);
			adapter.destroy(context, responseHandler);
		} catch (DataAdapterException e) {
			LOGGER.error("Error occurred while destroying the data adapter", e);
		}
	}

	/**
	 * Reconciles the cache with the app's current services: IDs of previously initialized
	 * operations are copied first, each custom adapter service is then updated or initialized as
	 * new and removed from that copy, and whatever remains is destroyed as deleted. A service
	 * without an "adaptertype" entry makes equalsIgnoreCase throw NullPointerException outside the
	 * per-service try.
	 */
	public static void initializeDataAdapter(AppVersion appVersion) throws MiddlewareException {
		ApplicationMetadata appMetadata = KonyAppCache.getInstance().getAppMetadata(appVersion);
		Set<String> oldOperationIDs = new HashSet<>();
		if (hasOperationKey(appVersion)) {
			oldOperationIDs.addAll(KonyAppCache.getInstance().getDataAdapterCache().getOperationIDConnectionHashMap(appVersion).keySet());
		}

		Map<String, Map<String, Object>> assetTypeMap = appMetadata.getAssetMap();
		Map<String, Object> assetMap = null;
		// Only the first map returned by the values iterator is used as the asset lookup for
		// file-type inputs.
		if (assetTypeMap != null && assetTypeMap.size() > 0) {
			assetMap = assetTypeMap.values().iterator().next();
		}
		for (ServiceMetadata servMeta : appMetadata.getServiceMetadataMap().values()) {
			if (isDataAdapterConnectorOrStorageConnector(servMeta.getService().getServiceType())) {
				if (getConfigParam(servMeta, "adaptertype").equalsIgnoreCase(DataAdapterFactory.DataAdapterType.CUSTOM.toString())) {
					String adapterBasePackage = getConfigParam(servMeta, "basepackage");
					if (adapterBasePackage == null) {
						LOGGER.error("adapter base package is null");
						continue;
					}
					MiddlwareClassloader middlewareClassloader = MiddlewareClassloaderFactory.getClassLoader();
					// A fresh adapter instance is loaded from the base package for each service;
					// sharing happens through the hash, not the instance.
					DataAdapter adapter = middlewareClassloader.getDataAdapterInstance(adapterBasePackage);
					Map<String, Object> connMap = new HashMap<>();
					Map<String, Object> connMapForHash = new HashMap<>();
					try {
						// connMap gets the values handed to the adapter, with file inputs replaced
						// by asset content; connMapForHash keeps the raw config values, with asset
						// names tagged by app version, so the hash changes when a setting, asset
						// name or app version changes.
						getConnectionProperties(adapter, servMeta, connMap, assetMap, connMapForHash, appVersion);
						String hash = getConnectionPropertiesHashValue(new ConnectionProperties(connMapForHash));
						String operationID = servMeta.getService().getId();
						// An operation already mapped for this app version goes through
						// updateOperation, which compares its stored hash with the new one.
						if (KonyAppCache.getInstance().getDataAdapterCache().hasAppVerOperationIDConnectionHashMap(appVersion, operationID)) {
							if (oldOperationIDs != null) {
								oldOperationIDs.remove(operationID);
							}
							updateOperation(adapter, connMap, hash, appVersion, servMeta);

						} else {
							newOperationInitialize(adapter, connMap, hash, appVersion, servMeta);
						}
					} catch (Exception e) {
						LOGGER.error("Adapter Initialize failed", e);
					}
				}
			}
		}

		// operations still left here are no longer present in the app
		checkForDeletedServices(oldOperationIDs, appVersion);
	}

	/**
	 * For each leftover operation, finds its hash and base package, loads an adapter instance from
	 * that package and releases the operation's reference. A missing base package yields a null
	 * adapter, and the service metadata lookup is null for services removed from the app.
	 */
	private static void checkForDeletedServices(Set<String> oldOperationIDs, AppVersion appVersion) throws MiddlewareException {

		if (oldOperationIDs == null || oldOperationIDs.isEmpty()) {
			return;
		}

		for (String operationID : oldOperationIDs) {
			String hash = KonyAppCache.getInstance().getDataAdapterCache().getOperationIDConnectionHashMap(appVersion).get(operationID);
			DataAdapter adapter = getAdapterByBasePackage(KonyAppCache.getInstance().getDataAdapterCache().getHashAdapterBasePackage().get(hash));
			destroyAdapter(adapter, appVersion, operationID, KonyAppCache.getInstance().getAppMetadata(appVersion).getServiceMetadataMap().get(operationID));
		}
	}

	/**
	 * Returns null when no base package is given, so callers can receive a null adapter.
	 */
	public static DataAdapter getAdapterByBasePackage(String adapterBasePackage) throws MiddlewareException {
		if (adapterBasePackage != null) {
			MiddlwareClassloader middlewareClassloader = MiddlewareClassloaderFactory.getClassLoader();
			return middlewareClassloader.getDataAdapterInstance(adapterBasePackage);
		}
		return null;
	}

	/**
	 * A changed hash releases the old reference first (destroying the old connection if this was
	 * its last user) and then registers the new hash, which may join an existing connection or
	 * initialize a new one.
	 */
	private static void updateOperation(DataAdapter adapter, Map<String, Object> connMap, String hash,
			AppVersion appVersion, ServiceMetadata servMeta) throws DataAdapterException {
		String oldHash = KonyAppCache.getInstance().getDataAdapterCache().getOperationIDConnectionHashMap(appVersion).get(servMeta.getService().getId());
		if (!hash.equals(oldHash)) {
			destroyAdapter(adapter, appVersion, servMeta);
			newOperationInitialize(adapter, connMap, hash, appVersion, servMeta);

		} else {
			// When the inputs are unchanged, only the stored connection info key is republished,
			// under "ConnectionInfoKey".
			servMeta.getProcessedConfigMap().put("ConnectionInfoKey",
					KonyAppCache.getInstance().getDataAdapterCache().getConnectionHashConnectionInfoKeyMap().get(hash));
		}

	}

	/**
	 * Returns the raw config value cast to String; null when the parameter is absent, and a
	 * non-String value throws ClassCastException.
	 */
	public static String getConfigParam(ServiceMetadata serviceMetadata, String paramName) {
		String adapterType = null;
		adapterType = (String) serviceMetadata.getServiceConfigParamMap().get(paramName);
		return adapterType;
	}

	/**
	 * Registers an operation under a connection hash. If a connection info key is already stored
	 * for the hash, the operation joins that connection by mapping it and incrementing the count,
	 * without calling the adapter. Otherwise the adapter is initialized, and the hash, properties,
	 * base package, operation mapping and a count of 1 are recorded.
	 */
	public static void newOperationInitialize(DataAdapter adapter,
			Map<String, Object> connMap, String hash, AppVersion appVersion, ServiceMetadata servMeta) throws DataAdapterException {
		DataAdapterCache dataAdapterCache = KonyAppCache.getInstance().getDataAdapterCache();
		// Checking if the connectionhash is already available then
		// increment connectionhash count
		if (dataAdapterCache.hasConnectionHashConnectionInfoKey(hash)) {
			// add the connectionhash against operation id
			dataAdapterCache.putappVerOperationIDConnectionHashMap(appVersion, servMeta.getService().getId(), hash);
			// increment the ref count
			dataAdapterCache.incrementHashCountMap(hash);
			servMeta.getProcessedConfigMap().put("ConnectionInfoKey",
					KonyAppCache.getInstance().getDataAdapterCache().getConnectionHashConnectionInfoKeyMap().get(hash));
		} else {
			// The handler reads the hash back from the context it was given, so it stores the info
			// key under the right hash whenever it runs; on error nothing is stored, so a later
			// call for this hash initializes again.
			AsyncHandler<DataAdapter> asyncHandler = new AsyncHandler<DataAdapter>() {

				@Override
				public void onSuccess(DataAdapter response, Context context) {
					LOGGER.debug("Succesfully executed the data adapter initialize");
					String connectionInfoKey = (String) context.get("ConnectionInfoKey");
					// assigning the connectioninfokey for connectionhash
					KonyAppCache.getInstance().getDataAdapterCache().getConnectionHashConnectionInfoKeyMap().put((String) context.get("connectionHash"), connectionInfoKey);
				}

				@Override
				public void onError(DataAdapterException exception, Context context) {
					LOGGER.error("Error occurred while executing the data adapter initialize ", exception);
				}
			};

			Context context = new Context();
			context.put("connectionHash", hash);
			adapter.initialize(new ConnectionProperties(connMap), context, asyncHandler);
			// Properties are stored so initializeAll can re-initialize this hash later without
			// rereading service config.
			dataAdapterCache.getConnectionHashConnectionPropertiesMap().put(hash, new ConnectionProperties(connMap));

			// The adapter must be an AnnotationAdapter or this cast throws; the stored base
			// package is what getAdapterByBasePackage later uses to reload the adapter for destroy
			// and re-initialize.
			dataAdapterCache.getHashAdapterBasePackage().put(hash, ((AnnotationAdapter) adapter).getAnnotationMetadataStore().getBasePackage());
			dataAdapterCache.putappVerOperationIDConnectionHashMap(appVersion, servMeta.getService().getId(), hash);
			dataAdapterCache.putHashCountMap(hash, 1);
			// The key published here is whatever the handler has stored by now; if the handler has
			// not yet run for this hash, the lookup yields no key.
			servMeta.getProcessedConfigMap().put("ConnectionInfoKey",
					KonyAppCache.getInstance().getDataAdapterCache().getConnectionHashConnectionInfoKeyMap().get(hash));
		}
	}

	/**
	 * The adapter's own connection input declarations decide which config entries are read;
	 * storage connector settings are added afterwards.
	 */
	public static void getConnectionProperties(DataAdapter adapter, ServiceMetadata servMeta, Map<String, Object> connMap, Map<String, Object> assetMap, Map<String, Object> connMapForHash, AppVersion appVersion) throws DataAdapterException, DataAdapterConnectorException {
		ConnectionInputMetadata connectionInputMetadata = adapter.getMetaDataExplorer().getConnectionInputMetadata();
		List<ConnectionInput> conInputMetadataList = connectionInputMetadata.getConnectionInputList();
		populateConnectionInputGroupMetadata(conInputMetadataList, servMeta.getServiceConfigParamMap(), connMap, assetMap, connMapForHash, appVersion);
		addStorageConnectionProperties(servMeta, connMap, connMapForHash);
	}

	/**
	 * For storage connectors, maxPoolSize and connectionTimeout are copied from the config even
	 * when absent, so both maps may hold null values under these names.
	 */
	public static void addStorageConnectionProperties(ServiceMetadata servMeta,
			Map<String, Object> connMap, Map<String, Object> connMapForHash) {
		if (MBaaSIdentityProvider.CONNECTOR_TYPE_ENUM.storageConnector.name().equals(servMeta.getService().getServiceType())) {
			connMap.put("maxPoolSize", servMeta.getServiceConfigParamMap().get("maxPoolSize"));
			connMap.put("connectionTimeout", servMeta.getServiceConfigParamMap().get("connectionTimeout"));

			if (connMapForHash != null) {
				connMapForHash.put("maxPoolSize", servMeta.getServiceConfigParamMap().get("maxPoolSize"));
				connMapForHash.put("connectionTimeout", servMeta.getServiceConfigParamMap().get("connectionTimeout"));
			}
		}
	}

	/**
	 * Walks the input tree recursively; properties inside groups land in the same flat maps keyed
	 * by property name, so a later duplicate name overwrites an earlier one, and other input kinds
	 * are skipped.
	 */
	public static void populateConnectionInputGroupMetadata(List<ConnectionInput> conInputMetadataList, Map<String, ?> config, Map<String, Object> connMap, Map<String, Object> assetMap, Map<String, Object> connMapForHash, AppVersion appVersion) throws DataAdapterConnectorException {
		for (ConnectionInput conInput : conInputMetadataList) {
			if (conInput instanceof ConnectionInputPropertyMetadata) {
				populateConnectionInputPropertyMetadata((ConnectionInputPropertyMetadata) conInput, config, connMap, assetMap, connMapForHash, appVersion);
			} else if (conInput instanceof ConnectionInputGroupMetadata) {
				List<ConnectionInput> conInputList = ((ConnectionInputGroupMetadata) conInput).getConnectionInputList();
				populateConnectionInputGroupMetadata(conInputList, config, connMap, assetMap, connMapForHash, appVersion);
			}
		}
	}

	/**
	 * Resolves one input. Example: config "cert" = "ca.pem" with file UI type and an asset
	 * "ca.pem": connMapForHash gets "ca.pem|" plus the app version string, and connMap gets the
	 * asset content. A non-empty file value with no matching asset throws ASSET_NOT_FOUND_ERROR; a
	 * null value is left out of connMap.
	 */
	private static void populateConnectionInputPropertyMetadata(ConnectionInputPropertyMetadata conInputPropertyMeta,
			Map<String, ?> config, Map<String, Object> connMap, Map<String, Object> assetMap, Map<String, Object> connMapForHash, AppVersion appVersion) throws DataAdapterConnectorException {
		Object configValue = config.get(conInputPropertyMeta.getName());
		// The instanceof test is false for null, so only present values enter the hash map.
		if (configValue instanceof Object && connMapForHash != null) {
			connMapForHash.put(conInputPropertyMeta.getName(),configValue);
		}

		if (isConfigParamOfFileType(conInputPropertyMeta)) {

			if (configValue instanceof String && ((String) configValue).isEmpty()){
				configValue = "";
			}else{
				// file-type values name an asset whose content replaces the name
				if (assetMap != null  &&  assetMap.get(configValue) != null) {
					if (appVersion != null) {
						// Tagging the asset name with the app version keeps connections with file
						// assets from being shared across app versions, since the same asset name
						// may hold different content.
						connMapForHash.put(conInputPropertyMeta.getName(),configValue + "|" + appVersion.toString());
					}
					configValue = assetMap.get(configValue);
				} else if (configValue != null) {
					throw new DataAdapterConnectorException(DataAdapterConnectorException.ASSET_NOT_FOUND_ERROR,"assetName" + configValue);
				}
			}
		}
		if (configValue != null) {
			connMap.put(conInputPropertyMeta.getName(), configValue);
		}
	}

	/**
	 * A null UI field type counts as not a file, because equalsIgnoreCase returns false for null.
	 */
	private static boolean isConfigParamOfFileType(ConnectionInputPropertyMetadata conInputPropertyMeta) {
		String fieldType = conInputPropertyMeta.getUiFieldType() == null ? null
				: conInputPropertyMeta.getUiFieldType().name();
		return ConnectionInputProperty.UIFieldType.FILE.name().equalsIgnoreCase(fieldType);
	}

	/**
	 * Releases the reference of every custom adapter service of an initialized app version,
	 * destroying connections no other operation uses. Any exception stops the remaining services
	 * and is only logged.
	 */
	public static void destroyAdapterIfExists(AppVersion appVersion) {
		if (hasOperationKey(appVersion)) {
			try {
				AnnotationAdapter adapter = null;
				ApplicationMetadata appMeta = KonyAppCache.getInstance().getAppMetadata(appVersion);
				for (ServiceMetadata servMeta : appMeta.getServiceMetadataMap().values()) {
					if (isDataAdapterConnectorOrStorageConnector(servMeta.getService().getServiceType())) {
						if (getConfigParam(servMeta, "adaptertype").equalsIgnoreCase(DataAdapterFactory.DataAdapterType.CUSTOM.toString())) {
							String adapterBasePackage = (String) servMeta.getServiceConfigParamMap().get("basepackage");
							adapter = MiddlewareClassloaderFactory.getClassLoader()
									.getDataAdapterInstance(adapterBasePackage);
							destroyAdapter(adapter, appVersion, servMeta);

						}
					}
				}
			} catch (Exception e) {
				LOGGER.error("Failed to destroy Adapter", e);
			}
		}
	}

	/**
	 * App versions with changed assets are dropped from the created-or-updated set first, because
	 * they are fully rebuilt here and would otherwise be initialized again in the same run. Each
	 * version is released, re-initialized and then removed through the iterator; if
	 * assetInitialize throws, the loop stops and that version stays in the set.
	 */
	private static void performAssetTask() throws DataAdapterException, MiddlewareException {
		DataAdapterCache dataAdapterCache = KonyAppCache.getInstance().getDataAdapterCache();
		Set<AppVersion> updatedAssetsAppVersion = dataAdapterCache.getUpdatedAssets();
		dataAdapterCache.getUpdatedOrCreatedServices().removeAll(updatedAssetsAppVersion);
		Iterator<AppVersion> iterator = updatedAssetsAppVersion.iterator();
		while (iterator.hasNext()) {
			AppVersion appVersion = iterator.next();
			destroyAdapterIfExists(appVersion);
			assetInitialize(appVersion);
			iterator.remove();
		}

	}

	/**
	 * Same per-service steps as initializeDataAdapter but every service is registered as new, with
	 * no update or deletion check; it relies on destroyAdapterIfExists having released the
	 * version's references just before.
	 */
	private static void assetInitialize(AppVersion appVersion) throws MiddlewareException {
		ApplicationMetadata appMetadata = KonyAppCache.getInstance().getAppMetadata(appVersion);
		Map<String, Map<String, Object>> assetTypeMap = appMetadata.getAssetMap();
		Map<String, Object> assetMap = null;
		if (assetTypeMap != null && assetTypeMap.size() > 0) {
			assetMap = assetTypeMap.values().iterator().next();
		}

		for (ServiceMetadata servMeta : appMetadata.getServiceMetadataMap().values()) {
			if (isDataAdapterConnectorOrStorageConnector(servMeta.getService().getServiceType())) {
				if (getConfigParam(servMeta, "adaptertype").equalsIgnoreCase(DataAdapterFactory.DataAdapterType.CUSTOM.toString())) {
					String adapterBasePackage = getConfigParam(servMeta, "basepackage");
					if (adapterBasePackage == null) {
						LOGGER.error("Adapter base package is null");
						continue;
					}
					MiddlwareClassloader middlewareClassloader = MiddlewareClassloaderFactory.getClassLoader();
					DataAdapter adapter = middlewareClassloader.getDataAdapterInstance(adapterBasePackage);
					Map<String, Object> connMap = new HashMap<>();
					Map<String, Object> connMapForHash = new HashMap<>();

					try {
						getConnectionProperties(adapter, servMeta, connMap, assetMap, connMapForHash, appVersion);
						String hash = getConnectionPropertiesHashValue(new ConnectionProperties(connMapForHash));
						newOperationInitialize(adapter, connMap, hash, appVersion, servMeta);

					} catch (Exception e) {
						LOGGER.error("Adapter with Asset Initialize failed", e);
					}
				}
			}
		}
	}

	/**
	 * Each pending app version is removed in the finally, so a version whose initialize failed is
	 * dropped too and not retried by a later run.
	 */
	private static void createdOrUpdatedServicesIntialize() {
		Set<AppVersion> UpdatedOrCreatedServices = KonyAppCache.getInstance().getDataAdapterCache().getUpdatedOrCreatedServices();
		Iterator<AppVersion> iterator = UpdatedOrCreatedServices.iterator();
		while (iterator.hasNext()) {
			AppVersion appVersion = iterator.next();
			try {
				initializeDataAdapter(appVersion);
			} catch (MiddlewareException e) {
				LOGGER.error("Error occured while initializing Data adapter", e);
			} finally {
				iterator.remove();
			}
		}
	}

	/**
	 * Order matters: the jar step re-initializes existing connections, the asset step rebuilds
	 * changed versions and removes them from the pending set, and only then are the remaining
	 * created or updated versions initialized. Asset failures are logged and do not stop the last
	 * step.
	 */
	public static void performAdapterTask(boolean isJarsUpdated) {
		if (isJarsUpdated) {
			performJarUpdateTask();
		}
		try {
			if (!KonyAppCache.getInstance().getDataAdapterCache().getUpdatedAssets().isEmpty()) {
				performAssetTask();
			}
		} catch (DataAdapterException | MiddlewareException e) {
			LOGGER.error("Error occured while initializing Data adapter assets", e);
		}
		createdOrUpdatedServicesIntialize();
	}

	/**
	 * Removing from the key set view drops those app versions from the cache's operation map, so
	 * initializeAll skips versions that createdOrUpdatedServicesIntialize will initialize
	 * afterwards anyway.
	 */
	private static void performJarUpdateTask() {
		DataAdapterCache dataAdapterCache = KonyAppCache.getInstance().getDataAdapterCache();
		Set<AppVersion> appVersionkeySet = dataAdapterCache.getAppVerOperationIDConnectionHashMap().keySet();
		Set<AppVersion> UpdatedOrCreatedServices = dataAdapterCache.getUpdatedOrCreatedServices();
		appVersionkeySet.removeAll(UpdatedOrCreatedServices);
		initializeAll();
	}

	/**
	 * Copies the operation, properties and base package maps, clears them in the cache, then
	 * registers every recorded operation again through newOperationInitialize with its stored
	 * properties and a freshly loaded adapter. The info key and count maps are left as they are,
	 * so adapter initialize only runs for hashes that have no stored key at that point.
	 */
	public static void initializeAll() {
		DataAdapterCache dataAdapterCache = KonyAppCache.getInstance().getDataAdapterCache();
		Map<AppVersion, Map<String, String>> appVerOperationIDConnectionHashMap = new HashMap<>();
		Map<String, ConnectionProperties> connectionHashConnectionPropertiesMap = new HashMap<>();
		Map<String, String> hashAdapterBasePackage = new HashMap<>();
		appVerOperationIDConnectionHashMap.putAll(dataAdapterCache.getAppVerOperationIDConnectionHashMap());
		connectionHashConnectionPropertiesMap.putAll(dataAdapterCache.getConnectionHashConnectionPropertiesMap());
		hashAdapterBasePackage.putAll(dataAdapterCache.getHashAdapterBasePackage());
		dataAdapterCache.getAppVerOperationIDConnectionHashMap().clear();
		dataAdapterCache.getConnectionHashConnectionPropertiesMap().clear();
		dataAdapterCache.getHashAdapterBasePackage().clear();

		try {
			for (Map.Entry<AppVersion, Map<String, String>> appVerOpEntry : appVerOperationIDConnectionHashMap.entrySet()) {
				AppVersion appVersion = appVerOpEntry.getKey();
				Map<String, String> operationIDConnectionHash = appVerOpEntry.getValue();
				for (Map.Entry<String, String> opIDConnHashEntry : operationIDConnectionHash.entrySet()) {
					String operationID = opIDConnHashEntry.getKey();
					String connectionHash = opIDConnHashEntry.getValue();
					try {
						DataAdapter adapter = getAdapterByBasePackage(hashAdapterBasePackage.get(connectionHash));
						ConnectionProperties connectionProperties = connectionHashConnectionPropertiesMap.get(connectionHash);
						// Each operation re-enters with its old hash, so operations that shared a
						// connection share it again.
						newOperationInitialize(adapter, connectionProperties.getAll(), connectionHash, appVersion, KonyAppCache.getInstance().getAppMetadata(appVersion).getServiceMetadataMap().get(operationID));

					} catch (MiddlewareException e) {
						LOGGER.error("Error occured in initialize: while geting adapter instance ", e);
					} catch (DataAdapterException e) {
						// As in DataAdapterTask, the rest of this app version's operations are
						// skipped; the other app versions are still initialized.
						LOGGER.error("Error occured while initializing Data adapter", e);
						break;
					}
				}
			}
		} finally {
			// Only the local copies are cleared; the cache maps were refilled by
			// newOperationInitialize.
			appVerOperationIDConnectionHashMap.clear();
			connectionHashConnectionPropertiesMap.clear();
			hashAdapterBasePackage.clear();
		}

	}

	/**
	 * Calls destroy once per distinct hash, with no connection info key, then clears the info key
	 * and count maps. The operation, properties and base package maps are kept, which is what
	 * initializeAll reads to rebuild.
	 */
	public static void destroyAll() {
		DataAdapterCache dataAdapterCache = KonyAppCache.getInstance().getDataAdapterCache();
		Map<String, String> hashAdapterBasePackage = dataAdapterCache.getHashAdapterBasePackage();
		for (Map.Entry<String, String> hashAdapterBasePackageEntry : hashAdapterBasePackage.entrySet()) {
			try {
				DataAdapter adapter = getAdapterByBasePackage(hashAdapterBasePackageEntry.getValue());
				executedestroy(adapter, null);
			} catch (MiddlewareException e) {
				LOGGER.error("Error occured while destroying Data adapter", e);
			}
		}
		dataAdapterCache.getConnectionHashConnectionInfoKeyMap().clear();
		dataAdapterCache.getHashCountMap().clear();
	}

	private DataAdapterUtil() {
	}
}
