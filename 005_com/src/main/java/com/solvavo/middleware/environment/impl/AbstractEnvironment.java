/*
 * Base environment that keeps a string map of configuration values, copies every application
 * returned by the registry reader into the cache from the app factory, and reads changed rows from
 * a configuration table. Subclasses fill the map and override the property-based getters. The
 * database read gets its connection from the data source of an EnvironmentConfigBean, so a bean
 * must be set first, usually through the one-argument constructor.
 */
package com.solvavo.middleware.environment.impl;

import com.solvavo.middleware.cache.IKonyCache;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AbstractEnvironment implements Environment  {
	
	private static Logger logger = Logger.getLogger(AbstractEnvironment.class);
	/**
	 * Starts empty and mutable; subclasses fill it in their constructors, and setConfigProps
	 * replaces the whole map rather than merging into it.
	 */
	private Map<String, String> configProps = new HashMap<String, String>();
	protected static final String MIDDLEWARE_HOME = "middleware.home";
	public static final int GATEWAY_CACHE_CAPACITY_DEFAULT_VALUE = 2000;
	/**
	 * Key looked up through ConfigUtility; isMemCacheEnabled reports whether ConfigUtility has
	 * this key at all.
	 */
	protected String MEMCACHE_CLUSTER = "memcache.cluster";
	protected String KONYCENTRAL_DS = "konycentral.datasource";
	protected String HEALTH_CHECK_CACHE_DURATION = "HEALTHCHECK.CACHE.DURATION";
	private EnvironmentConfigBean envConfigBean;
    //TABLE NAME AND PROPERTIES DECLARATION
    protected String CONFIG_TABLE = "mobilefabric_configuration"; 
    protected String CONFIG_PROP_NAME = "prop_name";
    protected String CONFIG_PROP_VALUE = "prop_value";
    

		
	@Override
	public Map<String, String> getConfigProps() {
		return configProps;
	}


	public void setConfigProps(Map<String, String> configProps) {
		this.configProps = configProps;
	}
	public AbstractEnvironment(){
		
	}

	public AbstractEnvironment( EnvironmentConfigBean configBean){
		this();
		setEnvConfigBean(configBean);
		
	}

	@Override
	public boolean loadAllApplicationsToCache() {
		MiddlewareUtils.logDebug(logger,"Fetching the Apps from Registry and loading to cache");
		Map<String, Application> allApps = null;
		IKonyCache cache = KonyAppFactory.getKonyCacheInstance();		
		// Any failure, including a null map from getAllApplicationsFromRegistry making the loop
		// throw, becomes a logged message and a false result; entries already put stay in the
		// cache.
		try {
			allApps = getAllApplicationsFromRegistry();
			for (String appName : allApps.keySet()) {
				cache.put(appName, allApps.get(appName));
			}			
		} catch (Exception e) {	
			String errorCode = "14022";
			String errorMessage = AppRegistryException.getErrorMessage(errorCode);			
			MiddlewareUtils.logError(logger,errorMessage);
			return false;
		}
		return true;
	}

	
	@Override	
	public  Map<String, Application> getAllApplicationsFromRegistry() {
		MiddlewareUtils.logDebug(logger,"Fetching the Apps from Registry");
		try {
			// Errors from the registry reader are logged with their cause and turned into a null
			// return, so callers must handle null.
			return IKonyAppRegistryRead.InstanceManager.getInstance().getApplicationsFromRegistry();
		} catch (Exception e) {
			String errorCode = "14022";
			String errorMessage = AppRegistryException.getErrorMessage(errorCode);			
			MiddlewareUtils.logError(logger,errorMessage,e);
		}
		return null;
	}


@Override
public String getMemcacheCluster() {
	return ConfigUtility.getProperty(MEMCACHE_CLUSTER);
}

@Override
public String getKonyCentralDataSource() {
	return ConfigUtility.getProperty(KONYCENTRAL_DS);
}

public EnvironmentConfigBean getEnvConfigBean() {
	
	return envConfigBean;
}

public void setEnvConfigBean(EnvironmentConfigBean envConfigBean) {
	
	
	this.envConfigBean = envConfigBean;
}
@Override
public boolean isMemCacheEnabled() {
	return ConfigUtility.hasProperty(MEMCACHE_CLUSTER);
}

public Map<String,Object> getUpdatedConfigPropsFromDatabase(Timestamp lastTimestamp) {
	Map<String,Object> propMap=new HashMap<String, Object>();
	MiddlewareUtils.logDebug(logger, "Fetching the Configuaration Details from Database");
	Connection conn = null;
	ResultSet rs = null;
	PreparedStatement statement=null;
	Timestamp updatedDate=null;
			
	try {
	conn=MiddlewareDbManager.getConnection(getEnvConfigBean().getDataSource());
	StringBuilder sb=new StringBuilder();
	// With no timestamp every row is read; with one, only strictly newer rows are read, so a row
	// stamped exactly at the passed time is not returned again.
	sb.append("select * from ").append(CONFIG_TABLE);
	
		if(lastTimestamp!=null){
			sb.append(" where updated_date > ? ");
		}
		// Ascending order lets later rows overwrite earlier ones with the same prop_name and
		// leaves the newest timestamp in updatedDate; for example, rows (a=1, t1) then (a=2, t2)
		// give a=2 and lastTimeStamp t2.
		sb.append(" order by updated_date asc");
	
	
	statement=conn.prepareStatement(sb.toString());
	if(lastTimestamp!=null){
		statement.setTimestamp(1, lastTimestamp);
	}
	
	rs = statement.executeQuery();
	while (rs.next()) {
		String configPropName = rs.getString(CONFIG_PROP_NAME);
		String configPropValue = rs.getString(CONFIG_PROP_VALUE);
		updatedDate = rs.getTimestamp("updated_date");
		propMap.put(configPropName, configPropValue);
	}
	// The newest timestamp is stored under lastTimeStamp so a caller can pass it back for the next
	// incremental read; when no rows come back, the key is absent.
	if(updatedDate!=null){
		propMap.put("lastTimeStamp", updatedDate);
	}
	} catch (SQLException e) {
		MiddlewareUtils.logError(logger, "Error Fetching the Configuration Details from Database:"+e.getMessage());
	} finally {
		MiddlewareDbManager.close(rs, statement, conn);
	}
	return propMap;
}



}
