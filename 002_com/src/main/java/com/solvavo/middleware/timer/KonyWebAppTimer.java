package com.solvavo.middleware.timer;

import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.utilities.TenantUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the Web App server side implementation of
 * {@link KonyTimer} to reload the properties in the cache at the end of every
 * timer interval
 */
public class KonyWebAppTimer extends AbstractKonyTimer {

    private static final Logger LOGGER = LogManager.getLogger(KonyWebAppTimer.class);

    public KonyWebAppTimer(EnvironmentConfigBean environmentConfigBean, WritableTenantEnvManager tenantEnvManager) {
        super(environmentConfigBean, tenantEnvManager);

    }

    /**
     * There is no need of environment being registered for Web App server side.
     */
    @Override
    public boolean isEnvironmentRegistered(EnvironmentConfigBean envConfigBean) throws Exception {
        // Always true, so registration checks never block this timer.
        return true;
    }

    @Override
    public void run() {
        try {
            LOGGER.trace("Starting the timer task {}", getTimerTaskName());
            TenantUtilities.reloadConfiguration();
        } catch (Exception e) {
            // Failure only logs a warning; the timer keeps its schedule and tries again next
            // period.
            LOGGER.warn("Unable to load the configuration from database", e);
        } finally {
            LOGGER.trace("End of the timer task {}", getTimerTaskName());
        }

    }

}
