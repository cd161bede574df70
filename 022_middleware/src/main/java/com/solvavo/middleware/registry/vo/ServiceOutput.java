package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;
import java.util.Iterator;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for serviceOutput complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="serviceOutput">
 *   &lt;complexContent>
 *     &lt;extension base="{}genericInOut">
 *       &lt;attribute name="passthrough" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "serviceOutput")
public class ServiceOutput extends GenericInOut {

	/**
	 * passthrough is a primitive boolean, so it defaults to false when it is unset.
	 */
	@XmlAttribute(name = "passthrough", required = true)
	protected boolean passthrough;

	/**
	 * Gets the value of the passthrough property.
	 * 
	 */
	public boolean isPassthrough() {
		return passthrough;
	}

	/**
	 * Sets the value of the passthrough property.
	 * 
	 */
	public void setPassthrough(boolean value) {
		this.passthrough = value;
	}

  /**
	 * This method is for getting the copy of given ServiceOutput object.
	 * 
	 * @return : ServiceOutput object.
	 */
  public ServiceOutput getCopy(){
    // Deep copy of params and datasets, each set to point back to the new output as its parent.
    ServiceOutput sOutput=new ServiceOutput();
    sOutput.setPassthrough(passthrough);
    ArrayList<Param> newParams=new ArrayList<Param>();
	for(Iterator itr=this.getParams().iterator();itr.hasNext();){
	  Param newParam=((Param)itr.next()).getCopy();
	  newParam.setParent(sOutput);
	  newParams.add(newParam);
	}
	sOutput.setParams(newParams);
	ArrayList<Dataset> newDatasets=new ArrayList<Dataset>();
	for(Iterator itr=this.getDatasets().iterator();itr.hasNext();){
	  Dataset newDataset=((Dataset)itr.next()).getCopy();
	  newDataset.setParent(sOutput);
	  newDatasets.add(newDataset);
	}
	sOutput.setDatasets(newDatasets);
	return sOutput;
  }
}
