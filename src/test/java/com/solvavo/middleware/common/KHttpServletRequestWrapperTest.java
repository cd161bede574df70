package com.solvavo.middleware.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.solvavo.middleware.datasourcelogs.DeviceRequestData;
import com.solvavo.middleware.testsupport.Fakes;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/** The request wrapper: the parameters and the logged body of a posted request. */
public class KHttpServletRequestWrapperTest {

    private static HttpServletRequest post(String contentType, String body, Map<String, Object> attributes) {
        Map<String, Object> answers = Fakes.withAttributes(new HashMap<>(), attributes);
        answers.put("getMethod", "POST");
        answers.put("getContentType", contentType);
        answers.put("getInputStream", Fakes.input(body.getBytes(StandardCharsets.UTF_8)));
        return Fakes.of(HttpServletRequest.class, answers);
    }

    @Test
    public void emptyHttpHeadersParameterIsRead() {
        KHttpServletRequestWrapper wrapper = new KHttpServletRequestWrapper(
                post("application/x-www-form-urlencoded", "httpheaders=&channel=rc", new HashMap<>()));
        assertEquals("rc", wrapper.getParameter("channel"));
    }

    @Test
    public void passwordOfJsonBodyIsMaskedInTheRequestLog() {
        Map<String, Object> attributes = new HashMap<>();
        DeviceRequestData log = new DeviceRequestData();
        attributes.put("DeviceReqLogBean", log);
        KHttpServletRequestWrapper wrapper = new KHttpServletRequestWrapper(
                post("application/json", "{\"user\":\"ann\",\"password\":\"ann2024\"}", attributes));
        assertEquals("ann2024", wrapper.getParameter("password"));
        assertFalse(log.getMaskedBody().contains("ann2024"));
    }
}
