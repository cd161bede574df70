/*
 * Refreshes a ConfigurationProperties through
 * ConfigurationPropertiesManager.analyzeDbChangesAndUpdateConfigBean with server and client
 * property maps. It then serves that object through ClientConfigurationServlet.doGet as the
 * tenant's configuration and reads the JSON body. The first refresh checks that only the client
 * keys are sent. A second refresh with a shorter client key list checks that the key dropped from
 * the list disappears while the kept value stays.
 */
package com.solvavo.middleware.appservices.servlet;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.Test;

import com.solvavo.middleware.classloader.resources.ConfigurationProperties;
import com.solvavo.middleware.classloader.resources.ConfigurationPropertiesManager;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.testsupport.Fakes;

/** Client configuration: the client properties of the tenant, as last refreshed from the database, go to the app. */
public class ClientConfigurationServletTest {

    /**
     * The fake tenant answers getConfigurationProperties with the given object, and the request
     * carries it as the tenantBean attribute.
     */
    private static JSONObject get(ConfigurationProperties properties) {
        Map<String, Object> tenant = new HashMap<>();
        tenant.put("getConfigurationProperties", properties);
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("tenantBean", Fakes.of(TenantBean.class, tenant));
        Fakes.Response response = new Fakes.Response();
        new ClientConfigurationServlet().doGet(
                Fakes.of(HttpServletRequest.class, Fakes.withAttributes(new HashMap<>(), attributes)), response.fake);
        return new JSONObject(response.body.toString());
    }

    @Test
    public void clientPropertiesFollowTheDatabase() {
        ConfigurationProperties properties = new ConfigurationProperties();
        Map<String, String> client = new HashMap<>();
        client.put("theme", "dark");
        // A null client value is expected to be sent as an empty string.
        client.put("pageSize", null);
        // dbPassword is passed only in the server map and key list, so the length of 2 shows it is
        // not sent.
        ConfigurationPropertiesManager.analyzeDbChangesAndUpdateConfigBean(properties,
                new HashMap<>(java.util.Collections.singletonMap("dbPassword", "secret")), Arrays.asList("dbPassword"),
                client, Arrays.asList("theme", "pageSize"));
        JSONObject sent = get(properties);
        assertEquals("dark", sent.getString("theme"));
        assertEquals("", sent.getString("pageSize"));
        assertEquals("server properties stay on the server", 2, sent.length());

        // With null value maps and only theme listed, theme keeps "dark" from the first refresh
        // and pageSize is no longer sent.
        ConfigurationPropertiesManager.analyzeDbChangesAndUpdateConfigBean(properties, null, Arrays.asList("dbPassword"),
                null, Arrays.asList("theme"));
        assertEquals("{\"theme\":\"dark\"}", get(properties).toString());
    }
}
