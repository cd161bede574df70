/*
 * Checks that DeviceLogServlet writes each line of a posted body as its own log entry: Logs.of
 * gathers what the servlet's logger records at ERROR level while doPost runs, and the result is
 * compared with the body's lines.
 */
package com.solvavo.middleware.appservices.servlet;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.junit.Test;

import com.solvavo.middleware.testsupport.Fakes;
import com.solvavo.middleware.testsupport.Logs;

/** Device logs: each line a client posts is written to the server log. */
public class DeviceLogServletTest {

    @Test
    public void postedLinesGoToTheServerLog() throws Exception {
        List<String> logged = Logs.of(DeviceLogServlet.class, Level.ERROR, () -> {
            Map<String, Object> answers = new HashMap<>();
            // The body is two JSON lines split by a newline, served through getReader, so the
            // servlet has to split on lines to log them as two entries.
            answers.put("getReader", new BufferedReader(new StringReader("{\"msg\":\"app started\"}\n{\"msg\":\"login failed\"}")));
            new DeviceLogServlet().doPost(Fakes.of(HttpServletRequest.class, answers), new Fakes.Response().fake);
        });
        // List.toString joins entries with ", " inside brackets, so equality here means exactly
        // these two entries were captured, in body order.
        assertEquals("[{\"msg\":\"app started\"}, {\"msg\":\"login failed\"}]", logged.toString());
    }
}
