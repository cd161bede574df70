package com.solvavo.middleware.appservices.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvavo.middleware.appservices.custom.processors.filter.CustomProcessorsFilter;
import com.solvavo.middleware.common.MWValidationAndAuthenticationFilter;
import com.solvavo.middleware.common.PayloadParsingFilter;
import com.solvavo.middleware.servlet.KonyCompositeServletManager;
import com.solvavo.middleware.testsupport.Fakes;
import com.solvavo.middleware.testsupport.AdminDb;
import com.solvavo.middleware.testsupport.ObjectRequests;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.MapConfiguration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Object services on a storage object: the app storedemo of src/main/scripts/object-apps.sql (its
 * services run on the storage connector and the RDBMS adapter) through the object filters to
 * AppServicesServlet as the container calls it. The storage database of the app (app id _ first part of the
 * environment id: db-setup.sh lets the storage user make those of the app storetest) is made for the test.
 */
public class ObjectServiceStorageTest {

    private static final String APP_ID = "storetest";
    private final String environmentId = "env" + UUID.randomUUID().toString().substring(3);
    private final String database = APP_ID + "_" + environmentId.substring(0, environmentId.indexOf('-'));
    private ObjectRequests requests;

    @Before
    public void setUp() throws Exception {
        AdminDb.setUp();
        // the settings of the shipped middleware.properties (the storage database among them), as the boot reads them
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(
                Paths.get("src/main/webapp/WEB-INF/middleware/middleware-bootconfig/middleware.properties"))) {
            settings.load(in);
        }
        CompositeConfiguration config = new CompositeConfiguration();
        config.addConfiguration(new MapConfiguration(settings));
        ConfigUtility.setMiddlewareConfiguration(config);
        String sql = new String(Files.readAllBytes(Paths.get("src/main/scripts/object-apps.sql")),
                StandardCharsets.UTF_8);
        int start = sql.indexOf("'<?xml", sql.indexOf("VALUES ('storedemo'")) + 1;
        String app = sql.substring(start, sql.indexOf("</application>'", start) + "</application>".length())
                .replace("''", "'").replace("storedemo", APP_ID);
        AdminDb.update("create database " + database);
        AdminDb.update("create table " + database + ".Item (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                + " message VARCHAR(255))");
        AdminDb.update("insert into " + database + ".Item (message) values ('a'), ('b'), ('c')");
        AdminDb.insertApp(APP_ID, app);
        requests = new ObjectRequests(environmentId);
        requests.startDataController();
    }

    @After
    public void cleanUp() throws Exception {
        ConfigUtility.setMiddlewareConfiguration(null);
        if (requests != null) {
            requests.close();
        }
        AdminDb.update("delete from app_info where application_id = ?", APP_ID);
        AdminDb.update("drop database if exists " + database);
    }

    /** PATCH runs the object's partialupdate: the one field given changes. */
    @Test
    public void patchUpdatesOneField() throws Exception {
        // the container's service dispatch looks for custom servlets first, as MWServlet.init sets them up
        KonyCompositeServletManager.initialize(Fakes.of(ServletConfig.class, new HashMap<>()));
        JSONObject json = new JSONObject(call("PATCH", null, "{\"id\":2,\"message\":\"patched\"}"));
        assertEquals(0, json.getInt("opstatus"));
        assertEquals("patched", messages("id = 2"));
        assertEquals("a,patched,c", messages("1 = 1"));
    }

    /** A bulk body on the create service, whose output is passed through, creates each record. */
    @Test
    public void bulkRecordsRunOnAPassthroughService() throws Exception {
        JSONObject json = new JSONObject(call("POST", null, "{\"records\":[{\"message\":\"x\"},{\"message\":\"y\"}]}"));
        assertEquals(2, json.getJSONObject("_metadata").getInt("successCount"));
        assertEquals("a,b,c,x,y", messages("1 = 1"));
    }

    /** A body that is a JSON array of records goes to the bulk upload too and creates each record. */
    @Test
    public void arrayBodyCreatesEachRecord() throws Exception {
        JSONObject json = new JSONObject(call("POST", null, "[{\"message\":\"x\"},{\"message\":\"y\"}]"));
        assertEquals(2, json.getJSONObject("_metadata").getInt("successCount"));
        assertEquals("a,b,c,x,y", messages("1 = 1"));
    }

    /** Records in a nested array of the bulk body are created as well. */
    @Test
    public void nestedRecordsArrayIsUploaded() throws Exception {
        JSONObject json = new JSONObject(call("POST", null, "{\"records\":[{\"message\":\"x\"},[{\"message\":\"y\"}]]}"));
        assertEquals(2, json.getJSONObject("_metadata").getInt("successCount"));
        assertEquals("a,b,c,x,y", messages("1 = 1"));
    }

    /** An object related to an object of a later object group: the app is still loaded and its objects read. */
    @Test
    public void relationToAnObjectOfALaterGroupKeepsTheAppLoaded() throws Exception {
        addMemo("<relations><relation name=\"memos\" targetObject=\"Memo\" type=\"OneToMany\" cascade=\"false\">"
                + "<relation-fields><relation-field sourceField=\"id\" targetField=\"itemId\"/></relation-fields>"
                + "</relation></relations>", "<field name=\"itemId\" datatype=\"number\"/>");
        assertEquals(3, new JSONObject(call("GET", null, null)).getJSONArray("Item").length());
    }

    /** A delete cascades over a relation whose source field is not the key: the related rows go too. */
    @Test
    public void cascadeDeleteOverANonKeyFieldDeletesTheRelatedRows() throws Exception {
        AdminDb.update("create table " + database + ".Memo (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                + " itemMessage VARCHAR(255))");
        AdminDb.update("insert into " + database + ".Memo (itemMessage) values ('a'), ('b')");
        addMemo("<relations><relation name=\"memos\" targetObject=\"Memo\" type=\"OneToMany\" cascade=\"true\">"
                + "<relation-fields><relation-field sourceField=\"message\" targetField=\"itemMessage\"/>"
                + "</relation-fields></relation></relations>", "<field name=\"itemMessage\" datatype=\"string\"/>");
        KonyCompositeServletManager.initialize(Fakes.of(ServletConfig.class, new HashMap<>()));
        JSONObject json = new JSONObject(call("DELETE", "id=1", null));
        assertEquals(0, json.getInt("opstatus"));
        assertEquals("b,c", messages("1 = 1"));
        try (Connection c = AdminDb.setUp().getConnection(); ResultSet rs = c.createStatement().executeQuery(
                "select group_concat(itemMessage) from " + database + ".Memo")) {
            assertTrue(rs.next());
            assertEquals("b", rs.getString(1));
        }
    }

    /** The caller's $filter (a comparison, a function eq true), $orderby and $top reach the read's criteria; a $top that is no number is refused. */
    @Test
    public void queryOptionsShapeTheRead() throws Exception {
        JSONArray records = new JSONObject(call("GET", "$filter=message%20eq%20'b'", null)).getJSONArray("Item");
        assertEquals(1, records.length());
        assertEquals("b", records.getJSONObject(0).getString("message"));
        records = new JSONObject(call("GET", "$filter=startswith(message,'b')%20eq%20true", null)).getJSONArray("Item");
        assertEquals("b", records.getJSONObject(0).getString("message"));

        records = new JSONObject(call("GET", "$orderby=id%20desc&$top=2", null)).getJSONArray("Item");
        assertEquals(2, records.length());
        assertEquals("c", records.getJSONObject(0).getString("message"));
        assertEquals("b", records.getJSONObject(1).getString("message"));

        assertTrue(call("GET", "$top=abc", null).contains("Invalid value for $top: abc"));
    }

    /**
     * Offline download on the offline object Note, whose get's answer is not passed through: $batchsize gives a
     * buffer of the rows and the batch id of the next one, which delta_context hands back; a delta reads the rows
     * changed since then.
     */
    @Test
    public void offlineDownloadReadsInBatchesAndDeltas() throws Exception {
        AdminDb.update("create table " + database + ".Note (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                + " text VARCHAR(255), updated DATETIME)");
        AdminDb.update("insert into " + database + ".Note (text, updated) values ('a', '2026-01-01 10:00:00'),"
                + " ('b', '2026-03-01 10:00:00'), ('c', '2026-01-05 10:00:00')");

        JSONObject json = new JSONObject(call("GET", "Note", "$batchsize=2", null));
        assertEquals(2, json.getJSONArray("records").length());
        assertEquals("true", json.getString("hasMoreRecords"));
        assertEquals("2", json.getString("nextBatchId"));

        json = new JSONObject(call("GET", "Note", "$batchsize=2&delta_context="
                + URLEncoder.encode("{\"objs\":{\"Note\":{\"bc\":{\"batchid\":\"2\"}}}}", "UTF-8"), null));
        assertEquals(1, json.getJSONArray("records").length());
        assertEquals("c", json.getJSONArray("records").getJSONObject(0).getString("text"));
        assertFalse(json.has("nextBatchId"));

        json = new JSONObject(call("GET", "Note", "delta_context="
                + URLEncoder.encode("{\"objs\":{\"Note\":{\"delta\":\"2026-02-01T00:00:00Z\"}}}", "UTF-8"), null));
        assertEquals(1, json.getJSONArray("records").length());
        assertEquals("b", json.getJSONArray("records").getJSONObject(0).getString("text"));
        assertEquals("2026-02-01T00:00:00Z",
                json.getJSONObject("delta_context").getJSONObject("objs").getJSONObject("Note").getString("delta"));

        // the caller's $filter of two conditions joined by or stays whole beside the delta's condition
        json = new JSONObject(call("GET", "Note", "$filter=" + URLEncoder.encode("text eq 'b' or text eq 'a'", "UTF-8")
                + "&delta_context=" + URLEncoder.encode("{\"objs\":{\"Note\":{\"delta\":\"2026-02-01T00:00:00Z\"}}}", "UTF-8"), null));
        assertEquals(1, json.getJSONArray("records").length());
        assertEquals("b", json.getJSONArray("records").getJSONObject(0).getString("text"));
    }

    /**
     * Binary content of the object Doc as a multipart upload: the file part "data", the other fields in the part
     * "jsondata"; the record's binary field gets the file.
     */
    @Test
    public void multipartUploadStoresTheBinaryContent() throws Exception {
        AdminDb.update("create table " + database + ".Doc (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                + " title VARCHAR(255), content LONGBLOB)");
        AdminDb.update("insert into " + database + ".Doc (title) values ('t')");
        String body = "--b1\r\nContent-Disposition: form-data; name=\"jsondata\"\r\n\r\n{\"fieldName\":\"content\"}\r\n"
                + "--b1\r\nContent-Disposition: form-data; name=\"data\"; filename=\"f.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nfile bytes\r\n--b1--\r\n";
        AppServicesServlet servlet = new AppServicesServlet();
        JSONObject json = new JSONObject(requests.call("POST", "/services/data/v1/" + APP_ID + "/binary/Doc/", "id=1",
                "multipart/form-data; boundary=b1", body,
                (req, resp) -> servlet.doPost((HttpServletRequest) req, (HttpServletResponse) resp),
                new MWValidationAndAuthenticationFilter(), new CustomProcessorsFilter(), new PayloadParsingFilter()));
        assertEquals(0, json.getInt("opstatus"));
        try (Connection c = AdminDb.setUp().getConnection(); ResultSet rs = c.createStatement().executeQuery(
                "select content from " + database + ".Doc where id = 1")) {
            assertTrue(rs.next());
            assertEquals("file bytes", new String(rs.getBytes(1), StandardCharsets.UTF_8));
        }
    }

    private String call(String method, String query, String body) throws Exception {
        return call(method, "Item", query, body);
    }

    private String call(String method, String object, String query, String body) throws Exception {
        AppServicesServlet servlet = new AppServicesServlet();
        return requests.call(method, "/services/data/v1/" + APP_ID + "/objects/" + object, query, body,
                (req, resp) -> {
                    // as the container calls it for PATCH and DELETE; the filters' test requests have no composite servlets set up
                    if ("PATCH".equals(method) || "DELETE".equals(method)) {
                        servlet.service(req, resp);
                    } else if ("POST".equals(method)) {
                        servlet.doPost((HttpServletRequest) req, (HttpServletResponse) resp);
                    } else {
                        servlet.doGet((HttpServletRequest) req, (HttpServletResponse) resp);
                    }
                },
                new MWValidationAndAuthenticationFilter(), new CustomProcessorsFilter(), new PayloadParsingFilter());
    }

    /** Adds the object Memo (key id and the given fields) in a second object group and Item's given relations, then reloads the app. */
    private void addMemo(String itemRelations, String memoFields) throws Exception {
        AdminDb.update("update app_info set app_content = replace(replace(app_content, '<relations/>', ?),"
                + " '</object-groups>', ?) where application_id = ?", itemRelations,
                "<object-group name=\"g2\"><object id=\"Memo\" name=\"Memo\"><object-params/>"
                        + "<key><key-field name=\"id\"/></key><unique-keys/><fields>"
                        + "<field name=\"id\" datatype=\"number\"/>" + memoFields
                        + "</fields><relations/><indexes/></object></object-group></object-groups>",
                APP_ID);
        requests.close();
        requests = new ObjectRequests(environmentId);
        requests.startDataController();
    }

    private String messages(String where) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Connection c = AdminDb.setUp().getConnection();
                ResultSet rs = c.createStatement().executeQuery(
                        "select message from " + database + ".Item where " + where + " order by id")) {
            while (rs.next()) {
                sb.append(sb.length() > 0 ? "," : "").append(rs.getString(1));
            }
        }
        return sb.toString();
    }
}
