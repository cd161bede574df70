/*
 * Accepts a POSTed JSON body, parses it into a JsonObject and hands it to an EventsService built
 * around the shared EventController. It answers 200 on success and 400 on any exception. The two
 * protected methods are the points where the controller and the parsing can be swapped, for
 * example in tests.
 */
package com.solvavo.middleware.api.events;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvavo.middleware.api.events.impl.EventController;
import com.solvavo.middleware.api.events.impl.EventsService;

import java.io.IOException;
import java.io.Reader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventsServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LogManager.getLogger(EventsServlet.class);

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        LOGGER.debug("Inside doPost method of EventsServlet class.");
        // try-with-resources closes the request reader whether parsing succeeds or not.
        try (Reader reader = req.getReader()) {
            JsonObject events = getEvents(reader);
            EventsService eventService = new EventsService(this.getEventController());
            eventService.processEvents(null, events);
            resp.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception e) {
            LOGGER.error("Error occurred while raising events from EventsServlet.", e);
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    protected EventController getEventController() {
        return EventController.getInstance();
    }

    protected JsonObject getEvents(Reader reader) {
        // Throws if the body is not valid JSON or its top level is not an object (an array, say),
        // which doPost turns into 400.
        return JsonParser.parseReader(reader).getAsJsonObject();
    }

}
