/*
 * Applies one total request limit per window, shared by all callers. The ThrottleDetails under the
 * REQUEST_LIMIT key is replaced by a fresh one, built from "totalRateLimit", when it is missing or
 * has expired. Its count is then increased and stored back before being compared with the limit.
 */
package com.solvavo.middleware.throttle.impl;

import com.solvavo.middleware.throttle.ThrottleConstants;
import com.solvavo.middleware.throttle.ThrottleDetails;
import com.solvavo.middleware.throttle.ThrottleException;
import com.solvavo.middleware.throttle.ThrottleStrategy;
import com.solvavo.middleware.throttle.ThrottleUtil;

import java.util.Map;

import org.apache.log4j.Logger;

public class RequestLimitStrategy implements ThrottleStrategy {

    private static final Logger LOGGER = Logger.getLogger(RequestLimitStrategy.class);
	
    @Override
    public void checkThrottled(Map<String, String> appConfigMap, Map<String, ThrottleDetails> throttleDetailMap) throws ThrottleException  {
        LOGGER.debug("Inside RequestLimit Strategy");
        
        long currentTimeMillis = System.currentTimeMillis();
        String uniqueKey = ThrottleConstants.ThrottleType.REQUEST_LIMIT.toString();
        ThrottleDetails details = throttleDetailMap.get(uniqueKey);
        
        // A window is reused while the current time is not past its end time, so a request at
        // exactly the end instant still falls in the old window.
        if( details == null || (currentTimeMillis > details.getEndTime()) ) {
	        details = ThrottleUtil.createThrottleDetails(appConfigMap.get("totalRateLimit"), true);
        }
        
        details.incrementRequestCount();
        throttleDetailMap.put(uniqueKey, details);
        
        int requestLimit = details.getRequestLimit();
        // With a limit of 100, the 101st call in a window throws. The count stays increased, so
        // every later call in that window also fails.
        if(details.getRequestCount() > requestLimit)
        {
        	String errorMsg = "Total Rate Limit allowed is " +requestLimit+" request per min. It exceeded between " +ThrottleUtil.getDateString(details.getStartTime())+" - "+ThrottleUtil.getDateString(details.getEndTime())+".";
        	LOGGER.error(errorMsg);
            throw new ThrottleException(errorMsg);
        }
    }
}
