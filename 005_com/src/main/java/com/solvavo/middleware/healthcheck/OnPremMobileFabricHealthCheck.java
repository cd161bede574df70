/*
 * Runs the on-premises health checks: access to the reports and admin JNDI data sources, the
 * memcache cluster when the environment enables it, and a push to the reporting queue. Each check
 * appends one bean to the inherited list, in that order. The JNDI names come from server console
 * properties, and the metrics.logging property decides whether the queue is probed or reported as
 * DISABLED. The individual run covers only memcache, and the instance list is always empty.
 */
package com.solvavo.middleware.healthcheck;

import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class OnPremMobileFabricHealthCheck extends AbstractAppHealthCheck {

	private static final Logger logger = Logger.getLogger(OnPremMobileFabricHealthCheck.class);
	private AppHealthCheckBean healthCheckObj = null;

	@Override
	public void getHealthCheckStatus(boolean isAdmin){
		// Validate if JNDI datasource for reports DB is available
		validateAccessToJNDIDataSource(ConfigUtility.getServerConsoleProperty("reportsdb.jndi.name"),
				"Access to Reports DB", "Reports Data Source");
		// Validate if JNDI datasource for admin DB is available
		validateAccessToJNDIDataSource(ConfigUtility.getServerConsoleProperty("admindb.jndi.name"),
				"Access to Admin DB", "Admin Data Source");
		if(EnvironmentFactory.getEnvironment().isMemCacheEnabled()){
			validateMemcacheCluster(isAdmin);
		}
		

		validateTopic(isAdmin);

	}

	/**
	 * PASSED only when pushMessage returns true; false or any exception gives FAILED.
	 */
	private void validateTopic(boolean isAdmin) {

		healthCheckObj = new AppHealthCheckBean();
		healthCheckObj.setHealthMessage("Access to Reporting Queue");
		// Defaults to "true", so a missing property still probes the queue; any value other than
		// true, ignoring case, yields DISABLED without sending anything.
		String metricsLogging = ConfigUtility.getProperty("metrics.logging", "true");
		if (metricsLogging != null && metricsLogging.equalsIgnoreCase("true")) {
			try {
				boolean validate = EnvironmentFactory.getEnvironment().getQueueService().pushMessage("Sample Testing Message");
				if (validate) {
					MiddlewareUtils.logInfo(logger, "SUCCESSFUL : Access to Reporting Topic is validated ");
					healthCheckObj.setHealthStatus("PASSED");
				} else {
					MiddlewareUtils.logInfo(logger, "ERROR : Unable to Validate the Reporting Topic ");
					healthCheckObj.setHealthStatus("FAILED");
				}

			} catch (Exception ex) {
				MiddlewareUtils.logError(logger, "ERROR:: while queue url look up", ex);
				healthCheckObj.setHealthStatus("FAILED");
			}
		} else {
			healthCheckObj.setHealthStatus("DISABLED");
		}

		getHealthCheckBeanList().add(healthCheckObj);

	}

	/**
	 * DS is a JNDI name passed unchanged to validateDSConnection. A blank name fails with a status
	 * built from dataSourceType, for example "FAILED : Reports Data Source CONNECTION STRING
	 * Missed". The local bean hides the healthCheckObj field.
	 */
	private void validateAccessToJNDIDataSource(String DS, String msg, String dataSourceType){ 
		AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
		String jdbcDeviceDBConnectionString = DS;
		healthCheckObj = new AppHealthCheckBean();
		healthCheckObj.setHealthMessage(msg);
		try{
	    	 
			if (StringUtils.isBlank(jdbcDeviceDBConnectionString)) {
				MiddlewareUtils.logError(logger,"FATAL ERROR : JDBC DeviceDB Connection String is not specified. Please provide konycentral.datasource property in middleware.properties");
				healthCheckObj.setHealthStatus("FAILED : " + dataSourceType + " CONNECTION STRING Missed");
				getHealthCheckBeanList().add(healthCheckObj);
				return ;
			
	 		}
		 
			MiddlewareUtils.logDebug(logger, "SUCCESSFUL : JDBC " + dataSourceType + " Connection String is : " + jdbcDeviceDBConnectionString);				
				String status = validateDSConnection(jdbcDeviceDBConnectionString, msg);
				healthCheckObj.setHealthStatus(status);
				
		} catch (Exception e) { 
			healthCheckObj.setHealthStatus("FAILED While validating DB connection");
			MiddlewareUtils.logError(logger,"Error while validating middleware.properties", e); 
		}
		getHealthCheckBeanList().add(healthCheckObj);
	}

	
	@Override
	public void getIndividualHealthCheckStatus(boolean isAdmin) {
		if (EnvironmentFactory.getEnvironment().isMemCacheEnabled()) {
			validateMemcacheCluster(isAdmin);
		}
		
	}

	@Override
	protected List<String> getInstanceList() {
		ArrayList<String> list = new ArrayList<String>(); 
		return list;
	}

}
