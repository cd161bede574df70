/*
 * Holds one JAXB-bound record: id, src and order attributes plus the params inherited from
 * GenericInOut. Its getters turn a null field into an empty string. After unmarshalling, JAXB's
 * afterUnmarshal callback links each record back to its enclosing element, and getCopy builds a
 * detached copy whose params point at the new record.
 */
package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

public class Record extends GenericInOut{

	private static final long serialVersionUID = 1L;
	
	private String id = "";
	private Object parent;
	private String source = "";
	private String order = "";

	@XmlAttribute
	public String getId() {
		return id == null ? "" :id;
	}
	public void setId(String id) {
		this.id = id;
	}
	@XmlTransient
	public Object getParent()
	{
		return parent;
	}
	public void setParent(Object parent)
	{
		this.parent = parent;
	}
	
	/**
	 * JAXB calls this after filling the record; the cast throws ClassCastException if the
	 * enclosing object is not a GenericInOut.
	 */
	public void afterUnmarshal(Unmarshaller u, Object parent)
	{
		this.parent = (GenericInOut)parent;
	}
	
	/**
	 * The copy gets id, source and freshly copied params reparented to it, but not order, and its
	 * parent is left null.
	 */
	public Record getCopy()
	{
		Record record = new Record();
		record.setId(getId());
		record.setSource(getSource());
		ArrayList<Param> newParams = record.getParams();
		Param newParam;
		Iterator <Param>paramItr = getParams().iterator();
		while(paramItr.hasNext())
		{
			newParam = paramItr.next().getCopy();
			newParam.setParent(record);
			newParams.add(newParam);
		}
		return record;
	}
	
	@XmlAttribute(name="src")
	public String getSource() {
		return source == null ? "" :source;
	}
	
	public void setSource(String source) {
		this.source = source;
	}
	
	@XmlAttribute(name="order")
	public String getOrder() {
		return order == null ? "" : order;
	}
	public void setOrder(String order) {
		this.order = order;
	}
		
	
}
