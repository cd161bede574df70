/*
 * Timer for web apps. It reports every environment as registered, and on each run it only reloads
 * configuration through TenantUtilities. Any exception from that reload is logged as a warning and
 * never leaves run.
 */
package com.solvavo.middleware.timer;

import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.utilities.TenantUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KonyWebAppTimer extends AbstractKonyTimer {
    
    private static final Logger LOGGER = LogManager.getLogger(KonyWebAppTimer.class);

    public KonyWebAppTimer(EnvironmentConfigBean environmentConfigBean,
            WritableTenantEnvManager<AppCache> tenantEnvManager) {
        super(environmentConfigBean, tenantEnvManager);
    }

    @Override
    public boolean isEnvironmentRegistered(EnvironmentConfigBean envConfigBean) throws Exception {
        // The answer is always true and does not depend on the bean passed in.
        return true;
    }

    @Override
    public void run() {
        try {
            LOGGER.trace("Starting the timer task {}", timerTaskName);
            // A failure here is caught below, so the end-of-task trace in finally is still
            // written.
            TenantUtilities.reloadConfiguration();
        } catch (Exception e) {
            LOGGER.warn("Unable to load the configuration from database", e);
        } finally {
            LOGGER.trace("End of the timer task {}", timerTaskName);
        }
    }
}
