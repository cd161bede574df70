/*
 * Builds the memcache-backed session manager as a lazily created singleton kept in the inherited
 * sessionManager field. A static initializer runs once at class load and fills the inherited
 * nodeNum, https_port and SESSION_EXPIRY_SEC before any instance exists. Outside cloud mode it
 * reads node and port from JNDI, then system properties, then fixed defaults; in cloud mode it
 * pins them. The private constructor then attaches the memcache wrapper that the inherited session
 * logic works through.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.cache.MemCacheWrapper;
import com.solvavo.middleware.cache.MemcacheProperties;
import com.solvavo.middleware.environment.MiddlewareDbManager;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class extends {@link AbstractCacheSessionManager} and forms the base
 * class for implementing Session Manager by using memcache.
 */
public class MemCacheSessionManager extends AbstractCacheSessionManager {

	private static final Logger LOGGER = Logger.getLogger(AbstractCacheSessionManager.class);

	static {
       // nodeNum is filled only when nothing has set it yet, in the order JNDI java:comp/env
       // node.no, then the node.no system property, then "1".
       if (!MiddlewareValidationListener.isCloudSupport()) {
		   if (StringUtils.isBlank(nodeNum)) {
				try {
					InitialContext ic = MiddlewareDbManager.getInitialContext();
					Context ctx = (Context) ic.lookup("java:comp/env");
					nodeNum = (String) ctx.lookup("node.no");
				} catch (NamingException nex) {
				    LOGGER
						    .error(
								    "Unable to find jndi entry  for node.no, looking for the same in System.properties.",
								    nex);
					// Reached only when the JNDI lookup throws NamingException; the system
					// property is trimmed before use.
					nodeNum = System.getProperty("node.no");
					if (nodeNum == null) {
						nodeNum = "1";
						LOGGER
								.error("[NOT AN ERROR just for INFO] : The property value "
										+ "for node.no has found neither in environment nor in system properties,"
										+ " so defaulting it to 1.");
					} else {
						nodeNum = nodeNum.trim();
						LOGGER
								.error("[NOT AN ERROR just for INFO] : The property value "
										+ "for node.no in system properties, so defaulting to the system property value");
					}
				} 
			}
		}

        if (!MiddlewareValidationListener.isCloudSupport()) {
		    // A port of 0 means unset. A JNDI hit is cast to Integer; on lookup failure the
		    // sechtno system property is parsed, and a blank or absent value leaves 0 for the
		    // check below.
		    if (https_port == 0) {
			    try {
					InitialContext ic = MiddlewareDbManager.getInitialContext();
					Context ctx = (Context) ic.lookup("java:comp/env");
					https_port = (Integer) ctx.lookup("sechtno");
				} catch (NamingException nex) {
				    LOGGER
						    .error(
								    "Unable to find jndi entry  for sechtno, looking for the same in System.properties.",
								    nex);
					String httpPort = System.getProperty("sechtno");
					if (StringUtils.isNotBlank(httpPort)) {
						https_port = Integer.valueOf(httpPort.trim())
								.intValue();
						LOGGER
								.error("[NOT AN ERROR just for INFO] : The property value "
										+ "for sechtno in system properties, so the value is "
										+ https_port);
				}
					// Still 0 after both sources, so the port falls back to 443.
					if (https_port == 0) {
						LOGGER.error("The property value for sechtno has found neither "
								+ "in environment nor in system properties, so defaulting it to 443.");
						https_port = 443;
					}
				}
		    }
		}
        
        // Cloud mode skips both lookups and always ends with node "1" and port 443.
        if(MiddlewareValidationListener.isCloudSupport()){
        	nodeNum = "1";
        	https_port = 443;
        }

    // The expiry is read from memcache configuration whether or not cloud mode is on.
    SESSION_EXPIRY_SEC = MemcacheProperties.EXPIRY_TIME.getFromConfig();
    }

    private MemCacheSessionManager()
    {
        try {
            // A failed wrapper creation is only logged; cacheWrapper is not assigned and the
            // instance is still built.
            cacheWrapper = MemCacheWrapper.getInstance();
        } catch (java.io.IOException ex) {
            LOGGER.error("Unable to create MemCacheWrapper", ex);
        }
    }

	/**
	 * Gets the instance.
	 * <p>
	 * Uses {@link AbstractCacheSessionManager#sessionManager sessionManager}
	 * for the singleton usage.
	 * @return the instance
	 */
    public static BaseSessionManager getInstance() 
    {
    	// Returns whatever the inherited field already holds; only a call that finds it null
    	// constructs a new instance.
    	if(sessionManager==null){
    		sessionManager = new MemCacheSessionManager();
    	}
        return sessionManager;
    }
}
