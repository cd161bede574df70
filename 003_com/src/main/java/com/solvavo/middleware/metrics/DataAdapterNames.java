/*
 * Shortens long data adapter names through a fixed, case-insensitive lookup table that is built
 * once when the class loads. A name found in the table returns its short label, and any other name
 * comes back unchanged, including null or blank names.
 */
package com.solvavo.middleware.metrics;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper class for getting shorter names for various {@link DataAdapterNames}
 * 
 *
 */
public final class DataAdapterNames {
    /**
     * Filled by initMap during class initialization and only read afterward, so getShortName needs
     * no locking.
     */
    private final static Map<String, String> NAME_TO_SHORT_NAME_MAP = initMap();

    /**
     * Get a meaningful shorter name for long {@link DataAdapterNames}
     * 
     * @param dataAdapterName
     * @return
     */
    public static String getShortName(String dataAdapterName) {
        // The blank check must run before containsKey, because a TreeMap with a comparator throws
        // on a null key; with the check, a null name simply returns null.
        return StringUtils.isNotBlank(dataAdapterName) && NAME_TO_SHORT_NAME_MAP.containsKey(dataAdapterName)
                ? NAME_TO_SHORT_NAME_MAP.get(dataAdapterName)
                : dataAdapterName;
    }

    private static Map<String, String> initMap() {
        // CASE_INSENSITIVE_ORDER lets "mongoadapter" and "MongoAdapter" both resolve to "Mongo".
        // Several source names may share one short label, as the two relational entries do.
        Map<String, String> nameToShortNameMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        nameToShortNameMap.put("Kony SAP Gateway", "SAP");
        nameToShortNameMap.put("Database", "RDBMS");
        nameToShortNameMap.put("RDBMSAdapter", "RDBMS");
        nameToShortNameMap.put("AWS API Gateway", "AWSGateway");
        nameToShortNameMap.put("RAMLAdapter", "RAML");
        nameToShortNameMap.put("SwaggerAdapter", "Swagger");
        nameToShortNameMap.put("MongoAdapter", "Mongo");
        return nameToShortNameMap;
    }

    private DataAdapterNames() {
    }
}
