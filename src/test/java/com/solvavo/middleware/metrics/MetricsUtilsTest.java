package com.solvavo.middleware.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.Service;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Metrics: the events of a request go to the queue in batches that fit the message size; each call's event names its
 * connector type.
 */
public class MetricsUtilsTest {

    private static JSONObject event(String id, int padding) {
        return new JSONObject().put("id", id).put("p", new String(new char[padding]).replace('\0', 'x'));
    }

    private static int size(Object json) {
        return json.toString().getBytes(StandardCharsets.UTF_8).length;
    }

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
        long limit = 2 * size(event("1", 10)) + 4;
        List<JSONArray> batches = MetricsUtils.splitEventsIntoBatches(events, limit);
        assertEquals("order kept, the oversized event left out", "1 2 3", idsOf(batches, limit));
        assertEquals(2, batches.size());
    }

    @Test
    public void anEventThatFillsAWholeBatchIsSentAlone() {
        JSONArray events = new JSONArray().put(event("1", 10)).put(event("2", 10));
        long limit = size(event("1", 10)) + 2;
        assertEquals("1 2", idsOf(MetricsUtils.splitEventsIntoBatches(events, limit), limit));
    }

    @Test
    public void backEndCallsReportTheirConnectorType() {
        String[][] types = { { "sapConnector", "SAP" }, { "siebelConnector", "Siebel" }, { "jmsConnector", "JMS" },
                { "workflowConnector", "Workflow" } };
        for (String[] type : types) {
            Service service = new Service();
            service.setServiceType(type[0]);
            JSONObject props = new JSONObject();
            MetricsUtils.addServiceTypeAndConnectorType(props, null, new ServiceMetadata(null, service), new MetricsBean());
            assertEquals(type[0], type[1], props.optString("contype"));
        }
    }
}
