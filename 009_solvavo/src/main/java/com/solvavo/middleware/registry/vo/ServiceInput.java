package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.annotation.XmlRootElement;

/** 
 * This is vo class of service input.
 * 
 */

@XmlRootElement
public class ServiceInput extends GenericInOut{
    
  private static final long serialVersionUID = 1L;
  /**
	 * This method is for getting the copy  of given  Service Input object.
	 * 
	 * @return : ServiceInput object.
	 */
  public ServiceInput getCopy(){
    // Deep copy: every Param and Dataset is copied and its parent is set to the new input, so the
    // copy is not linked to this object.
    ServiceInput sInput=new ServiceInput();
    ArrayList<Param> newParams=new ArrayList<Param>();
	for(Iterator itr=this.getParams().iterator();itr.hasNext();){
	  Param newParam=((Param)itr.next()).getCopy();
	  newParam.setParent(sInput);
	  newParams.add(newParam);
	}
	sInput.setParams(newParams);
	ArrayList<Dataset> newDatasets=new ArrayList<Dataset>();
	for(Iterator itr=this.getDatasets().iterator();itr.hasNext();){
	  Dataset newDataset=((Dataset)itr.next()).getCopy();
	  newDataset.setParent(sInput);
	  newDatasets.add(newDataset);
	}
	sInput.setDatasets(newDatasets);
	return sInput;
  }
}
