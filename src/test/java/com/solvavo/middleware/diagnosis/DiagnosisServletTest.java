/*
 * Drives DiagnosisServlet directly with a request built by Fakes.of from a map of answers keyed by
 * method name. Each test posts a JSON payload that names modules and their features, sends Basic
 * credentials, and reads named output parameters back from the JSON answer. The class setup points
 * the middleware home at the shipped WEB-INF folder and sets the diagnostics user and password as
 * system properties. tearDown restores the home and clears both properties, so later test classes
 * see neither. The uptime test calls EnvironmentFeatureUtility directly instead of going through
 * the servlet.
 */
package com.solvavo.middleware.diagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.solvavo.middleware.cache.CacheUtils;
import com.solvavo.middleware.diagnosis.feature.utility.EnvironmentFeatureUtility;
import com.solvavo.middleware.ehcache.ResultCacheImpl;
import com.solvavo.middleware.testsupport.Fakes;
import com.solvavo.middleware.utilities.ConfigPathUtil;

/** Diagnostics: a POST naming modules and features, checked against the configured Basic credentials. */
public class DiagnosisServletTest {

    /**
     * Names of the system properties that hold the diagnostics credentials; post encodes
     * "user:password" so the header can match them or not.
     */
    private static final String USER = "KONY_SERVER_DIAGNOSIS_USERNAME";
    private static final String PASSWORD = "KONY_SERVER_DIAGNOSIS_PASSWORD";
    /**
     * Middleware home as it was before this class ran; tearDown sets it back so other classes keep
     * their own configuration.
     */
    private static String homeBefore;

    @BeforeClass
    public static void setUp() {
        homeBefore = ConfigPathUtil.getMiddlewareHome();
        // The shipped WEB-INF becomes the home so the setup feature finds the configuration it
        // reports, such as the antisamy file that setup_cors names.
        ConfigPathUtil.setMiddlewareHome(new File("src/main/webapp/WEB-INF").getAbsolutePath());
        System.setProperty(USER, "diag");
        System.setProperty(PASSWORD, "s3cret");
    }

    @AfterClass
    public static void tearDown() {
        ConfigPathUtil.setMiddlewareHome(homeBefore);
        System.clearProperty(USER);
        System.clearProperty(PASSWORD);
    }

