package com.solvavo.middleware.testsupport;

import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.controller.CacheUpdateHandler;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerRequestFactory;
import com.solvavo.middleware.controller.impl.DataControllerImpl;
import com.solvavo.middleware.exceptions.ControllerException;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.service.AbstractTimerCacheUpdateService;
import com.solvavo.middleware.tenant.ReadableTenantEnvManager;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * Integration service calls without a container: an app row in app_info (the given app XML) loaded by
 * the timer's app loader into an app cache, and calls through the data controller with the shipped
 * ControllerDef.xml (sequence "default": ServiceDelegate, then JSONProcessor).
 */
public final class ServiceCalls {

    private final String appId;
    private final KonyAppCache appCache = new KonyAppCache();
    private final DataControllerImpl controller = new DataControllerImpl();

    /** Inserts the app row (application id {@code appId}, version 1.0) and loads the deployed apps. */
    public ServiceCalls(String appId, String appXml) throws Exception {
        this.appId = appId;
        AdminDb.insertApp(appId, appXml);
        loadApps(appCache, null);
        // The boot builds the default module's class loader, which creates the connectors.
        MiddlewareClassloaderFactory.getClassLoaderManager().getMiddlewareLibClassLoader();
        controller.init();
    }

    /** Calls the service with the request parameters (name, value, name, value...); returns the JSON answer. */
    public JSONObject call(String serviceId, String... params) throws ControllerException {
        return new JSONObject((String) controller.processDataRequest(request(appCache, appId, serviceId, params))
                .getAttribute("chunkedresults_json"));
    }

    /** The opstatus of a call that must fail. */
    public int failure(String serviceId, String... params) {
        try {
            throw new AssertionError(serviceId + " answered " + call(serviceId, params));
        } catch (ControllerException e) {
            return e.getOpstatusCode();
        }
    }

    /** Deletes the app row. */
    public void close() throws SQLException {
        AdminDb.update("delete from app_info where application_id = ?", appId);
    }

    /** A request of the rc channel for the app's service, with the parameters (name, value...; appID: another app). */
    public static DataControllerRequest request(AppCache appCache, String appId, String serviceId, String... params) {
        Map<String, Object> map = new HashMap<>();
        map.put("appID", appId);
        map.put("serviceID", serviceId);
        map.put("channel", "rc");
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        DataControllerRequest request = DataControllerRequestFactory.newInstance(map);
        request.setAttribute("appregistry_Cache", appCache);
        return request;
    }

    /**
     * The deployed apps of app_info (and their assets) go into the app cache the way the background timer loads
     * them, in the given environment (or null); returns the tenant's bean.
     */
    public static TenantBean<AppCache> loadApps(AppCache appCache, String environmentId) throws Exception {
        WritableTenantEnvManager<AppCache> tenant = tenant(appCache, environmentId);
        new AbstractTimerCacheUpdateService(tenant) {
        }.putApplicationsTocachebyGivenTime(null);
        return tenant.getReadableTenantEnvManager().getTenantBean(null);
    }

    /**
     * The tenant of the background timer: its bean holds the app cache and names the environment (or null); its
     * loadIntoCache runs the cache update at once, in that environment.
     */
    @SuppressWarnings("unchecked")
    public static WritableTenantEnvManager<AppCache> tenant(AppCache appCache, String environmentId) {
        Map<String, Object> bean = new HashMap<>();
        bean.put("getAppCache", appCache);
        bean.put("getEnvProperty", (Function<Object[], Object>) a -> "ENVIRONMENT_ID".equals(a[0]) ? environmentId : null);
        Map<String, Object> readable = new HashMap<>();
        readable.put("getTenantBean", Fakes.of(TenantBean.class, bean));
        Map<String, Object> writable = new HashMap<>();
        writable.put("getReadableTenantEnvManager", Fakes.of(ReadableTenantEnvManager.class, readable));
        writable.put("loadIntoCache", (Function<Object[], Object>) a -> {
            try {
                ((CacheUpdateHandler) a[2]).updateCache(environmentId);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return null;
        });
        return Fakes.of(WritableTenantEnvManager.class, writable);
    }
}
