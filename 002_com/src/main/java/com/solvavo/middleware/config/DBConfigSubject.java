/*
 * Holds configuration properties read from a database table, together with the observers that can
 * be told about changes. Each reload queries the table and merges the rows into an in-memory
 * property map. Once a timestamp is known, the query reads only rows updated after it. Rows whose
 * type is CustomLogger are also copied into a separate logger-level map. The newest updated_date
 * seen is remembered, so later reloads fetch only newer rows. Reloading never calls
 * notifyObservers itself. Construction registers a LoggerObserver.
 */
package com.solvavo.middleware.config;

import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.environment.impl.AbstractEnvironment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class maintains the list of observers and notifies them whenever a new
 * configuration is added or removed from database.
 * 
 *
 */
public class DBConfigSubject implements Subject {

	private static final Logger LOGGER = Logger.getLogger(DBConfigSubject.class);
	private static final String PROP_TYPE_LOG_LEVEL = "CustomLogger";
	/**
	 * Every property name read so far, mapped to its latest value. Entries are only added or
	 * overwritten, never removed.
	 */
	private final Map<String, String> propMap = new HashMap<String, String>();
	/**
	 * Properties whose type column equals CustomLogger, ignoring case. It is filled directly
	 * inside each query.
	 */
	private final Map<String, String> loggerLevelMap = new HashMap<String, String>();
	private List<Observer> observersList = new ArrayList<Observer>();
	/**
	 * Stays null until a reload returns rows, and while it is null each reload reads the whole
	 * table.
	 */
	private Timestamp lastUpdatedTime = null;
	private static DBConfigSubject instance = null;

	public DBConfigSubject() {
		// Every instance, including the one from getInstance, starts with a LoggerObserver
		// registered.
		registerObserver(new LoggerObserver());
	}

	public static DBConfigSubject getInstance() {
		if (null == instance)
			instance = new DBConfigSubject();
		return instance;
	}

	public void registerObserver(Observer e) {
		observersList.add(e);
	}

	public void removeObserver(Observer e) {
		observersList.remove(e);
	}

	public void notifyObservers(Map<String, Object> updatedMap) {
		// Observers are called in registration order, each with the same map.
		for (Observer e : observersList) {
			e.updateConfiguration(updatedMap);
		}
	}

	public String getPropValue(String key) {
		return propMap.get(key);
	}

	public Map<String, String> getPropMap() {
		return propMap;
	}
	
	public Map<String, String> getLoggerLevelMap() {
		return loggerLevelMap;
	}
	
	public Map<String, Object> reloadDatabaseProperties(EnvironmentConfigBean environmentConfigBean) {
		if (null != environmentConfigBean) {
			// Returns null when no bean is given. Otherwise it returns the rows changed since the
			// last reload, keyed by property name, with the timestamp marker removed.
			Map<String, Object> configMap = getUpdatedConfigPropsFromDatabase(environmentConfigBean, lastUpdatedTime);

			for (Map.Entry<String, Object> entry : configMap.entrySet()) {
				// The lastTimeStamp entry holds a Timestamp, not a String value, so it is kept out
				// of propMap.
				if (!"lastTimeStamp".equals(entry.getKey()))
					propMap.put(entry.getKey(), (String) entry.getValue());
			}

			// Update the latest timestamp.
			Object obj = configMap.get("lastTimeStamp");
			if (null != obj && obj instanceof Timestamp) {
				lastUpdatedTime = (Timestamp) obj;
				configMap.remove("lastTimeStamp");
			}
			return configMap;
		}
		return null;
	}

	public Map<String, Object> getUpdatedConfigPropsFromDatabase(EnvironmentConfigBean configBean,
			Timestamp lastTimestamp) {
		// This local map shadows the field of the same name. It holds only this query's rows plus
		// the timestamp marker.
		Map<String, Object> propMap = new HashMap<String, Object>();
		Connection connection = null;
		ResultSet rs = null;
		PreparedStatement statement = null;
        Timestamp updatedDate = null;
       
        try {
            connection = MiddlewareDbManager.getConnection(configBean.getDataSource());
            // Without a connection, an empty map is returned and the timestamp does not advance.
            if (connection != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("select * from ").append(configBean.getConfigurationTableName());
                // The filter is strictly greater than, so rows stamped exactly at the last seen
                // time are not read again.
                if (lastTimestamp != null) {
                    sb.append(" where updated_date > ? ");
                }
                // Ascending order leaves updatedDate holding the newest stamp after the loop. For
                // example, rows at 10:00 and 10:05 make 10:05 the next filter bound.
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
                    updatedDate = rs.getTimestamp("updated_date");
                    // A name that appears twice keeps the later row's value.
                    propMap.put(configPropName, configPropValue);
                    if(PROP_TYPE_LOG_LEVEL.equalsIgnoreCase(configPropType)) {
                    		loggerLevelMap.put(configPropName, configPropValue);
                    }
                }
                if (null != updatedDate) {
                    // keep last inserted properties timestamp...
                    propMap.put("lastTimeStamp", updatedDate);
                }
            }
        } catch (SQLException ex) {
            // The error is logged and not rethrown. The caller gets the rows read before the
            // failure, without the timestamp marker.
            LOGGER.error("Error while fetching the configuration details from database.", ex);
        } finally {
            Closer.closeAllQuietly(rs, statement, connection);
        }

        return propMap;
    }
}
