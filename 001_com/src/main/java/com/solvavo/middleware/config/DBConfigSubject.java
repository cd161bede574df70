package com.solvavo.middleware.config;

import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.environment.impl.AbstractEnvironment;
import com.solvavo.middleware.exceptions.MiddlewareDbException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * DBConfigSubject is retrieving the configuration properties from DB and has the responsibility of
 * maintaining {@link Observer}s and notifying them with Configuration changes.
 *
 * @see Subject
 */

public class DBConfigSubject implements Subject {

    private static final Logger LOGGER = Logger.getLogger(DBConfigSubject.class);

    /**
     * Rows whose type equals this value, ignoring case, are also copied into loggerLevelMap.
     */
    private static final String PROP_TYPE_LOG_LEVEL = "CustomLogger";

    /**
     * Contains all property/Values retrieved from the DB.
     */
    private final Map<String, String> propMap = new HashMap<>();

    /**
     * Re-init the logger information if anything gets changed in the DB.
     */
    private final Map<String, String> loggerLevelMap = new HashMap<>();

    /**
     * List of Observers.
     */
    private List<Observer> observersList = new CopyOnWriteArrayList<>();

    /**
     * <ul>
     * <li>1. Last updated timestamp will be stored. when we sync with DB we are triggering query like
     * <B>SELECT * FROM &lt;configuration table&gt; WHERE UPDATED_DATE > lastUpdatedTime;</B></li>
     * <li>2. Based on last updated time, it will retrieve only updated rows.</li>
     * <ul>
     */
    private Timestamp lastUpdatedTime = null;

    /**
     * Lazy, unsynchronized creation: concurrent first calls can each build an instance, and each
     * instance registers its own LoggerObserver.
     */
    private static DBConfigSubject instance = null;

    /**
     * Registers {@link LoggerObserver} while creating the instance of {@link DBConfigSubject}.
     */
    public DBConfigSubject() {
        registerObserver(new LoggerObserver());
    }

    /**
     * To create the single{@link DBConfigSubject} instance
     *
     * @return {@link DBConfigSubject}
     */
    public static DBConfigSubject getInstance() {
        if (instance == null) {
            instance = new DBConfigSubject();
        }
        return instance;
    }

    /**
     * Registers the observers. These observers will be notified by
     * {@link DBConfigSubject#notifyObservers(Map)} when the Configuration is changed.
     */
    @Override
    public void registerObserver(Observer observer) {
        observersList.add(observer);
    }

    /**
     * Remove the registered observer.
     */
    @Override
    public void removeObserver(Observer observer) {

        observersList.remove(observer);
    }

    /**
     * Called by the {@link DBConfigSubject} to update the latest configuration to corresponding
     * observers.
     *
     * @param updatedMap
     */
    @Override
    public void notifyObservers(Map<String, Object> updatedMap) {

        for (Observer observer : observersList) {
            observer.updateConfiguration(updatedMap);
        }
    }

    /**
     * WHen observers want to get the latest configuration information then they should call this
     * API.
     *
     * @param key
     * @return
     */
    public String getPropValue(String key) {
        return propMap.get(key);
    }

    /**
     * Returns the live backing map, not a copy; changes by callers affect every later lookup.
     */
    public Map<String, String> getPropMap() {
        return propMap;
    }

    public Map<String, String> getLoggerLevelMap() {
        return loggerLevelMap;
    }

    /**
     * This method retrieves the latest/updated configuration data and put it into {@link #propMap}
     * and {@link #loggerLevelMap}
     *
     * @param environmentConfigBean
     */
    public Map<String, Object> reloadDatabaseProperties(EnvironmentConfigBean environmentConfigBean) {

        if (null != environmentConfigBean) {
            // A null lastUpdatedTime on the first call loads every row; later calls fetch only
            // rows changed since the newest timestamp already seen.
            Map<String, Object> configMap = getUpdatedConfigPropsFromDatabase(
                    environmentConfigBean, lastUpdatedTime);

            for (Map.Entry<String, Object> entry : configMap.entrySet()) {
                // The timestamp marker shares the result map with property names, so a real
                // property named lastTimeStamp would be skipped and its value taken as the marker.
                if (!"lastTimeStamp".equals(entry.getKey())) {
                    propMap.put(entry.getKey(), (String) entry.getValue());
                }

            }
            Object obj = configMap.get("lastTimeStamp");
            // Unchanged when no rows came back or the query failed, so the next reload repeats the
            // same window.
            if (obj != null && obj instanceof Timestamp) {
                lastUpdatedTime = (Timestamp) obj;
                configMap.remove("lastTimeStamp");
            }
            return configMap;
        }
        // Null, not an empty map, when no bean is given; callers must check for it.
        return null;
    }

    /**
     * This method loads the configuration properties from the database that were updated after the
     * given timestamp, or all of them when the timestamp is null.
     *
     * @param configBean
     * @param lastTimestamp
     */
    public Map<String, Object> getUpdatedConfigPropsFromDatabase(EnvironmentConfigBean configBean,
                                                                 Timestamp lastTimestamp) {
        Map<String, Object> propMap = new HashMap<>();
        Connection connection = null;
        ResultSet rs = null;
        PreparedStatement statement = null;
        Timestamp updatedDate = null;
        try {
            // A null connection is not an error: the method then returns an empty map and
            // lastUpdatedTime stays as it was.
            connection = MiddlewareDbManager.getConnection(configBean.getDataSource());
            if (connection != null) {

                StringBuilder sb = new StringBuilder();
                // The table name is concatenated into the SQL, so it must come from configuration,
                // never from request input.
                sb.append("select * from ").append(configBean.getConfigurationTableName());
                if (lastTimestamp != null) {
                    // Strictly greater than: rows sharing the exact last timestamp but committed
                    // after the previous read are not fetched again.
                    sb.append(" where updated_date > ?");
                }
                // Ascending order makes the last non-null updated_date seen the newest; for
                // example, rows at 10:00 and 10:05 leave 10:05 as the next lower bound.
                sb.append(" order by updated_date asc");
                statement = connection.prepareStatement(sb.toString());
                if (lastTimestamp != null) {
                    statement.setTimestamp(1, lastTimestamp);
                }
                rs = statement.executeQuery();

                while (rs.next()) {
                    String configPropName = rs.getString(AbstractEnvironment.CONFIG_PROP_NAME);
                    String configPropValue = rs.getString(AbstractEnvironment.CONFIG_PROP_VALUE);
                    String configPropType = rs.getString(AbstractEnvironment.CONFIG_PROP_TYPE);
                    if (rs.getTimestamp("updated_date") != null) {
                        updatedDate = rs.getTimestamp("updated_date");
                    }
                    // A duplicate property name keeps the later row's value; a null property value
                    // is stored as null.
                    propMap.put(configPropName, configPropValue);
                    if (PROP_TYPE_LOG_LEVEL.equalsIgnoreCase(configPropType)) {
                        // loggerLevelMap is updated directly during the read, before
                        // reloadDatabaseProperties merges propMap.
                        loggerLevelMap.put(configPropName, configPropValue);
                    }
                }
                if (null != updatedDate) {
                    propMap.put("lastTimeStamp", updatedDate);
                }
            }
        } catch (SQLException | MiddlewareDbException e) {
            LOGGER.error("Error while fetching the configuration details from database.", e);
        } finally {
            Closer.closeAllQuietly(rs, statement, connection);
        }
        return propMap;
    }

}
