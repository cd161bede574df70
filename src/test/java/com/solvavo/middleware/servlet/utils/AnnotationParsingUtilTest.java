/*
 * Checks how the servlet list in the filter's init parameters is parsed into name-to-path entries
 * and static resource paths, and how request paths are matched against them. Also checks that an
 * exception thrown by the servlet at the end of the composite filter's chain comes out as the
 * cause of a ServletException.
 */
package com.solvavo.middleware.servlet.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import com.solvavo.middleware.servlet.filters.KonyCompositeFilter;
import com.solvavo.middleware.testsupport.Fakes;

/** Composite filter routing: the servlet a request goes to decides which inner filters run. */
public class AnnotationParsingUtilTest {

    @Test
    public void requestPathsAreMatchedToTheConfiguredServlets() {
        Map<String, Object> params = new HashMap<>();
        // A comma list of name-dash-path entries: "broken" has no dash and is left out, leaving
        // two entries, and the assertions expect the space before healthcheck to be trimmed.
        params.put("getInitParameter", (Function<Object[], Object>) a ->
                "konyservlets".equals(a[0]) ? "AppServices-/data, healthcheck-/healthcheck,broken"
                        : "staticResources".equals(a[0]) ? "/images" : null);
        Map<String, String> servlets = new HashMap<>();
        List<String> staticResources = new ArrayList<>();
        AnnotationParsingUtil.readServletsUsingInitParamsAndPutIntoCache(Fakes.of(FilterConfig.class, params),
                servlets, staticResources);
        assertEquals("/data", servlets.get("AppServices"));
        assertEquals("/healthcheck", servlets.get("healthcheck"));
        assertEquals(2, servlets.size());

        // Paths under a configured servlet path or under a static resource prefix don't go to
        // MWServlet.
        assertFalse(AnnotationParsingUtil.findExecutingServletForTheRequestIsMWServlet("/data/v1/shop/objects/Order",
                servlets, staticResources));
        assertFalse(AnnotationParsingUtil.findExecutingServletForTheRequestIsMWServlet("/images/logo.png",
                servlets, staticResources));
        assertTrue("an integration service call goes to MWServlet",
                AnnotationParsingUtil.findExecutingServletForTheRequestIsMWServlet("/shop/getOrders", servlets,
                        staticResources));
        // /datastore shares only the text /data with a servlet path, not a whole path segment, so
        // it still goes to MWServlet.
        assertTrue(AnnotationParsingUtil.findExecutingServletForTheRequestIsMWServlet("/datastore/get", servlets,
                staticResources));
    }

    /** An error of the servlet behind the composite filter reaches the container, which answers it with 500. */
    @Test
    public void anErrorOfTheServletReachesTheContainer() throws Exception {
        Map<String, Object> request = new HashMap<>();
        // With the context path removed the URI is /shop/getOrders, the integration call path that
        // the routing test sends to MWServlet.
        request.put("getRequestURI", "/middleware/shop/getOrders");
        request.put("getContextPath", "/middleware");
        // Stands in for the servlet at the end of the chain and fails on every call.
        FilterChain servlet = (req, res) -> {
            throw new IllegalStateException("servlet failed");
        };
        try {
            new KonyCompositeFilter().doFilter(Fakes.of(HttpServletRequest.class, request),
                    Fakes.of(HttpServletResponse.class, new HashMap<>()), servlet);
            fail("the servlet's error was only logged");
        } catch (ServletException expected) {
            // The servlet's own exception must be the cause of the ServletException.
            assertEquals("servlet failed", expected.getCause().getMessage());
        }
    }
}
