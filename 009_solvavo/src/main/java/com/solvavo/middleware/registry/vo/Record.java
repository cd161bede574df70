/*
 * Record groups params under an id and a src attribute. Its untyped parent link is set by JAXB
 * after unmarshalling and is left out of the XML. getCopy builds a record with the same id and
 * src, holding copies of each param whose parent is the new record.
 */
package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * This class represents the record vo which contains the params.
 * 
 */
public class Record extends GenericInOut {
  
  private static final long serialVersionUID = 1L;
  private String id = "";
  private Object parent;
  private String source = "";

  @XmlAttribute
  public String getId() {
	  // An id set to null through setId reads back as an empty string.
	  return id == null ? "" : id;
  }
  public void setId(String id) {
	  this.id = id;
  }

  @XmlTransient
  public Object getParent() {
      return parent;
  }
  public void setParent(Object parent) {
      this.parent = parent;
  }
  
  public void afterUnmarshal(Unmarshaller u,
					      Object parent){
	  this.parent =(GenericInOut) parent;
	  }
  /**
	 * This method is for getting the copy of the given  Record.
	 * 
	 * @return : Record object.
	 */
  public Record getCopy(){
    Record record = new Record();
    record.setId(getId());
    record.setSource(getSource());
    // The copies are added straight into the list that the new record's getParams returns, rather
    // than into a fresh list passed to setParams.
    ArrayList<Param> newParams=record.getParams();
    for(Iterator itr=getParams().iterator();itr.hasNext();){
      Param newParam=((Param)itr.next()).getCopy();
      newParam.setParent(record);
      newParams.add(newParam);
    } 
    return record;
  }
  @XmlAttribute(name="src")  
  public String getSource() {
		return source == null ? "" : source;
	}
	public void setSource(String source) {
		this.source = source;
	}
}
