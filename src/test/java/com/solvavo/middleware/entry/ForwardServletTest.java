/*
 * Checks the forwarding target that ForwardServlet derives from a POST payload of appID and
 * serviceID. The fake servlet context records each path passed to getRequestDispatcher and returns
 * a dispatcher with no answers. The test can therefore see where each request would go without any
 * target running.
 */
package com.solvavo.middleware.entry;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import com.solvavo.middleware.datasourcelogs.DeviceRequestData;
import com.solvavo.middleware.testsupport.Fakes;

/** Integration entry: a POST naming an app and a service is forwarded to that service's path. */
public class ForwardServletTest {

    /**
     * Filled in call order by the fake context and shared by both requests of one test.
     */
    private final List<String> forwardedTo = new ArrayList<>();

    private ForwardServlet servlet() throws Exception {
        Map<String, Object> dispatcher = new HashMap<>();
        Map<String, Object> context = new HashMap<>();
        context.put("getRequestDispatcher", (Function<Object[], Object>) a -> {
            forwardedTo.add((String) a[0]);
            return Fakes.of(RequestDispatcher.class, dispatcher);
        });
        Map<String, Object> config = new HashMap<>();
        config.put("getServletContext", Fakes.of(ServletContext.class, context));
        ForwardServlet servlet = new ForwardServlet();
        servlet.init(Fakes.of(ServletConfig.class, config));
        return servlet;
    }

    private static HttpServletRequest post(String payload) {
        Map<String, Object> attributes = new HashMap<>();
        // The servlet finds a DeviceRequestData object under DeviceReqLogBean.
        attributes.put("DeviceReqLogBean", new DeviceRequestData());
        // Request attributes are read from this map, and the payload put into it afterwards is
        // still seen by the servlet, as the test relies on.
        Map<String, Object> answers = Fakes.withAttributes(new HashMap<>(), attributes);
        answers.put("getMethod", "POST");
        answers.put("getProtocol", "HTTP/1.1");
        attributes.put("REQUEST_PAYLOAD", payload);
        return Fakes.of(HttpServletRequest.class, answers);
    }

    @Test
    public void requestGoesToTheAppAndServicePath() throws Exception {
        ForwardServlet servlet = servlet();
        servlet.service(post("appID=shop&serviceID=orders"), new Fakes.Response().fake);
        // An app ID naming the WEB-INF directory does not become a path into it: this pair goes to
        // / instead of /WEB-INF/web.xml.
        servlet.service(post("appID=WEB-INF&serviceID=web.xml"), new Fakes.Response().fake);
        // An ordinary pair forwards to /appID/serviceID, so shop and orders give /shop/orders.
        assertEquals("[/shop/orders, /]", forwardedTo.toString());
    }
}
