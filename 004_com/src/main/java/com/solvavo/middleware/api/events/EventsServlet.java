/*
 * HTTP entry point that raises events from a POSTed JSON object. The request body is parsed and
 * handed to a new EventsService built on the EventController. The status is 200 if processing
 * completes and 400 on any exception.
 */
package com.solvavo.middleware.api.events;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.api.events.impl.EventController;
import com.solvavo.middleware.api.events.impl.EventsService;

import java.io.IOException;
import java.io.Reader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EventsServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(EventsServlet.class);

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.D().debugLog(Logger.T, "Inside doPost method of EventsServlet class.");
        try (Reader reader = request.getReader()) {
            JsonObject events = getEvents(reader);
            EventsService eventService = new EventsService(getEventController());
            // A null session is passed because these events don't come from a WebSocket client.
            eventService.processEvents(null, events);
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error occurred while raising events from EventsServlet.", e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    /**
     * Protected so subclasses can supply a different controller.
     */
    protected EventController getEventController() {
        return EventController.getInstance();
    }

    protected JsonObject getEvents(Reader reader) {
        // A body that is valid JSON but not an object, such as an array, makes getAsJsonObject
        // throw. doPost reports that as 400.
        return JsonParser.parseReader(reader).getAsJsonObject();
    }
}
