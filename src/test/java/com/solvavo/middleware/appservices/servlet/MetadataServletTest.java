/*
 * Inserts an app with one object Item before each test (fields id and message, key id, get mapped
 * to the stub service getItem) and deletes it afterwards. Each GET goes through ObjectRequests,
 * across MWValidationAndAuthenticationFilter and PayloadParsingFilter in that order, to
 * MetadataServlet.doGet. One test reads the returned tables and columns. The other asks for an app
 * that was never inserted and expects the validation filter's opstatus.
 */
package com.solvavo.middleware.appservices.servlet;

import static org.junit.Assert.assertEquals;

import com.solvavo.middleware.common.MWValidationAndAuthenticationFilter;
import com.solvavo.middleware.common.PayloadParsingFilter;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.testsupport.AdminDb;
import com.solvavo.middleware.testsupport.ObjectRequests;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Object metadata: /services/metadata/v1/&lt;app&gt; through the filters of the metadata path
 * (validation, payload parsing) to MetadataServlet, for an object app as objdemo of
 * src/main/scripts/object-apps.sql.
 */
public class MetadataServletTest {

    /**
     * %1$s fills both the application id and name from the single argument of String.format.
     */
    private static final String APP_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<application id=\"%1$s\" name=\"%1$s\"><object-groups><object-group name=\"g1\">"
            + "<object id=\"Item\" name=\"Item\"><object-params/><key><key-field name=\"id\"/></key><unique-keys/>"
            + "<fields><field name=\"id\" datatype=\"string\"/><field name=\"message\" datatype=\"string\"/></fields>"
            + "<relations/><indexes/></object></object-group></object-groups>"
            + "<object-mappings><object-mapping objectid=\"Item\"><operation-mappings>"
            + "<operation-mapping operation=\"get\" serviceid=\"getItem\" objectid=\"Item\"/>"
            + "</operation-mappings></object-mapping></object-mappings>"
            + "<services><service id=\"getItem\" type=\"stubConnector\" endpoint=\"default\"><service-config>"
            + "<config-param name=\"stub.input.template\" value=\"{}\"/></service-config>"
            + "<service-input passthrough=\"false\"/><service-output passthrough=\"true\"/></service></services>"
            + "</application>";

    /**
     * JUnit makes a new instance for each test method, so each test inserts and deletes its own
     * app_info row.
     */
    private final String appId = "metadataapp" + UUID.randomUUID().toString().replace("-", "");
    private ObjectRequests requests;

    @Before
    public void setUp() throws Exception {
        AdminDb.insertApp(appId, String.format(APP_XML, appId));
        requests = new ObjectRequests();
    }

    @After
    public void cleanUp() throws Exception {
        // The requests are closed before the app row is deleted, reversing the order of setUp.
        requests.close();
        AdminDb.update("delete from app_info where application_id = ?", appId);
    }

    /** The app's object with its fields, key and the service of its get operation. */
    @Test
    public void metadataOfTheAppsObject() throws Exception {
        // The answer wraps everything under "Metadata", with opstatus 0 on success.
        JSONObject metadata = new JSONObject(get(appId)).getJSONObject("Metadata");
        assertEquals(0, metadata.getInt("opstatus"));
        JSONArray tables = metadata.getJSONArray("tables");
        assertEquals(1, tables.length());
        JSONObject item = tables.getJSONObject(0);
        assertEquals("Item", item.getString("name"));
        assertEquals(appId, item.getString("appId"));
        assertEquals("getItem", item.getString("selectServiceId"));
        // primaryKey comes from the key-field entries of the object's key.
        assertEquals("[\"id\"]", item.getJSONArray("primaryKey").toString());
        JSONArray columns = item.getJSONArray("columns");
        // Columns appear in the order the fields are declared: id, then message.
        assertEquals(2, columns.length());
        assertEquals("id", columns.getJSONObject(0).getString("name"));
        assertEquals("message", columns.getJSONObject(1).getString("name"));
    }

    /** An app that is not deployed: the validation filter answers with the program's opstatus. */
    @Test
    public void unknownAppGivesItsOpstatus() throws Exception {
        // Prefixing the random id gives an app name that is unique yet never inserted.
        JSONObject json = new JSONObject(get("nosuchapp" + appId));
        assertEquals(Opstatus.APP_REG_OBJECT_SERVICE_NOT_FOUND.getCode(), json.getInt("opstatus"));
    }

    private String get(String app) throws Exception {
        MetadataServlet servlet = new MetadataServlet();
        // The casts show the chain hands over plain servlet request and response types; a new
        // servlet is made for each call.
        return requests.get("/services/metadata/v1/" + app,
                (req, resp) -> servlet.doGet((HttpServletRequest) req, (HttpServletResponse) resp),
                new MWValidationAndAuthenticationFilter(), new PayloadParsingFilter());
    }
}
