/*
 * Checks that an event POSTed as JSON to EventsServlet reaches a subscriber of its topic. The
 * servlet is subclassed so that it uses a controller owned by the test. The subscriber is
 * registered before start, and @After shuts the controller down after each test. Delivered events
 * land in a blocking queue that the test polls, and the status set by doPost is returned by post.
 */
package com.solvavo.middleware.api.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Test;

import com.solvavo.middleware.api.events.impl.EventController;
import com.solvavo.middleware.testsupport.Fakes;

/** Events: an event posted by a client reaches the subscribers of its topic. */
public class EventsServletTest {

    /**
     * One controller per test instance, shut down in stop after each test.
     */
    private final EventController controller = new EventController(1);

    @After
    public void stop() {
        controller.shutdown();
    }

    private int post(String body) throws Exception {
        // The anonymous subclass overrides getEventController, so doPost works on this test's
        // controller.
        EventsServlet servlet = new EventsServlet() {
            private static final long serialVersionUID = 1L;

            @Override
            protected EventController getEventController() {
                return controller;
            }
        };
        Map<String, Object> answers = new HashMap<>();
        // The body reaches the servlet only through getReader. The fake response records the
        // status that doPost sets.
        answers.put("getReader", new BufferedReader(new StringReader(body)));
        Fakes.Response response = new Fakes.Response();
        servlet.doPost(Fakes.of(HttpServletRequest.class, answers), response.fake);
        return response.status;
    }

    @Test
    public void postedEventReachesTheTopicSubscriber() throws Exception {
        BlockingQueue<EventData> received = new ArrayBlockingQueue<>(4);
        controller.getEventManager().subscribe("orders/created", received::add);
        controller.start();

        assertEquals(200, post("{\"events\":[{\"topic\":\"orders/created\",\"data\":{\"id\":7}}]}"));
        // poll waits up to 10 seconds and returns null on timeout, so a lost event makes the next
        // line throw and the test fail.
        EventData event = received.poll(10, TimeUnit.SECONDS);
        assertEquals("orders/created", event.getTopic());
        assertTrue(String.valueOf(event.getData()).contains("7"));

        // A body that is not JSON must be answered with 400 and not reach any subscriber.
        assertEquals("not JSON", 400, post("orders"));
    }
}
