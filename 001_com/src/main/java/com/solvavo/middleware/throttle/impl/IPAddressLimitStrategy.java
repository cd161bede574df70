/*
 * Limits requests per client address within a window. The window's ThrottleDetails is kept under
 * the IP_LIMIT key of the shared details map. When that entry is missing, or the current time is
 * past its end, it is replaced by a fresh one built from "rateLimitPerIP". Each call then adds one
 * to the count for the address in "REMOTEADDRESS" and writes the details back. It throws
 * ThrottleException once that address's count goes over the limit.
 */
package com.solvavo.middleware.throttle.impl;

import com.solvavo.middleware.throttle.ThrottleConstants;
import com.solvavo.middleware.throttle.ThrottleDetails;
import com.solvavo.middleware.throttle.ThrottleException;
import com.solvavo.middleware.throttle.ThrottleStrategy;
import com.solvavo.middleware.throttle.ThrottleUtil;

import java.util.Map;

import org.apache.log4j.Logger;

public class IPAddressLimitStrategy implements ThrottleStrategy {
    private static final Logger LOGGER = Logger.getLogger(IPAddressLimitStrategy.class);
    
    @Override
    public void checkThrottled(Map<String, String> appConfigMap, Map<String, ThrottleDetails> throttleDetailMap) throws ThrottleException    {
        LOGGER.debug("Inside IPAddressLimit Strategy");
        String remoteIPAddress = appConfigMap.get("REMOTEADDRESS");
        long currentTimeMillis = System.currentTimeMillis();
        String uniqueKey = ThrottleConstants.ThrottleType.IP_LIMIT.toString();
        
        ThrottleDetails details = throttleDetailMap.get(uniqueKey);    
        if( details == null || (currentTimeMillis > details.getEndTime()) ) {
            String ipRateLimit = appConfigMap.get("rateLimitPerIP");
	        details = ThrottleUtil.createThrottleDetails(ipRateLimit, false);
        }
        
        details.incrementIPAddressCount(remoteIPAddress);
        int requestLimit = details.getRequestLimit();

        throttleDetailMap.put(uniqueKey, details);
        // The check runs after the increment and the put, so a rejected request still counts. With
        // a limit of 5, the sixth call from one address in a window throws, and so does every
        // later call until the window ends.
        if(details.getIPAddressCount(remoteIPAddress) > requestLimit){
    	  String errorMsg = "Per IP Rate Limit allowed is " +requestLimit+" request per min. It exceeded for the "+remoteIPAddress+" address between " +ThrottleUtil.getDateString(details.getStartTime())+" - "+ThrottleUtil.getDateString(details.getEndTime())+".";
    	  LOGGER.error(errorMsg);
          throw new ThrottleException(errorMsg);          
        }
    }}
