/*
 * Drives the client-state servlet with fake requests and recording responses, over a real cache
 * director that is created before each test and destroyed after it. The servlet finds the director
 * through its context's cacheDirector attribute. A post answers with a cookie naming the stored
 * state. A get without the cookie gets 400, a get with it returns the posted body and expires the
 * cookie, and a repeat gets 404.
 */
package com.solvavo.middleware.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.solvavo.middleware.testsupport.Fakes;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.cache.director.CacheDirectorBuilder;

/** Client state: the state posted by a client is handed back once, to the holder of its cookie. */
public class ClientStateServletTest {

    private CacheDirector cacheDirector;
    private ClientStateServlet servlet;

    @Before
    public void setUp() throws Exception {
        // A named cache for this test; tearDown destroys its provider so it doesn't outlive the
        // test.
        cacheDirector = new CacheDirectorBuilder().withProperty("cacheName", "client-state-test").build();
        Map<String, Object> context = new HashMap<>();
        // Only the cacheDirector attribute is answered; any other attribute name gives null.
        context.put("getAttribute", (java.util.function.Function<Object[], Object>) a ->
                "cacheDirector".equals(a[0]) ? cacheDirector : null);
        Map<String, Object> config = new HashMap<>();
        config.put("getServletContext", Fakes.of(ServletContext.class, context));
        servlet = new ClientStateServlet();
        // init must run before any request, since the servlet reaches the director through the
        // context given here.
        servlet.init(Fakes.of(ServletConfig.class, config));
    }

    @After
    public void tearDown() {
        cacheDirector.destroyProvider();
    }

    /**
     * A fake HTTPS request whose body is read through getReader; with no cookies, getCookies
     * returns null, as the servlet API does for a request that sends none.
     */
    private static HttpServletRequest request(String body, Cookie... cookies) {
        Map<String, Object> answers = new HashMap<>();
        answers.put("getScheme", "https");
        answers.put("getCookies", cookies.length == 0 ? null : cookies);
        answers.put("getReader", new BufferedReader(new StringReader(body)));
        return Fakes.of(HttpServletRequest.class, answers);
    }

    @Test
    public void postedStateIsReturnedOnceToTheCookieHolder() throws Exception {
        Fakes.Response posted = new Fakes.Response();
        servlet.doPost(request("{\"screen\":\"form2\"}"), posted.fake);
        assertEquals(200, posted.status);
        String setCookie = posted.headers.get("Set-Cookie");
        // The cookie must start with the state id, last 300 seconds and be HttpOnly; group 1
        // captures the id up to the first ';' or whitespace.
        Matcher id = Pattern.compile("^CLIENTSTATEID=([^;\\s]+); Max-Age=300 .*HttpOnly").matcher(setCookie);
        assertTrue(setCookie, id.find());
        // Secure is expected because the request scheme is https.
        assertTrue(setCookie, setCookie.contains("Secure"));

        Cookie cookie = new Cookie("CLIENTSTATEID", id.group(1));
        Fakes.Response first = new Fakes.Response();
        servlet.doGet(request(""), first.fake);
        // Without the cookie the servlet can't name a state, so the request is refused with 400.
        assertEquals("no cookie", 400, first.status);

        Fakes.Response got = new Fakes.Response();
        servlet.doGet(request("", cookie), got.fake);
        assertEquals(200, got.status);
        assertEquals("{\"screen\":\"form2\"}", got.body.toString());
        // Max-Age=0 tells the client to drop the cookie once the state has been read.
        assertTrue(got.headers.get("Set-Cookie").contains("Max-Age=0"));

        Fakes.Response again = new Fakes.Response();
        servlet.doGet(request("", cookie), again.fake);
        // Reading removed the state, so the same cookie now gets 404.
        assertEquals("state is removed once read", 404, again.status);
    }
}
