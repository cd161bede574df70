/*
 * Runs AppServicesFilter against a faked request and response, with a filter chain that throws,
 * then checks the status and JSON body that the fake response recorded.
 */
package com.solvavo.middleware.appservices.common.filters;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.Test;

import com.solvavo.middleware.testsupport.Fakes;

/** Object services (/data): a failure of the chain comes back as a JSON error with HTTP 200. */
public class AppServicesFilterTest {

    private static HttpServletRequest request() {
        Map<String, Object> answers = new HashMap<>();
        // Every header that is read answers with its own name after an h: prefix, so no header
        // comes back null.
        answers.put("getHeader", (java.util.function.Function<Object[], Object>) a -> "h:" + a[0]);
        return Fakes.of(HttpServletRequest.class, answers);
    }

    @Test
    public void failureWithoutCauseBecomesAnInternalError() throws Exception {
        Fakes.Response response = new Fakes.Response();
        new AppServicesFilter().doFilter(request(), response.fake, (req, res) -> {
            throw new IllegalStateException("store unavailable");
        });
        assertEquals(200, response.status);
        // The thrown exception has no cause, and 500001 is the opstatus expected for that case.
        assertEquals(500001, new JSONObject(response.body.toString()).getInt("opstatus"));
    }
}
