/*
 * Feeds KHttpServletRequestWrapper with fake POST and GET requests and checks the parameters it
 * parses from the query string, form bodies, JSON bodies and multipart bodies. It also checks the
 * body it writes into the request log. Each request is a Fakes proxy answering from a map of
 * method names. The "DeviceReqLogBean" request attribute holds the DeviceRequestData log that the
 * wrapper fills.
 */
package com.solvavo.middleware.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.solvavo.middleware.datasourcelogs.DeviceRequestData;
import com.solvavo.middleware.testsupport.Fakes;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/** The request wrapper: the parameters and the logged body of a posted request. */
public class KHttpServletRequestWrapperTest {

    /**
     * Returns a fake POST request whose input stream yields the body as UTF-8 bytes.
     */
    private static HttpServletRequest post(String contentType, String body, Map<String, Object> attributes) {
        return Fakes.of(HttpServletRequest.class, postAnswers(contentType, body, attributes));
    }

    /**
     * Returns the answers map itself rather than the request, so a test can add answers such as
     * getSession before building the fake.
     */
    private static Map<String, Object> postAnswers(String contentType, String body, Map<String, Object> attributes) {
        Map<String, Object> answers = Fakes.withAttributes(new HashMap<>(), attributes);
        answers.put("getMethod", "POST");
        answers.put("getContentType", contentType);
        answers.put("getInputStream", Fakes.input(body.getBytes(StandardCharsets.UTF_8)));
        return answers;
    }

    @Test
    public void emptyHttpHeadersParameterIsRead() {
        // The empty httpheaders value comes first, so the test checks that it does not stop the
        // pair after it from being parsed; no request log bean is set here.
        KHttpServletRequestWrapper wrapper = new KHttpServletRequestWrapper(
                post("application/x-www-form-urlencoded", "httpheaders=&channel=rc", new HashMap<>()));
        assertEquals("rc", wrapper.getParameter("channel"));
    }

    @Test
    public void queryValueWithAnEqualsSignIsRead() {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("DeviceReqLogBean", new DeviceRequestData());
        Map<String, Object> answers = Fakes.withAttributes(new HashMap<>(), attributes);
        answers.put("getMethod", "GET");
        // The token ends in "==", so the value must be split only at the first '=' of each pair:
        // the expected value is the whole "YWJjZA==".
        answers.put("getQueryString", "token=YWJjZA==&channel=rc");
        answers.put("getInputStream", Fakes.input(new byte[0]));
        KHttpServletRequestWrapper wrapper = new KHttpServletRequestWrapper(Fakes.of(HttpServletRequest.class, answers));
        assertEquals("YWJjZA==", wrapper.getParameter("token"));
    }

    @Test
    public void twoUploadsWithTheSameFileNameKeepTheirOwnContent() throws Exception {
        // Two file parts with boundary b1 that share the filename note.txt but hold "one" and
        // "two"; the assertion needs both contents, so neither upload may overwrite the other.
        String body = "--b1\r\nContent-Disposition: form-data; name=\"data\"; filename=\"note.txt\"\r\n\r\none\r\n"
                + "--b1\r\nContent-Disposition: form-data; name=\"data2\"; filename=\"note.txt\"\r\n\r\ntwo\r\n--b1--\r\n";
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("DeviceReqLogBean", new DeviceRequestData());
        Map<String, Object> session = new HashMap<>();
        session.put("getServletContext", Fakes.of(ServletContext.class, new HashMap<>()));
        Map<String, Object> answers = postAnswers("multipart/form-data; boundary=b1", body, attributes);
        // The multipart path asks the request for its session, so the session is answered with one
        // whose servlet context is an empty fake.
        answers.put("getSession", Fakes.of(HttpSession.class, session));
        KHttpServletRequestWrapper wrapper = new KHttpServletRequestWrapper(Fakes.of(HttpServletRequest.class, answers));
        // The contents go into a TreeSet, so the check does not depend on the order in which the
        // files are returned.
        Set<String> contents = new TreeSet<>();
        for (File file : wrapper.getUploadedFiles()) {
            contents.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        // Removes the uploaded files the wrapper wrote, after they have been read.
        wrapper.getUploadedFiles().forEach(File::delete);
        assertEquals(new TreeSet<>(Arrays.asList("one", "two")), contents);
    }

    @Test
    public void plusOfJsonBodyIsKeptAndPlusOfFormBodyIsASpace() {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("DeviceReqLogBean", new DeviceRequestData());
        // In a JSON body "+" is a literal character, while in a form-urlencoded body "+" encodes a
        // space, so the same text gives "a+b" and "a b".
        assertEquals("a+b", new KHttpServletRequestWrapper(post("application/json", "{\"q\":\"a+b\"}", attributes))
                .getParameter("q"));
        assertEquals("a b", new KHttpServletRequestWrapper(post("application/x-www-form-urlencoded", "q=a+b", attributes))
                .getParameter("q"));
    }

    @Test
    public void passwordOfJsonBodyIsMaskedInTheRequestLog() {
        Map<String, Object> attributes = new HashMap<>();
        DeviceRequestData log = new DeviceRequestData();
        attributes.put("DeviceReqLogBean", log);
        KHttpServletRequestWrapper wrapper = new KHttpServletRequestWrapper(
                post("application/json", "{\"user\":\"ann\",\"password\":\"ann2024\"}", attributes));
        // The parameter keeps the real password; only the logged body read through getMaskedBody
        // must leave it out.
        assertEquals("ann2024", wrapper.getParameter("password"));
        assertFalse(log.getMaskedBody().contains("ann2024"));
    }
}
