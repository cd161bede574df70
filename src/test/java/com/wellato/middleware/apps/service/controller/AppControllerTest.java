/*
 * Starts the apps war's Spring web context from its shipped XML with a fake servlet context, then
 * calls AppController directly. setUp inserts an app whose appconfig lists two channels and the
 * cache id c1, plus a content row at c1/app.js. It also points the middleware home at WEB-INF and
 * runs TCValidationListener before the refresh. get builds a fake GET and passes it through every
 * interceptor the handler mapping attaches, so the controller sees the request as a real dispatch
 * would leave it. cleanUp closes the context, restores the home and deletes the rows.
 */
package com.wellato.middleware.apps.service.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvavo.middleware.testsupport.AdminDb;
import com.solvavo.middleware.testsupport.Fakes;
import com.solvavo.middleware.utilities.ConfigPathUtil;
import com.wellato.web.util.TCValidationListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Hosted web apps: the apps war's Spring configuration and device detection file, as shipped, serve an
 * app of the webapp table: the index view of the User-Agent's channel and a file of webapp_content by its cache id.
 */
public class AppControllerTest {

    /**
     * Relative path, resolved against the working directory, so the tests expect to run from the
     * module root.
     */
    private static final String WEB_INF = "src/main/webapp-apps/WEB-INF";
    private final String name = "hostedapp" + UUID.randomUUID().toString().substring(0, 8);
    /**
     * Captured when the instance is built, before setUp changes it, so cleanUp can restore the
     * previous home.
     */
    private final String homeBefore = ConfigPathUtil.getMiddlewareHome();
    private final XmlWebApplicationContext context = new XmlWebApplicationContext();

    @Before
    public void setUp() throws Exception {
        AdminDb.setUp();
        AdminDb.update("insert into webapp (webapp_name, webapp_properties) values (?, ?)", name,
                "{\"appconfig\":{\"appid\":\"" + name + "\",\"spa\":\"spaiphone,desktopweb\",\"cacheId\":\"c1\"}}");
        AdminDb.update("insert into webapp_content (webapp_id, webapp_resource_path, webapp_content_part)"
                + " select webapp_id, ?, ? from webapp where webapp_name = ?", "c1/app.js",
                "var a = 1;".getBytes(StandardCharsets.UTF_8), name);
        // Set before the listener and the refresh run, so the shipped WEB-INF files are found
        // under the middleware home.
        ConfigPathUtil.setMiddlewareHome(new File(WEB_INF).getAbsolutePath());
        // Invoked directly with a null event rather than by a container.
        new TCValidationListener().contextInitialized(null);
        Map<String, Object> servletContext = new HashMap<>();
        // Empty enumerations answer the web context's listing of init parameters and attributes
        // during refresh.
        servletContext.put("getInitParameterNames", Collections.emptyEnumeration());
        servletContext.put("getAttributeNames", Collections.emptyEnumeration());
        context.setServletContext(Fakes.of(ServletContext.class, servletContext));
        context.setConfigLocation("file:" + WEB_INF + "/apps-servlet.xml");
        context.refresh();
    }

    @After
    public void cleanUp() throws Exception {
        context.close();
        ConfigPathUtil.setMiddlewareHome(homeBefore);
        AdminDb.update("delete webapp_content from webapp_content join webapp"
                + " on webapp.webapp_id = webapp_content.webapp_id where webapp.webapp_name = ?", name);
        AdminDb.update("delete from webapp where webapp_name = ?", name);
    }

    @Test
    public void servesTheIndexOfTheChannelAndAFileByItsCacheId() throws Exception {
        AppController controller = context.getBean(AppController.class);
        // A desktop Linux Firefox User-Agent selects desktopweb, and the view name is the channel
        // followed by "/index".
        assertEquals("desktopweb/index", controller.getIndexFile(name,
                get("/" + name, "Mozilla/5.0 (X11; Linux x86_64) Firefox/120.0"), new Fakes.Response().fake).getViewName());
        // An iPhone User-Agent selects spaiphone instead.
        assertEquals("spaiphone/index", controller.getIndexFile(name,
                get("/" + name, "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X)"), new Fakes.Response().fake)
                .getViewName());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Minimal ServletOutputStream that copies each byte into body. isReady and
        // setWriteListener only satisfy the abstract class.
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) {
                body.write(b);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }
        };
        // The app name plus cache id "c1" locate the row stored at c1/app.js. The fake response
        // answers only getOutputStream.
        controller.readResourceFromDB(name, "c1", get("/" + name + "/c1/app.js", "curl"),
                Fakes.of(HttpServletResponse.class, new HashMap<>(Collections.singletonMap("getOutputStream", out))));
        assertEquals("var a = 1;", body.toString("UTF-8"));
    }

    /** A GET of the path (under /apps) after the handler mapping and the interceptors it maps to the path. */
    private HttpServletRequest get(String path, String userAgent) throws Exception {
        // The request and its session each get their own attribute maps, so attributes set during
        // preHandle remain on the request the controller receives.
        Map<String, Object> answers = Fakes.withAttributes(new HashMap<>(), new HashMap<>());
        answers.put("getRequestURI", "/apps" + path);
        answers.put("getContextPath", "/apps");
        answers.put("getServletPath", "");
        answers.put("getMethod", "GET");
        answers.put("getServerName", "localhost");
        answers.put("getParameterMap", Collections.emptyMap());
        answers.put("getSession", Fakes.of(HttpSession.class, Fakes.withAttributes(new HashMap<>(), new HashMap<>())));
        // Only the lower-case header name "user-agent" is answered; any other name, or another
        // capitalisation, gets null.
        answers.put("getHeader", (Function<Object[], Object>) a -> "user-agent".equals(a[0]) ? userAgent : null);
        HttpServletRequest request = Fakes.of(HttpServletRequest.class, answers);
        // Resolves the controller method for the URI under /apps, along with the interceptors
        // configured for it.
        HandlerExecutionChain chain = context.getBean(RequestMappingHandlerMapping.class).getHandler(request);
        for (HandlerInterceptor interceptor : chain.getInterceptors()) {
            // Every interceptor has to let the request through, or the controller call would not
            // match a real dispatch.
            assertTrue(interceptor.preHandle(request, new Fakes.Response().fake, chain.getHandler()));
        }
        return request;
    }
}
