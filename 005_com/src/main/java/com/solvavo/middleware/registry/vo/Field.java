package com.solvavo.middleware.registry.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for field complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="field">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="field-param" type="{}fieldparam" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="picklist-values" type="{}picklistvalues" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="displayName" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="datatype" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "field", propOrder = {
    "fieldParam",
    "picklistValues"
})
public class Field {

    // Repeatable "field-param" children; the lazy getter means no setter is needed.
    @XmlElement(name = "field-param")
    protected List<Fieldparam> fieldParam;
    @XmlElement(name = "picklist-values")
    protected Picklistvalues picklistValues;
    // name and datatype are required attributes, yet the setters accept null without checks.
    @XmlAttribute(required = true)
    protected String name;
    @XmlAttribute
    protected String displayName;
    @XmlAttribute(required = true)
    protected String datatype;

    /**
     * Gets the value of the fieldParam property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the fieldParam property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFieldParam().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Fieldparam }
     * 
     * 
     */
    public List<Fieldparam> getFieldParam() {
        // Returns the live list, so edits show up in the marshalled output.
        if (fieldParam == null) {
            fieldParam = new ArrayList<Fieldparam>();
        }
        return this.fieldParam;
    }

    /**
     * Gets the value of the picklistValues property.
     * 
     * @return
     *     possible object is
     *     {@link Picklistvalues }
     *     
     */
    public Picklistvalues getPicklistValues() {
        return picklistValues;
    }

    /**
     * Sets the value of the picklistValues property.
     * 
     * @param value
     *     allowed object is
     *     {@link Picklistvalues }
     *     
     */
    public void setPicklistValues(Picklistvalues value) {
        this.picklistValues = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the displayName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the value of the displayName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDisplayName(String value) {
        this.displayName = value;
    }

    /**
     * Gets the value of the datatype property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDatatype() {
        return datatype;
    }

    /**
     * Sets the value of the datatype property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDatatype(String value) {
        this.datatype = value;
    }

}
