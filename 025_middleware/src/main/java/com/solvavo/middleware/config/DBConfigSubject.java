/*
 * Holds configuration properties loaded from a database table as a single shared instance,
 * together with the observers that want to hear about changes. reloadDatabaseProperties asks the
 * DAO for rows changed since lastUpdatedTime, merges each row into allProperties, copies rows
 * typed "CustomLogger" into customLogLevels, advances lastUpdatedTime, and returns only the rows
 * seen in that call. A caller can pass that returned map to notifyObservers to push the changes
 * out. Both property maps are plain HashMaps handed out directly by their getters, so callers see
 * later reloads in the same map objects.
 */
package com.solvavo.middleware.config;

import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.middleware.dbcommons.dao.DatabasePropertiesDao;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.utilities.TimestampUtils;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DBConfigSubject implements Subject {

    private static final Logger LOGGER = LogManager.getLogger(DBConfigSubject.class);

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to obtain it.
     */
    private static final DBConfigSubject INSTANCE = new DBConfigSubject();

    private final Map<String, String> allProperties = new HashMap<>();
    private final Map<String, String> customLogLevels = new HashMap<>();

    /**
     * A copy-on-write list lets notifyObservers iterate a snapshot while observers are added or
     * removed, without a ConcurrentModificationException.
     */
    private final List<Observer> observersList = new CopyOnWriteArrayList<>();

    /**
     * Null until the first reload reads a row; after that it is passed to the DAO as the point
     * from which to fetch changed rows.
     */
    private Timestamp lastUpdatedTime;

    public static DBConfigSubject getInstance() {
        return INSTANCE;
    }


    @Override
    public void registerObserver(Observer observer) {
        observersList.add(observer);
    }

    @Override
    public void removeObserver(Observer observer) {
        observersList.remove(observer);
    }

    /**
     * Observers are called in registration order with the same map; an unchecked exception from
     * one observer ends the loop, so later observers are not called.
     */
    @Override
    public void notifyObservers(Map<String, Object> updatedMap) {
        for (Observer observer : observersList) {
            observer.updateConfiguration(updatedMap);
        }
    }

    public Timestamp getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public Map<String, String> getAllProperties() {
        return allProperties;
    }

    public Map<String, String> getCustomLogLevels() {
        return customLogLevels;
    }


    /**
     * Returns an empty map when the bean is null or when no rows changed, so callers can always
     * iterate the result.
     */
    public Map<String, Object> reloadDatabaseProperties(EnvironmentConfigBean environmentConfigBean) {
        Map<String, Object> updatedProperties = new HashMap<>();
        if (environmentConfigBean == null) {
            return updatedProperties;
        }

        try {
            DatabasePropertiesDao databasePropertiesDao = DAOFactory.getDAO(DatabasePropertiesDao.class);
            databasePropertiesDao.getUpdatedConfigPropsFromDatabase(
                    environmentConfigBean.getConfigurationTableName(), lastUpdatedTime, dbProp -> {
                        // Each row is written to the cumulative map and to the per-call result, so
                        // allProperties keeps every value ever loaded while the return value holds
                        // only this reload's changes.
                        this.allProperties.put(dbProp.getPropertyName(),
                                dbProp.getPropertyValue());
                        updatedProperties.put(dbProp.getPropertyName(),
                                dbProp.getPropertyValue());
                        if ("CustomLogger"
                                .equalsIgnoreCase(dbProp.getPropertyType())) {
                            this.customLogLevels.put(dbProp.getPropertyName(),
                                    dbProp.getPropertyValue());
                        }

                        // The watermark is recomputed from its current value and the row's own
                        // timestamp for every row, and the result bounds the next reload's query.
                        lastUpdatedTime = TimestampUtils.incrementByOneSecIfNeeded
                                (lastUpdatedTime, dbProp.getLastUpdatedTime());

                    });
        } catch(Exception e) {
            LOGGER.error("Error while fetching the configuration " +
                    "details from database.", e);
        }
        return updatedProperties;

    }


    private DBConfigSubject() {
    }
}
