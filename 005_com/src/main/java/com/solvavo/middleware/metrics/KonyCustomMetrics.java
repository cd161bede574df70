/*
 * Holds an ordered list of custom metric data sets and renders them as one JSON array string, each
 * element parsed from the data set's own toString output.
 */
package com.solvavo.middleware.metrics;

import com.solvavo.middleware.exceptions.MetricsException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class KonyCustomMetrics implements Serializable,Cloneable{

    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(KonyCustomMetrics.class);
    
    /**
     * Read once when the class loads, so later log level changes do not affect the debug output
     * below.
     */
    private static final boolean isDebug = logger.isDebugEnabled();
    
    private ArrayList<KonyCustomMetricsDataSet> customMetricsDataList = new ArrayList<KonyCustomMetricsDataSet>();
    
    public void addCustomMetrics(KonyCustomMetricsDataSet metricsDataSet){
        // Recreates the list if it is null before adding; duplicates and null entries are accepted
        // as given.
        if(customMetricsDataList == null){
            customMetricsDataList = new ArrayList<KonyCustomMetricsDataSet>();
        }
        customMetricsDataList.add(metricsDataSet);
    }
    
    public List<KonyCustomMetricsDataSet> getCustomMetrics() throws MetricsException{
        // ArrayList.clone is a shallow copy: callers can add or remove entries without touching
        // this list, but the data sets themselves are shared.
        List<KonyCustomMetricsDataSet> metricsDataSetList = (ArrayList<KonyCustomMetricsDataSet>) customMetricsDataList.clone();
        if(isDebug){
            logger.debug("returning custom metrics : " + metricsDataSetList);
        }
        return metricsDataSetList;
    }
    
    public String getCustomMetricsJSON(){
        String str = null;
        JSONObject jsonObject = null;
        JSONArray jsonArray = null;
        try{
            // An empty list leaves jsonArray null, so the method returns null rather than "[]".
            if(customMetricsDataList != null && customMetricsDataList.size() > 0){
                jsonArray = new JSONArray();
                for(int i=0;i<customMetricsDataList.size();i++){
                    KonyCustomMetricsDataSet metricsDataSet = customMetricsDataList.get(i);
                    jsonObject = new JSONObject(metricsDataSet.toString());
                    jsonArray.put(jsonObject);
                }    
            }
            
        }catch (Exception joe) {
            // Logs and carries on: elements parsed before the failing data set are still returned,
            // and later ones are dropped.
            logger.error("JSONExeption ", joe);
        }
        if(jsonArray != null && jsonArray.length() > 0){
            str = jsonArray.toString();
        }
        return str;
    }
    
    public boolean clearCustomMetrics(){
        customMetricsDataList.clear();
        return true;
    }
}
