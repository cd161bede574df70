package com.solvavo.middleware.metrics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Custom metrics: a timestamp value is kept as the time it names. */
public class KonyCustomMetricsDataSetTest {

    /** An afternoon time keeps its hour. */
    @Test
    public void anAfternoonTimestampKeepsItsHour() throws Exception {
        KonyCustomMetricsDataSet dataSet = new KonyCustomMetricsDataSet();
        dataSet.setMetricsTimestamp("visited", "2020-05-01 15:30:00");
        assertEquals("2020-05-01 15:30:00", dataSet.get("visited"));
    }
}
