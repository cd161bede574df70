/*
 * Keeps data adapter instances in step with application metadata through reference-counted
 * bookkeeping in a DataAdapterCache. For each app version the cache maps an operation (a service
 * id) to a hash of its connection properties. For each hash it holds a count, a base package and a
 * connection info key. Initialization builds an adapter for each initializable service and hashes
 * its properties, then either shares an existing connection or initializes the adapter
 * asynchronously, and the success callback records the entries. Destruction decrements the count
 * and calls the adapter's destroy only for the last operation on a hash. The task methods drain
 * the cache's pending sets of updated assets and of updated or created services.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.Context;
import com.wellato.dataadapter.annotations.adapter.AnnotationAdapter;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlewareClassloaderManager;
import com.solvavo.middleware.common.MWConstants;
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

import org.apache.log4j.Logger;

public class DataAdapterTask {

	private static final Logger LOGGER = Logger.getLogger(DataAdapterTask.class);

	/**
	 * Supplies the ApplicationMetadata for an AppVersion; every initialize and destroy path reads
	 * service metadata from it.
	 */
	private AppCache konyAppCache;

	/**
	 * Shared bookkeeping read and mutated by every method here, including from asynchronous
	 * initialize callbacks.
	 */
	private DataAdapterCache dataAdapterCache;

	public DataAdapterTask() {
	}
	
	public DataAdapterTask(AppCache konyAppCache, DataAdapterCache dataAdapterCache) {
		super();
		this.konyAppCache = konyAppCache;
		this.dataAdapterCache = dataAdapterCache;
	}

	/*
	 * On a jar update, drops the updated or created services from the cached app
	 * versions and re-initializes all adapters if codeless adapters are present
	 */
	public void performJarUpdateTask() {

		// Removing from this key set view drops the matching mappings from the map the getter
		// returns.
		Set<AppVersion> appVersionkeySet = dataAdapterCache.getAppVerOperationIDConnectionHashMap().keySet();

		Set<AppVersion> UpdatedOrCreatedServices = dataAdapterCache.getUpdatedOrCreatedServices();

		// For example, if cached versions are {A, B} and B is pending, only A's operation mappings
		// remain; counts and base packages keyed by hash are not touched here.
		appVersionkeySet.removeAll(UpdatedOrCreatedServices);

		// Runs only when at least one recorded base package is outside the code-based list.
		if (hasCodeLessAdapters(dataAdapterCache.getHashAdapterBasePackage())) {

			initializeAll();
		}

	}

	/*
	 * Checks whether any registered base package is not a code based adapter
	 */
	public boolean hasCodeLessAdapters(Map<String, String> hashAdapterBasePackage) {

		// An empty map yields false, because containsAll of an empty collection is true.
		return !MWConstants.CODEBASED_ADAPTERS_BASEPACKAGE.containsAll(hashAdapterBasePackage.values());
	}

	/*
	 * Destroys the adapters of every app version with updated assets and removes
	 * each version from the updated assets; errors are only logged
	 */
	public void performDestroyTask() throws MiddlewareException, DataAdapterException {

		// Only Error is caught in the loop, because destroyAdapterIfExists catches its own
		// Exceptions; the finally block removes each version even when an Error or
		// RuntimeException escapes.
		Iterator<AppVersion> iterator = dataAdapterCache.getUpdatedAssets().iterator();
		while (iterator.hasNext()) {
			AppVersion appVersion = iterator.next();
			try {
				destroyAdapterIfExists(appVersion);
			} catch (Error e) {

				DataAdapterTask.LOGGER.error("Error occurred while destroying Data adapter", e);
			} finally {
				iterator.remove();
			}
		}

	}

	/*
	 * Initialises all the Data adapters once the service is updated
	 */
	public void servicesIntializationTask() {

		// Each version leaves the pending set whether or not initialization succeeds, so a failed
		// version is not retried by a later run.
		Set<AppVersion> UpdatedOrCreatedServices = dataAdapterCache.getUpdatedOrCreatedServices();

		Iterator<AppVersion> iterator = UpdatedOrCreatedServices.iterator();
		while (iterator.hasNext()) {
			AppVersion appVersion = iterator.next();
			try {
				initializeDataAdapter(appVersion);
			} catch (Exception e) {
				DataAdapterTask.LOGGER.error("Error occurred while initializing Data adapter", e);
			} catch (Error error) {
				DataAdapterTask.LOGGER.error("Error occurred while initializing Data adapter", error);
			} finally {
				iterator.remove();
			}
		}
	}

	/*
	 * Iterating through all services and destroy the respective adapters
	 */
	@SuppressWarnings("null")
	public void destroyAdapterIfExists(AppVersion appVersion) {

		// Versions with no recorded operations have nothing to destroy.
		if (dataAdapterCache.hasOperationKey(appVersion)) {
			try {
				ApplicationMetadata appMeta = (ApplicationMetadata) konyAppCache.getAppMetadata(appVersion);
				// Null metadata means the version is no longer in the app cache, so its whole
				// operation map is dropped directly and no adapter destroy call is made.
				if (appMeta != null) {
					for (String serviceName : appMeta.getServiceNames()) {
						ServiceMetadata servMeta = appMeta.getServiceMetadata(serviceName);

						if (DataAdapterUtil.isCustomAdapterInitializableService(servMeta)) {
							// The adapter is looked up by the "basepackage" service parameter; the
							// service id is the operation key, matching the key that
							// initializeService records.
							String adapterBasePackage = (String) servMeta.getServiceConfigParamMap().get("basepackage");
							AnnotationAdapter adapter = MiddlewareClassloaderFactory.getClassLoaderManager()
									.getDataAdapterInstance(adapterBasePackage);

							destroyAdapter(adapter, appVersion, servMeta.getService().getId(),
									servMeta.getProcessedConfigMap());
						}
					}
				} else {
					dataAdapterCache.getAppVerOperationIDConnectionHashMap().remove(appVersion);
				}
			} catch (Exception e) {
				DataAdapterTask.LOGGER.error("Failed to destroy Adapter", e);
			}
		}
	}

	/*
	 * For Application service to be initialised
	 */

	@SuppressWarnings("null")
	public void initializeDataAdapter(AppVersion appVersion) throws MiddlewareException {

		ApplicationMetadata appMetadata = (ApplicationMetadata) konyAppCache.getAppMetadata(appVersion);

		// Holds the operations recorded before this run; initializeService removes each one it
		// finds again, and any leftovers count as deleted. Example: old {a, b} with only service a
		// still present leaves b to be destroyed.
		Set<String> oldOperationIDs = new HashSet<String>();

		if (dataAdapterCache.hasOperationKey(appVersion)) {
			// Copied into a new set, so removing ids does not alter the cache's own key set.
			oldOperationIDs.addAll(dataAdapterCache.getOperationIDConnectionHashMap(appVersion).keySet());
		}

		Map<String, Map<String, Object>> assetTypeMap = appMetadata.getAssetMap();

		Map<String, Object> assetMap = null;
		// Only the first value the asset map iterates is used; it stays null when there are no
		// assets.
		if (assetTypeMap != null && assetTypeMap.size() > 0) {
			assetMap = assetTypeMap.values().iterator().next();
		}

		for (String serviceName : appMetadata.getServiceNames()) {
			ServiceMetadata servMeta = appMetadata.getServiceMetadata(serviceName);

			// Services that are not custom-adapter initializable are skipped, and their old ids
			// stay in the set.
			if (DataAdapterUtil.isCustomAdapterInitializableService(servMeta)) {

				initializeService(appVersion, oldOperationIDs, assetMap, servMeta);
			}
		}
		checkForDeletedServices(oldOperationIDs, appVersion);
	}

	/*
	 * Initialize only particular service
	 */
	@SuppressWarnings("null")
	public void initializeService(AppVersion appVersion, Set<String> oldOperationIDs, Map<String, Object> assetMap,
			ServiceMetadata servMeta) throws MiddlewareException {
		MiddlewareClassloaderManager middlewareClassloaderManager = MiddlewareClassloaderFactory
				.getClassLoaderManager();

		// connMap feeds adapter.initialize, while connMapForHash feeds the hash that decides
		// whether operations share one connection.
		Map<String, Object> connMap = new HashMap<>();

		Map<String, Object> connMapForHash = new HashMap<>();
		
		// Failures while building the adapter happen outside the try block, so they propagate to
		// the caller instead of being logged.
		AbstractAdapterBuilder abstractAdapterBuilder = AdapterBuilderFactory.getAdapter(assetMap, servMeta,
				konyAppCache);
		DataAdapter adapter = abstractAdapterBuilder.withMiddlwareClassloader(middlewareClassloaderManager)
				.withAppVersion(appVersion).withConnMap(connMap).withConnHashMap(connMapForHash).build();

		
		try {
			
			abstractAdapterBuilder.getConnectionProperties(adapter);
			

			// The adapter is published in the processed config before its asynchronous
			// initialization has finished.
			servMeta.getProcessedConfigMap().put("AdapterKey", adapter);

			String hash = DataAdapterUtil.getConnectionPropertiesHashValue(new ConnectionProperties(connMapForHash));

			String operationID = servMeta.getService().getId();

			// An operation already mapped for this version takes the update path; from
			// initializeAll oldOperationIDs is null, so no deleted-service tracking happens.
			if (dataAdapterCache.hasAppVerOperationIDConnectionHashMap(appVersion, operationID)) {

				if (oldOperationIDs != null)
					oldOperationIDs.remove(operationID);
				updateOperationInitialize(adapter, connMap, hash, appVersion, servMeta);
			} else {
				newOperationInitialize(adapter, connMap, hash, appVersion, servMeta);
			}

		} catch (Exception e) {
			DataAdapterTask.LOGGER.error("Adapter Initialize failed", e);
		}
	}

	private void updateOperationInitialize(DataAdapter adapter, Map<String, Object> connMap, String hash,
			AppVersion appVersion, ServiceMetadata servMeta) throws DataAdapterException {
		String oldHash = dataAdapterCache.getOperationIDConnectionHashMap(appVersion).get(servMeta.getService().getId());

		// A changed hash means the connection properties changed: the old mapping is released,
		// destroying the connection if no other operation shares it, and the operation is then
		// registered as new.
		if (!hash.equals(oldHash)) {

			destroyAdapter(adapter, appVersion, servMeta.getService().getId(), servMeta.getProcessedConfigMap());
			newOperationInitialize(adapter, connMap, hash, appVersion, servMeta);

		} else {
			// With an unchanged hash the existing connection info key is reused; the count is not
			// incremented because this operation is already counted.
			servMeta.getProcessedConfigMap().put("ConnectionInfoKey", dataAdapterCache.getConnectionHashConnectionInfoKeyMap().get(hash));
		}
	}

	private void checkForDeletedServices(Set<String> oldOperationIDs, AppVersion appVersion) {

		// Leftover ids belong to services no longer initialized; each adapter is found by the base
		// package stored for its hash.
		if (oldOperationIDs != null && !oldOperationIDs.isEmpty()) {
			for (String operationID : oldOperationIDs) {
				String hash = dataAdapterCache.getOperationIDConnectionHashMap(appVersion).get(operationID);
				DataAdapter adapter = DataAdapterUtil
						.getAdapterByBasePackage(dataAdapterCache.getHashAdapterBasePackage().get(hash));

				// Null processed config, because the service metadata no longer exists.
				destroyAdapter(adapter, appVersion, operationID, null);
			}
		}
	}

	/*
	 * Removes the service from the cache and destroys the adapter once no other
	 * service shares its connection
	 */

	@SuppressWarnings("null")
	private void destroyAdapter(DataAdapter adapter, AppVersion appVersion, String serviceName,
			Map<String, Object> ProcessedConfigMap) {

		// Reference counting: if x and y share hash H with count 2, releasing x drops the count to
		// 1, and releasing y then destroys the adapter and removes H's entries.
		if (dataAdapterCache.getOperationIDConnectionHashMap(appVersion).containsKey(serviceName)) {
			String hash = dataAdapterCache.getOperationIDConnectionHashMap(appVersion).get(serviceName);
			dataAdapterCache.getOperationIDConnectionHashMap(appVersion).remove(serviceName);

			if (dataAdapterCache.getCountOfConnectionPropsHash(hash) == 1) {
				try {
					// The finally block clears the hash entries even if destroy throws, so the
					// cache never keeps a count for a connection that was torn down.
					executedestroy(adapter, dataAdapterCache.getConnectionHashConnectionInfoKeyMap().get(hash));
				} finally {
					dataAdapterCache.removeHashCountMap(hash);
					dataAdapterCache.getHashAdapterBasePackage().remove(hash);
					dataAdapterCache.getConnectionHashConnectionInfoKeyMap().remove(hash);
					if (ProcessedConfigMap != null && ProcessedConfigMap.containsKey("ConnectionInfoKey")) {
						ProcessedConfigMap.remove("ConnectionInfoKey");
					}
				}

			} else {

				dataAdapterCache.decrementHashCountMap(hash);
			}
		}

		// Once a version's last operation is removed, the version itself leaves the top-level map.
		if (dataAdapterCache.getOperationIDConnectionHashMap(appVersion).isEmpty()) {

			dataAdapterCache.getAppVerOperationIDConnectionHashMap().remove(appVersion);

		}

	}

	/*
	 * destroy the data adapter
	 */
	private void executedestroy(DataAdapter adapter, String connectionInfoKey) {

		// Both callbacks only log; the cache has already been updated by the caller.
		AsyncHandler<DataAdapter> responseHandler = new AsyncHandler<DataAdapter>() {

			@Override
			public void onSuccess(DataAdapter response, Context context) {

				DataAdapterTask.LOGGER.debug("Succesfully executed the destroy on data adapter");
			}

			@Override
			public void onError(DataAdapterException exception, Context context) {

				DataAdapterTask.LOGGER.error("Error occurred while executing the data adapter destroy operation ",
						exception);

			}

		};
		try {
			Context context = new Context();
			// The context carries the connection info key that identifies which connection the
			// adapter tears down; destroyAll passes null here.
			context.put("ConnectionInfoKey", connectionInfoKey);
			// Exceptions thrown synchronously by destroy are caught below; asynchronous failures
			// arrive through onError.
			adapter.destroy(context, responseHandler);
		} catch (Exception e) {

			DataAdapterTask.LOGGER.error("Error occurred while destroying the data adapter", e);
		}

	}

	/*
	 * For Application initializes all adapters
	 */
	private void initializeAll() {

		
		// Snapshots are taken before clear() empties the cache, since the rebuild reads the old
		// state while writing new state into the cache.
		Map<AppVersion, Map<String, String>> appVerOperationIDConnectionHashMap = new HashMap<>();
		Map<String, String> hashAdapterBasePackage = new HashMap<>();
		Set<AppVersion> updatedAssets = new HashSet<>();
		Set<AppVersion> updatedOrCreatedServices = new HashSet<>();
		Map<String, String> connectionHashConnectionInfoKeyMap = new HashMap<>();
		Map<String, Integer> hashCountMap = new HashMap<>();

		hashCountMap.putAll(dataAdapterCache.getHashCountMap());
		connectionHashConnectionInfoKeyMap.putAll(dataAdapterCache.getConnectionHashConnectionInfoKeyMap());
		hashAdapterBasePackage.putAll(dataAdapterCache.getHashAdapterBasePackage());
		updatedAssets.addAll(dataAdapterCache.getUpdatedAssets());
		updatedOrCreatedServices.addAll(dataAdapterCache.getUpdatedOrCreatedServices());
		appVerOperationIDConnectionHashMap.putAll(dataAdapterCache.getAppVerOperationIDConnectionHashMap());

		dataAdapterCache.clear();

		try {
			for (Map.Entry<AppVersion, Map<String, String>> appVerOpEntry : appVerOperationIDConnectionHashMap
					.entrySet()) {
				AppVersion appVersion = appVerOpEntry.getKey();
				Map<String, String> operationIDHash = appVerOpEntry.getValue();
				ApplicationMetadata appMeta = (ApplicationMetadata) konyAppCache.getAppMetadata(appVersion);

				Map<String, Map<String, Object>> assetTypeMap = appMeta.getAssetMap();

				Map<String, Object> assetMap = null;
				if (assetTypeMap != null && assetTypeMap.size() > 0) {
					assetMap = assetTypeMap.values().iterator().next();
				}

				for (Map.Entry<String, String> operationIDHashEntry : operationIDHash.entrySet()) {
					String operationID = operationIDHashEntry.getKey();
					String hash = operationIDHashEntry.getValue();
					String basePackage = hashAdapterBasePackage.get(hash);

					// Codeless entries are rebuilt from scratch through initializeService;
					// code-based entries are copied back unchanged together with their saved
					// count, base package and key.
					if (!MWConstants.CODEBASED_ADAPTERS_BASEPACKAGE.contains(basePackage)) {
						ServiceMetadata serviceMetadata = appMeta.getServiceMetadata(operationID);

						if (DataAdapterUtil.isCustomAdapterInitializableService(serviceMetadata)) {
							try {
								// A null set of old ids turns off deleted-service detection for
								// this rebuild.
								initializeService(appVersion, null, assetMap, serviceMetadata);

							} catch (MiddlewareException e) {
								DataAdapterTask.LOGGER.error("serviceInitialization failed", e);
							}
						}
					} else {
						dataAdapterCache.putappVerOperationIDConnectionHashMap(appVersion, operationID, hash);
						dataAdapterCache.putHashCountMap(hash, hashCountMap.get(hash));
						dataAdapterCache.putHashAdapterBasePackage(hash, basePackage);
						dataAdapterCache.putConnectionHashConnectionInfoKeyMap(hash,
								connectionHashConnectionInfoKeyMap.get(hash));
					}
				}
			}
		} finally {

			// The pending sets are restored even if the rebuild fails, so later destroy and
			// initialization tasks still see their work.
			dataAdapterCache.getUpdatedAssets().addAll(updatedAssets);
			dataAdapterCache.getUpdatedOrCreatedServices().addAll(updatedOrCreatedServices);

			// The local snapshots are emptied once the cache has been rebuilt or restored.
			appVerOperationIDConnectionHashMap.clear();
			updatedAssets.clear();
			updatedOrCreatedServices.clear();
			hashAdapterBasePackage.clear();
			connectionHashConnectionInfoKeyMap.clear();
			hashCountMap.clear();

		}
	}

	/*
	 * Initialize the data adapter and based on that data adapter check the hash for
	 * existing entry of the connectionInfokey. If yes, update the data structures
	 * else create new connectionInfoKey and update all the data structures
	 */
	@SuppressWarnings("null")
	private void newOperationInitialize(DataAdapter adapter, Map<String, Object> connMap, String hash,
			AppVersion appVersion, ServiceMetadata servMeta) throws DataAdapterException {

		// A hash that already has a connection info key means another operation holds an equal
		// connection, so that connection is shared and initialize is not called again.
		if (dataAdapterCache.hasConnectionHashConnectionInfoKey(hash)) {
			newOperationInitializeWithExistingConnProps(hash, appVersion, servMeta);

		} else {

			newOperationInitializeWithNewConnProps(adapter, connMap, hash, appVersion, servMeta);
		}
	}

	private void newOperationInitializeWithNewConnProps(DataAdapter adapter, Map<String, Object> connMap, String hash,
			AppVersion appVersion, ServiceMetadata servMeta) throws DataAdapterException {
		AsyncHandler<DataAdapter> asyncHandler = new AsyncHandler<DataAdapter>() {

			@Override
			public void onSuccess(DataAdapter response, Context context) {
				DataAdapterTask.LOGGER.debug("Succesfully executed the data adapter initialize");

				// Nothing is recorded until this callback runs; on error the operation gets no
				// cache entry at all.
				String connectionInfoKey = (String) context.get("ConnectionInfoKey");
				dataAdapterCache.getConnectionHashConnectionInfoKeyMap().put(hash, connectionInfoKey);
				dataAdapterCache.getHashAdapterBasePackage().put(hash,
						((AnnotationAdapter) adapter).getAnnotationMetadataStore().getBasePackageList().get(0));
				dataAdapterCache.putappVerOperationIDConnectionHashMap(appVersion, servMeta.getService().getId(), hash);
				// A fresh connection starts with a count of one, for this operation.
				dataAdapterCache.putHashCountMap(hash, 1);
				servMeta.getProcessedConfigMap().put("ConnectionInfoKey", dataAdapterCache.getConnectionHashConnectionInfoKeyMap().get(hash));

			}

			@Override
			public void onError(DataAdapterException exception, Context context) {
				DataAdapterTask.LOGGER.error("Error occurred while executing the data adapter initialize ", exception);

			}

		};
		// onSuccess reads the connection info key from the context its callback receives.
		adapter.initialize(new ConnectionProperties(connMap), new Context(), asyncHandler);
	}

	private void newOperationInitializeWithExistingConnProps(String hash, AppVersion appVersion,
			ServiceMetadata servMeta) {

		// Joins an existing connection by mapping the operation to the shared hash and raising its
		// count.
		dataAdapterCache.putappVerOperationIDConnectionHashMap(appVersion, servMeta.getService().getId(), hash);
		dataAdapterCache.incrementHashCountMap(hash);
		servMeta.getProcessedConfigMap().put("ConnectionInfoKey", dataAdapterCache.getConnectionHashConnectionInfoKeyMap().get(hash));
	}

	/*
	 * Destroys every adapter in the given map
	 */
	public void destroyAll(Map<String, AnnotationAdapter> adapterinstancebybasepackage) {

		// Each adapter is destroyed with a null connection info key and the cache is left
		// untouched; one failure is logged and the loop goes on to the next adapter.
		for (Map.Entry<String, AnnotationAdapter> adapterinstancebybasepackageEntry : adapterinstancebybasepackage
				.entrySet()) {

			try {
				DataAdapter adapter = adapterinstancebybasepackageEntry.getValue();

				executedestroy(adapter, null);

			} catch (Exception e) {
				DataAdapterTask.LOGGER.error("Error occurred while executing the data adapter destroy ", e);

			}
		}

	}
}
