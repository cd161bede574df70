/*
 * JAXB binding for a "devicedetection" XML root that holds the generic, sub and spa device family
 * definitions.
 */
package com.wellato.web.device;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "devicedetection")
public class DeviceDetection implements Serializable {

    private static final long serialVersionUID = 1L;
    private GenericDeviceFamilies genericDeviceFamilies = null;
    /**
     * Starts as an empty list, so a document with no "subdevicefamily" elements yields an empty
     * list rather than null; each repeated element becomes one entry.
     */
    private ArrayList<SubDeviceFamily> subDeviceFamilies = new ArrayList<SubDeviceFamily>();
    
    //used for spa markup
    private SpaDeviceFamilies spaDeviceFamilies = null;

    /**
     * Annotations sit on the setter here and on the getter for the list; JAXB accepts either
     * accessor of a property.
     */
    @XmlElement(name = "genericdevicefamilies")
    public void setGenericDeviceFamilies(GenericDeviceFamilies genericDeviceFamilies) {
        this.genericDeviceFamilies = genericDeviceFamilies;
    }

    public GenericDeviceFamilies getGenericDeviceFamilies() {
        return genericDeviceFamilies;
    }

    @XmlElement(name = "subdevicefamily")
    public ArrayList<SubDeviceFamily> getSubDeviceFamilies() {
        return subDeviceFamilies;
    }

    public void setSubDeviceFamilies(ArrayList<SubDeviceFamily> subDeviceFamilies) {
        this.subDeviceFamilies = subDeviceFamilies;
    }

    @XmlElement(name = "spadevicefamilies")
    public void setSpaDeviceFamilies(SpaDeviceFamilies spaDeviceFamilies) {
        this.spaDeviceFamilies = spaDeviceFamilies;
    }

    public SpaDeviceFamilies getSpaDeviceFamilies() {
        return spaDeviceFamilies;
    }

}
