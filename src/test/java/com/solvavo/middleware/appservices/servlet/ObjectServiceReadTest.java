package com.solvavo.middleware.appservices.servlet;

import static org.junit.Assert.assertEquals;

import com.solvavo.middleware.appservices.custom.processors.filter.CustomProcessorsFilter;
import com.solvavo.middleware.common.MWValidationAndAuthenticationFilter;
import com.solvavo.middleware.common.PayloadParsingFilter;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.KonyAppCache;
import com.solvavo.middleware.registry.impl.KonyApplicationRegistry;
import com.solvavo.middleware.testsupport.AdminDb;
import com.solvavo.middleware.testsupport.ObjectRequests;
import com.wellato.foundation.common.dataaccess.dto.MatchDto;
import com.wellato.foundation.common.dataaccess.dto.SelectQueryDto;
import com.wellato.foundation.common.enums.Operators;
import com.wellato.foundation.common.factory.IQueryBuilderFactory;
import com.wellato.foundation.common.model.SFLoggingContext;
import com.wellato.foundation.common.util.AfnServletUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Object services: a GET of an object of a stub-backed object app (as objdemo of
 * src/main/scripts/object-apps.sql) through the filters of the object path (validation, custom
 * processors, payload parsing) to AppServicesServlet, which runs the object's get service through the
 * data controller (shipped ControllerDef.xml).
 */
public class ObjectServiceReadTest {

    private static final String APP_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<application id=\"%1$s\" name=\"%1$s\"><object-groups><object-group name=\"g1\">"
            + "<object id=\"Item\" name=\"Item\"><object-params/><key><key-field name=\"id\"/></key><unique-keys/>"
            + "<fields><field name=\"id\" datatype=\"string\"/><field name=\"message\" datatype=\"string\"/></fields>"
            + "<relations/><indexes/></object></object-group></object-groups>"
            + "<object-mappings><object-mapping objectid=\"Item\"><operation-mappings>"
            + "<operation-mapping operation=\"get\" serviceid=\"getItem\" objectid=\"Item\"/>"
            + "</operation-mappings></object-mapping></object-mappings>"
            + "<services><service id=\"getItem\" type=\"stubConnector\" endpoint=\"default\"><service-config>"
            + "<config-param name=\"stub.input.template\" value=\"{&quot;Item&quot;: [{&quot;id&quot;: &quot;1&quot;,"
            + " &quot;message&quot;: &quot;hello&quot;}]}\"/></service-config>"
            + "<service-input passthrough=\"false\"/><service-output passthrough=\"true\"/></service></services>"
            + "</application>";

    private final String appId = "objectapp" + UUID.randomUUID().toString().replace("-", "");
    private ObjectRequests requests;

    @Before
    public void setUp() throws Exception {
        AdminDb.insertApp(appId, String.format(APP_XML, appId));
        requests = new ObjectRequests();
        requests.startDataController();
    }

    @After
    public void cleanUp() throws Exception {
        requests.close();
        AdminDb.update("delete from app_info where application_id = ?", appId);
    }

    /** The records of the stub service come back (its output is passed through as it is). */
    @Test
    public void readAnswersTheStubRecords() throws Exception {
        JSONArray records = new JSONObject(get("Item")).getJSONArray("Item");
        assertEquals(1, records.length());
        assertEquals("1", records.getJSONObject(0).getString("id"));
        assertEquals("hello", records.getJSONObject(0).getString("message"));
    }

    /** An object the app does not have: the validation filter answers with the program's opstatus. */
    @Test
    public void unknownObjectGivesItsOpstatus() throws Exception {
        JSONObject json = new JSONObject(get("NoSuchObject"));
        assertEquals(Opstatus.APP_REG_OBJECT_ID_NOT_FOUND.getCode(), json.getInt("opstatus"));
    }

    /** A filter clause value of two words is quoted before the foundation query builder parses the filter. */
    @Test
    public void filterValueOfTwoWordsIsOneValue() throws Exception {
        SelectQueryDto query = select("message [eq] two words");
        assertEquals("filter=message eq 'two words'", query.getoDataQuery());
        assertEquals("two words", ((MatchDto) query.getCriterias().get(0)).getValue());
    }

    /** startswith(...) eq true is the startswith condition on the column. */
    @Test
    public void startswithEqTrueIsTheStartswithCondition() throws Exception {
        MatchDto match = (MatchDto) select("startswith(message,'tw') eq true").getCriterias().get(0);
        assertEquals("message", match.getColumn().getName());
        assertEquals(Operators.STARTSWITH.getName(), match.getMatchType());
    }

    /** An $orderby of a column without a sort type orders the query by that column. */
    @Test
    public void orderbyWithoutASortTypeOrdersByTheColumn() throws Exception {
        SelectQueryDto query = select(Collections.singletonMap("$orderby", new String[] { "message" }));
        assertEquals("orderby=message", query.getoDataQuery());
        assertEquals(1, query.getOrders().size());
    }

    /** The select query the foundation query builder makes of a GET of Item with the given $filter. */
    private SelectQueryDto select(String filter) throws Exception {
        return select(Collections.singletonMap("$filter", new String[] { filter }));
    }

    /** The select query the foundation query builder makes of a GET of Item with the given query params. */
    private SelectQueryDto select(Map<String, String[]> params) throws Exception {
        AppCache before = KonyAppCache.getInstance();
        KonyAppCache cache = new KonyAppCache();
        cache.put(appId, KonyApplicationRegistry.loadApplication(appId,
                new ByteArrayInputStream(String.format(APP_XML, appId).getBytes(StandardCharsets.UTF_8))));
        KonyAppCache.setInstance(cache);
        try {
            return IQueryBuilderFactory.getiQueryBuilder().createSelectQuery(params,
                    AfnServletUtil.getPathSegmentsFromPathInfo("/" + appId + "/Item"), new SFLoggingContext(appId, null))
                    .get(0);
        } finally {
            KonyAppCache.setInstance(before);
        }
    }

    private String get(String object) throws Exception {
        AppServicesServlet servlet = new AppServicesServlet();
        return requests.get("/services/data/v1/" + appId + "/objects/" + object,
                (req, resp) -> servlet.doGet((HttpServletRequest) req, (HttpServletResponse) resp),
                new MWValidationAndAuthenticationFilter(), new CustomProcessorsFilter(), new PayloadParsingFilter());
    }
}
