/*
 * Builds FrontendResourceIdentifier instances over an AppCache whose single answered method
 * records the identifier each build publishes. The tests check operation lookup by service, URL
 * pattern, verb and version. Each builder is taken from an identifier and builds a new one,
 * leaving the identifier it came from unchanged. The last test instead inserts an app row, runs a
 * SERVICES_PUBLISH notification through PublishNotificationObserver on a new tenant manager, and
 * sends a GET through FrontendResolutionFilter to read the request attributes the filter sets.
 */
package com.solvavo.middleware.frontendurls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.appservices.common.filters.FrontendResolutionFilter;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.request.builder.UriContext;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.testsupport.AdminDb;
import com.solvavo.middleware.testsupport.Fakes;
import com.solvavo.middleware.testsupport.ServiceCalls;
import com.solvavo.middleware.timer.observers.PublishNotificationObserver;
import com.solvavo.middleware.utilities.ConfigPathUtil;
import com.solvavo.middleware.utilities.RequestUtils;
import com.wellato.middleware.dbcommons.entity.TimerNotification;

/** Frontend-URL resolution: a REST URL and verb of a service version lead to its operation. */
public class FrontendResourceIdentifierTest {

    /**
     * A one-element array, so the cache lambda can store the identifier it receives; it holds the
     * last one published.
     */
    private final FrontendResourceIdentifier[] published = new FrontendResourceIdentifier[1];

    /**
     * An identifier with no mappings, over a cache that answers only
     * initializeFrontendResourceTracer by capturing its argument.
     */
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
        // Both versions map the same URL and verb; POST /orders exists only in 2.0.
        builder.add(new AppVersion("Orders", "1.0"), "getOrdersV1", "GET", "/orders/{id}");
        builder.add(new AppVersion("Orders", "2.0"), "getOrdersV2", "GET", "/orders/{id}");
        builder.add(new AppVersion("Orders", "2.0"), "addOrder", "POST", "/orders");
        FrontendResourceIdentifier built = builder.build();

        // Building hands the new identifier itself, not a copy, to the cache.
        assertSame("the new mappings are handed to the app cache", built, published[0]);
        assertEquals("getOrdersV1", built.getOperation("Orders", "/orders/{id}", "GET", "1.0"));
        // A blank version and a null version both mean the highest one, so "" picks 2.0 over 1.0.
        assertEquals("blank version: the highest", "getOrdersV2", built.getOperation("Orders", "/orders/{id}", "GET", ""));
        assertEquals("addOrder", built.getOperation("Orders", "/orders", "POST", null));
        // The tracer matches the concrete URL /orders/17 against the pattern /orders/{id} and
        // answers the resource name.
        assertEquals("Orders", built.buildResourceTracer().getConfiguredResourceName("/orders/17", "GET"));
        // The identifier the first builder came from still has no mappings after build.
        assertNoOperation(original, "Orders", "/orders", "POST");

        // A builder from built starts with its mappings; removing version 2.0 drops every
        // operation of that version.
        builder = built.getResourceIdentifierBuilder();
        builder.remove(new AppVersion("Orders", "2.0"));
        FrontendResourceIdentifier afterRemoval = builder.build();
        // With 2.0 gone, a null version falls back to 1.0.
        assertEquals("getOrdersV1", afterRemoval.getOperation("Orders", "/orders/{id}", "GET", null));
        assertNoOperation(afterRemoval, "Orders", "/orders", "POST");
        assertEquals("the earlier state is left as it was", "addOrder", built.getOperation("Orders", "/orders", "POST", null));
    }

    @Test
    public void blankVersionPicksTenOverNine() {
        ResourceIdentifierBuilder builder = empty().getResourceIdentifierBuilder();
        builder.add(new AppVersion("Orders", "9"), "getOrdersV9", "GET", "/orders");
        builder.add(new AppVersion("Orders", "10"), "getOrdersV10", "GET", "/orders");
        FrontendResourceIdentifier built = builder.build();

        assertEquals("getOrdersV10", built.getOperation("Orders", "/orders", "GET", null));
        assertEquals("10", built.getHighestAvailableVersion("Orders", "/orders", "GET"));
    }

    /**
     * A service published after the start (an app row, then a SERVICES_PUBLISH notification) is reached
     * through its frontend URL: the filter hands the app and service, and the URL's path params, on.
     */
    @Test
    public void publishedFrontendUrlLeadsToItsService() throws Exception {
        String appId = "greeter-" + UUID.randomUUID();
        // substring(8) drops the "greeter-" prefix, so the path is "/greetings-" plus the UUID,
        // unique to each run.
        String path = "/greetings-" + appId.substring(8);
        AdminDb.insertApp(appId, "<application id=\"" + appId + "\" name=\"" + appId + "\"><services>"
                + "<service id=\"greet\" type=\"stubConnector\"><service-config>"
                + "<config-param name=\"frontend_url\" value=\"" + path + "/{name}\"/>"
                + "<config-param name=\"frontend_supported_method\" value=\"GET\"/></service-config>"
                + "<service-input passthrough=\"false\"/><service-output passthrough=\"false\"/></service></services>"
                + "</application>");
        // The home is switched to the shipped WEB-INF for this test only and restored in finally,
        // together with deleting the app row.
        String homeBefore = ConfigPathUtil.getMiddlewareHome();
        ConfigPathUtil.setMiddlewareHome(new File("src/main/webapp/WEB-INF").getAbsolutePath());
        try {
            // A tenant manager over a newly created app cache, so the notification below is what
            // makes the app known.
            WritableTenantEnvManager<AppCache> manager = ServiceCalls.tenant(new KonyAppCache(), null);
            TimerNotification publish = new TimerNotification();
            // The observer handles the notification before any request is made, so the inserted
            // app's frontend_url is known when the filter runs.
            publish.setAction("SERVICES_PUBLISH");
            new PublishNotificationObserver(manager, null).processNotification(publish);

            Map<String, Object> attributes = new HashMap<>();
            // The filter looks up the tenant from this request attribute.
            attributes.put("tenantBean", manager.getReadableTenantEnvManager().getTenantBean(null));
            Map<String, Object> answers = Fakes.withAttributes(new HashMap<>(), attributes);
            // The URI is the context path, then the published path, then "ann", which must bind to
            // {name}.
            answers.put("getRequestURI", "/services" + path + "/ann");
            answers.put("getContextPath", "/services");
            answers.put("getMethod", "GET");
            HttpServletRequest request = Fakes.of(HttpServletRequest.class, answers);
            FrontendResolutionFilter filter = new FrontendResolutionFilter();
            filter.init(Fakes.of(FilterConfig.class, new HashMap<>()));
            boolean[] passed = new boolean[1];
            // The chain only records that the filter passed the request on rather than answering
            // it.
            filter.doFilter(request, new Fakes.Response().fake, (req, resp) -> passed[0] = true);

            assertEquals(true, passed[0]);
            UriContext context = RequestUtils.getAttribute(request, "frontend_uri_context");
            // The URI params are the app id, then the service id.
            assertArrayEquals(new String[] { appId, "greet" }, context.getUriParams());
            assertEquals("ann", RequestUtils.<Map<String, String>>getAttribute(request, "frontend_path_params").get("name"));
        } finally {
            ConfigPathUtil.setMiddlewareHome(homeBefore);
            AdminDb.update("delete from app_info where application_id = ?", appId);
        }
    }

    /**
     * Looks up with a null version. Any RuntimeException counts as no mapping, and a normal return
     * fails the test.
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
