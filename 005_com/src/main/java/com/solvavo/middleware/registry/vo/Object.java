package com.solvavo.middleware.registry.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for object complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="object">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="key" type="{}key"/>
 *         &lt;element name="unique-keys" type="{}uniquekeys" minOccurs="0"/>
 *         &lt;element name="fields" type="{}fields" minOccurs="0"/>
 *         &lt;element name="relations" type="{}relations" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="id" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "object", propOrder = {
    "objectParams",
    "key",
    "uniqueKeys",
    "fields",
    "relations",
    "indexes"
})
public class Object {

    // Key is required and comes first in propOrder, matching the schema sequence key, unique-keys,
    // fields, relations.
    @XmlElement(name = "object-params")
    protected Objectparams objectParams;
    @XmlElement(required = true)
    protected Key key;
    @XmlElement(name = "unique-keys")
    protected Uniquekeys uniqueKeys;
    protected Fields fields;
    protected Relations relations;
    protected Indexes indexes;
    // id and name are both required attributes, but nothing here rejects null.
    @XmlAttribute(required = true)
    protected String id;
    @XmlAttribute(required = true)
    protected String name;

    public Objectparams getObjectParams() {
        return objectParams;
    }

    public void setObjectParams(Objectparams value) {
        this.objectParams = value;
    }

    /**
     * Gets the value of the key property.
     * 
     * @return
     *     possible object is
     *     {@link Key }
     *     
     */
    public Key getKey() {
        return key;
    }

    /**
     * Sets the value of the key property.
     * 
     * @param value
     *     allowed object is
     *     {@link Key }
     *     
     */
    public void setKey(Key value) {
        this.key = value;
    }

    /**
     * Gets the value of the uniqueKeys property.
     * 
     * @return
     *     possible object is
     *     {@link Uniquekeys }
     *     
     */
    public Uniquekeys getUniqueKeys() {
        return uniqueKeys;
    }

    /**
     * Sets the value of the uniqueKeys property.
     * 
     * @param value
     *     allowed object is
     *     {@link Uniquekeys }
     *     
     */
    public void setUniqueKeys(Uniquekeys value) {
        this.uniqueKeys = value;
    }

    /**
     * Gets the value of the fields property.
     * 
     * @return
     *     possible object is
     *     {@link Fields }
     *     
     */
    public Fields getFields() {
        return fields;
    }

    /**
     * Sets the value of the fields property.
     * 
     * @param value
     *     allowed object is
     *     {@link Fields }
     *     
     */
    public void setFields(Fields value) {
        this.fields = value;
    }

    /**
     * Gets the value of the relations property.
     * 
     * @return
     *     possible object is
     *     {@link Relations }
     *     
     */
    public Relations getRelations() {
        return relations;
    }

    /**
     * Sets the value of the relations property.
     * 
     * @param value
     *     allowed object is
     *     {@link Relations }
     *     
     */
    public void setRelations(Relations value) {
        this.relations = value;
    }

    /**
     * Gets the value of the indexes property; null when the object declares no indexes.
     */
    public Indexes getIndexes() {
        return indexes;
    }

    public void setIndexes(Indexes value) {
        this.indexes = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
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

}
