package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for endpointobjects complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="endpointobjects">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="endpoint-object" type="{}endpointobject" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "endpointobjects", propOrder = {
    "endpointObject"
})
public class Endpointobjects {

    // Optional and repeatable per the schema; the Java name differs from the XML name
    // "endpoint-object".
    @XmlElement(name = "endpoint-object")
    protected List<Endpointobject> endpointObject;

    /**
     * Gets the value of the endpointObject property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the endpointObject property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getEndpointObject().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Endpointobject }
     * 
     * 
     */
    public List<Endpointobject> getEndpointObject() {
        // Lazily created so callers can add to it directly; an absent element still yields an
        // empty list.
        if (endpointObject == null) {
            endpointObject = new ArrayList<Endpointobject>();
        }
        return this.endpointObject;
    }

}
