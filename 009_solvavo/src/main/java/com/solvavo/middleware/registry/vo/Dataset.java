/*
 * Models one dataset node for JAXB binding, carrying its id, source ("src") and criteria
 * attributes. Its params and nested datasets come through the inherited GenericInOut accessors.
 * The parent link is kept out of the XML and is set either by JAXB's afterUnmarshal callback or by
 * getCopy. getCopy copies the whole subtree and points each copied child back at its new owner.
 */
package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * This class represents the dataset vo which contains the records of the input
 * or output params of the dataset
 * 
 */

public class Dataset extends GenericInOut {
  
    
  private static final long serialVersionUID = 1L;
  private String id = "";
  private String source = "";
  private String criteria = "";
  /**
   * Back-reference to the enclosing node. Its getter is XmlTransient, so it is never written to
   * XML and has to be restored after reading or copying.
   */
  private GenericInOut parent;
  private ArrayList<Dataset> datasets=new ArrayList<Dataset>();
  
  @XmlAttribute
  public String getId() {
    return id;
  }
  public void setId(String id) {
    this.id = id;
  }
  
  @XmlAttribute(name="src")
  public String getSource(){
	  return source;
  }
  public void setSource(String source){
	  this.source=source;
  }
  
  @XmlTransient
  public GenericInOut getParent() {
    return parent;
  }
  public void setParent(GenericInOut parent) {
    this.parent = parent;
  }
  
  public void afterUnmarshal(Unmarshaller u,
      java.lang.Object parent){
    // JAXB calls this by its signature once the object is filled, passing the enclosing element's
    // object. The cast throws ClassCastException if that object is not a GenericInOut.
    this.parent =(GenericInOut) parent;
  }
  
  /**
	 * This method is for getting the copy of the given  Dataset.
	 * 
	 * @return : Dataset object.
	 */
  public Dataset getCopy(){
    Dataset dataset = new Dataset();
    dataset.setId(this.id);
    dataset.setSource(this.source);
    dataset.setCriteria(this.criteria);
	ArrayList<Param> newParams=new ArrayList<Param>();
	for(Iterator itr=this.getParams().iterator();itr.hasNext();){
	  Param newParam=((Param)itr.next()).getCopy();
	  // Re-parenting makes each copied param point at the new dataset rather than at the source
	  // tree.
	  newParam.setParent(dataset);
	  newParams.add(newParam);
	}
	dataset.setParams(newParams);
	ArrayList<Dataset> newDatasets=new ArrayList<Dataset>();
	for(Iterator itr=this.getDatasets().iterator();itr.hasNext();){
	  // Recursion through this same method copies nesting of any depth. The returned copy's own
	  // parent stays null, so the caller has to set it, as the next line does.
	  Dataset newDataset=((Dataset)itr.next()).getCopy();
	  newDataset.setParent(dataset);
	  newDatasets.add(newDataset);
	}
	dataset.setDatasets(newDatasets);
	return dataset;
  }
  

    @XmlAttribute(name = "criteria")
    public String getCriteria() {
	return criteria;
    }
    public void setCriteria(String criteria) {
	this.criteria = criteria;
    }
}
