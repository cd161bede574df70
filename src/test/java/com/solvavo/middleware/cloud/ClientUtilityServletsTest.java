/*
 * Drives two small servlets through service with fake servlet objects whose answers are keyed by
 * method name. It then checks the status, body and headers that Fakes.Response captures. The
 * channel servlet answers the JSON list from its cloud-channels init parameter, and the session
 * servlet invalidates the request's session once.
 */
package com.solvavo.middleware.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

import com.solvavo.middleware.appservices.servlet.InvalidateSessionServlet;
import com.solvavo.middleware.testsupport.Fakes;

/** Client utility jobs: the channel list and the session logout. */
public class ClientUtilityServletsTest {

    @Test
    public void channelPostAnswersTheConfiguredChannels() throws Exception {
        Map<String, Object> config = new HashMap<>();
        // A Function answer receives the call's arguments, so a[0] is the requested parameter
        // name; any other name gives null.
        config.put("getInitParameter",
                (Function<Object[], Object>) a -> "cloud-channels".equals(a[0]) ? "[\"android\",\"iphone\"]" : null);
        ChannelServlet servlet = new ChannelServlet();
        servlet.init(Fakes.of(ServletConfig.class, config));
        Fakes.Response response = new Fakes.Response();
        servlet.service(Fakes.of(HttpServletRequest.class, methodAnswer("POST")), response.fake);
        assertEquals(200, response.status);
        assertEquals("[\"android\",\"iphone\"]", response.body.toString());
        // The 20 is the byte length of the 20-character JSON text ["android","iphone"].
        assertEquals("20", response.headers.get("Content-Length"));
    }

    @Test
    public void clearSessionInvalidatesTheSession() throws Exception {
        AtomicInteger invalidated = new AtomicInteger();
        Map<String, Object> session = new HashMap<>();
        // Counts the calls so the test can prove invalidate ran exactly once.
        session.put("invalidate", (Function<Object[], Object>) a -> invalidated.incrementAndGet());
        Map<String, Object> request = methodAnswer("POST");
        request.put("getSession", Fakes.of(HttpSession.class, session));
        Fakes.Response response = new Fakes.Response();
        new InvalidateSessionServlet().service(Fakes.of(HttpServletRequest.class, request), response.fake);
        assertEquals(1, invalidated.get());
        assertEquals(200, response.status);
        assertTrue(response.body.toString().contains("Session invalidated successfully."));
    }

    /**
     * HttpServlet.service picks doPost or doGet from getMethod, so every fake request needs at
     * least that answer.
     */
    private static Map<String, Object> methodAnswer(String method) {
        Map<String, Object> answers = new HashMap<>();
        answers.put("getMethod", method);
        answers.put("getProtocol", "HTTP/1.1");
        return answers;
    }
}
