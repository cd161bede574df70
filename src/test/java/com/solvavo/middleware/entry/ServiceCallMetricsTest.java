/*
 * Sends an integration call through MWServlet and an object call through AppServicesServlet along
 * filter chains run by ObjectRequests, then polls server_metrics_events for this app's events.
 * setUp inserts the app row, starts the data controller, and hands the reports data source to
 * MetricsUtils so the in-memory queue consumers write there. cleanUp stops those consumers first,
 * then closes the requests and deletes the app row and its events, so the queue stops before its
 * rows are removed. Events are matched on svcgroup equal to this instance's random app id, so rows
 * from other runs are not counted.
 */
package com.solvavo.middleware.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvavo.middleware.appservices.custom.processors.filter.CustomProcessorsFilter;
import com.solvavo.middleware.appservices.servlet.AppServicesServlet;
import com.solvavo.middleware.common.MWValidationAndAuthenticationFilter;
import com.solvavo.middleware.common.MetricsFilter;
import com.solvavo.middleware.common.PayloadParsingFilter;
import com.solvavo.middleware.config.TraceLogProperties;
import com.solvavo.middleware.connectors.logservice.MetricsUtils;
import com.solvavo.middleware.connectors.logservice.inmemory.InMemoryQueueConsumerThreadPool;
import com.solvavo.middleware.datasourcelogs.LogDeviceResponseData;
import com.solvavo.middleware.testsupport.AdminDb;
import com.solvavo.middleware.testsupport.Logs;
import com.solvavo.middleware.testsupport.ObjectRequests;
import com.solvavo.middleware.utilities.ResponseUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Level;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mariadb.jdbc.MariaDbDataSource;

/**
 * Metrics of service calls: an integration call (MWServlet) and an object call (AppServices) through
 * MetricsFilter and the validation and payload filters each leave an event with their service id and duration in
 * mwreports.server_metrics_events, through the in-memory queue whose consumers the boot starts on the reports database;
 * a call of an unknown service leaves none. With trace logs on, the trace log of the integration call shows the
 * headers handed to the device with credential values masked.
 */
public class ServiceCallMetricsTest {

    /**
     * One object, Item, whose get operation maps to the stub service getItem with passthrough
     * output. There is also an integration service, hello, configured for GET, which the test
     * calls with GET.
     */
    private static final String APP_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<application id=\"%1$s\" name=\"%1$s\"><object-groups><object-group name=\"g1\">"
            + "<object id=\"Item\" name=\"Item\"><object-params/><key><key-field name=\"id\"/></key><unique-keys/>"
            + "<fields><field name=\"id\" datatype=\"string\"/></fields><relations/><indexes/></object>"
            + "</object-group></object-groups><object-mappings><object-mapping objectid=\"Item\"><operation-mappings>"
            + "<operation-mapping operation=\"get\" serviceid=\"getItem\" objectid=\"Item\"/>"
            + "</operation-mappings></object-mapping></object-mappings><services>"
            + "<service id=\"getItem\" type=\"stubConnector\" endpoint=\"default\"><service-config>"
            + "<config-param name=\"stub.input.template\" value=\"{&quot;Item&quot;: [{&quot;id&quot;: &quot;1&quot;}]}\"/>"
            + "</service-config><service-input passthrough=\"false\"/><service-output passthrough=\"true\"/></service>"
            + "<service id=\"hello\" type=\"stubConnector\" endpoint=\"default\"><service-config>"
            + "<config-param name=\"stub.input.template\" value=\"{&quot;message&quot;: &quot;hello&quot;}\"/>"
            + "<config-param name=\"kony_http_supported_methods\" value=\"GET\"/></service-config>"
            + "<service-input passthrough=\"false\"/><service-output passthrough=\"false\">"
            + "<param name=\"message\" src=\"$.message\" datatype=\"string\"/></service-output></service>"
            + "</services></application>";

    /**
     * Random for each test instance, so the app row, its URLs and its metrics events belong to
     * this run alone.
     */
    private final String appId = "metricsapp" + UUID.randomUUID().toString().replace("-", "");
    private final MariaDbDataSource reports = new MariaDbDataSource();
    private ObjectRequests requests;

    @Before
    public void setUp() throws Exception {
        AdminDb.insertApp(appId, String.format(APP_XML, appId));
        requests = new ObjectRequests();
        requests.startDataController();
        reports.setUrl("jdbc:mariadb://localhost:3306/mwreports");
        reports.setUser("mwadmin");
        reports.setPassword("mwadmin");
        // Starts metrics processing on the reports data source, which must be fully configured
        // first; the consumers it starts are shut down in cleanUp.
        MetricsUtils.initializeMetricsProcessing(reports);
    }

