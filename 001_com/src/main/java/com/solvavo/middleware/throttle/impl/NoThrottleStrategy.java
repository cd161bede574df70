/*
 * A strategy that lets every request through. Its check ignores both maps, changes nothing and
 * never throws, so it can stand wherever a strategy is required.
 */
package com.solvavo.middleware.throttle.impl;

import com.solvavo.middleware.throttle.ThrottleDetails;
import com.solvavo.middleware.throttle.ThrottleException;
import com.solvavo.middleware.throttle.ThrottleStrategy;

import java.util.Map;

public class NoThrottleStrategy implements ThrottleStrategy {

    @Override
    public void checkThrottled(Map<String, String> appConfigMap, Map<String, ThrottleDetails> throttleDetailsMap) throws ThrottleException {
    }

}
