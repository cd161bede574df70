/*
 * Contract for a rate check that throws ThrottleException when a limit is exceeded.
 */
package com.solvavo.middleware.throttle;

import java.util.Map;

public interface ThrottleStrategy {
    void checkThrottled(Map<String,String> appConfigMap, Map<String, ThrottleDetails> throttleDetails) throws ThrottleException;
}
