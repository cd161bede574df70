/*
 * Combines several ThrottleStrategy checks into one and runs them in the order they were added.
 * The first one that throws stops the loop, so later strategies do not count that request at all.
 */
package com.solvavo.middleware.throttle.impl;

import com.solvavo.middleware.throttle.ThrottleDetails;
import com.solvavo.middleware.throttle.ThrottleException;
import com.solvavo.middleware.throttle.ThrottleStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CompositeThrottleStrategy implements ThrottleStrategy {

    private final List<ThrottleStrategy> strategyList = new ArrayList<ThrottleStrategy>();
    @Override
    public void checkThrottled(Map<String, String> appConfigMap, Map<String, ThrottleDetails> throttleDetailsMap) throws ThrottleException {
        // If no strategies have been added, the check passes.
        for(ThrottleStrategy strategy : strategyList)
        {
            strategy.checkThrottled(appConfigMap, throttleDetailsMap);
        }
    }

	public void addStrategy(ThrottleStrategy strategy) {
		strategyList.add(strategy);
	}
}
