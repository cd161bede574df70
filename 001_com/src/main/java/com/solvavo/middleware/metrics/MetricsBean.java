package com.solvavo.middleware.metrics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetricsBean implements Cloneable {
	private String parentTimerName;
	private String serviceName;
	private String parentServiceName;
	private final Map<String, Long> durationMap = new ConcurrentHashMap<>();
	private final Map<String, Object> paramMap = new ConcurrentHashMap<>();

	private KonyCustomMetrics konyCustomMetrics = new KonyCustomMetrics();

	/**
	 * @return the parentTimerName
	 */
	public String getParentTimerName() {
		return parentTimerName;
	}

	/**
	 * @param parentTimerName the parentTimerName to set
	 */
	public void setParentTimerName(final String parentTimerName) {
		this.parentTimerName = parentTimerName;
	}

	/**
	 * @return the serviceName
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @param serviceName the serviceName to set
	 */
	public void setServiceName(final String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * @return the parentServiceName
	 */
	public String getParentServiceName() {
		return parentServiceName;
	}

	/**
	 * @param parentServiceName the parentServiceName to set
	 */
	public void setParentServiceName(final String parentServiceName) {
		this.parentServiceName = parentServiceName;
	}

	/**
	 * Adds up the duration and checks if same duration was added for example for multiple sub-invocations
	 * 
	 * @param durationType name of the duration time
	 * @param duration execution time in milliseconds
	 */
	public void addDuration(final String durationType, final long duration) {
		Long newDuration = durationMap.containsKey(durationType) ? duration + (long) durationMap.get(durationType)
				: duration;
		durationMap.put(durationType, newDuration);
	}

	/**
	 * To retrieve a milliseconds duration by duration type
	 * @param durationType name of the duration time
	 * @return the summed duration, or 0 if none was added
	 */
	public Long getDuration(final String durationType) {
		return durationMap.containsKey(durationType) ? durationMap.get(durationType) : Long.valueOf(0L);
	}

	public void addParam(final String paramKey, final Object paramVal) {
		if (paramVal != null && !paramMap.containsKey(paramKey)) {
			paramMap.put(paramKey, paramVal);
		}
	}

	public Object getParam(final String paramKey) {
		return paramMap.get(paramKey);
	}

	public KonyCustomMetrics getKonyCustomMetrics() {
		return this.konyCustomMetrics;
	}

	public void addKonyCustomMetrics(final List<KonyCustomMetricsDataSet> konyCustomMetricDatasets) {

		for (KonyCustomMetricsDataSet konyCustomMetricsDataset : konyCustomMetricDatasets) {
			this.konyCustomMetrics.addCustomMetrics(konyCustomMetricsDataset);
		}
	}

	@Override
	public MetricsBean clone() {
		try {
			return (MetricsBean) super.clone();
		} catch (CloneNotSupportedException e) {
			return new MetricsBean();
		}
	}

}
