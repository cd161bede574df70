package com.solvavo.middleware.registry.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.annotation.XmlElement;

/**
 * This vo class represents the Services with ArrayList of service.
 * 
 */

public class Services implements Serializable {
  
  /**
   * Fixed serial version, so serialized forms stay compatible.
   */
  private static final long serialVersionUID = 1L;
  
  private ArrayList<Service> service = new ArrayList<Service>();
  
  @XmlElement(name = "service")
  public ArrayList<Service> getService() {
    return service;
  }
  public void setService(ArrayList<Service> service) {
    this.service = service;
  }
  /**
   * Returns a new array, so changes to the array do not change the list; the Service objects in it
   * are the same ones.
   */
  public Service[] getServiceArray(){
    return service.toArray(new Service[service.size()]);
  }
  
  /**
	 * This method is for getting the copy of existing services.
	 * 
	 * @return : Services object.
	 */
  public Services getCopy(){
    // Each service is copied through Service.getCopy, so the input and output are copied deeply,
    // but each config is shared with the original.
    Services services=new Services();
    ArrayList<Service> newServiceList=new ArrayList<Service>();
    for(Iterator itr=service.iterator();itr.hasNext();){
      Service newService=((Service)itr.next()).getCopy();
      newServiceList.add(newService);
    }
    services.setService(newServiceList);
    return services;
  }
}
