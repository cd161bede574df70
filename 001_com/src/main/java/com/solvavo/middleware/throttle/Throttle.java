/*
 * Checks a service request against its rate limits before it proceeds. The caller's remote address
 * is written into the shared config map, a strategy is chosen from that map, and the app's
 * "totalRateLimit" and "rateLimitPerIP" settings are copied in through ThrottleUtil. The strategy
 * then runs against the app metadata's throttle-details map. A ThrottleException from any of these
 * steps is rethrown as a ConnectorException.
 */
package com.solvavo.middleware.throttle;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.Map;

import org.apache.log4j.Logger;

public final class Throttle {
    private static final Logger LOGGER = Logger.getLogger(Throttle.class);
    
    private Throttle(){}
    
    public static void checkThrottled(Service service, DataControllerRequest request, Map<String, String> configParams) throws ConnectorException
    {
        try
        {
        	// configParams is changed in place, so it must be a mutable map; "REMOTEADDRESS" is
        	// the key IPAddressLimitStrategy reads to count per address.
        	configParams.put("REMOTEADDRESS", ThrottleUtil.getRemoteAddress(request));
            ThrottleStrategy throttleStrategy = ThrottleManagerFactory.getThrottleManager(configParams);
            LOGGER.debug("ThrottleStrategy for service " + service.getId() + " is : " + throttleStrategy);
            
            ApplicationMetadata appMetadata = MiddlewareUtils.getServiceMetadata(service).getAppMetadata();
            Map<String, ThrottleDetails> throttleDetails = appMetadata.getThrottleDetailsMap();
            
            ThrottleUtil.setThrottlePropertyFromAppMeta(configParams, appMetadata, "totalRateLimit");
            ThrottleUtil.setThrottlePropertyFromAppMeta(configParams, appMetadata, "rateLimitPerIP");
            // The strategies store their window counters back into this details map, which is how
            // the counts carry from one request to the next.
            throttleStrategy.checkThrottled(configParams, throttleDetails);
        }
        catch(ThrottleException se)
        {
			MiddlewareUtils.maskTrace(se.getMessage(),se);
            // The error code, HTTP status and message of the throttle failure are kept on the
            // ConnectorException.
            throw new ConnectorException("", se.getErrorCode(), se.getHttpStatusCode(), se.getMessage());
        }
    }
}