    @After
    public void cleanUp() throws Exception {
        // Stopped before the deletes below, so no consumer is still writing events for this app
        // while they are removed.
        InMemoryQueueConsumerThreadPool.getInstance().shutDownPool();
        requests.close();
        AdminDb.update("delete from app_info where application_id = ?", appId);
        // The events table has no app column; the app id sits in the svcgroup field of each JSON
        // payload, so json_value selects it.
        try (Connection c = reports.getConnection(); PreparedStatement ps = c.prepareStatement(
                "delete from server_metrics_events where json_value(payload, '$.svcgroup') = ?")) {
            ps.setString(1, appId);
            ps.executeUpdate();
        }
    }

    @Test
    public void integrationAndObjectCallsLeaveTheirEvents() throws Exception {
        MWServlet integration = new MWServlet();
        AppServicesServlet objects = new AppServicesServlet();
        // End of the integration chain: after every filter, the servlet's doGet answers.
        FilterChain mw = (req, resp) -> integration.doGet((HttpServletRequest) req, (HttpServletResponse) resp);
        // Trace logging is on only for the first call and is cleared in finally, so later calls
        // and other tests run without it.
        TraceLogProperties.LEVEL.setValueForUnitTest(TraceLogProperties.LEVEL_ON);
        List<String> traceLog;
        try {
            // The service hands a session cookie to the device.
            traceLog = Logs.of(LogDeviceResponseData.class, Level.DEBUG, () -> requests.get("/services/" + appId + "/hello", mw,
                    new MetricsFilter(), new MWValidationAndAuthenticationFilter(), new PayloadParsingFilter(),
                    (Filter) (req, resp, chain) -> {
                        // The last filter adds a cookie header with a known value, so the trace
                        // log has a credential to mask.
                        ResponseUtils.addResponseHeaders((HttpServletRequest) req, (HttpServletResponse) resp,
                                Collections.singletonMap("cookie", "sid42"));
                        chain.doFilter(req, resp);
                    }));
        } finally {
            TraceLogProperties.LEVEL.clearValueForUnitTest();
        }
        // The cookie must appear only as "****", and its raw value must be absent anywhere in the
        // captured log.
        assertTrue(traceLog.toString(), traceLog.toString().contains("\"cookie\":\"****\""));
        assertFalse(traceLog.toString(), traceLog.toString().contains("sid42"));
        // Unknown service: it must leave no event. Such an event would add a third svcid, or take
        // the place of one the assertions below read.
        requests.get("/services/" + appId + "/nosuch", mw, new MetricsFilter(), new MWValidationAndAuthenticationFilter(),
                new PayloadParsingFilter());
        // The object call runs through CustomProcessorsFilter as well, in front of the payload
        // filter.
        requests.get("/services/data/v1/" + appId + "/objects/Item",
                (req, resp) -> objects.doGet((HttpServletRequest) req, (HttpServletResponse) resp), new MetricsFilter(),
                new MWValidationAndAuthenticationFilter(), new CustomProcessorsFilter(), new PayloadParsingFilter());

        // Keyed by svcid, so rereading the same rows on each poll counts each service once.
        Map<String, JSONObject> events = new HashMap<>();
        // The consumers write asynchronously, so the table is polled up to 100 times, 100 ms apart
        // (about 10 seconds in all), stopping once both services have an event.
        for (int i = 0; i < 100 && events.size() < 2; i++) {
            Thread.sleep(100);
            try (Connection c = reports.getConnection(); PreparedStatement ps = c.prepareStatement(
                    "select payload from server_metrics_events where json_value(payload, '$.svcgroup') = ?")) {
                ps.setString(1, appId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        JSONObject event = new JSONObject(rs.getString(1));
                        events.put(event.getString("svcid"), event);
                    }
                }
            }
        }
        // The message lists the svcids that were found, which shows which event is missing.
        assertEquals(events.keySet().toString(), 2, events.size());
        assertEquals("integration", events.get("hello").getString("svctype"));
        assertEquals("object", events.get("getItem").getString("svctype"));
        // Only the object event is checked for a duration field, and only the integration event
        // for opstatus 0.
        assertTrue(events.get("getItem").has("tdur"));
        assertEquals(0, events.get("hello").getInt("opstatus"));
    }
}
