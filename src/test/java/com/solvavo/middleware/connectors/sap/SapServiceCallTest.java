package com.solvavo.middleware.connectors.sap;

import static org.junit.Assert.assertEquals;

import com.wellato.api.gateway.util.ServiceType;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.rt.BasicRepository;
import com.solvavo.middleware.common.SAPConnectorListener;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.testsupport.AdminDb;
import com.solvavo.middleware.testsupport.ServiceCalls;
import com.solvavo.middleware.utilities.ConfigPathUtil;

import java.io.File;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A sapConnector service from the app row through the data controller: the SAP listener loads the server
 * properties of the war's app registry folder (sap_demo.properties) and registers the destination provider;
 * the function module named by the service id runs on the JCo stand-in with the import parameter from the
 * request, and its export and table parameters come back as params and a dataset.
 */
public class SapServiceCallTest {

    private static final String SERVICE = "<service id=\"%s\" type=\"sapConnector\" endpoint=\"default\"><service-config>"
            + "<config-param name=\"sapserverfile\" value=\"sap_demo.properties\"/></service-config>"
            + "<service-input passthrough=\"false\"><param name=\"TEXT\" src=\"request\"/></service-input>"
            + "<service-output passthrough=\"false\"/></service>";

    private final String homeBefore = ConfigPathUtil.getMiddlewareHome();
    private final Environment environmentBefore = EnvironmentFactory.getEnvironment();
    private final SAPConnectorListener listener = new SAPConnectorListener();
    private ServiceCalls calls;

    @Before
    public void setUp() throws Exception {
        // What a custom-code start-up listener does (src/main/scripts/SapDemoFunctions.java).
        BasicRepository.registerFunction("Z_TEST_WORDS", function -> {
            String[] words = function.getImportParameterList().getValue("TEXT").toString().split(" ");
            function.getExportParameterList().setValue("WORD_COUNT", words.length);
            JCoTable table = function.getTableParameterList().getTable("WORDS");
            table.appendRows(words.length);
            for (String word : words) {
                table.setValue("WORD", word);
                table.nextRow();
            }
        }, "WORDS");
        BasicRepository.registerFunction("Z_TEST_ROWS", function -> {
            JCoTable rows = function.getTableParameterList().getTable("ROWS");
            rows.setRow(0);
            function.getExportParameterList().setValue("QTY", rows.getValue("QTY"));
        }, "ROWS");
        String appId = "sapapp-" + UUID.randomUUID();
        calls = new ServiceCalls(appId, "<application id=\"" + appId + "\" name=\"" + appId + "\"><services>"
                + String.format(SERVICE, "Z_TEST_WORDS") + String.format(SERVICE, "Z_TEST_MISSING")
                + String.format(SERVICE, "Z_TEST_ROWS").replace("<param name=\"TEXT\" src=\"request\"/>",
                        "<dataset id=\"ROWS\" src=\"request\"/>") + "</services></application>");
        ConfigPathUtil.setMiddlewareHome(new File("src/main/webapp/WEB-INF").getAbsolutePath());
        // The boot's environment (the connector logs the call time through its log service).
        EnvironmentFactory.setEnvironment(null);
        EnvironmentFactory.getEnvironmentInstance(new EnvironmentConfigBean(AdminDb.setUp(), ServiceType.INTEGRATION));
        listener.contextInitialized(null);
    }

    @After
    public void cleanUp() throws Exception {
        listener.contextDestroyed(null);
        ConfigPathUtil.setMiddlewareHome(homeBefore);
        EnvironmentFactory.setEnvironment(environmentBefore);
        calls.close();
    }

    /** Export and table parameters are mapped into the answer; a function module the repository lacks answers 8703. */
    @Test
    public void functionModuleAnswersFromItsImports() throws Exception {
        JSONObject json = calls.call("Z_TEST_WORDS", "TEXT", "hello sap", "username", "tester", "password", "pw");

        assertEquals("2", json.getString("WORD_COUNT"));
        JSONArray words = json.getJSONArray("WORDS");
        assertEquals("hello", words.getJSONObject(0).getString("WORD"));
        assertEquals("sap", words.getJSONObject(1).getString("WORD"));
        assertEquals(8703, calls.failure("Z_TEST_MISSING", "TEXT", "x", "username", "tester", "password", "pw"));
    }

    /** A dataset row with a number value reaches the table parameter as its text. */
    @Test
    public void datasetRowWithANumberValueIsPassed() throws Exception {
        JSONObject json = calls.call("Z_TEST_ROWS", "ROWS", "[{\"MATNR\":\"M-01\",\"QTY\":5}]", "username", "tester",
                "password", "pw");

        assertEquals("5", json.getString("QTY"));
    }
}
