package com.solvavo.middleware.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvavo.middleware.classloader.MiddlewareClassloaderFactory;
import com.solvavo.middleware.controller.impl.DataControllerImpl;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.testsupport.AdminDb;
import com.solvavo.middleware.testsupport.ServiceCalls;
import com.solvavo.middleware.utilities.ConfigPathUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A scraper service: its DSL (the page URL and the fields to read from it) is an asset of the app
 * (asset_info / app_asset_info, type DSL, loaded with the app by the timer's loader); the page comes
 * from a local HTTP server started here.
 */
public class ScraperServiceCallTest {

    private static final String APP_XML = "<application id=\"%1$s\" name=\"%1$s\"><services>"
            + "<service id=\"item\" type=\"scraperConnector\"><service-config/>"
            + "<service-input passthrough=\"false\"><param name=\"ITEMID\" src=\"request\" datatype=\"string\"/>"
            + "<param name=\"is_ntlm\" src=\"request\" datatype=\"string\"/>"
            + "<param name=\"ntlm_user\" src=\"request\" datatype=\"string\"/>"
            + "<param name=\"ntlm_pass\" src=\"request\" datatype=\"string\"/>"
            + "</service-input><service-output passthrough=\"false\"/></service></services></application>";

    private static final String DSL = "url`http://localhost:%d/item?id=ITEMID`get\nrepurlparam`ITEMID\n-----\n"
            + "field`name`//h:h1[@id='name']`\nfield`price`//h:span[@id='price']`\n";

    private final String appId = "scraper-" + UUID.randomUUID();
    private final KonyAppCache appCache = new KonyAppCache();
    private final DataControllerImpl controller = new DataControllerImpl();
    private final List<String> authorizations = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/item", exchange -> {
            String id = exchange.getRequestURI().getQuery().replace("id=", "");
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization != null) {
                authorizations.add(authorization);
            } else if (id.equals("locked")) {
                // The page of the item "locked" asks for NTLM.
                exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM");
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
                return;
            }
            byte[] page = ("<html><body><h1 id=\"name\">item " + id + "</h1><span id=\"price\">" + id + ".50</span>"
                    + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        AdminDb.insertApp(appId, String.format(APP_XML, appId));
        AdminDb.update("insert into asset_info (asset_name, asset_type, asset_content) values (?, ?, ?)",
                appId + "_1_0_item.dsl", "DSL",
                String.format(DSL, server.getAddress().getPort()).getBytes(StandardCharsets.UTF_8));
        AdminDb.update("insert into app_asset_info (app_id, asset_id) select a.app_id, s.asset_id from app_info a,"
                + " asset_info s where a.application_id = ? and s.asset_name = ?", appId, appId + "_1_0_item.dsl");
        ServiceCalls.loadApps(appCache, null);
        // What the boot sets up: the default module's class loader (it creates the connectors) and the HTTP client
        // of the older connector utilities, which the scraper fetches with.
        MiddlewareClassloaderFactory.getClassLoaderManager().getMiddlewareLibClassLoader();
        ConnectorUtils.initialize();
        controller.init();
    }

    @After
    public void cleanUp() throws Exception {
        server.stop(0);
        AdminDb.update("delete from app_asset_info where asset_id in"
                + " (select asset_id from asset_info where asset_name = ?)", appId + "_1_0_item.dsl");
        AdminDb.update("delete from asset_info where asset_name = ?", appId + "_1_0_item.dsl");
        AdminDb.update("delete from app_info where application_id = ?", appId);
    }

    /** Each call fetches the page of its item and answers the DSL's fields; a missing URL param is the scraper's 11118. */
    @Test
    public void answersTheFieldsOfThePage() throws Exception {
        JSONObject first = call("ITEMID", "1");
        assertEquals(0, first.getInt("opstatus"));
        assertEquals("item 1", first.getString("name"));
        assertEquals("1.50", first.getString("price"));
        assertEquals("2.50", call("ITEMID", "2").getString("price"));

        JSONObject missing = call();
        assertEquals(11118, missing.getInt("opstatus"));
        assertEquals("repurlparam key ITEMID not found in postdata", missing.getString("errmsg"));
    }

    /** The NTLM user and password of a call are its own: a later call without them does not authenticate. */
    @Test
    public void keepsTheNtlmCredentialsOfACallToThatCall() throws Exception {
        assertEquals("item 1", call("ITEMID", "1", "is_ntlm", "true", "ntlm_user", "alice", "ntlm_pass", "secret")
                .getString("name"));
        call("ITEMID", "locked");
        assertEquals(Collections.emptyList(), authorizations);
    }

    /** The settings of another app's properties file (its debug log) hold for its own calls only, not for a later call of this app. */
    @Test
    public void keepsTheSettingsOfAnotherAppToThatApp() throws Exception {
        String other = "scraper-" + UUID.randomUUID();
        String homeBefore = ConfigPathUtil.getMiddlewareHome();
        File home = Files.createTempDirectory("scraper-home").toFile();
        ConfigPathUtil.setMiddlewareHome(home.getPath());
        try {
            // the other app's DSL and properties file are in its folder of the scraper home
            File folder = new File(home, "genericscrapper" + File.separator + other);
            FileUtils.writeStringToFile(new File(folder, "item.dsl"), String.format(DSL, server.getAddress().getPort()),
                    StandardCharsets.UTF_8);
            FileUtils.writeStringToFile(new File(folder, other + ".properties"), "debug=ALL\n", StandardCharsets.UTF_8);
            AdminDb.insertApp(other, String.format(APP_XML, other));
            ServiceCalls.loadApps(appCache, null);

            assertEquals("item 1", new JSONObject((String) controller.processDataRequest(
                    ServiceCalls.request(appCache, other, "item", "ITEMID", "1")).getAttribute("chunkedresults_json"))
                    .getString("name"));
            assertTrue(new File(folder, "logs" + File.separator + "item.log").exists());
            assertEquals("item 2", call("ITEMID", "2").getString("name"));
            assertFalse(new File(home, "genericscrapper" + File.separator + appId).exists());
        } finally {
            ConfigPathUtil.setMiddlewareHome(homeBefore);
            FileUtils.deleteDirectory(home);
            AdminDb.update("delete from app_info where application_id = ?", other);
        }
    }

    private JSONObject call(String... params) throws Exception {
        return new JSONObject((String) controller.processDataRequest(
                ServiceCalls.request(appCache, appId, "item", params)).getAttribute("chunkedresults_json"));
    }
}
