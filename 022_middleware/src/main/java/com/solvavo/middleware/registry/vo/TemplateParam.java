/*
 * JAXB-bound Param subtype that carries a nested list of Param entries, written and read as
 * repeated param elements.
 */
package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TemplateParam extends Param {
	
	private static final long serialVersionUID = 1L;
	
	private ArrayList<Param> param;

    @XmlElement(name = "param")
	public ArrayList<Param> getParam() {
		// Creates the list lazily so callers can add to it without a null check; setParam(null) is
		// replaced by an empty list on the next get.
		if (param == null)
		{
			param = new ArrayList<Param>();
		}
		
		return param;
	}

	public void setParam(ArrayList<Param> param) {
		this.param = param;
	}    	
}
