package com.solvavo.middleware.metrics;

import com.solvavo.middleware.exceptions.MetricsException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * KonyCustomMetrics class is used to handle custom metrics in JAVA Code. It
 * collects custom metrics data sets and returns them as a list or as JSON.
 */

public class KonyCustomMetrics implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger
			.getLogger(KonyCustomMetrics.class);
	
	private ArrayList<KonyCustomMetricsDataSet> customMetricsDataList = new ArrayList<KonyCustomMetricsDataSet>();

	/**
	 * This method adds custom metrics data to the list.
	 * 
	 * @param metricsDataSet
	 *            KonyCustomMetricsDataSet
	 */
	public void addCustomMetrics(KonyCustomMetricsDataSet metricsDataSet) {
		// Serialization can restore this object without running the field initializer, so the list
		// may be null here and is created lazily.
		if(customMetricsDataList == null){
			customMetricsDataList = new ArrayList<KonyCustomMetricsDataSet>();
		}
		customMetricsDataList.add(metricsDataSet);
	}

	/**
	 * This method returns the list of custom metrics.
	 * 
	 * @return List<KonyCustomMetricsDataSet> It will return a copy of the list
	 *         of metrics that are added so far.
	 * @throws MetricsException
	 */

	@SuppressWarnings("unchecked")
	public List<KonyCustomMetricsDataSet> getCustomMetrics()
			throws MetricsException {
		// The shallow clone lets callers change the returned list without touching this object's
		// list, but the data sets inside are still shared.
		List<KonyCustomMetricsDataSet> metricsDataSetList = (ArrayList<KonyCustomMetricsDataSet>) customMetricsDataList
				.clone();
		LOGGER.debug("returning custom metrics : " + metricsDataSetList);
		return metricsDataSetList;
	}
	
	
	

	/**
	 * 
	 * Returns the metrics in JSON format
	 * @return the metrics as a JSON array string, or null if there are none
	 */
	public String getCustomMetricsJSON() {
		KonyCustomMetricsDataSet metricsDataSet;
		JSONObject jsonObject = null;
		JSONArray jsonArray = null;
		String result = null;
		try {
			if (customMetricsDataList != null && customMetricsDataList.size() > 0) {

				jsonArray = new JSONArray();
				for (int i=0; i < customMetricsDataList.size(); i++) {
					metricsDataSet = customMetricsDataList.get(i);
					// Each data set's toString output must be a JSON object; one that fails to
					// parse ends the loop, so the data sets after it are dropped.
					jsonObject = new JSONObject(metricsDataSet.toString());
					jsonArray.put(jsonObject);
				}
			}
		} catch (Exception joe) {
			LOGGER.error("JSONExeption ", joe);
		}
		// Null is returned for an empty or null list rather than an empty JSON array.
		if(jsonArray != null && jsonArray.length() > 0){
			result = jsonArray.toString();
			
		}
		return result;
	}

	/**
	 * This method is called to clear the metrics data from the list.
	 * 
	 * @return boolean It will return true at the end.
	 */

	public boolean clearCustomMetrics() {
		// This throws if the list is null, since this method does not recreate it like
		// addCustomMetrics does.
		customMetricsDataList.clear();
		return true;
	}

}
