package com.solvavo.middleware.registry.vo;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The headers sent with a service's request (a "header" element of the service input): one
 * "param" element per header. With passthrough set, the configured params are ignored and the
 * incoming request's headers are forwarded instead.
 */
public class Header implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean passthrough = false;
	private ArrayList<Param> param;

	@XmlAttribute(name = "passthrough")
	public boolean isPassthrough() {
		return passthrough;
	}

	public void setPassthrough(boolean passthrough) {
		this.passthrough = passthrough;
	}

	@XmlElement(name = "param")
	public ArrayList<Param> getParam() {
		// Created lazily so callers and the unmarshaller always get a list, never null.
		if (param == null) {
			param = new ArrayList<Param>();
		}
		return param;
	}

	public void setParam(ArrayList<Param> param) {
		this.param = param;
	}

	/**
	 * Returns a new Header with the same flag and copies of the params.
	 */
	public Header getCopy() {
		Header copy = new Header();
		copy.setPassthrough(passthrough);
		for (Param p : getParam()) {
			copy.getParam().add(p.getCopy());
		}
		return copy;
	}

}
