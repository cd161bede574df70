package com.solvavo.middleware.controller;

import static org.junit.Assert.assertEquals;

import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.controller.impl.DataControllerImpl;
import com.solvavo.middleware.exceptions.ControllerException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.service.AbstractTimerCacheUpdateService;
import com.solvavo.middleware.tenant.ReadableTenantEnvManager;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.testsupport.AdminDb;
import com.solvavo.middleware.testsupport.Fakes;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job J1 (call an integration service) without a servlet container: an app row in app_info (a stub
 * connector service, as src/main/scripts/demo-app.sql) is loaded by the timer's app loader into an app
 * cache, and one service call runs through the data controller with the shipped ControllerDef.xml
 * (sequence "default": ServiceDelegate, then JSONProcessor).
 */
public class IntegrationServiceCallTest {

    private static final String APP_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<application id=\"%1$s\" name=\"%1$s\"><services>"
            + "<service id=\"hello\" type=\"stubConnector\" endpoint=\"default\"><service-config>"
            + "<config-param name=\"stub.input.template\" value=\"{&quot;message&quot;: &quot;hello&quot;}\"/>"
            + "</service-config><service-input passthrough=\"false\"/><service-output passthrough=\"false\">"
            + "<param name=\"message\" src=\"$.message\" datatype=\"string\"/>"
            + "</service-output></service></services></application>";

    private final String appId = "j1app-" + UUID.randomUUID();
    private final KonyAppCache appCache = new KonyAppCache();
    private final DataControllerImpl controller = new DataControllerImpl();

    @Before
    public void setUp() throws Exception {
        AdminDb.setUp();
        AdminDb.update("insert into app_info (application_id, app_version, app_status, col1, app_content)"
                + " values (?, ?, ?, ?, ?)", appId, "1.0", "deployed", "xml",
                String.format(APP_XML, appId).getBytes(StandardCharsets.UTF_8));
        loadApps();
        // The boot builds the default module's class loader, which creates the connectors.
        MiddlewareClassloaderFactory.getClassLoaderManager().getMiddlewareLibClassLoader();
        controller.init();
    }

    @After
    public void cleanUp() throws Exception {
        AdminDb.update("delete from app_info where application_id = ?", appId);
    }

    /** The stub service answers through the whole sequence: opstatus 0 and the stub's message. */
    @Test
    public void serviceCallAnswersTheStubData() throws Exception {
        DataControllerResponse response = controller.processDataRequest(request("hello"));

        JSONObject json = new JSONObject((String) response.getAttribute("chunkedresults_json"));
        assertEquals(0, json.getInt("opstatus"));
        assertEquals("hello", json.getString("message"));
    }

    /** An unknown service, or app, fails with the program's opstatus (not a null pointer and an empty answer). */
    @Test
    public void unknownServiceGivesAnErrorOpstatus() throws Exception {
        assertEquals(Opstatus.CONNECTOR_SERVICE_NOT_EXIST.getCode(), failure(appId, "nosuchservice"));
        assertEquals(Opstatus.APP_REG_APP_VERSION_NOT_FOUND.getCode(), failure("nosuchapp-" + appId, "hello"));
    }

    private int failure(String app, String serviceId) {
        try {
            controller.processDataRequest(request(app, serviceId));
            throw new AssertionError("answered " + app + "/" + serviceId);
        } catch (ControllerException e) {
            return e.getOpstatusCode();
        }
    }

    private DataControllerRequest request(String serviceId) {
        return request(appId, serviceId);
    }

    private DataControllerRequest request(String app, String serviceId) {
        Map<String, Object> params = new HashMap<>();
        params.put("appID", app);
        params.put("serviceID", serviceId);
        params.put("channel", "rc");
        DataControllerRequest request = DataControllerRequestFactory.newInstance(params);
        request.setAttribute("appregistry_Cache", appCache);
        return request;
    }

    /** The deployed apps of app_info go into the app cache the way the background timer loads them. */
    private void loadApps() throws Exception {
        Map<String, Object> bean = new HashMap<>();
        bean.put("getAppCache", appCache);
        TenantBean<?> tenantBean = Fakes.of(TenantBean.class, bean);
        Map<String, Object> readable = new HashMap<>();
        readable.put("getTenantBean", tenantBean);
        Map<String, Object> writable = new HashMap<>();
        writable.put("getReadableTenantEnvManager", Fakes.of(ReadableTenantEnvManager.class, readable));
        writable.put("loadIntoCache", (Function<Object[], Object>) a -> {
            try {
                ((CacheUpdateHandler) a[2]).updateCache(null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return null;
        });
        @SuppressWarnings("unchecked")
        WritableTenantEnvManager<com.solvavo.middleware.registry.AppCache> manager =
                Fakes.of(WritableTenantEnvManager.class, writable);
        new AbstractTimerCacheUpdateService(manager) {
        }.putApplicationsTocachebyGivenTime(null);
    }
}
