package com.solvavo.middleware.metrics;

import com.solvavo.middleware.exceptions.MetricsException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the set of custom metrics data sets. Exposes variety of APIs to manage them.
 *
 */
public class KonyCustomMetrics implements Serializable, Cloneable{

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(KonyCustomMetrics.class);
	/**
	 * Entries are kept in insertion order, and getCustomMetricsJSON emits them in that order.
	 */
	private ArrayList<KonyCustomMetricsDataSet> customMetricsDataList = new ArrayList<KonyCustomMetricsDataSet>();
	
	/**
	 * add metrics data set
	 * @param metricsDataSet
	 */
	public void addCustomMetrics(KonyCustomMetricsDataSet metricsDataSet){
		if(customMetricsDataList == null)
			customMetricsDataList = new ArrayList<KonyCustomMetricsDataSet>();
		customMetricsDataList.add(metricsDataSet);
	}

	/**
	 * add list of metrics data set
	 * @param listOfMetricsDataSet
	 */
	public void addCustomMetrics(List<KonyCustomMetricsDataSet> listOfMetricsDataSet){
		if(customMetricsDataList == null)
			customMetricsDataList = new ArrayList<KonyCustomMetricsDataSet>();
		// A null list throws NullPointerException from addAll.
		customMetricsDataList.addAll(listOfMetricsDataSet);
	}	

	/**
	 * returns a copy of the list of metrics data set
	 * @return
	 */
	public List<KonyCustomMetricsDataSet> getCustomMetrics() throws MetricsException {
		// Shallow copy: the list is new but the data sets inside are shared with this holder.
		List<KonyCustomMetricsDataSet> metricsDataSetList = (ArrayList<KonyCustomMetricsDataSet>) customMetricsDataList.clone();
		LOGGER.debug("returning custom metrics: " + metricsDataSetList.size());
		return metricsDataSetList;
	}
	/**
	 * Returns JSON data in the format as follows  
	 *  ..[{json1}, {json2}, {json3}, ..{jsonN}]
	 * @return
	 */
	public String getCustomMetricsJSON() {
		String str = null;
		JSONObject jsonObject = null;
		JSONArray jsonArray = null;
		try {
			// Each data set's toString() is parsed back into a JSONObject, so one malformed entry
			// aborts the whole loop. The entries added before it are still returned.
			if (customMetricsDataList != null && customMetricsDataList.size() > 0) {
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
		// Returns null, not "[]", when there are no entries or none could be converted.
		if(jsonArray != null && jsonArray.length() > 0)
			str = jsonArray.toString();
		return str;
	}
	/**
	 * Clear the custom metrics holder
	 *
	 */
	/**
	 * The data sets as a JSON array, empty when there are none. A data set whose text is not valid
	 * JSON is logged and left out.
	 */
	public JSONArray getCustomMetricsJSONArray() {
		JSONArray jsonArray = new JSONArray();
		if (customMetricsDataList != null) {
			for (KonyCustomMetricsDataSet metricsDataSet : customMetricsDataList) {
				try {
					jsonArray.put(new JSONObject(metricsDataSet.toString()));
				} catch (Exception joe) {
					LOGGER.error("JSONExeption ", joe);
				}
			}
		}
		return jsonArray;
	}

	public boolean clearCustomMetrics() {
		customMetricsDataList.clear();
		return true;
	}
	
}
