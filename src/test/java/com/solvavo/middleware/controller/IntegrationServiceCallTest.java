package com.solvavo.middleware.controller;

import static org.junit.Assert.assertEquals;

import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.testsupport.AdminDb;
import com.solvavo.middleware.testsupport.ServiceCalls;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Calling an integration service without a servlet container: an app row in app_info (a stub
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

    private final String appId = "integrationapp-" + UUID.randomUUID();
    private ServiceCalls calls;

    @Before
    public void setUp() throws Exception {
        calls = new ServiceCalls(appId, String.format(APP_XML, appId));
    }

    @After
    public void cleanUp() throws Exception {
        calls.close();
    }

    /** The stub service answers through the whole sequence: opstatus 0 and the stub's message. */
    @Test
    public void serviceCallAnswersTheStubData() throws Exception {
        JSONObject json = calls.call("hello");
        assertEquals(0, json.getInt("opstatus"));
        assertEquals("hello", json.getString("message"));
    }

    /** An unknown service, or app, fails with the program's opstatus (not a null pointer and an empty answer). */
    @Test
    public void unknownServiceGivesAnErrorOpstatus() throws Exception {
        assertEquals(Opstatus.CONNECTOR_SERVICE_NOT_EXIST.getCode(), calls.failure("nosuchservice"));
        assertEquals(Opstatus.APP_REG_APP_VERSION_NOT_FOUND.getCode(),
                calls.failure("hello", "appID", "nosuchapp-" + appId));
    }

    /** A call without a version is answered by the highest app version: 10.0 above 2.0 and 1.0, as numbers. */
    @Test
    public void callWithoutVersionUsesTheHighestVersion() throws Exception {
        String versionedApp = "versionedapp-" + UUID.randomUUID();
        String appXml = String.format(APP_XML, versionedApp);
        for (String version : new String[] {"2.0", "10.0"}) {
            AdminDb.update("insert into app_info (application_id, app_version, app_status, col1, app_content)"
                    + " values (?, ?, ?, ?, ?)", versionedApp, version, "deployed", "xml",
                    appXml.replace("&quot;hello&quot;", "&quot;" + version + "&quot;").getBytes(StandardCharsets.UTF_8));
        }
        ServiceCalls versioned = new ServiceCalls(versionedApp, appXml);
        try {
            assertEquals("10.0", versioned.call("hello").getString("message"));
        } finally {
            versioned.close();
        }
    }
}
