/*
 * Checks that FrontendResourceIdentifier maps a service, URL template, verb and version to an
 * operation, with changes made through a builder that yields a new identifier. The fake app cache
 * captures whatever is handed to initializeFrontendResourceTracer, so the test can see that build
 * publishes its result. Removing a version through a builder of the built identifier must leave
 * that identifier as it was.
 */
package com.solvavo.middleware.frontendurls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.junit.Test;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.testsupport.Fakes;

/** Frontend-URL resolution: a REST URL and verb of a service version lead to its operation. */
public class FrontendResourceIdentifierTest {

    /**
     * A one-element array lets the lambda, which may capture only effectively final variables,
     * store the published identifier.
     */
    private final FrontendResourceIdentifier[] published = new FrontendResourceIdentifier[1];

    private FrontendResourceIdentifier empty() {
        Map<String, Object> cache = new HashMap<>();
        cache.put("initializeFrontendResourceTracer", (Function<Object[], Object>) a ->
                published[0] = (FrontendResourceIdentifier) a[0]);
        return new FrontendResourceIdentifier(Fakes.of(AppCache.class, cache));
    }

    @Test
    public void urlAndVerbResolveToTheOperationOfTheVersion() {
        FrontendResourceIdentifier original = empty();
        ResourceIdentifierBuilder builder = original.getResourceIdentifierBuilder();
        // Both versions map GET /orders/{id}, so the version argument alone decides the operation.
        builder.add(new AppVersion("Orders", "1.0"), "getOrdersV1", "GET", "/orders/{id}");
        builder.add(new AppVersion("Orders", "2.0"), "getOrdersV2", "GET", "/orders/{id}");
        builder.add(new AppVersion("Orders", "2.0"), "addOrder", "POST", "/orders");
        FrontendResourceIdentifier built = builder.build();

        assertSame("the new mappings are handed to the app cache", built, published[0]);
        assertEquals("getOrdersV1", built.getOperation("Orders", "/orders/{id}", "GET", "1.0"));
        // An empty version picks the highest registered version, here 2.0 over 1.0.
        assertEquals("blank version: the highest", "getOrdersV2", built.getOperation("Orders", "/orders/{id}", "GET", ""));
        assertEquals("addOrder", built.getOperation("Orders", "/orders", "POST", null));
        // The tracer matches the concrete URL /orders/17 against the {id} template and names the
        // configured resource.
        assertEquals("Orders", built.buildResourceTracer().getConfiguredResourceName("/orders/17", "GET"));
        // The identifier the builder came from gains none of the mappings added through it.
        assertNoOperation(original, "Orders", "/orders", "POST");

        builder = built.getResourceIdentifierBuilder();
        builder.remove(new AppVersion("Orders", "2.0"));
        FrontendResourceIdentifier afterRemoval = builder.build();
        // With 2.0 removed, a null version resolves to 1.0, the only version left.
        assertEquals("getOrdersV1", afterRemoval.getOperation("Orders", "/orders/{id}", "GET", null));
        assertNoOperation(afterRemoval, "Orders", "/orders", "POST");
        assertEquals("the earlier state is left as it was", "addOrder", built.getOperation("Orders", "/orders", "POST", null));
    }

    /**
     * A missing mapping shows as a RuntimeException from getOperation, and a normal return fails
     * the test.
     */
    private static void assertNoOperation(FrontendResourceIdentifier identifier, String service, String url, String verb) {
        try {
            identifier.getOperation(service, url, verb, null);
            fail("no mapping expected for " + service + " " + verb + " " + url);
        } catch (RuntimeException expected) {
            // no mapping
        }
    }
}
