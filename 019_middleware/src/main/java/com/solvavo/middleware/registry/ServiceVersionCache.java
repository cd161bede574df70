/*
 * Keeps, per service id, a sorted set of known version strings in a concurrent map, so callers can
 * add versions one at a time or replace a whole set, check membership and read the highest
 * version. Sets created by putVersion are ordered by OperationIdentifier.compareVersions, while
 * sets given to put keep their own ordering.
 */
package com.solvavo.middleware.registry;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.frontendurls.OperationIdentifier;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class ServiceVersionCache
{
    private Map<String, SortedSet<String>> versionCache;

    {
        versionCache = new ConcurrentHashMap<>();
    }

    /**
     * Returns the stored set itself, or null for an unknown service.
     */
    public Set<String> getAllVersions(String serviceId)
    {
        return versionCache.get(serviceId);
    }

    /**
     * Replaces any earlier set; later putVersion calls add into this set, so it must accept adds.
     */
    public void put(String serviceId, SortedSet<String> versions)
    {
        versionCache.put(serviceId, versions);
    }

    public void putVersion(AppVersion appVersion)
    {
        putVersion(appVersion.getAppId(), appVersion.getVersion());
    }

    public void putVersion(String serviceId, String version)
    {
        // Creates a sorted set on first use, ordered like the operation versions: numeric versions
        // by value, so "10" sorts after "9" and "10.0" after "9.0".
        versionCache.computeIfAbsent(serviceId, k -> new ConcurrentSkipListSet<>(OperationIdentifier::compareVersions));
        // The set is thread safe, like the outer map.
        versionCache.get(serviceId).add(version);
    }

    public String getHighestVersion(String serviceId)
    {
        SortedSet<String> versionSet = versionCache.get(serviceId);
        // last() is the highest version under the set's own comparator.
        return versionSet == null || versionSet.isEmpty()? null : versionSet.last();
    }

    public boolean contains(String serviceId)
    {
        return versionCache.containsKey(serviceId);
    }

    public boolean contains(AppVersion appVersion)
    {
        Set<String> versions = getAllVersions(appVersion.getAppId());
        return versions != null && versions.contains(appVersion.getVersion());
    }

    public void remove(AppVersion appVersion)
    {
        Set<String> versions = getAllVersions(appVersion.getAppId());
        if(versions != null)
        {
            // Removing the last version leaves an empty set, so contains(serviceId) stays true
            // while getHighestVersion returns null.
            versions.remove(appVersion.getVersion());
        }
    }

    public void remove(String serviceId)
    {
        versionCache.remove(serviceId);
    }
}
