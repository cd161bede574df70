/*
 * Runs OnPremMobileFabricHealthCheck through HealthCheckServlet, with an Environment built by
 * Fakes.of that answers getAppHealthCheck with this test's check. setUp prepares the admin
 * database through AdminDb and swaps that environment in. cleanUp restores the previous
 * environment and deletes the app_info rows of this instance's random app id. healthDetail builds
 * the servlet's config, context, session and request from answer maps and returns the healthDetail
 * object of the JSON body.
 */
package com.solvavo.middleware.healthcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.cloud.HealthCheckServlet;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.testsupport.AdminDb;
import com.solvavo.middleware.testsupport.Fakes;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Health check, on premises: the admin database check and the deployed apps read from app_info. */
public class OnPremHealthCheckTest {

    private final String appId = "testapp-" + UUID.randomUUID();
    /**
     * Answers that sessions are not distributed, whatever the deployment.
     */
    private final OnPremMobileFabricHealthCheck check = new OnPremMobileFabricHealthCheck() {
        @Override
        protected Boolean isSesionDistributed() {
            return false;
        }
    };
    private Environment previous;

    @Before
    public void setUp() throws Exception {
        AdminDb.setUp();
        // Saved so cleanUp can put it back, leaving other tests with their own environment.
        previous = EnvironmentFactory.getEnvironment();
        Map<String, Object> env = new HashMap<>();
        env.put("getAppHealthCheck", check);
        EnvironmentFactory.setEnvironment(Fakes.of(Environment.class, env));
    }

    @After
    public void cleanUp() throws Exception {
        EnvironmentFactory.setEnvironment(previous);
        AdminDb.update("delete from app_info where application_id = ?", appId);
    }

    /** The servlet answers JSON whose detail says the admin database is reachable. */
    @Test
    public void servletReportsTheAdminDatabase() throws Exception {
        // The appID in the answer comes from the context init parameter that healthDetail answers.
        JSONObject detail = healthDetail("force", "true", "ignorequeue", "true");
        assertEquals("PASSED", detail.getString("Access to Admin DB"));
        assertEquals("healthapp", detail.getString("appID"));
    }

    /** A check without the queue, fresh in the cache, does not answer a check that asks for the queue. */
    @Test
    public void theQueueIsCheckedEvenWhenACheckWithoutItIsCached() throws Exception {
        // Order matters: the first call leaves a result without the queue check in the cache, and
        // the second, which asks for the queue, must not be answered from it.
        assertFalse(healthDetail("force", "true", "ignorequeue", "true").has("Access to Reporting Queue"));
        assertTrue(healthDetail().has("Access to Reporting Queue"));
    }

    /** The healthDetail of a GET to the servlet with the request parameters (name, value, name, value...). */
    private static JSONObject healthDetail(String... params) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        // Parameters are read as name, value pairs; an odd count would index past the end of the
        // array.
        for (int i = 0; i < params.length; i += 2) {
            parameters.put(params[i], params[i + 1]);
        }
        Map<String, Object> ctx = new HashMap<>();
        // Only the appID init parameter is answered; every other name reads as null.
        ctx.put("getInitParameter", (Function<Object[], Object>) a -> "appID".equals(a[0]) ? "healthapp" : null);
        ServletContext context = Fakes.of(ServletContext.class, ctx);
        Map<String, Object> cfg = new HashMap<>();
        cfg.put("getServletContext", context);
        Map<String, Object> ses = new HashMap<>();
        ses.put("getServletContext", context);
        Map<String, Object> req = new HashMap<>();
        req.put("getParameter", (Function<Object[], Object>) a -> parameters.get(a[0]));
        // The config and the session hand out the same context, so the servlet sees one appID
        // whichever way it reaches it.
        req.put("getSession", Fakes.of(HttpSession.class, ses));
        req.put("getMethod", "GET");
        HealthCheckServlet servlet = new HealthCheckServlet();
        servlet.init(Fakes.of(ServletConfig.class, cfg));
        Fakes.Response response = new Fakes.Response();

        servlet.service(Fakes.of(HttpServletRequest.class, req), response.fake);

        return new JSONObject(response.body.toString()).getJSONObject("healthDetail");
    }

    /** Studio services are listed by id and version, a blank version as 1.0. */
    @Test
    public void deployedAppsAreTheStudioServicesOfAppInfo() throws Exception {
        // The row has a blank version and the StudioService category; the check must list it under
        // version 1.0.
        AdminDb.update("insert into app_info (application_id, app_version, service_category) values (?, ?, ?)",
                appId, "", "StudioService");
        assertTrue(check.getDeployedApps(null).contains(new AppVersion(appId, "1.0")));
    }
}
