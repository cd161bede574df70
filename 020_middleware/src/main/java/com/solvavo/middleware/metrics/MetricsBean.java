package com.solvavo.middleware.metrics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Metrics Bean - main holder of the metics data
 *
 */
public class MetricsBean implements Cloneable {
    public static final String NAME = "metricsBean";
	/**
	 * A ConcurrentHashMap does not accept null keys or values; addParam skips null values for that
	 * reason.
	 */
	private final Map<String, Object> paramMap = new ConcurrentHashMap<String, Object>();
	private KonyCustomMetrics konyCustomMetrics = new KonyCustomMetrics();
	private String  parentTimerName;
	private String  serviceName;
	private String  parentServiceName;
	private String  parentServiceNameForMetrics;
	private String  parentServiceGroup;
	private boolean isValidServiceCall;

	public String getParentServiceNameForMetrics() {
		return parentServiceNameForMetrics;
	}

	public void setParentServiceNameForMetrics(String parentServiceNameForMetrics) {
		this.parentServiceNameForMetrics = parentServiceNameForMetrics;
	}

	public String getParentServiceGroup() {
		return parentServiceGroup;
	}

	public void setParentServiceGroup(String parentServiceGroup) {
		this.parentServiceGroup = parentServiceGroup;
	}

	public boolean isValidServiceCall() {
		return isValidServiceCall;
	}

	public void setIsValidServiceCall(boolean isValidServiceCall) {
		this.isValidServiceCall = isValidServiceCall;
	}

	public String getParentTimerName() {
		return parentTimerName;
	}

	public void setParentTimerName(String parentTimerName) {
		this.parentTimerName = parentTimerName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getParentServiceName() {
		return parentServiceName;
	}

	public void setParentServiceName(String parentServiceName) {
		this.parentServiceName = parentServiceName;
	}
	

	/**
	 * Increment the long value of the attribute
	 * @param paramName
	 * @param paramValue
	 */
	public void incrementParamValue(String paramName, long paramValue){
		// This read-modify-write is not atomic, so concurrent increments of the same name can be
		// lost. A value stored under the name that is not a Long throws ClassCastException.
		Long newParamValue = paramMap.containsKey(paramName) ? (paramValue+(Long)paramMap.get(paramName)) : paramValue;
		paramMap.put(paramName, newParamValue);
	}

	/**
	 * returns the long value of the attribute
	 * @param paramName
	 * @return
	 */
	public Long getParamValueAsLong(String paramName){
		// Returns 0 for a missing name, so a caller cannot tell it from a real zero.
		return paramMap.containsKey(paramName) ? (Long)paramMap.get(paramName) : 0l;	
	}

	/**
	 * adds the attribute
	 * @param paramKey
	 * @param paramVal
	 */
	public void addParam(String paramKey, Object paramVal){
		// Adds only the first value for a key; later calls with the same key are ignored.
		if(paramVal != null && !paramMap.containsKey(paramKey))
			paramMap.put(paramKey, paramVal);
	}

	/**
	 * Returns attribute as object
	 * @param paramKey
	 * @return
	 */
	public Object getParam(String paramKey){
		return paramMap.get(paramKey);
	}

	/**
	 * Returns attribute as string, null when absent
	 */
	public String getParamAsString(String paramKey){
		Object paramVal = paramMap.get(paramKey);
		return paramVal == null ? null : String.valueOf(paramVal);
	}

	/**
	 * copies the attribute, when present, into the json under the same key
	 */
	public void copyParam(String paramKey, JSONObject target){
		Object paramVal = paramMap.get(paramKey);
		if (paramVal != null) {
			target.put(paramKey, paramVal);
		}
	}

	/**
	 * copies the attribute into the json under the same key, or the default when absent
	 */
	public void copyParam(String paramKey, JSONObject target, String defaultValue){
		Object paramVal = paramMap.get(paramKey);
		target.put(paramKey, paramVal != null ? paramVal : defaultValue);
	}

	/**
	 * To get custom metrics holder
	 * @return
	 */
	public KonyCustomMetrics getKonyCustomMetrics(){
		return konyCustomMetrics;
	}

	/**
	 * adds list of the metrics data set
	 * @param konyCustomMetricDatasets
	 */
	public void addKonyCustomMetrics(List<KonyCustomMetricsDataSet> konyCustomMetricDatasets){
		// A null list throws NullPointerException.
		for(KonyCustomMetricsDataSet  konyCustomMetricsDataset : konyCustomMetricDatasets){
			konyCustomMetrics.addCustomMetrics(konyCustomMetricsDataset);
		}
	}
	
	/**
	 * clones this object
	 */
	@Override
	public MetricsBean clone() {
		try {
			  // Shallow clone: the copy shares paramMap and the custom metrics holder with the
			  // original, so changes through either object are seen by both.
			  return (MetricsBean) super.clone();
			}
		catch(CloneNotSupportedException e) {
			return new MetricsBean();
			}
	}
}
