/*
 * Holds a service's list of name/value config params as bound to the config-param XML elements.
 * Lookups scan the whole list by name, and getCopy produces an independent list of copied params.
 */
package com.solvavo.middleware.registry.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ServiceConfig implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private ArrayList<ConfigParam> serviceConfig = new ArrayList<ConfigParam>();

	@XmlElement(name="config-param")
	public ArrayList<ConfigParam> getServiceConfig() {
		return serviceConfig;
	}

	public void setServiceConfig(ArrayList<ConfigParam> serviceConfig) {
		this.serviceConfig = serviceConfig;
	}
	/**
	 * Each ConfigParam is copied through its own getCopy, so the new list shares no elements with
	 * this one.
	 */
	public ServiceConfig getCopy()
	{
		ServiceConfig sConfig = new ServiceConfig();
		ArrayList<ConfigParam> newConfig = new ArrayList<ConfigParam>();
		Iterator <ConfigParam>configItr = serviceConfig.iterator();
		ConfigParam param;
		while(configItr.hasNext())
		{
			param = configItr.next().getCopy();
			newConfig.add(param);
		}
		sConfig.setServiceConfig(newConfig);
		return sConfig;
	}
	/**
	 * Returns a {@link ConfigParam} with name same as that of the {@code key}
	 */
	public ConfigParam getConfigParam(String key) {
		// The loop does not stop at a match, so if names repeat, the last matching entry wins; no
		// match gives null, and a null key throws NullPointerException.
		ConfigParam configParam = null;
		ArrayList<ConfigParam> cparams = getServiceConfig();
		for (ConfigParam cparam : cparams) {
			if (key.equals(cparam.getName())) {
				configParam = cparam;
			}
		}
		return configParam;
	}
	
	/**
	 * Returns the value of a property which name is same as that of the {@code key}
	 */
	public String getConfigParamValue(String key) {
		// Same scan as getConfigParam: the last duplicate's value wins, and null is returned when
		// nothing matches or the matching param holds a null value.
		String paramValue = null;
		ArrayList<ConfigParam> cparams = getServiceConfig();
		for (ConfigParam cparam : cparams) {
			if (key.equals(cparam.getName())) {
				paramValue = cparam.getValue();
			}
		}
		return paramValue;
	}
	
	
}
