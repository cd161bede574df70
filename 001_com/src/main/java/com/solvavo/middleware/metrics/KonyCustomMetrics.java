package com.solvavo.middleware.metrics;

import com.solvavo.middleware.exceptions.MetricsException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class KonyCustomMetrics holds lists of KonyCustomMetricsDataSet objects. 
 * This class is not thread safe.
 */
public class KonyCustomMetrics implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(KonyCustomMetrics.class);
    
    private ArrayList<KonyCustomMetricsDataSet> customMetricsDataList = new ArrayList<KonyCustomMetricsDataSet>();

    /**
     * To add the KonyCustomMetricsDataSet object to this container.
     * @param metricsDataSet - KonyCustomMetricsDataSet object.     
     */
    public void addCustomMetrics(KonyCustomMetricsDataSet metricsDataSet) {
        if (this.customMetricsDataList == null) {
            this.customMetricsDataList = new ArrayList<>();
        }
        this.customMetricsDataList.add(metricsDataSet);
    }

    /**
     * To add the list of KonyCustomMetricsDataSet objects to this container.
     * @param listOfMetricsDataSet - list of KonyCustomMetricsDataSet object.
     */
    public void addCustomMetrics(List<KonyCustomMetricsDataSet> listOfMetricsDataSet) {
        if (this.customMetricsDataList == null) {
            this.customMetricsDataList = new ArrayList<>();
        }
        this.customMetricsDataList.addAll(listOfMetricsDataSet);
    }

    /**
     * To get a copy of the list of KonyCustomMetricsDataSet objects from this container.
     * @return List&lt;KonyCustomMetricsDataSet&gt; - list of KonyCustomMetricsDataSet object.
     */
    @SuppressWarnings("unchecked")
    public List<KonyCustomMetricsDataSet> getCustomMetrics() throws MetricsException {
    	List<KonyCustomMetricsDataSet> metricsDataSetList = (ArrayList<KonyCustomMetricsDataSet>) customMetricsDataList.clone();
        LOGGER.debug("returning custom metrics : " + metricsDataSetList);
        return metricsDataSetList;
    }

    /**
     * To get the JSON formatted custom metrics information.
     * @return Custom metrics information in JSON format, or null if there is none
     */
    public String getCustomMetricsJSON() {
        String str = null;
        JSONObject jsonObject = null;
        JSONArray jsonArray = null;
        try {            
            if(customMetricsDataList != null && customMetricsDataList.size() > 0) {
                jsonArray = new JSONArray();
                for (int i = 0; i < customMetricsDataList.size(); i++) {
                    KonyCustomMetricsDataSet metricsDataSet = customMetricsDataList.get(i);
                    jsonObject = new JSONObject(metricsDataSet.toString());
                    jsonArray.put(jsonObject);
            }
            }
        } catch (Exception joe) {
            LOGGER.error("JSONExeption ", joe);
        }
        if(jsonArray != null && jsonArray.length() > 0) {
            str = jsonArray.toString();
        }
        return str;
    }

    /**
     * To remove all the custom metrics information added to this container.
     * @return Always returns true.
     */
    public boolean clearCustomMetrics() {
        customMetricsDataList.clear();
        return true;
    }
}
