/*
 * Checks that metrics events are cut into size-limited JSON array batches in their order, that a
 * back-end service's type is reported as its connector type, and that a custom metrics report goes
 * to a queue as separate messages with its events in the first only. The helpers build padded
 * events, measure their UTF-8 size and flatten batches into a string of ids. While flattening,
 * they assert that each batch holds events and stays within the limit.
 */
package com.solvavo.middleware.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvavo.middleware.connectors.logservice.AbstractQueueService;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.testsupport.Fakes;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Metrics: the events of a request go to the queue in batches that fit the message size; each call's event names its
 * connector type.
 */
public class MetricsUtilsTest {

    /**
     * Builds an event whose size grows with the padding: the char array of that length is all
     * '\0', then replaced by 'x', so padding 3 gives p = "xxx".
     */
    private static JSONObject event(String id, int padding) {
        return new JSONObject().put("id", id).put("p", new String(new char[padding]).replace('\0', 'x'));
    }

    private static int size(Object json) {
        // Size is counted as the UTF-8 bytes of the JSON text, the same measure the batch limit is
        // compared against in these tests.
        return json.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Joins the ids of all batches in order, one space apart, so both the order and any dropped
     * event show in one string.
     */
    private static String idsOf(List<JSONArray> batches, long limit) {
        StringBuilder ids = new StringBuilder();
        for (JSONArray batch : batches) {
            assertTrue("batch " + batch + " holds events", batch.length() > 0);
            assertTrue("batch " + batch + " fits " + limit, size(batch) <= limit);
            for (int i = 0; i < batch.length(); i++) {
                ids.append(batch.getJSONObject(i).getString("id")).append(' ');
            }
        }
        return ids.toString().trim();
    }

    @Test
    public void eventsAreSplitIntoBatchesThatFit() {
        JSONArray events = new JSONArray().put(event("1", 10)).put(event("2", 10)).put(event("big", 80))
                .put(event("3", 10));
        // Two events in one array take 2 * size + 3 bytes ("[", ",", "]"), which fits this limit,
        // while a third would not. So 1 and 2 share a batch, the event padded to 80 fits no batch
        // and is dropped, and 3 starts the second batch.
        long limit = 2 * size(event("1", 10)) + 4;
        List<JSONArray> batches = MetricsUtils.splitEventsIntoBatches(events, limit);
        assertEquals("order kept, the oversized event left out", "1 2 3", idsOf(batches, limit));
        assertEquals(2, batches.size());
    }

    @Test
    public void anEventThatFillsAWholeBatchIsSentAlone() {
        JSONArray events = new JSONArray().put(event("1", 10)).put(event("2", 10));
        // The limit is exactly one event in brackets, "[e]", so no two events fit together and
        // each must go alone.
        long limit = size(event("1", 10)) + 2;
        assertEquals("1 2", idsOf(MetricsUtils.splitEventsIntoBatches(events, limit), limit));
    }

    @Test
    public void backEndCallsReportTheirConnectorType() {
        // Pairs of service type and expected contype; the service type doubles as the assertion
        // message.
        String[][] types = { { "sapConnector", "SAP" }, { "siebelConnector", "Siebel" }, { "jmsConnector", "JMS" },
                { "workflowConnector", "Workflow" } };
        for (String[] type : types) {
            Service service = new Service();
            service.setServiceType(type[0]);
            JSONObject props = new JSONObject();
            // Only the service carries data here; the other arguments are null or freshly made, so
            // the service type alone must decide contype.
            MetricsUtils.addServiceTypeAndConnectorType(props, null, new ServiceMetadata(null, service), new MetricsBean());
            assertEquals(type[0], type[1], props.optString("contype"));
        }
    }

    @Test
    public void aCustomMetricsReportSendsItsEventsOnce() throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        // The queue records a copy of each pushed message, reparsed from its text, so later
        // changes to the pushed object don't alter what was recorded; every push reports success.
        AbstractQueueService queue = new AbstractQueueService() {
            @Override
            public boolean pushMessage(JSONObject message) {
                messages.add(new JSONObject(message.toString()));
                return true;
            }

            @Override
            public void shutdownQueueClient() {
            }
        };
        // Two report entries of the same session and one event; the test expects one message per
        // entry, with the events attached only to the first.
        JSONObject report = new JSONObject().put("aid", "a1").put("sid", "s1")
                .put("reportData", new JSONArray()
                        .put(new JSONObject().put("rsid", "s1").put("fid", "f1").put("ts", "1")
                                .put("metrics", new JSONArray()))
                        .put(new JSONObject().put("rsid", "s1").put("fid", "f2").put("ts", "2")
                                .put("metrics", new JSONArray())))
                .put("events", new JSONArray().put(event("1", 0)));
        @SuppressWarnings("unchecked")
        TenantBean<AppCache> tenant = Fakes.of(TenantBean.class, new HashMap<>());
        assertEquals("Success", queue.sendCustomMetrics(report, System.currentTimeMillis(), tenant));
        assertEquals(2, messages.size());
        assertEquals("1", messages.get(0).getJSONArray("events").getJSONObject(0).getString("id"));
        // The second message has no events key, so the report's events are sent once.
        assertFalse(messages.get(1).toString(), messages.get(1).has("events"));
    }
}
