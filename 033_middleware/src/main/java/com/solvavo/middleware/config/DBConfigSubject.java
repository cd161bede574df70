package com.solvavo.middleware.config;

import com.wellato.middleware.dbcommons.DAOFactory;
import com.wellato.middleware.dbcommons.dao.DatabasePropertiesDao;
import com.wellato.middleware.dbcommons.entity.DatabaseProperties;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.utilities.TimestampUtils;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

/*
 * This class holds/prepares all the properties which are present in database configuration tables.
 * It also prepares separate map for logger configurations.
 * Implements Subject to notify state changes to the observers.
 */
public final class DBConfigSubject implements Subject {

    private static final Logger LOGGER = Logger.getLogger(DBConfigSubject.class);

    private static final String PROP_TYPE_LOG_LEVEL = "CustomLogger";

    private static final String TIMESTAMP_KEY = "lastTimeStamp";

    private final Map<String, String> propertiesMap;

    private final Map<String, String> loggerLevelMap;

    private final List<Observer> observersList;

    private final DatabasePropertiesDao dao;

    private Timestamp lastUpdatedTime;

    private static DBConfigSubject instance;

    private DBConfigSubject() {
        super();
        propertiesMap = new HashMap<>();
        loggerLevelMap = new HashMap<>();
        // Copy-on-write list lets notifyObservers iterate while observers register or remove
        // themselves, without a ConcurrentModificationException.
        observersList = new CopyOnWriteArrayList<>();
        dao = DAOFactory.getDAO(DatabasePropertiesDao.class);
    }

    public static DBConfigSubject getInstance() {

        // Lazy creation without synchronization, so two threads calling this at once can each
        // build an instance; only the last assignment is kept.
        if (instance == null) {
            instance = new DBConfigSubject();
        }
        return instance;
    }

    /*
     * Register the observer
     */
    @Override
    public void registerObserver(Observer observer) {
        observersList.add(observer);

    }

    /*
     * Remove the observer
     */
    @Override
    public void removeObserver(Observer observer) {
        observersList.remove(observer);

    }

    /*
     * This will notify state changes to the all the observers of this subject
     * @param updatedMap contains updated properties
     */
    @Override
    public void notifyObservers(Map<String, Object> updatedMap) {
        for (Observer observer : observersList) {
            observer.updateConfiguration(updatedMap);
        }

    }

    /*
     * To get the value of property based on the input
     * @param key
     * @return value
     */
    public String getPropValue(final String key) {
        return propertiesMap.get(key);
    }

    /*
     * To get complete configuration properties map
     * @return propertiesMap
     */
    public Map<String, String> getPropMap() {
        // Returns the live map, not a copy, so caller changes alter the held configuration.
        return propertiesMap;
    }

    /*
     * To get Logger configuration properties map
     * @return loggerLevelMap
     */
    public Map<String, String> getLoggerLevelMap() {
        return loggerLevelMap;
    }

    /*
     * Loads the properties changed since the last load into the properties map
     * and returns them, or null when no environment configuration is given.
     */
    public Map<String, Object> reloadDatabaseProperties(final EnvironmentConfigBean environmentConfigBean) {

        if (environmentConfigBean != null) {

            Map<String, Object> configMap = getUpdatedConfigPropsFromDatabase(environmentConfigBean, lastUpdatedTime);

            for (Map.Entry<String, Object> entry : configMap.entrySet()) {
                if (!TIMESTAMP_KEY.equals(entry.getKey())) {
                    // Every value other than the timestamp entry comes from getPropertyValue, so
                    // the String cast holds for these entries.
                    propertiesMap.put(entry.getKey(), (String) entry.getValue());
                }
            }

            Object obj = configMap.get(TIMESTAMP_KEY);
            if (obj instanceof Timestamp) {
                // The stored timestamp is the lower bound for the next fetch, so the next reload
                // only returns rows changed after it.
                lastUpdatedTime = TimestampUtils.incrementByOneSecIfNeeded(lastUpdatedTime, (Timestamp)obj);
                // The timestamp is removed so callers and observers receive only property entries;
                // when no row carried a timestamp the map has no such key.
                configMap.remove(TIMESTAMP_KEY);
            }

            return configMap;
        } else {
            return null;
        }

    }

    /*
     * Fetches the configuration properties from database based on the timestamp value
     */
    public Map<String, Object> getUpdatedConfigPropsFromDatabase(final EnvironmentConfigBean configBean, final Timestamp lastTimestamp) {
        final Map<String, Object> propMap = new HashMap<>();

        Consumer<DatabaseProperties> consumer = dbProps -> {
            propMap.put(dbProps.getPropertyName(), dbProps.getPropertyValue());
            if (PROP_TYPE_LOG_LEVEL.equalsIgnoreCase(dbProps.getPropertyType())) {
                // Logger entries are also kept in propMap, so they reach the properties map and
                // observers as well.
                loggerLevelMap.put(dbProps.getPropertyName(), dbProps.getPropertyValue());
            }
            if (dbProps.getLastUpdatedTime() != null) {
                // Each row overwrites this entry, so the kept timestamp is the one from the last
                // row the DAO visits, not necessarily the newest.
                propMap.put(TIMESTAMP_KEY, dbProps.getLastUpdatedTime());
            }

        };

        // A failed fetch is logged and yields a partial or empty map, so a reload then leaves
        // lastUpdatedTime unchanged.
        try {
            dao.getUpdatedConfigPropsFromDatabase(configBean.getConfigurationTableName(), lastTimestamp, consumer);
        } catch (Exception e) {
            LOGGER.error("Error while fetching the configuration details from database.", e);
            propMap.remove(TIMESTAMP_KEY);
        }
        return propMap;

    }

}
