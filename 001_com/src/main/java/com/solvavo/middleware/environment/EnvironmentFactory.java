/*
 * Keeps one process-wide Environment in a static field and builds it lazily by reflection from an
 * EnvironmentConfigBean. The implementation class is chosen from system properties first, then
 * from a database registration check. Build failures are only logged and leave the field as it
 * was, so getEnvironmentInstance may return null. reloadEnvironment clears the field and rebuilds
 * it.
 */
package com.solvavo.middleware.environment;

import com.wellato.middleware.dbcommons.DAOFactory;
import com.wellato.middleware.dbcommons.dao.EnvironmentDao;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;

public class EnvironmentFactory {

    /**
     * Null until a build succeeds or setEnvironment is called; getEnvironment returns it as is.
     */
    private static Environment environment = null;

    private static final Logger LOGGER  = Logger.getLogger(EnvironmentFactory.class);

    public static Environment getEnvironment() {
        return environment;
    }

    public static void setEnvironment(Environment environment) {
        EnvironmentFactory.environment = environment;
    }

    /**
     * Once an environment is set, it is returned unchanged and configBean is ignored.
     */
    public static Environment getEnvironmentInstance(final EnvironmentConfigBean configBean) {
        try {
            if (EnvironmentFactory.getEnvironment() == null) {
                LOGGER.debug("Loading configuration details from database in initialization");
                // Cloud mode applies when CLOUD_MODE parses as true, ignoring case, or when
                // STORAGE_TYPE equals "S3" ignoring case; e.g. STORAGE_TYPE=s3 picks the Amazon
                // class with no database check.
                boolean cloudMode = (Boolean.valueOf(System.getProperty("CLOUD_MODE"))) ||
                        "S3".equalsIgnoreCase(System.getProperty("STORAGE_TYPE"));

                String envClassName = "com.solvavo.middleware.environment.impl.OnPremiseMobileFabricEnvironment";

                if (cloudMode) {
                    LOGGER.debug("Environment instance is AmazonS3Environment");                	
                    envClassName = "com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment";
                } else if(!((EnvironmentDao) DAOFactory.getDAO(EnvironmentDao.class)).isEnvironmentRegistered(configBean)){
                    LOGGER.debug("Enviornment instance is Default Environment");
                    envClassName = "com.solvavo.middleware.environment.impl.DefaultEnvironment";
                }                

                LOGGER.debug(String.format("Environment instance class name : %s", envClassName));

                final Class<?> cl = Class.forName(envClassName);
                // The chosen class must have a public constructor that takes an
                // EnvironmentConfigBean.
                final Constructor<?> cons = cl.getConstructor(EnvironmentConfigBean.class);

                EnvironmentFactory.setEnvironment((Environment)cons.newInstance(configBean));
            }
        } catch (final Exception e) {
            // A missing class, a missing constructor, a database error or a constructor failure
            // all end here, so the field stays null and the caller gets null.
            LOGGER.error("Caught Error Instantiating the Environment", e);
        }
        return EnvironmentFactory.getEnvironment();
    }

    public static Environment reloadEnvironment(EnvironmentConfigBean configBean) {
        // Clearing first forces a fresh build with the new bean; if that build fails, the
        // previous environment is restored.
        final Environment previous = EnvironmentFactory.getEnvironment();
        EnvironmentFactory.setEnvironment(null);
        final Environment reloaded = EnvironmentFactory.getEnvironmentInstance(configBean);
        if (reloaded == null) {
            EnvironmentFactory.setEnvironment(previous);
            return previous;
        }
        return reloaded;
    }
}
