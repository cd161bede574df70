/*
 * Checks MWThrottle against a per-minute limit named totalRateLimit. A refused check surfaces as
 * ConnectorException with status 429, and both design-time and runtime limits are set through maps
 * keyed by that name. With the cluster flag, the limit is divided by the environment's node count.
 * Calls are counted per identifier, so one service over its limit does not block another.
 */
package com.solvavo.middleware.throttle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.testsupport.Fakes;

/** Throttling: an app's per-minute rate limit refuses the calls over it with 429; the cluster limit is split per node. */
public class MWThrottleTest {

    private static final String MESSAGE = "Total Rate Limit has been exceeded for service {0} at {1}.";

    /**
     * Passes only when check throws ConnectorException carrying 429; a check that returns normally
     * fails the test.
     */
    private static void assertRefused(MWThrottle throttle, String identifier) {
        try {
            throttle.check(identifier);
            fail(identifier + " should be refused");
        } catch (ConnectorException expected) {
            assertEquals(429, expected.getHttpStatusCode());
        }
    }

    @Test
    public void callsOverTheLimitAreRefused() throws Exception {
        MWThrottle throttle = new MWThrottle("totalRateLimit", false, MESSAGE);
        // Before any limit is set, a check is let through.
        throttle.check("shop");
        throttle.updateDesignTimeLimit(Collections.singletonMap("totalRateLimit", "2"));
        // With a limit of 2, the third orders call in the same minute is refused, while shop,
        // counted separately, still passes.
        throttle.check("orders");
        throttle.check("orders");
        assertRefused(throttle, "orders");
        throttle.check("shop");

        // shop has already made calls this minute, so with a runtime limit of 1 its next check is
        // refused, even though the design-time limit is 2.
        throttle.updateRuntimeLimit(Collections.singletonMap("totalRateLimit", "1"));
        assertRefused(throttle, "shop");
    }

    @Test
    public void clusterLimitIsSharedByTheNodes() throws Exception {
        Map<String, Object> twoNodes = new HashMap<>();
        // Answered with a boxed 2, which matches the int return of getNumberOfNodes.
        twoNodes.put("getNumberOfNodes", 2);
        MWThrottle throttle = new MWThrottle("totalRateLimit", true, MESSAGE, Fakes.of(Environment.class, twoNodes));
        // A cluster limit of 4 over 2 nodes leaves 2 calls per node, so the third orders call here
        // is refused.
        throttle.updateDesignTimeLimit(Collections.singletonMap("totalRateLimit", "4"));
        throttle.check("orders");
        throttle.check("orders");
        assertRefused(throttle, "orders");
    }
}
