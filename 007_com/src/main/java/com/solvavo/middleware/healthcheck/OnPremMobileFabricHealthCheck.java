/*
 * Runs the on-premises health checks, each appending one AppHealthCheckBean to the list from
 * getHealthCheckBeanList(). The reports DB is checked only for admins, the admin DB always,
 * memcache only when enabled, and the reporting topic unless ignoreQueue is set. When metrics
 * logging is on, the topic check pushes a test message through the environment's QueueService.
 * getInstanceList always yields an empty list.
 */
package com.solvavo.middleware.healthcheck;

import com.solvavo.middleware.connectors.logservice.QueueService;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class OnPremMobileFabricHealthCheck extends AbstractAppHealthCheck
{
    private static final Logger LOGGER = Logger.getLogger(OnPremMobileFabricHealthCheck.class);

    private AppHealthCheckBean healthCheckObj = null;

    @Override
    public void getHealthCheckStatus(boolean isAdmin, boolean ignoreQueue)
    {

        if(isAdmin)
        {
            validateAccessToJNDIDataSource(getReportsJNDIName(), "Access to Reports DB",
                    "Reports Data Source");
        }

        validateAccessToJNDIDataSource(getAdminJNDIName(), "Access to Admin DB",
                "Admin Data Source");

        if(isMemCacheEnabled())
        {
            validateMemcacheCluster(isAdmin);
        }

        if(!ignoreQueue)
        {
            validateTopic(isAdmin);
        }
    }

    /**
     * If metrics.logging equals "true" in any letter case, the probe runs. It passes when
     * pushMessage returns true and fails on false or on any exception. A null or any other value
     * records DISABLED. One bean is appended in every case.
     */
    void validateTopic(boolean isAdmin)
    {
        healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage("Access to Reporting Queue");
        String metricsLogging = getPropertyFromConfig("metrics.logging");
        if(metricsLogging != null && metricsLogging.equalsIgnoreCase("true"))
        {
            try
            {
                QueueService queueService = getEnvironment().getQueueService();
                if(queueService.pushMessage(testMsgForQueue()))
                {
                    LOGGER.info("SUCCESSFUL : Access to Reporting Topic is validated ");
                    healthCheckObj.setHealthStatus("PASSED");
                }
                else
                {
                    LOGGER.info("ERROR : Unable to Validate the Reporting Topic ");
                    healthCheckObj.setHealthStatus("FAILED");
                }
            } catch (Exception ex)
            {
                LOGGER.error("ERROR:: while queue url look up", ex);
                healthCheckObj.setHealthStatus("FAILED");
            }
        }
        else
        {
            healthCheckObj.setHealthStatus("DISABLED");
        }
        getHealthCheckBeanList().add(healthCheckObj);
    }

    protected String getPropertyFromConfig(String key)
    {
        return ConfigUtility.getProperty(key, "true");
    }

    @Override
    protected Environment getEnvironment()
    {
        return EnvironmentFactory.getEnvironment();
    }

    @Override
    public void getIndividualHealthCheckStatus(boolean isAdmin, boolean ignoreQueue)
    {
        // Only memcache is checked here, and when memcache is disabled nothing is appended.
        if(isMemCacheEnabled())
        {
            validateMemcacheCluster(isAdmin);
        }
    }

    @Override
    protected List<String> getInstanceList()
    {
        // Returns a new empty list on each call, so on-premises runs report no instances.
        List<String> list = new ArrayList<String>();
        return list;
    }

}
