package com.solvavo.middleware.registry.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for relation complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="relation">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}relation-fields"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="targetObject" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="type" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="cascade" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "relation", propOrder = {"relationFields"})
public class Relation {

    // Required single child holding the source and target field pairs of this relation.
    @XmlElement(name = "relation-fields", required = true)
    protected Relationfields relationFields;
    // All four attributes are required by the schema; the strings can still be null when built in
    // code.
    @XmlAttribute(required = true)
    protected String name;
    // Holds the name of the related object as a plain string; it is not resolved here.
    @XmlAttribute(required = true)
    protected String targetObject;
    // Free-form string; no set of allowed values is enforced here.
    @XmlAttribute(required = true)
    protected String type;
    // A primitive boolean, so a missing attribute reads as false, not null.
    @XmlAttribute(required = true)
    protected boolean cascade;

    /**
     * Gets the value of the relationFields property.
     * 
     * @return
     *     possible object is
     *     {@link Relationfields }
     *     
     */
    public Relationfields getRelationFields() {
        // May be null if never set, even though the schema requires the element.
        return relationFields;
    }

    /**
     * Sets the value of the relationFields property.
     * 
     * @param value
     *     allowed object is
     *     {@link Relationfields }
     *     
     */
    public void setRelationFields(Relationfields value) {
        this.relationFields = value;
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
     * Gets the value of the targetObject property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTargetObject() {
        return targetObject;
    }

    /**
     * Sets the value of the targetObject property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTargetObject(String value) {
        this.targetObject = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the cascade property.
     * 
     */
    public boolean isCascade() {
        // Returns false by default when never set.
        return cascade;
    }

    /**
     * Sets the value of the cascade property.
     * 
     */
    public void setCascade(boolean value) {
        this.cascade = value;
    }

}