    @Test
    public void runsTheAskedFeaturesForTheRightCredentialsOnly() throws Exception {
        // Two features of the integration module, each at depth 1; the servlet echoes corrId in
        // its answer.
        String payload = "{\"corrId\":\"c1\",\"modules\":[{\"moduleName\":\"integration\","
                + "\"featureMap\":{\"cpu_ram\":{\"depth\":1},\"setup\":{\"depth\":1}}}]}";
        Fakes.Response response = post(payload, "diag:s3cret");
        assertEquals(200, response.status);
        JSONObject answer = new JSONObject(response.body.toString());
        assertEquals("c1", answer.getString("corrId"));
        JSONObject integration = answer.getJSONObject("modules").getJSONObject("integration");
        // The count is compared as a string because value returns parameterValue as a string.
        assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()),
                value(integration.getJSONObject("cpu_ram"), "java_available_processors"));
        assertEquals(true, value(integration.getJSONObject("setup"), "setup_cors").contains("antisamy-1.3.xml"));

        // The same payload with a wrong password is refused before any feature runs: status 401
        // and a plain-text body, not JSON.
        Fakes.Response refused = post(payload, "diag:wrong");
        assertEquals(401, refused.status);
        assertEquals("Invalid Authheader or Diag Credentials configured", refused.body.toString());
    }

    @Test
    public void theDatabaseFeatureConnectsAgainOnEachRun() throws Exception {
        String payload = "{\"modules\":[{\"moduleName\":\"integration\",\"featureMap\":{\"db\":{\"depth\":1,"
                + "\"parameters\":{\"db_host\":\"localhost:3306\",\"db_type\":\"mysql\",\"db_user\":\"mwadmin\","
                + "\"db_password\":\"mwadmin\"}}}}]}";
        // Two runs in a row: if the feature kept or closed a connection after the first run, the
        // second would not report connectivity, so it must connect again each time.
        for (int run = 1; run <= 2; run++) {
            JSONObject answer = new JSONObject(post(payload, "diag:s3cret").body.toString());
            assertEquals("run " + run, "true", value(answer.getJSONObject("modules").getJSONObject("integration")
                    .getJSONObject("db"), "db_connectivity"));
        }
    }

    /** The ehcache key count is the number of entries in the diagnostics cache (here at least one), not -1. */
    @Test
    public void theEhcacheKeyCountCountsTheEntries() throws Exception {
        // The result cache singleton is read first and put back in finally, so whatever instance
        // this test's calls leave set does not carry over into other tests.
        ResultCacheImpl resultCacheBefore = ResultCacheImpl.getInstance();
        try {
            // One known entry ensures a correct count is at least 1; the assertion allows more
            // because other entries may already be cached.
            CacheUtils.createCacheDirector().getCache().insertIntoCache("diagnosis-test-key", "value");
            String payload = "{\"modules\":[{\"moduleName\":\"integration\",\"featureMap\":{\"cache\":{\"depth\":4,"
                    + "\"parameters\":{\"cache_host\":\"localhost\",\"cache_type\":\"ehcache\"}}}}]}";
            JSONObject answer = new JSONObject(post(payload, "diag:s3cret").body.toString());
            String keys = value(answer.getJSONObject("modules").getJSONObject("integration").getJSONObject("cache"),
                    "cache_total_keys");
            // parseLong also fails the test when the feature answers something that is not a
            // number, such as an error text; the message shows the raw value.
            assertTrue(keys, Long.parseLong(keys) >= 1);
        } finally {
            ResultCacheImpl.setInstance(resultCacheBefore);
        }
    }

    /** cpu_uptime (in minutes) is at least the time the server has been up, whichever thread asks. */
    @Test
    public void cpuUptimeIsTheTimeUpNotTheCpuTimeOfTheAskingThread() throws Exception {
        // The checked call runs on a fresh thread. A value derived from the asking thread's CPU
        // time would be near zero there and would fail the bound below.
        EnvironmentFeatureUtility.getCPUUpTime();
        long upBefore = ManagementFactory.getRuntimeMXBean().getUptime();
        Object[] minutes = new Object[1];
        Thread asking = new Thread(() -> minutes[0] = EnvironmentFeatureUtility.getCPUUpTime());
        asking.start();
        asking.join();
        // Minutes times 60000 gives milliseconds. For example, after 90000 ms of uptime the answer
        // must be at least 1.5 minutes. The 1 ms slack absorbs rounding in the conversion.
        assertTrue(minutes[0] + " min, up " + upBefore + " ms",
                Double.parseDouble((String) minutes[0]) * 60000 >= upBefore - 1);
    }

    /**
     * Linear search of outputParameters by parameterName. It returns null when the name is absent,
     * so assertEquals fails cleanly, while callers that call a method on the result throw instead.
     */
    private static String value(JSONObject feature, String name) {
        JSONArray parameters = feature.getJSONArray("outputParameters");
        for (int i = 0; i < parameters.length(); i++) {
            if (name.equals(parameters.getJSONObject(i).getString("parameterName"))) {
                return parameters.getJSONObject(i).getString("parameterValue");
            }
        }
        return null;
    }

    /**
     * Sends one POST through HttpServlet.service, which dispatches on getMethod to doPost. The
     * response body and status are collected in the returned Fakes.Response.
     */
    private static Fakes.Response post(String payload, String credentials) throws Exception {
        Map<String, Object> answers = new HashMap<>();
        answers.put("getMethod", "POST");
        answers.put("getProtocol", "HTTP/1.1");
        // A Function entry, so each getReader call builds a new reader over the payload.
        answers.put("getReader", (Function<Object[], Object>) a -> new BufferedReader(new StringReader(payload)));
        // Only the Authorization header is answered, as "Basic" plus the Base64 of "user:password"
        // in UTF-8; every other header reads as null.
        answers.put("getHeader", (Function<Object[], Object>) a -> "Authorization".equals(a[0]) ? "Basic "
                + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)) : null);
        Fakes.Response response = new Fakes.Response();
        new DiagnosisServlet().service(Fakes.of(HttpServletRequest.class, answers), response.fake);
        return response;
    }
}
