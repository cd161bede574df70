/*
 * Keeps running data adapter instances in step with deployed apps by reference-counting shared
 * connections in the app cache's data adapter maps. Each operation of an app version maps to a
 * hash of its connection properties, and each hash carries a use count, the connection info key
 * produced by the adapter's initialize, and the adapter's base package. servicesIntializationTask
 * and performDestroyTask drain the cache's pending sets and call initializeDataAdapter or
 * destroyAdapterIfExists for each app version. Both paths use helpers that adjust these maps: an
 * adapter is initialized only for the first operation using a hash and destroyed only when the
 * last one releases it. performJarUpdateTask rebuilds this bookkeeping when codeless adapters
 * exist, re-initializing them and carrying code-based entries over unchanged.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.Context;
import com.wellato.dataadapter.annotations.adapter.AnnotationAdapter;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.classloader.ClassLoaderProperties;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlewareClassloaderManager;
import com.solvavo.middleware.connectors.dataadapter.codeless.AbstractAdapterBuilder;
import com.solvavo.middleware.connectors.dataadapter.codeless.AdapterBuilderFactory;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataAdapterTask {

	private static final Logger LOGGER = LogManager.getLogger(DataAdapterTask.class);
	/**
	 * Shared cache whose data adapter maps hold all the bookkeeping this class reads and writes;
	 * the no-arg constructor leaves it null, so only hasCodeLessAdapters and destroyAll work
	 * without the one-argument constructor.
	 */
	private AppCache konyAppCache;

	public DataAdapterTask() {
	}

	public DataAdapterTask(AppCache konyAppCache) {
		super();
		this.konyAppCache = konyAppCache;
	}

	/**
	 * This method checks if jar update task has to be run or not. If it is required, jar update task is executed.
	 */
	public void performJarUpdateTask() {
		// The whole cache is rebuilt only when at least one registered base package is codeless;
		// with only code-based packages, or none at all, nothing happens.
		if (hasCodeLessAdapters(konyAppCache.getDataAdapterCache().getHashAdapterBasePackage())) {
			initializeAll();
		}
	}

	/**
	 * This function returns whether hashAdapterBasePackage contains codeLess adapter or not.
	 * 
	 * @param hashAdapterBasePackage
	 * @return
	 */
	public boolean hasCodeLessAdapters(Map<String, String> hashAdapterBasePackage) {
		// True when any mapped base package lies outside the code-based set. Example: values {p1,
		// p2} with only p1 code-based makes containsAll false, so the result is true; an empty map
		// makes containsAll true and the result false. Duplicate values make no difference.
		return !ClassLoaderProperties.CODEBASED_ADAPTERS_BASEPACKAGE.containsAll(hashAdapterBasePackage.values());
	}

	/**
	 * method destroys all the data adapter instance,if data adapter instance is initialized for service executed as a
	 * part of patch
	 * 
	 * @throws MiddlewareException
	 * @throws DataAdapterException
	 */
	public void performDestroyTask() throws MiddlewareException, DataAdapterException {
		// The pending updated-assets set is drained in place through its iterator, which is what
		// allows removal inside the loop.
		Iterator<AppVersion> assetIterator = konyAppCache.getDataAdapterCache().getUpdatedAssets().iterator();
		while (assetIterator.hasNext()) {
			AppVersion appVersion = assetIterator.next();
			try {
				// Errors are logged and the loop goes on; the finally removes the asset even on
				// failure, so a failed destroy is not retried by the next call.
				destroyAdapterIfExists(appVersion);
			} catch (Error e) {
				LOGGER.error("Error occurred while destroying Data adapter", e);
			} finally {
				assetIterator.remove();
			}
		}
	}

	/**
	 * method is used to initilaise the adapter for the app ,either application is deployed or application version is
	 * updated
	 */
	public void servicesIntializationTask() {
		// Each pending app version is initialized once and removed in the finally whatever the
		// outcome, so a version that fails is not retried by later calls unless it is added to the
		// set again.
		Set<AppVersion> UpdatedOrCreatedServices = konyAppCache.getDataAdapterCache().getUpdatedOrCreatedServices();
		Iterator<AppVersion> updatedServiceIterator = UpdatedOrCreatedServices.iterator();
		while (updatedServiceIterator.hasNext()) {
			AppVersion appVersion = updatedServiceIterator.next();
			try {
				initializeDataAdapter(appVersion);
			} catch (Exception e) {
				LOGGER.error("Error occurred while initializing Data adapter", e);
			} catch (Error error) {
				LOGGER.error("Error occurred while initializing Data adapter", error);
			} finally {
				updatedServiceIterator.remove();
			}
		}
	}

	/**
	 * method destroys the adapter instance of all operations ,if data adapter instance is initialized for
	 * <operation,app> combination
	 * 
	 * @param appVersion
	 */
	public void destroyAdapterIfExists(AppVersion appVersion) {
		// A version with no operation entries has nothing to release, so it is skipped.
		if (konyAppCache.getDataAdapterCache().hasOperationKey(appVersion)) {
			try {
				// For each service that qualifies as a custom adapter service, the adapter
				// instance is looked up by its configured basepackage parameter and released
				// through the reference-counted destroyAdapter.
				ApplicationMetadata appMeta = (ApplicationMetadata) konyAppCache.getAppMetadata(appVersion);
				if (appMeta != null) {
					for (String serviceName : appMeta.getServiceNames()) {
						ServiceMetadata servMeta = appMeta.getServiceMetadata(serviceName);
						if (DataAdapterUtil.isCustomAdapterInitializableService(servMeta)) {
							String adapterBasePackage = (String) servMeta.getServiceConfigParamMap()
									.get("basepackage");
							AnnotationAdapter adapter = MiddlewareClassloaderFactory.getClassLoaderManager()
									.getDataAdapterInstance(adapterBasePackage);
							destroyAdapter(adapter, appVersion, servMeta.getService().getId(),
									servMeta.getProcessedConfigMap());

						}
					}
				} else {
					// Without metadata the service list can't be walked, so the version's whole
					// operation map is dropped; no destroy call is made, and the hash counts of
					// its operations are left as they are.
					konyAppCache.getDataAdapterCache().getAppVerOperationIDConnectionHashMap().remove(appVersion);
				}
			} catch (Exception e) {
				LOGGER.error("Failed to destroy Adapter", e);
			}
		}
	}

	/**
	 * method initializes the data adapter object for the particular application
	 * 
	 * @param appVersion
	 * @throws MiddlewareException
	 */
	public void initializeDataAdapter(AppVersion appVersion) throws MiddlewareException {
		// Operation IDs registered before this run. initializeService removes each one it finds
		// again, and whatever is left afterwards belongs to services that are no longer present.
		ApplicationMetadata appMetadata = (ApplicationMetadata) konyAppCache.getAppMetadata(appVersion);
		Set<String> oldOperationIDs = new HashSet<>();
		if (konyAppCache.getDataAdapterCache().hasOperationKey(appVersion)) {
			oldOperationIDs
					.addAll(konyAppCache.getDataAdapterCache().getOperationIDConnectionHashMap(appVersion).keySet());
		}
		Map<String, Map<String, Object>> assetTypeMap = appMetadata.getAssetMap();
		Map<String, Object> assetMap = null;
		// Only the first value the asset-type map yields is used; a null or empty map leaves
		// assetMap null for the builder.
		if ((assetTypeMap != null) && (assetTypeMap.size() > 0)) {
			assetMap = assetTypeMap.values().iterator().next();
		}
		for (String serviceName : appMetadata.getServiceNames()) {
			ServiceMetadata servMeta = appMetadata.getServiceMetadata(serviceName);
			if (DataAdapterUtil.isCustomAdapterInitializableService(servMeta)) {
				initializeService(appVersion, oldOperationIDs, assetMap, servMeta);
			}
		}
		// This must run after the loop, once oldOperationIDs holds only the operations that were
		// not seen again.
		checkForDeletedServices(oldOperationIDs, appVersion);
	}

	public void initializeService(AppVersion appVersion, Set<String> oldOperationIDs, Map<String, Object> assetMap,
			ServiceMetadata servMeta) throws MiddlewareException {
		MiddlewareClassloaderManager middlewareClassloaderManager = MiddlewareClassloaderFactory
				.getClassLoaderManager();
		// Both maps go to the builder. connMap later feeds adapter.initialize and connMapForHash
		// feeds the connection hash, so what ends up in connMapForHash decides which property
		// changes force a reinitialization.
		Map<String, Object> connMap = new HashMap<>();
		Map<String, Object> connMapForHash = new HashMap<>();
		AbstractAdapterBuilder abstractAdapterBuilder = AdapterBuilderFactory.getAdapter(assetMap, servMeta,
				konyAppCache);

		DataAdapter adapter = abstractAdapterBuilder.withMiddlwareClassloader(middlewareClassloaderManager)
				.withAppVersion(appVersion).withConnMap(connMap).withConnHashMap(connMapForHash).build();

		String operationID = servMeta.getService().getId();
		try {
			// Any exception from here on is logged and swallowed, so one failing service does not
			// stop the others; that operation is simply left unregistered.
			abstractAdapterBuilder.getConnectionProperties(adapter, konyAppCache.getSchemaName());
			servMeta.getProcessedConfigMap().put("AdapterKey", adapter);
			String hash = DataAdapterUtil.getConnectionPropertiesHashValue(
					new ConnectionProperties(connMapForHash));

			// An operation already mapped for this version is treated as an update: it is struck
			// off oldOperationIDs (null when called from initializeAll) and its hash is compared.
			// Any other operation is treated as new.
			if (konyAppCache.getDataAdapterCache().hasAppVerOperationIDConnectionHashMap(appVersion, operationID)) {
				if (oldOperationIDs != null) {
					oldOperationIDs.remove(operationID);
				}
				updateOperationInitialize(adapter, connMap, hash, appVersion, servMeta);
			} else {
				newOperationInitialize(adapter, connMap, hash, appVersion, servMeta);
			}
		} catch (Exception e) {
			LOGGER.error("Adapter Initialize failed for service - {} operation - {}", appVersion, operationID, e);
		}
	}

	/**
	 * When there is update in service, the connection properties may change at runtime and this method is
	 * re-initializing if connection properties is changing
	 * 
	 * @param connMap
	 * @param hash
	 * @param appVersion
	 * @param servMeta
	 * @throws DataAdapterException
	 */
	private void updateOperationInitialize(DataAdapter adapter, Map<String, Object> connMap, String hash,
			AppVersion appVersion, ServiceMetadata servMeta) throws DataAdapterException {
		// if operation exists , check whether hash is changed
		String oldHash = (String) konyAppCache.getDataAdapterCache().getOperationIDConnectionHashMap(appVersion)
				.get(servMeta.getService().getId());
		// Example: old hash h1 and new hash h2 mean the properties changed, so the old
		// registration is released (destroying the connection if h1 had count 1) and h2 is
		// registered as new. Equal hashes keep the existing connection and only refresh
		// ConnectionInfoKey.
		if (!hash.equals(oldHash)) {
			destroyAdapter(adapter, appVersion, servMeta.getService().getId(), servMeta.getProcessedConfigMap());
			newOperationInitialize(adapter, connMap, hash, appVersion, servMeta);
		} else {
			servMeta.getProcessedConfigMap().put("ConnectionInfoKey", konyAppCache
					.getDataAdapterCache().getConnectionHashConnectionInfoKeyMap().get(hash));
		}
	}

	/**
	 * service may be deleted ,this method checks whether any service is deleted or not
	 * 
	 * @param oldOperationIDs
	 * @param appVersion
	 */
	private void checkForDeletedServices(Set<String> oldOperationIDs, AppVersion appVersion) {
		if (oldOperationIDs != null && !oldOperationIDs.isEmpty()) {
			for (String operationID : oldOperationIDs) {
				// have to destroy deleted
				String hash = (String) konyAppCache.getDataAdapterCache().getOperationIDConnectionHashMap(appVersion)
						.get(operationID);
				DataAdapter adapter = DataAdapterUtil.getAdapterByBasePackage(
						konyAppCache.getDataAdapterCache().getHashAdapterBasePackage().get(hash));
				destroyAdapter(adapter, appVersion, operationID, null);
			}
		}
	}

	/**
	 * Method to destroy adapter
	 * 
	 * @param adapter
	 * @param appVersion
	 * @param serviceName
	 */
	private void destroyAdapter(DataAdapter adapter, AppVersion appVersion, String serviceName,
			Map<String, Object> ProcessedConfigMap) {
		// An operation not mapped for this version is skipped, so repeated calls have no further
		// effect on the counts.
		if (konyAppCache.getDataAdapterCache().getOperationIDConnectionHashMap(appVersion)
				.containsKey(serviceName)) {
			String hash = (String) konyAppCache.getDataAdapterCache().getOperationIDConnectionHashMap(appVersion)
					.get(serviceName);

			konyAppCache.getDataAdapterCache().getOperationIDConnectionHashMap(appVersion).remove(serviceName);
			// Reference counting example: hash h used by operations A and B has count 2. Removing
			// A decrements it to 1; removing B then finds count 1, calls destroy and drops h from
			// the count, base-package and connection-info maps.
			if (konyAppCache.getDataAdapterCache().getCountOfConnectionPropsHash(hash) == 1) {
				try {
					executedestroy(adapter, konyAppCache.getDataAdapterCache().getConnectionHashConnectionInfoKeyMap()
							.get(hash));

				} finally {
					// This runs even if destroy throws, so the hash's entries are gone either way
					// and a later operation with the same properties initializes a fresh
					// connection.
					konyAppCache.getDataAdapterCache().removeHashCountMap(hash);

					konyAppCache.getDataAdapterCache().getHashAdapterBasePackage().remove(hash);

					konyAppCache.getDataAdapterCache().getConnectionHashConnectionInfoKeyMap().remove(hash);
					// The service's ConnectionInfoKey is removed only when the connection itself
					// was destroyed, not when the count was merely decremented.
					if (ProcessedConfigMap != null
							&& ProcessedConfigMap.containsKey("ConnectionInfoKey")) {
						ProcessedConfigMap.remove("ConnectionInfoKey");
					}
				}
			} else {
				konyAppCache.getDataAdapterCache().decrementHashCountMap(hash);
			}
		}

		// Once the version's last operation is released, its outer entry is removed so an empty
		// inner map is not kept.
		if (konyAppCache.getDataAdapterCache().getOperationIDConnectionHashMap(appVersion).isEmpty()) {
			konyAppCache.getDataAdapterCache().getAppVerOperationIDConnectionHashMap().remove(appVersion);
		}
	}

	/**
	 * This method destroyes the Data Adapter
	 * 
	 * @param adapter
	 * @param connectionInfoKey
	 */
	private void executedestroy(DataAdapter adapter, String connectionInfoKey) {
		// The handler only logs the outcome; no cache state depends on it.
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
			// The key tells the adapter which connection to close; destroyAll passes null here.
			context.put("ConnectionInfoKey", connectionInfoKey);
			adapter.destroy(context, responseHandler);
		} catch (Exception e) {
			LOGGER.error("Error occurred while destroying the data adapter", e);
		}
	}

	/**
	 * This method will re-initialize the codeless adapters and keep the code based adapters, and will update the
	 * codeless and code based adapter datastructures.
	 */
	private void initializeAll() {
		// Every map and set is copied before the live cache is cleared, because clearing would
		// otherwise lose the pending sets and the code-based entries that are copied back below.
		Map<AppVersion, Map<String, String>> appVerOperationIDConnectionHashMap = new HashMap<>();
		Map<String, String> hashAdapterBasePackage = new HashMap<>();
		Set<AppVersion> updatedAssets = new HashSet<>();
		Set<AppVersion> updatedOrCreatedServices = new HashSet<>();
		Map<String, String> connectionHashConnectionInfoKeyMap = new HashMap<>();
		Map<String, Integer> hashCountMap = new HashMap<>();

		hashCountMap.putAll(konyAppCache.getDataAdapterCache().getHashCountMap());
		connectionHashConnectionInfoKeyMap
				.putAll(konyAppCache.getDataAdapterCache().getConnectionHashConnectionInfoKeyMap());
		hashAdapterBasePackage.putAll(konyAppCache.getDataAdapterCache().getHashAdapterBasePackage());
		updatedAssets.addAll(konyAppCache.getDataAdapterCache().getUpdatedAssets());
		updatedOrCreatedServices.addAll(konyAppCache.getDataAdapterCache().getUpdatedOrCreatedServices());
		appVerOperationIDConnectionHashMap
				.putAll(konyAppCache.getDataAdapterCache().getAppVerOperationIDConnectionHashMap());

		konyAppCache.getDataAdapterCache().clear();

		try {
			// Iteration runs over the snapshot, while initializeService writes fresh entries into
			// the just-cleared live cache.
			for (Map.Entry<AppVersion, Map<String, String>> appVerOpEntry : appVerOperationIDConnectionHashMap
					.entrySet()) {

				AppVersion appVersion = appVerOpEntry.getKey();
				Map<String, String> operationIDHash = appVerOpEntry.getValue();
				ApplicationMetadata appMeta = (ApplicationMetadata) konyAppCache.getAppMetadata(appVersion);
				// Versions without metadata are dropped from the rebuilt cache.
				if (appMeta == null) {
					continue;
				}
				Map<String, Map<String, Object>> assetTypeMap = appMeta.getAssetMap();
				Map<String, Object> assetMap = null;
				if ((assetTypeMap != null) && (assetTypeMap.size() > 0)) {
					assetMap = assetTypeMap.values().iterator().next();
				}
				for (Map.Entry<String, String> operationIDHashEntry : operationIDHash.entrySet()) {

					String operationID = operationIDHashEntry.getKey();
					String hash = operationIDHashEntry.getValue();
					// This lookup reads the local hashAdapterBasePackage copy, which still holds the
					// pre-clear value, because the live cache was just cleared.
					String basePackage = hashAdapterBasePackage.get(hash);

					// Codeless packages are rebuilt from metadata: initializeService re-registers
					// the operation in the live cache, and passing null skips the old-ID
					// bookkeeping.
					if (!ClassLoaderProperties.CODEBASED_ADAPTERS_BASEPACKAGE.contains(basePackage)) {
						ServiceMetadata serviceMetadata = appMeta.getServiceMetadata(operationID);
						if (DataAdapterUtil.isCustomAdapterInitializableService(serviceMetadata)) {
							try {
								initializeService(appVersion, null, assetMap, serviceMetadata);
							} catch (MiddlewareException e) {
								LOGGER.error("serviceInitialization failed", e);
							}

						}

					} else {
						// Code-based entries are copied back unchanged from the snapshot, keeping
						// their count, base package and connection info key without
						// reinitializing. A hash shared by several operations is written once per
						// operation, each time with the same values.
						konyAppCache.getDataAdapterCache().putappVerOperationIDConnectionHashMap(appVersion,
								operationID, hash);
						konyAppCache.getDataAdapterCache().putHashCountMap(hash, hashCountMap.get(hash));
						konyAppCache.getDataAdapterCache().putHashAdapterBasePackage(hash, basePackage);
						konyAppCache.getDataAdapterCache().putConnectionHashConnectionInfoKeyMap(hash,
								connectionHashConnectionInfoKeyMap.get(hash));
					}
				}
			}
		} finally {
			// The pending sets are restored whether or not the rebuild failed, so later
			// initialization and destroy tasks still see them; the local copies are then cleared.
			konyAppCache.getDataAdapterCache().getUpdatedAssets().addAll(updatedAssets);
			konyAppCache.getDataAdapterCache().getUpdatedOrCreatedServices().addAll(updatedOrCreatedServices);
			appVerOperationIDConnectionHashMap.clear();
			updatedAssets.clear();
			updatedOrCreatedServices.clear();
			hashAdapterBasePackage.clear();
			connectionHashConnectionInfoKeyMap.clear();
			hashCountMap.clear();
		}
	}

	/**
	 * method perform initialization of data adapter if operation is newly added in service
	 * 
	 * @param connMap
	 * @param hash
	 * @param appVersion
	 * @param servMeta
	 * @throws DataAdapterException
	 */
	private void newOperationInitialize(DataAdapter adapter, Map<String, Object> connMap, String hash,
			AppVersion appVersion, ServiceMetadata servMeta) throws DataAdapterException {
		// if operation does not exists , check whether the connectionhash is
		// present among the existing connection properties hash
		// if no then execute adapter.initialize() and increment the connhash count
		if (konyAppCache.getDataAdapterCache().hasConnectionHashConnectionInfoKey(hash)) {
			newOperationInitializeWithExistingConnProps(hash, appVersion, servMeta);
		} else {
			newOperationInitializeWithNewConnProps(adapter, connMap, hash, appVersion, servMeta);
		}
	}

	/**
	 * new operation is added in service, and the new operation uses new connection properties
	 * 
	 * @param hash
	 * @param appVersion
	 * @param servMeta
	 */
	private void newOperationInitializeWithNewConnProps(DataAdapter adapter, Map<String, Object> connMap, String hash,
			AppVersion appVersion, ServiceMetadata servMeta) throws DataAdapterException {
		// All cache writes happen in onSuccess, so an operation whose initialize fails stays
		// unregistered and its hash is treated as new on the next attempt.
		AsyncHandler<DataAdapter> asyncHandler = new AsyncHandler<DataAdapter>() {

			@Override
			public void onSuccess(DataAdapter response, Context context) {
				LOGGER.debug("Succesfully executed the data adapter initialize");
				String connectionInfoKey = (String) context.get("ConnectionInfoKey");
				konyAppCache.getDataAdapterCache().getConnectionHashConnectionInfoKeyMap().put(hash,
						connectionInfoKey);

				konyAppCache.getDataAdapterCache().getHashAdapterBasePackage().put(hash,
						((AnnotationAdapter) adapter).getAnnotationMetadataStore().getBasePackageList().get(0));
				konyAppCache.getDataAdapterCache().putappVerOperationIDConnectionHashMap(appVersion,
						servMeta.getService().getId(), hash);
				// The first user of a new hash starts the count at 1.
				konyAppCache.getDataAdapterCache().putHashCountMap(hash, 1);

				servMeta.getProcessedConfigMap().put("ConnectionInfoKey", konyAppCache
						.getDataAdapterCache().getConnectionHashConnectionInfoKeyMap().get(hash));
			}

			@Override
			public void onError(DataAdapterException exception, Context context) {
				LOGGER.error("Error occurred while executing the data adapter initialize ", exception);
			}

		};
		adapter.initialize(new ConnectionProperties(connMap), new Context(), asyncHandler);

	}

	/**
	 * new operation is added in service, but the new operation uses existing connection properties
	 * 
	 * @param hash
	 * @param appVersion
	 * @param servMeta
	 */
	private void newOperationInitializeWithExistingConnProps(String hash, AppVersion appVersion,
			ServiceMetadata servMeta) {
		// Adds one more user to the shared hash and gives the service the same connection info
		// key, without calling initialize.
		konyAppCache.getDataAdapterCache().putappVerOperationIDConnectionHashMap(appVersion,
				servMeta.getService().getId(), hash);
		konyAppCache.getDataAdapterCache().incrementHashCountMap(hash);
		servMeta.getProcessedConfigMap().put("ConnectionInfoKey", konyAppCache
				.getDataAdapterCache().getConnectionHashConnectionInfoKeyMap().get(hash));
	}

	/**
	 * Destroys each given adapter with a null connection info key, logging and continuing past
	 * failures; the cache maps are not touched.
	 */
	public void destroyAll(Map<String, AnnotationAdapter> adapterinstancebybasepackage) {
		for (Map.Entry<String, AnnotationAdapter> adapterinstancebybasepackageEntry : adapterinstancebybasepackage
				.entrySet()) {
			try {
				DataAdapter adapter = adapterinstancebybasepackageEntry.getValue();
				executedestroy(adapter, null);
			} catch (Exception e) {
				LOGGER.error("Error occurred while executing the data adapter destroy ", e);
			}

		}

	}
}
