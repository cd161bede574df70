/*
 * Runs AppServicesFilter with a request whose getHeader echoes the name it is asked for, and with
 * chains that either record the headers seen or throw. The first test expects content-type to be
 * masked while other headers pass through. The others expect exceptions from the chain to be
 * caught and written out as a status plus a JSON body carrying an opstatus code.
 */
package com.wellato.foundation.common.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.Test;

import com.solvavo.middleware.testsupport.Fakes;
import com.wellato.foundation.common.dataaccess.exception.DataAccessException;

/** Older object API: requests reach the servlet without a Content-Type, failures come back as JSON errors. */
public class AppServicesFilterTest {

    private static HttpServletRequest request() {
        Map<String, Object> answers = new HashMap<>();
        // Every header name answers h: followed by that name, so a null seen by the chain can only
        // come from the filter's wrapping.
        answers.put("getHeader", (java.util.function.Function<Object[], Object>) a -> "h:" + a[0]);
        return Fakes.of(HttpServletRequest.class, answers);
    }

    @Test
    public void contentTypeIsHiddenFromTheServlet() throws Exception {
        String[] seen = new String[2];
        FilterChain chain = (req, res) -> {
            // The header is asked in lower case, so the masking is expected to ignore the case of
            // the name.
            seen[0] = ((HttpServletRequest) req).getHeader("content-type");
            seen[1] = ((HttpServletRequest) req).getHeader("Accept");
        };
        new AppServicesFilter().doFilter(request(), new Fakes.Response().fake, chain);
        assertNull(seen[0]);
        assertEquals("h:Accept", seen[1]);
    }

    @Test
    public void dataAccessErrorBecomesItsStatusAndJson() throws Exception {
        Fakes.Response response = new Fakes.Response();
        new AppServicesFilter().doFilter(request(), response.fake, (req, res) -> {
            // The DataAccessException arrives wrapped in a ServletException. Its code 404006 is
            // expected back as opstatus, with 404 as the HTTP status.
            throw new ServletException(new DataAccessException(404006, "no such object", null));
        });
        assertEquals(404, response.status);
        assertEquals(404006, new JSONObject(response.body.toString()).getInt("opstatus"));
    }

    @Test
    public void otherFailureBecomesAnInternalError() throws Exception {
        Fakes.Response response = new Fakes.Response();
        new AppServicesFilter().doFilter(request(), response.fake, (req, res) -> {
            // An unchecked exception without a code of its own is expected to give HTTP 500 and
            // opstatus 500001.
            throw new IllegalStateException("store unavailable");
        });
        assertEquals(500, response.status);
        assertEquals(500001, new JSONObject(response.body.toString()).getInt("opstatus"));
    }
}
