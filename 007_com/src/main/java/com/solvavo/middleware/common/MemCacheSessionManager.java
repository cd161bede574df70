/*
 * Configures and creates the memcache-backed session manager. A static block fills the inherited
 * nodeNum and https_port once per class load. Outside cloud mode, each is looked up in JNDI under
 * java:comp/env, then in system properties, then given a default. Cloud mode forces node 1 and
 * port 443. The block also reads the session expiry from memcache.expiry, and getInstance lazily
 * builds one manager whose cacheWrapper is the MemCacheWrapper instance.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.cache.MemCacheWrapper;
import com.solvavo.middleware.utilities.ConfigUtility;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.lang.math.NumberUtils;

public class MemCacheSessionManager extends AbstractCacheSessionManager {

    private static final org.apache.log4j.Logger LOGGER = org.apache.log4j.Logger.getLogger(AbstractCacheSessionManager.class);

    static {
        if (!MiddlewareValidationListener.isCloudSupport()) {
            // A nodeNum already holding a non-blank value is kept and no lookup is made.
            if (nodeNum == null || nodeNum.trim().length() == 0) {
                try {
                    InitialContext ic = MiddlewareValidationListener.getInitialContext();
                    Context ctx = ((Context) ic.lookup("java:comp/env"));

                    // A value found in JNDI is used as is; only the system property fallback is
                    // trimmed.
                    nodeNum = (String)(String) ctx.lookup("node.no");
                } catch (NamingException nex) {
                    LOGGER.error("Unable to find jndi entry  for node.no, looking for the "
                            + "same in System.properties.", nex);
                    nodeNum = System.getProperty("node.no");

                    if (nodeNum == null) {
                        nodeNum = "1";
                        LOGGER.error("[NOT AN ERROR just for INFO] : The property value for node.no has found neither in environment nor in system properties, "
                                + "so defaulting it to 1.");
                    } else {

                        nodeNum = nodeNum.trim();
                        LOGGER.error("[NOT AN ERROR just for INFO] : The property value for node.no in system properties, "
                                + "so defaulting to the system property value");

                    }
                }
            }
        }

        if (!MiddlewareValidationListener.isCloudSupport()) {
            // Zero means unset, so any non-zero port already present is kept.
            if (https_port == 0) {
                try {
                    InitialContext ic = MiddlewareValidationListener.getInitialContext();
                    Context ctx = ((Context) ic.lookup("java:comp/env"));

                    https_port = (Integer)(Integer) ctx.lookup("sechtno");
                } catch (NamingException nex) {
                    LOGGER.error("Unable to find jndi entry  for sechtno, looking for the "
                            + "same in System.properties.", nex);

                    String httpPort = System.getProperty("sechtno");
                    if (httpPort != null && httpPort.trim().length() > 0) {
                        // A non-numeric sechtno property throws NumberFormatException here; it is
                        // not caught, so it fails class initialization.
                        https_port = (new Integer(httpPort.trim()));
                        LOGGER.error("[NOT AN ERROR just for INFO] : The property value for sechtno in system properties, "
                                + "so the value is " + https_port);
                    }
                    // This also covers a blank property or a value of 0, both of which end with
                    // port 443.
                    if (https_port == 0) {
                        LOGGER.error("The property value for sechtno has found neither in environment nor in system properties, "
                                + "so defaulting it to 443.");
                        https_port = 443;
                    }

                }

            }
        }

        // Cloud mode overrides both values whatever the earlier steps set.
        if (MiddlewareValidationListener.isCloudSupport()) {
            nodeNum = "1";
            https_port = 443;
        }

        // A missing or non-numeric memcache.expiry keeps the current SESSION_EXIRY_SEC, because
        // NumberUtils.toInt returns the fallback when parsing fails.
        SESSION_EXIRY_SEC = NumberUtils.toInt(
                ConfigUtility.getProperty("memcache.expiry"), SESSION_EXIRY_SEC);

    }

    /**
     * A failed MemCacheWrapper creation is only logged, so a manager is still created without a
     * new cacheWrapper.
     */
    private MemCacheSessionManager() {
        try{
            cacheWrapper = MemCacheWrapper.getInstance();
        }
        catch(Exception ex){
            LOGGER.error("Unable to create MemCacheWrapper", ex);
        }
    }

    public static BaseSessionManager getInstance() {
        // sessionManager is inherited, so if it is already set this returns that instance without
        // creating a MemCacheSessionManager.
        if (sessionManager == null) { // Only instantiates the class if required
            sessionManager = new MemCacheSessionManager();
        }
        return sessionManager;
    }

}
