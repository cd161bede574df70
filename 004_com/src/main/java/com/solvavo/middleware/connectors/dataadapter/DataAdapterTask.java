/*
 * Keeps data adapters in step with app metadata for each app version. It uses the DataAdapterCache
 * on the shared AppCache to track a hash of each operation's connection properties, plus per-hash
 * reference counts, base packages and connection info keys. Services whose connection properties
 * hash the same share one initialized connection: the first initializes the adapter, later ones
 * only raise the count, and each destroy lowers it until the last user runs the adapter's destroy
 * and drops the hash's entries. performDestroyTask and servicesIntializationTask drain the cache's
 * pending sets, while performJarUpdateTask rebuilds the whole cache.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.model.Context;
import com.wellato.dataadapter.annotations.adapter.AnnotationAdapter;
import com.wellato.dataadapter.annotations.utilities.HashUtil;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.api.events.impl.EventController;
import com.solvavo.middleware.classloader.ClassLoaderProperties;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.classloader.MiddlewareClassloaderManager;
import com.solvavo.middleware.connectors.dataadapter.codeless.AbstractAdapterBuilder;
import com.solvavo.middleware.connectors.dataadapter.codeless.AdapterBuilderFactory;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.DataAdapterCache;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DataAdapterTask {

    private static final Logger LOGGER = Logger.getLogger(DataAdapterTask.class);

    /**
     * Every cache read and write goes through this; it is null when built with the no-argument
     * constructor, and then only hasCodeLessAdapters and destroyAll can be used, as every other
     * public method dereferences it.
     */
    private final AppCache konyAppCache;

    public DataAdapterTask() {
        this(null);
    }

    public DataAdapterTask(AppCache konyAppCache) {
        this.konyAppCache = konyAppCache;
    }

    /**
     * Rebuilds only when some connection hash maps to a base package outside the code-based set;
     * with an empty map containsAll is true, so nothing is rebuilt.
     */
    public void performJarUpdateTask() {
        if (hasCodeLessAdapters(konyAppCache.getDataAdapterCache().getHashAdapterBasePackage())) {
            initializeAll();
        }
    }

    /**
     * True when at least one value is not a code-based base package, e.g. values {pkgA, pkgX} with
     * only pkgA in the code-based set gives true.
     */
    public boolean hasCodeLessAdapters(Map<String, String> hashAdapterBasePackage) {
        return !ClassLoaderProperties.CODEBASED_ADAPTERS_BASEPACKAGE.containsAll(hashAdapterBasePackage.values());
    }

    /**
     * Each app version leaves the pending set in finally, so a failing version is logged and
     * dropped rather than retried on a later run; since Throwable is caught, nothing is actually
     * thrown out of this method.
     */
    public void performDestroyTask() throws MiddlewareException, DataAdapterException {
        // get all applications which required update.
        Iterator<AppVersion> iterator = konyAppCache.getDataAdapterCache().getUpdatedAssets().iterator();
        while (iterator.hasNext()) {
            AppVersion appVersion = iterator.next();
            // destroy adapter for all services.
            try {
                destroyAdapterIfExists(appVersion);
            } catch (Throwable e) {
                // log and continue
                LOGGER.E().errorLog(Logger.T, "Error occurred while destroying Data adapter", e);
            } finally {
                iterator.remove();
            }
        }
    }

    /**
     * Same drain pattern as performDestroyTask: each created or updated version is attempted once
     * and removed whether or not initializeDataAdapter threw.
     */
    public void servicesIntializationTask() {
        Set<AppVersion> updatedOrCreatedServices = konyAppCache.getDataAdapterCache().getUpdatedOrCreatedServices();
        Iterator<AppVersion> iterator = updatedOrCreatedServices.iterator();
        while (iterator.hasNext()) {
            AppVersion appVersion = iterator.next();
            try {
                initializeDataAdapter(appVersion);
            } catch (Throwable e) {
                // log and continue
                LOGGER.E().errorLog(Logger.T, "Error occurred while initializing Data adapter", e);
            } finally {
                iterator.remove();
            }
        }
    }

    /**
     * Does nothing unless the cache holds operation hashes for this version. Event bindings are
     * released for every service, but only custom-adapter-initializable services have their
     * adapter, looked up by the "basepackage" config parameter, passed to destroyAdapter to
     * release the service's hash reference. An exception ends the loop and is logged, leaving the
     * remaining services untouched.
     */
    public void destroyAdapterIfExists(AppVersion appVersion) {
        if (this.konyAppCache.getDataAdapterCache().hasOperationKey(appVersion)) {
            try {
                ApplicationMetadata appMetadata = (ApplicationMetadata) konyAppCache.getAppMetadata(appVersion);
                if (appMetadata != null) {
                    for (String serviceName : appMetadata.getServiceNames()) {
                        ServiceMetadata serviceMetadata = appMetadata.getServiceMetadata(serviceName);
                        unbindServiceFromEvent(serviceMetadata);
                        if (DataAdapterUtil.isCustomAdapterInitializableService(serviceMetadata)) {

                            String adapterBasePackage = (String) serviceMetadata.getServiceConfigParamMap().get("basepackage");
                            AnnotationAdapter adapter = MiddlewareClassloaderFactory.getClassLoaderManager()
                                    .getDataAdapterInstance(adapterBasePackage);
                            // kill the service adapter
                            destroyAdapter(adapter, appVersion, serviceMetadata.getService().getId(), serviceMetadata.getProcessedConfigMap());
                        }
                    }
                } else {
                    // No metadata for the app, so drop its operation hashes
                    this.konyAppCache.getDataAdapterCache().getAppVerOperationIDConnectionHashMap()
                            .remove(appVersion);
                }
            } catch (Exception e) {
                LOGGER.E().errorLog(Logger.T, "Failed to destroy Adapter", e);
            }
        }
    }

    /**
     * Calls destroy on each adapter with a null connection info key and changes no cache state;
     * executeDestroy catches errors, so one failing adapter does not stop the rest.
     */
    public void destroyAll(Map<String, AnnotationAdapter> adapterPackages) {
        adapterPackages.values().forEach(adapter -> {
            executeDestroy(adapter, null);
        });
    }
    
    /**
     * Operation IDs already hashed for this version are collected first; initializeService strikes
     * each one whose service initializes again, and whatever remains counts as deleted and is
     * destroyed at the end. Example: stored IDs {a, b, c}, metadata now has services a and b which
     * both succeed, so only c is left and its adapter reference is released.
     */
    public void initializeDataAdapter(AppVersion appVersion) throws MiddlewareException {
        ApplicationMetadata appMetadata = (ApplicationMetadata) this.konyAppCache.getAppMetadata(appVersion);
        Set<String> oldOperationIDs = new HashSet<>();
        if (this.konyAppCache.getDataAdapterCache().hasOperationKey(appVersion)) {
            oldOperationIDs.addAll(getConnectionHashes(appVersion).keySet());
        }
        Map<String, Map<String, Object>> assetTypeMap = appMetadata.getAssetMap();
        Map<String, Object> assetMap = null;
        // The asset map is the first value in the asset type map's iteration order; it stays null
        // when that map is null or empty and is passed to the builder factory as is.
        if (assetTypeMap != null && assetTypeMap.size() > 0) {
            assetMap = assetTypeMap.values().iterator().next();
        }

        // get all the services
        List<String> allServiceIds = new ArrayList<>(appMetadata.getServiceNames());
        for(int index = 0; index < allServiceIds.size(); index++) {  
            String serviceName = allServiceIds.get(index);
            // get the service metadata with name
            ServiceMetadata servMeta = appMetadata.getServiceMetadata(serviceName);
            if (DataAdapterUtil.isCustomAdapterInitializableService(servMeta)) {
                AdapterInitializationResult<Exception> result = initializeService(appVersion, oldOperationIDs, assetMap, servMeta);
                if(result.hasFailed()) {
                    // On the first failure the failing service and every later one are logged as
                    // skipped and removed from the old set by name, then the loop stops, so later
                    // services are not initialized in this run.
                    logErrorMessageForSkipingServices(appVersion, allServiceIds.subList(index, allServiceIds.size()), result.getException());
                    oldOperationIDs.removeAll(allServiceIds.subList(index, allServiceIds.size()));
                    break;
                } else {
                    LOGGER.D().debugLog(Logger.T, "Adapter initialized successfully for service {} of app {}",
                            new Object[]{serviceName, appVersion});
                }
            }
        }
        // This runs even after a failure break; operation IDs whose services were skipped are
        // taken out of the set first, so only deleted services are destroyed.
        checkForDeletedServices(oldOperationIDs, appVersion);
    }

    /**
     * Builds the adapter for one service, hashes its connection properties and either reconciles
     * it with a stored hash or registers it as new. Exceptions are caught and returned in the
     * result rather than thrown. oldOperationIDs may be null, as initializeAll passes it, and then
     * no deleted-service tracking happens.
     */
    public AdapterInitializationResult<Exception> initializeService(AppVersion appVersion, Set<String> oldOperationIDs,
            Map<String, Object> assetMap, ServiceMetadata servMeta) {
        
        AdapterInitializationResult<Exception> adapterInitResult = new AdapterInitializationResult<>();
        String operationID = servMeta.getService().getId();
        try {
            MiddlewareClassloaderManager middlewareClassloaderManager = MiddlewareClassloaderFactory.getClassLoaderManager();

            // Create connection map
            Map<String, Object> connMap = new HashMap<>();
            // Both maps start empty and are handed to the builder; only connMapForHash feeds the
            // hash that decides whether services share a connection, while connMap is what
            // initialize receives.
            Map<String, Object> connMapForHash = new HashMap<>();
            AbstractAdapterBuilder abstractAdapterBuilder = AdapterBuilderFactory.getAdapter(assetMap, servMeta,
                    this.konyAppCache);
            DataAdapter adapter = abstractAdapterBuilder.withMiddlwareClassloader(middlewareClassloaderManager)
                    .withAppVersion(appVersion).withConnMap(connMap).withConnHashMap(connMapForHash)
                    .build();

            // get the connection properties that the adapter framework
            // understands
            // Result of this method will be updated in the connmap.
            abstractAdapterBuilder.getConnectionProperties(adapter, this.konyAppCache.getSchemaName());

            // Keep the built adapter in the processed config map
            servMeta.getProcessedConfigMap().put("AdapterKey", adapter);

            // get the hash of the connection map
            String newHash = getConnectionPropertiesHashValue(new ConnectionProperties(connMapForHash));
            // A stored hash for this app version and operation means the service was initialized
            // before, so it takes the compare-and-replace path; otherwise it registers as a new
            // operation.
            if (this.konyAppCache.getDataAdapterCache().hasAppVerOperationIDConnectionHashMap(appVersion,
                    operationID)) {

                if (oldOperationIDs != null) {
                    // service exist for the operation id, So remove from
                    // deleted operation id set
                    oldOperationIDs.remove(operationID);
                }
                updateOperationInitialize(adapter, connMap, newHash, appVersion, servMeta);

            } else {
                newOperationInitialize(adapter, connMap, newHash, appVersion, servMeta);
            }
            // Success is marked only after the whole path completes, so a DataAdapterException
            // rethrown from the initialize step lands in the catch and marks failure.
            adapterInitResult.markSuccess();
        } catch (Exception e) {
        	adapterInitResult.markFailure(e);
            LOGGER.E().errorLog(Logger.T, "Adapter Initialize failed for service {} of app {}",
                    new Object[]{operationID, appVersion, e});
        }
        return adapterInitResult;
    }
    
    /**
     * An unchanged hash keeps the existing connection and count and only copies the connection
     * info key back into the processed config map. A changed hash first releases the old reference
     * through destroyAdapter, which receives the newly built adapter and, when it is the last
     * user, the old hash's connection info key; the new hash is then registered as a new
     * operation.
     */
    private void updateOperationInitialize(DataAdapter adapter, Map<String, Object> connMap, String hash,
            AppVersion appVersion, ServiceMetadata servMeta) throws DataAdapterException {
        // exists
        String oldHash = getConnectionHashes(appVersion).get(servMeta.getService().getId());

        // If hash is not equal then destroy the existing adapter and
        // initialize
        // with new connection details, else populate the adapter key
        if (!hash.equals(oldHash)) {
            destroyAdapter(adapter, appVersion, servMeta.getService().getId(), servMeta.getProcessedConfigMap());
            newOperationInitialize(adapter, connMap, hash, appVersion, servMeta);
        } else {
            // populating the connection info key for further lookup
            servMeta.getProcessedConfigMap().put("ConnectionInfoKey",
                    this.konyAppCache.getDataAdapterCache().getConnectionHashConnectionInfoKeyMap().get(hash));
        }

    }

    /**
     * Each leftover operation ID is resolved to its stored hash, the hash to its base package, and
     * the base package to an adapter via DataAdapterUtil; the processed config map is null because
     * no ServiceMetadata is at hand for it.
     */
    private void checkForDeletedServices(Set<String> oldOperationIDs, AppVersion appVersion) {
        if (oldOperationIDs != null && !oldOperationIDs.isEmpty()) {
            for (String operationID : oldOperationIDs) {
                String hash = getConnectionHashes(appVersion).get(operationID);
                DataAdapter adapter = DataAdapterUtil.getAdapterByBasePackage(
                        this.konyAppCache.getDataAdapterCache().getHashAdapterBasePackage().get(hash));
                destroyAdapter(adapter, appVersion, operationID, null);
            }
        }
    }

    /**
     * Reference-counted release of one operation's connection hash. Example: hash H has count 2
     * for s1 and s2; releasing s1 removes its mapping and decrements H to 1; releasing s2 then
     * sees count 1, runs destroy with H's connection info key and removes H from the count, base
     * package and info key maps. An operation without a mapping changes no count.
     */
    private void destroyAdapter(DataAdapter adapter, AppVersion appVersion, String serviceName,
            Map<String, Object> processedConfigMap) {

        Map<String, String> connectionHashes = getConnectionHashes(appVersion);
        if (connectionHashes.containsKey(serviceName)) {
            String hash = connectionHashes.get(serviceName);
            connectionHashes.remove(serviceName);
            if (this.konyAppCache.getDataAdapterCache().getCountOfConnectionPropsHash(hash).intValue() == 1) {
                try {
                    executeDestroy(adapter,
                            this.konyAppCache.getDataAdapterCache().getConnectionHashConnectionInfoKeyMap().get(hash));

                } finally {
                    // In finally, so H's entries and the service's ConnectionInfoKey are removed
                    // even if the destroy call throws.
                    this.konyAppCache.getDataAdapterCache().removeHashCountMap(hash);
                    this.konyAppCache.getDataAdapterCache().getHashAdapterBasePackage().remove(hash);
                    this.konyAppCache.getDataAdapterCache().getConnectionHashConnectionInfoKeyMap().remove(hash);
                    if (processedConfigMap != null && processedConfigMap.containsKey("ConnectionInfoKey")) {
                        processedConfigMap.remove("ConnectionInfoKey");
                    }
                }
            } else {
                this.konyAppCache.getDataAdapterCache().decrementHashCountMap(hash);
            }

        }

        // Checked whether or not a mapping was removed: an app version left with no operation
        // hashes is dropped from the outer map.
        if (connectionHashes.isEmpty()) {
            this.konyAppCache.getDataAdapterCache().getAppVerOperationIDConnectionHashMap().remove(appVersion);
        }
    }

    /**
     * The outcome reported to the handler is only logged, and an exception thrown directly by
     * destroy is logged too, so callers never see a destroy failure. The connection info key
     * travels in the Context under "ConnectionInfoKey" and may be null, as it is from destroyAll.
     */
    private void executeDestroy(DataAdapter adapter, String connectionInfoKey) {
        AsyncHandler<DataAdapter> responseHandler = new AsyncHandler<DataAdapter>() {

            @Override
            public void onSuccess(DataAdapter response, Context context) {
                LOGGER.D().debugLog(Logger.T, "Succesfully executed the destroy on data adapter");
            }

            @Override
            public void onError(DataAdapterException exception, Context context) {
                LOGGER.E().errorLog(Logger.T, "Error occurred while executing the data adapter destroy operation",
                        exception);
            }
        };

        // call the destroy method of the adapter
        try {
            Context context = new Context();
            context.put("ConnectionInfoKey", connectionInfoKey);
            adapter.destroy(context, responseHandler);
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error occurred while destroying the data adapter", e);
        }
    }

    /**
     * Rebuilds the DataAdapterCache: every structure is copied into locals, the cache is cleared,
     * and each app version's operations are replayed. Code-based operations are copied back
     * unchanged; other operations go through initializeService, and because the cache was cleared
     * each lands on the new-operation path and rebuilds its count. Operations of app versions
     * without metadata, and those skipped after a failure, are not put back.
     */
    private void initializeAll() {

    	Map<AppVersion, Map<String, String>> appVerOperationIDConnectionHashMap = new HashMap<>();
        Map<String, String> hashAdapterBasePackage = new HashMap<>();
        Set<AppVersion> updatedAssets = new HashSet<>();
        Set<AppVersion> updatedOrCreatedServices = new HashSet<>();
        Map<String, String> connectionHashConnectionInfoKeyMap = new HashMap<>();
        Map<String, Integer> hashCountMap = new HashMap<>();

        DataAdapterCache dataAdapterCache = this.konyAppCache.getDataAdapterCache();
        // Copies are taken before clear so old hashes, counts, base packages and info keys stay
        // readable while the cache is refilled.
        hashCountMap.putAll(dataAdapterCache.getHashCountMap());
        connectionHashConnectionInfoKeyMap.putAll(dataAdapterCache.getConnectionHashConnectionInfoKeyMap());
        hashAdapterBasePackage.putAll(dataAdapterCache.getHashAdapterBasePackage());
        updatedAssets.addAll(dataAdapterCache.getUpdatedAssets());
        updatedOrCreatedServices.addAll(dataAdapterCache.getUpdatedOrCreatedServices());
        appVerOperationIDConnectionHashMap.putAll(dataAdapterCache.getAppVerOperationIDConnectionHashMap());
        
        dataAdapterCache.clear();
        try {
        	// Iterate the application as per the Entry
        	for (Map.Entry<AppVersion, Map<String, String>> appVerOpEntry : appVerOperationIDConnectionHashMap.entrySet()) {
        		AppVersion appVersion = appVerOpEntry.getKey();
                Map<String, String> operationIDHash = appVerOpEntry.getValue();
                ApplicationMetadata appMeta = (ApplicationMetadata) this.konyAppCache.getAppMetadata(appVersion);
                if (appMeta == null) {
                    continue;
                }
                Map<String, Map<String, Object>> assetTypeMap = appMeta.getAssetMap();
                Map<String, Object> assetMap = null;

                if (assetTypeMap != null && assetTypeMap.size() > 0) {
                    assetMap = assetTypeMap.values().iterator().next();
                }
                List<String> allServiceIds = new ArrayList<>(operationIDHash.keySet());
                boolean initFailed = false;
                for (int i = 0; i < allServiceIds.size(); i++) {
                    String operationID = allServiceIds.get(i);
                    String hash = operationIDHash.get(operationID);
                    String basePackage = hashAdapterBasePackage.get(hash);
                    // Only initialize the adapter and fill it in to the
                    // cache if it is a
                    // custom adapter
                    if (!ClassLoaderProperties.CODEBASED_ADAPTERS_BASEPACKAGE.contains(basePackage)) {
                        // initFailed is reset for each app version; after one custom service
                        // fails, later custom services of that app are skipped and left out of the
                        // cache, while later code-based ones are still copied back.
                        if (initFailed) {
                            continue;
                        }
                        ServiceMetadata serviceMetadata = appMeta.getServiceMetadata(operationID);
                        if (DataAdapterUtil.isCustomAdapterInitializableService(serviceMetadata)) {
                        	// A null old-ID set is passed because the cache was emptied and there
                        	// is nothing to reconcile against.
                        	AdapterInitializationResult<Exception> result = initializeService(appVersion, null, assetMap, serviceMetadata);
                            if(result.hasFailed()) {
                                logErrorMessageForSkipingServices(appVersion, allServiceIds.subList(i, allServiceIds.size()), result.getException());
                                initFailed = true;
                            } else {
                                LOGGER.D().debugLog(Logger.T, "Adapter initialized successfully for service {} of app {}",
                                        new Object[]{operationID, appVersion});
                            }
                        }
                    } else {
                        // For Codebased adapters
                        dataAdapterCache.putappVerOperationIDConnectionHashMap(appVersion, operationID, hash);
                        // No initialize or destroy is called for code-based operations; their
                        // earlier count, base package and info key are simply restored.
                        dataAdapterCache.putHashCountMap(hash, hashCountMap.get(hash));
                        dataAdapterCache.putHashAdapterBasePackage(hash, basePackage);
                        dataAdapterCache.putConnectionHashConnectionInfoKeyMap(hash,
                                connectionHashConnectionInfoKeyMap.get(hash));
                    }
                }
        	}
        } finally {
            // Runs even if a loop step throws: the pending update sets copied earlier are added
            // back to the cache's sets so the drain tasks still see them, and the local copies are
            // emptied.
            dataAdapterCache.getUpdatedAssets().addAll(updatedAssets);
            dataAdapterCache.getUpdatedOrCreatedServices().addAll(updatedOrCreatedServices);
            appVerOperationIDConnectionHashMap.clear();
            updatedAssets.clear();
            updatedOrCreatedServices.clear();
            hashAdapterBasePackage.clear();
            connectionHashConnectionInfoKeyMap.clear();
            hashCountMap.clear();
        }
        
    }
    
    /**
     * Routes on whether some service already registered a connection info key for this hash: if so
     * the service joins that connection without calling initialize, otherwise the adapter is
     * initialized with connMap.
     */
    private void newOperationInitialize(DataAdapter adapter, Map<String, Object> connMap, String hash, AppVersion appVersion, ServiceMetadata servMeta) throws DataAdapterException {
    	// check if the set contains the hash. If it does, then use existing connection props
    	 if (this.konyAppCache.getDataAdapterCache().hasConnectionHashConnectionInfoKey(hash)) {
    		newOperationInitializeWithExistingConnProps(hash, appVersion, servMeta);
         } else {
        	newOperationInitializeWithNewConnProps(adapter, connMap, hash, appVersion, servMeta);
         }
    }
    
    /**
     * All cache writes happen in onSuccess: the connection info key comes from the context handed
     * to the handler, the base package is the first entry of the adapter's annotation metadata
     * list, which needs the adapter to be an AnnotationAdapter, and the hash is stored with its
     * count.
     */
    private void newOperationInitializeWithNewConnProps(DataAdapter adapter, Map<String, Object> connMap, String hash, AppVersion appVersion, ServiceMetadata servMeta) throws DataAdapterException {
    	AdapterInitializationResult<DataAdapterException> result = new AdapterInitializationResult<>(); 
    	AsyncHandler<DataAdapter> asyncHandler = new AsyncHandler<DataAdapter>() {

            @Override
            public void onSuccess(DataAdapter response, Context context) {
            	result.markSuccess();
                LOGGER.D().debugLog(Logger.T, "Succesfully executed the data adapter initialize");

                String connectionInfoKey = (String) context.get("ConnectionInfoKey");
                DataAdapterCache dataAdapterCache = DataAdapterTask.this.konyAppCache.getDataAdapterCache();
                // Create and populate the connection info key
                // map
                dataAdapterCache.getConnectionHashConnectionInfoKeyMap().put(hash, connectionInfoKey);

                // in case of same connection properties,
                // taking only first base package
                dataAdapterCache.getHashAdapterBasePackage().put(hash,
                        ((AnnotationAdapter) adapter).getAnnotationMetadataStore().getBasePackageList().get(0));

                // Populating the app version operation connection
                // map
                dataAdapterCache.putappVerOperationIDConnectionHashMap(appVersion, servMeta.getService().getId(), hash);

                // A new connection starts with one user; later services with the same hash
                // increment it in newOperationInitializeWithExistingConnProps.
                dataAdapterCache.putHashCountMap(hash, 1);
                
                servMeta.getProcessedConfigMap().put("ConnectionInfoKey", dataAdapterCache.getConnectionHashConnectionInfoKeyMap().get(hash));
            }

            @Override
            public void onError(DataAdapterException exception, Context context) {
            	result.markFailure(exception);
                LOGGER.E().errorLog(Logger.T, "Error occurred while executing the data adapter initialize ",
                        exception);
            }
        };

        adapter.initialize(new ConnectionProperties(connMap), new Context(), asyncHandler);
        // If onError ran before initialize returned, its DataAdapterException is rethrown here so
        // initializeService records the service as failed.
        if(result.hasFailed()) {
        	throw result.getException();
        }
    }
    
    /**
     * Joins an existing connection: maps the operation to the hash, increments its reference count
     * so destroyAdapter knows another user holds it, and copies the shared connection info key
     * into the service's processed config map.
     */
    private void newOperationInitializeWithExistingConnProps(String hash, AppVersion appVersion,
            ServiceMetadata servMeta) {
        // Populating the app version operation connection map
        this.konyAppCache.getDataAdapterCache().putappVerOperationIDConnectionHashMap(appVersion,
        		servMeta.getService().getId(), hash);
        // incrementing the count for a existing entry.
        this.konyAppCache.getDataAdapterCache().incrementHashCountMap(hash);
        servMeta.getProcessedConfigMap().put("ConnectionInfoKey",
        		this.konyAppCache.getDataAdapterCache().getConnectionHashConnectionInfoKeyMap()
                        .get(hash));
       
    }
    
    /**
     * Logs only the exception message, not the stack trace; initializeService already logged the
     * full exception when the failure was caught.
     */
    private void logErrorMessageForSkipingServices(AppVersion appVersion, List<String> initSkippedServiceIds, Exception exception) {
    	LOGGER.E().errorLog(Logger.T, "Skipping the adapter init for services {} of app {} because of failure in initializing the adapter - {}",
                new Object[]{initSkippedServiceIds, appVersion, exception.getMessage()});
    }
    
    /**
     * Only services with a non-blank bind.event.topics parameter are unbound; the operation ID
     * falls back to the service ID when it is blank.
     */
    private void unbindServiceFromEvent(ServiceMetadata serviceMetadata) {
        String bindEventTopics = serviceMetadata.getServiceConfigParamByParamName("bind.event.topics");
        if(StringUtils.isNotBlank(bindEventTopics)) {
            String operationId = (StringUtils.isNotBlank(serviceMetadata.getOperationId()))?serviceMetadata.getOperationId():serviceMetadata.getService().getId();
            EventController.getInstance().unbindService(bindEventTopics, serviceMetadata.getAppId(), serviceMetadata.getObjectId(), operationId, serviceMetadata.getVersion());
        }
    }

    /**
     * Returns the cache's operation ID to hash map for the app version; destroyAdapter removes
     * entries from the returned map and then checks it for emptiness.
     */
    private Map<String, String> getConnectionHashes(AppVersion appVersion) {
        return this.konyAppCache.getDataAdapterCache().getOperationIDConnectionHashMap(appVersion);
    }

    /**
     * Services whose connection property strings digest to the same value share one initialized
     * adapter connection and one count entry.
     */
    private static String getConnectionPropertiesHashValue(ConnectionProperties connectionProperties) {
        return HashUtil.digest(connectionProperties.toString());
    }
    
}
