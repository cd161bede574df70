/*
 * Drives MWServlet and MetricsFilter with Fakes-built servlet objects instead of a container. The
 * post helper wires a servlet context whose getContext returns a services context for "/services",
 * or null when told it is absent. It records in forwarded the dispatcher path and the forwarded
 * request, so a test can check where a POST went or that the servlet wrote an error itself.
 */
package com.wellato.middleware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import com.solvavo.middleware.common.MetricsFilter;
import com.solvavo.middleware.testsupport.Fakes;

/** Forwarder war: a POST goes on, across contexts, to the file-service path of the services context. */
public class MWServletTest {

    /**
     * Written by the fake dispatcher lambdas and read by the assertions: slot 0 gets the path
     * passed to getRequestDispatcher, slot 1 the request passed to forward.
     */
    private final Object[] forwarded = new Object[3];

    /**
     * Builds a new servlet and new fakes on each call. forwarded is not cleared, so it keeps
     * values from an earlier call in the same test.
     */
    private void post(boolean servicesContextPresent, HttpServletRequest request, Fakes.Response response)
            throws Exception {
        Map<String, Object> dispatcher = new HashMap<>();
        dispatcher.put("forward", (Function<Object[], Object>) a -> forwarded[1] = a[0]);
        Map<String, Object> services = new HashMap<>();
        services.put("getRequestDispatcher", (Function<Object[], Object>) a -> {
            forwarded[0] = a[0];
            return Fakes.of(RequestDispatcher.class, dispatcher);
        });
        Map<String, Object> own = new HashMap<>();
        // Any path other than "/services", or servicesContextPresent false, yields null, which is
        // the case that makes the servlet answer with the 500 error.
        own.put("getContext", (Function<Object[], Object>) a -> servicesContextPresent && "/services".equals(a[0])
                ? Fakes.of(ServletContext.class, services) : null);
        Map<String, Object> config = new HashMap<>();
        config.put("getServletContext", Fakes.of(ServletContext.class, own));
        MWServlet servlet = new MWServlet();
        servlet.init(Fakes.of(ServletConfig.class, config));
        servlet.service(request, response.fake);
    }

    @Test
    public void postIsForwardedToTheServicesContextElseAnError() throws Exception {
        Map<String, Object> answers = new HashMap<>();
        answers.put("getMethod", "POST");
        answers.put("getProtocol", "HTTP/1.1");
        HttpServletRequest request = Fakes.of(HttpServletRequest.class, answers);

        post(true, request, new Fakes.Response());
        // The POST goes to the file-service path inside the services context, and the same request
        // object is handed on unchanged.
        assertEquals("/middleware/fs/services", forwarded[0]);
        assertSame(request, forwarded[1]);

        Fakes.Response response = new Fakes.Response();
        // Same request, but the context lookup now returns null, so the answer is written into the
        // fake response instead of being forwarded.
        post(false, request, response);
        assertEquals(500, response.status);
        assertEquals("{'errmsg':'Unable to serve the request since services context is unavailable'}",
                response.body.toString());
    }

    @Test
    public void failureBehindTheMetricsFilterReachesTheContainer() throws Exception {
        MetricsFilter filter = new MetricsFilter();
        filter.init(Fakes.of(FilterConfig.class, new HashMap<>()));
        try {
            filter.doFilter(Fakes.of(HttpServletRequest.class, new HashMap<>()), new Fakes.Response().fake,
                    (req, resp) -> {
                        throw new ServletException("servlet failed");
                    });
            fail("the failure was swallowed");
        } catch (ServletException e) {
            // The filter rethrows the chain's ServletException wrapped in another one, so the
            // original message is on the cause and not on the caught exception.
            assertEquals("servlet failed", e.getCause().getMessage());
        }
    }
}
