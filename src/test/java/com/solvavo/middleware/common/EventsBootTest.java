/*
 * Boots the services context with a fake servlet context and subscribes a queue to the
 * "shop/orders" topic. It then posts one event through the events servlet and checks that the
 * event reaches the queue with its data. The listener is started before the subscription and
 * destroyed in the finally block, so the event controller it starts lives only for the length of
 * the test.
 */
package com.solvavo.middleware.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.EventsServlet;
import com.solvavo.middleware.api.events.impl.EventController;
import com.solvavo.middleware.testsupport.AdminDb;
import com.solvavo.middleware.testsupport.Fakes;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/** Events: the boot of the services context starts the event controller, so a posted event reaches its subscriber. */
public class EventsBootTest {

    @Test
    public void bootStartsTheEventControllerForPostedEvents() throws Exception {
        AdminDb.setUp();
        // The fake servlet context answers attribute calls from the empty maps it is given; the
        // further answers added below name the methods the listener calls while it boots.
        Map<String, Object> answers = Fakes.withAttributes(new HashMap<>(), new HashMap<>());
        // getRealPath is answered by a function of the call's arguments, so each relative path the
        // listener asks for is resolved under src/main/webapp in the source tree.
        answers.put("getRealPath", (Function<Object[], Object>) a -> new File("src/main/webapp", (String) a[0]).getAbsolutePath());
        answers.put("getContextPath", "/services");
        ServletContextEvent event = new ServletContextEvent(Fakes.of(ServletContext.class, answers));
        IntegrationValidationListener listener = new IntegrationValidationListener();
        // This boot must come before EventController.getInstance() below, because the test checks
        // that the boot is what starts the controller.
        listener.contextInitialized(event);
        try {
            // The queue holds at most 4 events; received::add is the subscriber, so each delivered
            // event is appended to it.
            BlockingQueue<EventData> received = new ArrayBlockingQueue<>(4);
            EventController.getInstance().getEventManager().subscribe("shop/orders", received::add);
            Map<String, Object> request = new HashMap<>();
            request.put("getReader", new BufferedReader(new StringReader("{\"events\":[{\"topic\":\"shop/orders\",\"data\":{\"id\":7}}]}")));
            Fakes.Response response = new Fakes.Response();
            // The body carries one event on topic "shop/orders" with data {"id":7}, read through
            // the fake request's getReader.
            new EventsServlet().doPost(Fakes.of(HttpServletRequest.class, request), response.fake);

            assertEquals(200, response.status);
            // poll waits up to 10 seconds instead of reading at once, so delivery on another
            // thread still counts; if nothing arrives it returns null and getTopic fails the test.
            EventData posted = received.poll(10, TimeUnit.SECONDS);
            assertEquals("shop/orders", posted.getTopic());
            assertTrue(String.valueOf(posted.getData()).contains("7"));
        } finally {
            // contextDestroyed runs even when an assertion fails, so the controller started by the
            // boot is stopped for the next tests.
            listener.contextDestroyed(event);
        }
    }
}
