package com.solvavo.middleware.registry.vo;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;

/**
 * The content shared by a service's input and output, their records and datasets: headers,
 * params, template params, records and datasets, each in its own repeatable element.
 * <p>
 * Bound through the getters (no accessor type is set here, because subclasses such as Dataset
 * bind through their getters and would inherit a field binding). Every list starts empty and is
 * never null unless a setter stores null.
 *
 * <pre>
 * &lt;complexType name="genericInOut">
 *   &lt;sequence>
 *     &lt;element name="header" type="{}header" maxOccurs="unbounded" minOccurs="0"/>
 *     &lt;element name="param" type="{}param" maxOccurs="unbounded" minOccurs="0"/>
 *     &lt;element name="template-param" type="{}templateParam" maxOccurs="unbounded" minOccurs="0"/>
 *     &lt;element name="record" type="{}record" maxOccurs="unbounded" minOccurs="0"/>
 *     &lt;element name="dataset" type="{}dataset" maxOccurs="unbounded" minOccurs="0"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 */
public class GenericInOut implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<Header> headers = new ArrayList<Header>();
	private ArrayList<Param> params = new ArrayList<Param>();
	private ArrayList<TemplateParam> templateParams = new ArrayList<TemplateParam>();
	private ArrayList<Record> records = new ArrayList<Record>();
	private ArrayList<Dataset> datasets = new ArrayList<Dataset>();

	@XmlElement(name = "header")
	public ArrayList<Header> getHeaders() {
		return headers;
	}

	public void setHeaders(ArrayList<Header> headers) {
		this.headers = headers;
	}

	@XmlElement(name = "param")
	public ArrayList<Param> getParams() {
		return params;
	}

	public void setParams(ArrayList<Param> params) {
		this.params = params;
	}

	@XmlElement(name = "template-param")
	public ArrayList<TemplateParam> getTemplateParams() {
		return templateParams;
	}

	public void setTemplateParams(ArrayList<TemplateParam> templateParams) {
		this.templateParams = templateParams;
	}

	@XmlElement(name = "record")
	public ArrayList<Record> getRecords() {
		return records;
	}

	public void setRecords(ArrayList<Record> records) {
		this.records = records;
	}

	@XmlElement(name = "dataset")
	public ArrayList<Dataset> getDatasets() {
		return datasets;
	}

	public void setDatasets(ArrayList<Dataset> datasets) {
		this.datasets = datasets;
	}

	/**
	 * Returns the first param with the given name, or null.
	 */
	public Param getParam(String name) {
		for (Param p : params) {
			if (name != null && name.equals(p.getName())) {
				return p;
			}
		}
		return null;
	}

}
