/*
 * Timer task that keeps the application cache in step with the service ids known to
 * MobileFabricService. The constructor seeds the stored id list and timestamp from a first query,
 * so each later run compares against the previous run's snapshot. Each run first does the base
 * environment check, then refreshes the cache from the last stored time. It then evicts cached
 * services whose ids have disappeared, and finally stores the new timestamp and id list for the
 * next run.
 */
package com.solvavo.middleware.timer;

import com.solvavo.middleware.cache.IKonyCache;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.service.MobileFabricService;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class KonyIntegrationServiceTimerImpl extends AbstractKonyTimer {

    private MobileFabricService mobilefabricService;
    private TimerProperties properties;

    public KonyIntegrationServiceTimerImpl(TimerProperties properties, EnvironmentConfigBean ecb) throws SQLException {
        super(ecb);
        this.properties = properties;
        mobilefabricService = new MobileFabricService();
        TimerDataObject dataObject = mobilefabricService.getAllServiceIds();
        storeServiceIds(dataObject.getServiceIds());
        putTimeStamp(dataObject.getDate());
    }

    @Override
    public void performTimerUpdateTask() throws Exception {
        super.performTimerUpdateTask();
        Timestamp lastReloadedTime = getLastUpdatedTimeStamp();
        // The service returns the new last-updated time, which becomes the stored timestamp unless
        // an eviction below replaces it.
        Timestamp lastUpdatedTime = mobilefabricService.putApplicationsTocachebyGivenTime(lastReloadedTime);
        // getServiceIds returns a fresh ArrayList, so the removeAll below changes only this copy
        // and not the stored string.
        List<String> existingServiceIds = getServiceIds();
        IKonyCache cache = KonyAppFactory.getKonyCacheInstance();
        TimerDataObject dataObject = mobilefabricService.getAllServiceIds();
        List<String> serviceIdsInDb = dataObject.getServiceIds();

        // Evict services that are no longer present in the database
        if (existingServiceIds != null && serviceIdsInDb != null && !serviceIdsInDb.isEmpty()
                && !existingServiceIds.isEmpty()) {
            // Leaves only the ids that vanished: stored [a, b, c] and current [a, c] leave [b], so
            // cache entry "b" is removed. If either list is empty, no eviction is done.
            existingServiceIds.removeAll(serviceIdsInDb);
            if (!existingServiceIds.isEmpty()) {
                for (String serviceId : existingServiceIds) {
                    if (StringUtils.isNotBlank(serviceId)) {
                        cache.remove(serviceId);
                    }
                }
                // After an eviction, the timestamp comes from the id query rather than from the
                // cache refresh.
                lastUpdatedTime = dataObject.getDate();
            }
        }
        putTimeStamp(lastUpdatedTime);
        storeServiceIds(serviceIdsInDb);
    }

    public void storeServiceIds(List<String> list) {
        // Ids are joined with commas, e.g. [a, b] becomes "a,b". An empty list gives a blank
        // string, which is skipped, so the previously stored ids are kept.
        String serviceIds = StringUtils.join(list.toArray(), ",");
        if (StringUtils.isNotBlank(serviceIds)) {
            String serviceIdsStoreFilePath = getTimerProperties().getServiceIdsStoreFilePath();
            if (getTimerProperties().isMemoryTypeInmemory()) {
                memoryStore.put(KonyTimer.SERVICE_IDS_STORE_KEY, serviceIds);
            } else {
                storeToFile(serviceIds, serviceIdsStoreFilePath);
            }

        }
    }

    public List<String> getServiceIds() throws IOException {
        List<String> list = new ArrayList<String>();
        String serviceIds;
        if (getTimerProperties().isMemoryTypeInmemory()) {
            serviceIds = memoryStore.get(KonyTimer.SERVICE_IDS_STORE_KEY);
        } else {
            String serviceIdsStoreFilePath = getTimerProperties().getServiceIdsStoreFilePath();
            serviceIds = readDataFromFile(serviceIdsStoreFilePath);
        }
        if (StringUtils.isNotBlank(serviceIds)) {
            // The reverse of storeServiceIds: "a,b" becomes [a, b]. Blank entries that survive the
            // split are skipped when evicting.
            String[] array = serviceIds.split(",");
            if (array != null && array.length > 0) {
                list.addAll(Arrays.asList(array));
            }

        }
        return list;
    }

    @Override
    public void postEnvironmentDelete() {
        IKonyCache cache = KonyAppFactory.getKonyCacheInstance();
        // Only a KonyAppCache instance is shut down; other IKonyCache types are left running.
        if (cache instanceof KonyAppCache) {
            cache.shutdown();
        }
    }

    @Override
    public boolean isEnvironmentRegistered() throws Exception {
        return mobilefabricService.isEnvironmentRegistered();

    }

    @Override
    public TimerProperties getTimerProperties() {
        return properties;
    }

}
