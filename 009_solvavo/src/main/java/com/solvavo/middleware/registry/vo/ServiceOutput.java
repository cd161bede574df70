package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;
import java.util.Iterator;

/** 
 * This is vo class for service Output.
 * 
 */

public class ServiceOutput extends GenericInOut {
    
  private static final long serialVersionUID = 1L;
  /**
	 * This method is for getting the copy of given ServiceOutput object.
	 * 
	 * @return : ServiceOutput object.
	 */
  public ServiceOutput getCopy(){
    // Deep copy of params and datasets, each set to point back to the new output as its parent.
    ServiceOutput sOutput=new ServiceOutput();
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
