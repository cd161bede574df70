package com.solvavo.middleware.testsupport;

import com.wellato.api.gateway.util.ServiceType;
import com.solvavo.middleware.appservices.servlet.AppServicesServlet;
import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.impl.DataControllerImpl;
import com.solvavo.middleware.datasourcelogs.DeviceRequestData;
import com.solvavo.middleware.datasourcelogs.DeviceResponseData;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.metrics.MetricsBean;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.ConfigPathUtil;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Object service requests (/services/data/v1/..., /services/metadata/v1/...) without a container: the
 * deployed apps of app_info loaded by the timer's app loader, the boot's settings (the war's middleware
 * home, the environment built from the admin database) and a call (GET, or another method with a
 * query string and a JSON body) through the given filters, in their order, to the servlet.
 */
public final class ObjectRequests {

    private final String homeBefore = ConfigPathUtil.getMiddlewareHome();
    private final Environment environmentBefore = EnvironmentFactory.getEnvironment();
    private final DataController controllerBefore = AppServicesServlet.getDataController();
    private final TenantBean<?> tenantBean;

    /** Sets up what the boot sets up and loads the deployed apps (insert the app rows first). */
    public ObjectRequests() throws Exception {
        this(null);
    }

    /**
     * As {@link #ObjectRequests()}, in the environment of the given id (storage apps are loaded only in an
     * environment; the first part of its id names their storage database).
     */
    public ObjectRequests(String environmentId) throws Exception {
        ConfigPathUtil.setMiddlewareHome(new File("src/main/webapp/WEB-INF").getAbsolutePath());
        EnvironmentFactory.setEnvironment(null);
        EnvironmentFactory.getEnvironmentInstance(new EnvironmentConfigBean(AdminDb.setUp(), ServiceType.INTEGRATION));
        MiddlewareClassloaderFactory.getClassLoaderManager().getMiddlewareLibClassLoader();
        tenantBean = ServiceCalls.loadApps(new KonyAppCache(), environmentId);
    }

    /** Gives AppServicesServlet a data controller set up as the boot does; {@link #close()} puts the earlier back. */
    public void startDataController() throws Exception {
        DataControllerImpl controller = new DataControllerImpl();
        controller.init();
        AppServicesServlet.setDataController(controller);
    }

    /** Puts the boot's settings back. */
    public void close() {
        ConfigPathUtil.setMiddlewareHome(homeBefore);
        EnvironmentFactory.setEnvironment(environmentBefore);
        AppServicesServlet.setDataController(controllerBefore);
    }

    /** A GET of the URI through the filters to the end of the chain (the servlet); returns the body written. */
    public String get(String uri, FilterChain servlet, Filter... filters) throws Exception {
        return call("GET", uri, null, null, servlet, filters);
    }

    /**
     * A call with the given method, query string (undecoded, or null) and JSON body (or null) through the
     * filters to the servlet; returns the body written.
     */
    public String call(String method, String uri, String query, String body, FilterChain servlet, Filter... filters)
            throws Exception {
        return call(method, uri, query, body == null ? null : "application/json", body, servlet, filters);
    }

    /** As {@link #call(String, String, String, String, FilterChain, Filter...)}, with a body of the given type. */
    public String call(String method, String uri, String query, String contentType, String body, FilterChain servlet,
            Filter... filters) throws Exception {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("tenantBean", tenantBean);
        attributes.put("DeviceReqLogBean", new DeviceRequestData());
        attributes.put("DeviceResLogBean", new DeviceResponseData());
        attributes.put(MetricsBean.NAME, new MetricsBean());
        Map<String, Object> answers = Fakes.withAttributes(new HashMap<>(), attributes);
        answers.put("getRequestURI", uri);
        answers.put("getContextPath", "/services");
        answers.put("getMethod", method);
        answers.put("getCharacterEncoding", "UTF-8");
        answers.put("getRequestURL", new StringBuffer("http://localhost:8080" + uri));
        answers.put("getQueryString", query);
        Map<String, String[]> parameters = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            parameters.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                    new String[] { URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", "UTF-8") });
        }
        answers.put("getParameterMap", parameters);
        answers.put("getParameter", (Function<Object[], Object>) a -> parameters.containsKey(a[0])
                ? parameters.get(a[0])[0] : null);
        answers.put("getParameterNames", (Function<Object[], Object>) a -> Collections.enumeration(parameters.keySet()));
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (body != null) {
            answers.put("getContentType", contentType);
            answers.put("getContentLength", content.length);
        }
        answers.put("getHeaderNames", (Function<Object[], Object>) a -> Collections.emptyEnumeration());
        Map<String, Object> session = new HashMap<>();
        session.put("getId", "s1");
        session.put("getServletContext", Fakes.of(ServletContext.class, new HashMap<>()));
        answers.put("getSession", Fakes.of(HttpSession.class, session));
        answers.put("getInputStream", Fakes.input(content));
        HttpServletRequest request = Fakes.of(HttpServletRequest.class, answers);

        Fakes.Response response = new Fakes.Response();

        FilterConfig config = Fakes.of(FilterConfig.class, new HashMap<>());
        FilterChain chain = servlet;
        for (int i = filters.length - 1; i >= 0; i--) {
            Filter filter = filters[i];
            filter.init(config);
            FilterChain next = chain;
            chain = (req, resp) -> filter.doFilter(req, resp, next);
        }
        chain.doFilter(request, response.fake);
        return response.body.toString();
    }
}
