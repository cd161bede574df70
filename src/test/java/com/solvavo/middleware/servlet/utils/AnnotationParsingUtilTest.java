/*
 * Feeds readServletsUsingInitParamsAndPutIntoCache a FilterConfig whose init parameters list
 * name-path pairs and static resource paths. It then checks which request paths
 * findExecutingServletForTheRequestIsMWServlet treats as MWServlet requests. The parsed map and
 * list are filled in place and then passed back into the matcher, so the read must come first.
 */
package com.solvavo.middleware.servlet.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.FilterConfig;

import org.junit.Test;

import com.solvavo.middleware.testsupport.Fakes;

/** Composite filter routing: the servlet a request goes to decides which inner filters run. */
public class AnnotationParsingUtilTest {

    @Test
    public void requestPathsAreMatchedToTheConfiguredServlets() {
        Map<String, Object> params = new HashMap<>();
        // The servlet list holds comma-separated name-path entries with stray spaces. The entry
        // broken has no dash and is expected to be dropped, which is why the map ends with two
        // entries.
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

        // /data/v1/... lies under the AppServices path /data, so it belongs to that servlet and
        // not to MWServlet.
        assertFalse(AnnotationParsingUtil.findExecutingServletForTheRequestIsMWServlet("/data/v1/shop/objects/Order",
                servlets, staticResources));
        // Paths under a configured static resource prefix are not MWServlet requests either.
        assertFalse(AnnotationParsingUtil.findExecutingServletForTheRequestIsMWServlet("/images/logo.png",
                servlets, staticResources));
        assertTrue("an integration service call goes to MWServlet",
                AnnotationParsingUtil.findExecutingServletForTheRequestIsMWServlet("/shop/getOrders", servlets,
                        staticResources));
        // /datastore/get starts with the characters /data, yet it is expected to reach MWServlet,
        // so matching must follow whole path segments rather than a bare string prefix.
        assertTrue(AnnotationParsingUtil.findExecutingServletForTheRequestIsMWServlet("/datastore/get", servlets,
                staticResources));
    }
}
