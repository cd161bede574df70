/*
 * Captures what DeviceLogServlet logs by attaching a temporary Log4j 2 appender to the servlet's
 * logger. It posts two newline-separated JSON lines and checks that each is logged as its own
 * message, in order and unchanged. The appender is removed in a finally block.
 */
package com.solvavo.middleware.appservices.servlet;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.Test;

import com.solvavo.middleware.testsupport.Fakes;

/** Device logs: each line a client posts is written to the server log. */
public class DeviceLogServletTest {

    @Test
    public void postedLinesGoToTheServerLog() throws Exception {
        List<String> logged = new ArrayList<>();
        // The appender only collects formatted messages; it is built with no filter or layout, and
        // its exceptions are ignored.
        AbstractAppender appender = new AbstractAppender("device-log-test", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                logged.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        // The logger comes from the context of the servlet's class loader and is looked up by the
        // servlet class name, so the appender is attached where the servlet logs.
        Logger logger = (Logger) LogManager.getContext(DeviceLogServlet.class.getClassLoader(), false)
                .getLogger(DeviceLogServlet.class.getName());
        logger.addAppender(appender);
        try {
            Map<String, Object> answers = new HashMap<>();
            answers.put("getReader", new BufferedReader(new StringReader("{\"msg\":\"app started\"}\n{\"msg\":\"login failed\"}")));
            new DeviceLogServlet().doPost(Fakes.of(HttpServletRequest.class, answers), new Fakes.Response().fake);
        } finally {
            // Removed even when doPost throws, so the appender does not stay on the shared logger.
            logger.removeAppender(appender);
        }
        // Each line appears exactly as posted, so the servlet is expected to pass lines through
        // without reformatting them.
        assertEquals("[{\"msg\":\"app started\"}, {\"msg\":\"login failed\"}]", logged.toString());
    }
}
