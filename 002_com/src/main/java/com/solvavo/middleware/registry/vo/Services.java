/*
 * Holds the list of service elements read from XML, with an array view, a copy built by copying
 * each service, and a lookup by id.
 */
package com.solvavo.middleware.registry.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.bind.annotation.XmlElement;

public class Services implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private ArrayList<Service> service = new ArrayList<Service>();

	@XmlElement(name = "service")
	public ArrayList<Service> getService() {
		return service;
	}

	public void setService(ArrayList<Service> service) {
		this.service = service;
	}
	
	public Service[] getServiceArray() {
		return service.toArray(new Service[service.size()]);
	}
	/**
	 * Each service is copied with Service.getCopy, so every copy still shares its config section
	 * with the original.
	 */
	public Services getCopy() {
		Services services = new Services();
		
		ArrayList<Service> newServiceList = new ArrayList<Service>();
		Service newService;
		Iterator <Service> serviceItr = service.iterator();
		while(serviceItr.hasNext())
		{
			newService = serviceItr.next().getCopy();
			newServiceList.add(newService);
		}
		services.setService(newServiceList);
		return services;
	}
	/**
	 * Returns the first service whose id equals the argument, or null when none does; a service
	 * with a null id throws NullPointerException.
	 */
	public Service getServiceById(String serviceId) {
		  for(Service servce : service) {
			  if(servce.getId().equals(serviceId)) {
				  return servce;
			  }
		  }
		 return null;
	}

}
