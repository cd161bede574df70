/*
 * Holds the list bound to service elements and offers an array copy and a lookup by id.
 */
package com.solvavo.middleware.registry.vo;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;

/**
 * All services are listed and accessible through this class.
 * 
 */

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
        // Builds a new array holding the same Service references, so changes to the array leave
        // the list unchanged.
        Service[] servicesArray = service.toArray(new Service[service.size()]);
        return servicesArray;
    }

    public Service getServiceById(String serviceId) {
        ArrayList<Service> servces = this.getService();
        // Returns the first match, unlike ServiceConfig's last-match scan. Every listed service
        // needs a non-null id.
        for (Service servce : servces) {
            if (servce.getId().equals(serviceId)) {
                return servce;
            }
        }
        return null;
    }

}
