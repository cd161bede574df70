package com.wellato.web.device;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A device family of the device detection document (for example "generic" or "spaiphone") with the individual
 * families it holds, bound from XML: {@code <subdevicefamily name="..."><individualdevicefamily .../>...}.
 */
public class SubDeviceFamily implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name = "";
    /** Starts as an empty list so the getter never returns null; JAXB adds to the returned list. */
    private List<IndividualDeviceFamily> individualDeviceFamilies = new ArrayList<IndividualDeviceFamily>();

    @XmlAttribute(name = "name")
    public String getName() {
        return name;
    }

    /** Trims the name; a null name becomes empty. */
    public void setName(final String name) {
        this.name = name == null ? "" : name.trim();
    }

    @XmlElement(name = "individualdevicefamily")
    public List<IndividualDeviceFamily> getIndividualDeviceFamilies() {
        return individualDeviceFamilies;
    }

    public void setIndividualDeviceFamilies(final List<IndividualDeviceFamily> individualDeviceFamilies) {
        this.individualDeviceFamilies = individualDeviceFamilies == null ? new ArrayList<IndividualDeviceFamily>()
                : individualDeviceFamilies;
    }
}
