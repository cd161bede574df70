/*
 * Serializable holder for the ConfigParam list that JAXB binds to repeated "config-param" elements
 * through the annotated getter.
 */
package com.solvavo.middleware.registry.vo;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;

public class AppConfig
		implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty, so the getter returns null only after the setter is given null.
	 */
	private ArrayList<ConfigParam> configparam = new ArrayList<ConfigParam>();

	/**
	 * @return the configparam
	 */
	@XmlElement(name = "config-param")
	public ArrayList<ConfigParam> getConfigparam() {
		return configparam;
	}

	/**
	 * @param configparam the configparam to set
	 */
	public void setConfigparam(ArrayList<ConfigParam> configparam) {
		this.configparam = configparam;
	}

}
