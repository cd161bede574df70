/*
 * Round-trips a service name and an operation name through generateHash and decodeHashAndSplit,
 * expecting both names back in order.
 */
package com.solvavo.middleware.utilities;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class FrontEndUrlUtilsTest {

    @Test
    public void hashOfServiceAndOperationSplitsBackIntoBoth() {
        String hash = FrontEndUrlUtils.generateHash("OrderService", "getOrders");
        assertArrayEquals(new String[] { "OrderService", "getOrders" }, FrontEndUrlUtils.decodeHashAndSplit(hash));
    }
}
