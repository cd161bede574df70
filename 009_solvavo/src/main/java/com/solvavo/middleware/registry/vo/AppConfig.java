package com.solvavo.middleware.registry.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.annotation.XmlElement;

/**
 * This class represents the application configuration vo.
 * 
 */

public class AppConfig implements Serializable {
	
	/**
	 * Fixed serial version, so serialized forms stay compatible while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Starts as an empty list, so getCopy can iterate it without a null check unless a setter
	 * passes null.
	 */
	private ArrayList<ConfigParam> configparam = new ArrayList<ConfigParam>();
	
	@XmlElement(name="config-param")
	public ArrayList<ConfigParam> getConfigparam() {
		return configparam;
	}
	public void setConfigparam(ArrayList<ConfigParam> configparam) {
		this.configparam = configparam;
	}
	
	/**
	 * This method is for getting the copy  of the application configurations.
	 * 
	 * @return : AppConfig object.
	 */
	public AppConfig getCopy() {
		// Builds a new list of copied parameters, so changes to the copy do not reach this
		// configuration.
		AppConfig aConfig = new AppConfig();
		
		ArrayList<ConfigParam> newConfig = new ArrayList<ConfigParam>();
		for (Iterator itr = configparam.iterator(); itr.hasNext();) {
			// Each entry is cast to ConfigParam; any other element type fails here with a
			// ClassCastException.
			ConfigParam param = (ConfigParam) itr.next();
			param = param.getCopy();
			newConfig.add(param);
		}
		aConfig.setConfigparam(newConfig);
		return aConfig;
	}
}
