/*
 * Keeps an in-memory copy of configuration properties read from a database table, and lets
 * observers subscribe to receive changed values. reloadDatabaseProperties asks
 * getUpdatedConfigPropsFromDatabase for rows changed since the stored timestamp, merges them into
 * propMap and keeps the returned time for the next call. Rows whose type is the log-level type are
 * also copied into loggerLevelMap. notifyObservers is separate, so callers pass it the reloaded
 * map themselves.
 */
package com.solvavo.middleware.config;

import com.wellato.middleware.dbcommons.DAOFactory;
import com.wellato.middleware.dbcommons.dao.DatabasePropertiesDao;
import com.wellato.middleware.dbcommons.entity.DatabaseProperties;
import com.solvavo.middleware.environment.EnvironmentConfigBean;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

public class DBConfigSubject implements Subject {

    private static final Logger LOGGER = Logger.getLogger(DBConfigSubject.class);
    private static final String PROP_TYPE_LOG_LEVEL = "CustomLogger";
    private final Map<String,String> propMap = new HashMap<>();
    private final Map<String,String> loggerLevelMap = new HashMap<>();
    /**
     * A copy-on-write list lets notifyObservers iterate while observers register or remove
     * themselves without a ConcurrentModificationException.
     */
    private List<Observer> observersList = new CopyOnWriteArrayList<>();
    /**
     * Stays null until a load returns a row with an update time, and is then passed as
     * lastTimestamp on the next reload.
     */
    private Timestamp lastUpdatedTime = null;
    private static DBConfigSubject instance = null;

    /**
     * Creates the single instance on the first call, and later calls return that same object.
     */
    public static DBConfigSubject getInstance() {
        if (instance == null) {
            instance = new DBConfigSubject();
        }
        return instance;
    }

    private DBConfigSubject(){

    }

    @Override
    public void registerObserver(Observer observer) {
        observersList.add(observer);
    }

    @Override
    public void removeObserver(Observer observer) {
        observersList.remove(observer);

    }

    @Override
    public void notifyObservers(Map<String, Object> updatedMap) {
        for(Observer observer :observersList){
            observer.updateConfiguration(updatedMap);
        }
    }

    public String getPropValue(String key) {
        return propMap.get(key);
    }

    public Map<String,String> getPropMap() {
        // Returns the live field rather than a copy, so changes made by callers affect
        // getPropValue.
        return propMap;
    }
    public Map<String,String> getLoggerLevelMap() {
        return loggerLevelMap;
    }

    public Map<String, Object> reloadDatabaseProperties(EnvironmentConfigBean environmentConfigBean) {
        if(environmentConfigBean != null) {
            Map<String, Object> configMap = getUpdatedConfigPropsFromDatabase(environmentConfigBean, lastUpdatedTime);
            for (Map.Entry<String, Object> entry : configMap.entrySet()) {
                if (!"lastTimeStamp".equals(entry.getKey())) {
                    // The lastTimeStamp key is skipped because its value is a Timestamp, which
                    // would fail this String cast.
                    propMap.put(entry.getKey(), (String) entry.getValue());
                }
            }
            // The update time comes back under a reserved key and is kept for the next incremental load
            Object obj = configMap.get("lastTimeStamp");
            if (obj != null && obj instanceof Timestamp) {
                lastUpdatedTime = (Timestamp) obj;
                // Removed so callers get only property names, e.g. {a=1, lastTimeStamp=T} comes
                // back as {a=1}.
                configMap.remove("lastTimeStamp");
            }
            return configMap;
        }
        // A null bean returns null rather than an empty map and leaves all state unchanged.
        return null;
    }

    public Map<String, Object> getUpdatedConfigPropsFromDatabase(EnvironmentConfigBean configBean,Timestamp lastTimestamp) {

        // This local map shadows the propMap field and holds only this load's rows.
        final Map<String, Object> propMap = new HashMap<>();
        Consumer<DatabaseProperties> consumer = dbProps -> {
            propMap.put(dbProps.getPropertyName(), dbProps.getPropertyValue());
            if(PROP_TYPE_LOG_LEVEL.equalsIgnoreCase(dbProps.getPropertyType())){
                loggerLevelMap.put(dbProps.getPropertyName(), dbProps.getPropertyValue());
            }
            if(dbProps.getLastUpdatedTime()!=null) {
                // Each row that has a time overwrites this entry, so the last row delivered wins.
                propMap.put("lastTimeStamp",dbProps.getLastUpdatedTime());
            }
        };
        try {
            DAOFactory.getDAO(DatabasePropertiesDao.class).getUpdatedConfigPropsFromDatabase(configBean.getConfigurationTableName(),lastTimestamp, consumer);
        } catch (Exception e) {
            // On failure the rows consumed so far are still returned, possibly none.
            LOGGER.error("Error while fetching the configuration details from database.", e);
        }
        return propMap;
    }

}
