package com.wellato.middleware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import com.solvavo.middleware.testsupport.Fakes;

/** Forwarder war: a POST goes on, across contexts, to the file-service path of the services context. */
public class MWServletTest {

    private final Object[] forwarded = new Object[2];
    private final String[] dispatchedPath = new String[1];

    private MWServlet servlet(boolean servicesContextPresent) throws Exception {
        Map<String, Object> dispatcher = new HashMap<>();
        dispatcher.put("forward", (Function<Object[], Object>) a -> {
            forwarded[0] = a[0];
            forwarded[1] = a[1];
            return null;
        });
        Map<String, Object> services = new HashMap<>();
        services.put("getRequestDispatcher", (Function<Object[], Object>) a -> {
            dispatchedPath[0] = (String) a[0];
            return Fakes.of(RequestDispatcher.class, dispatcher);
        });
        ServletContext servicesContext = Fakes.of(ServletContext.class, services);
        Map<String, Object> own = new HashMap<>();
        own.put("getContext", (Function<Object[], Object>) a ->
                servicesContextPresent && "/services".equals(a[0]) ? servicesContext : null);
        Map<String, Object> config = new HashMap<>();
        config.put("getServletContext", Fakes.of(ServletContext.class, own));
        MWServlet servlet = new MWServlet();
        servlet.init(Fakes.of(ServletConfig.class, config));
        return servlet;
    }

    private static HttpServletRequest post() {
        Map<String, Object> answers = new HashMap<>();
        answers.put("getMethod", "POST");
        answers.put("getProtocol", "HTTP/1.1");
        return Fakes.of(HttpServletRequest.class, answers);
    }

    @Test
    public void postIsForwardedToTheServicesContext() throws Exception {
        HttpServletRequest request = post();
        Fakes.Response response = new Fakes.Response();
        servlet(true).service(request, response.fake);
        assertEquals("/middleware/fs/services", dispatchedPath[0]);
        assertSame(request, forwarded[0]);
        assertSame(response.fake, forwarded[1]);
    }

    @Test
    public void withoutTheServicesContextTheAnswerIsAnError() throws Exception {
        Fakes.Response response = new Fakes.Response();
        servlet(false).service(post(), response.fake);
        assertEquals(500, response.status);
        assertEquals("{'errmsg':'Unable to serve the request since services context is unavailable'}",
                response.body.toString());
    }
}
