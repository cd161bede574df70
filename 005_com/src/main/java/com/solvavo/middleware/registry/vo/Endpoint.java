package com.solvavo.middleware.registry.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for endpoint complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="endpoint">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="config" type="{}config" minOccurs="0"/>
 *         &lt;element name="endpoint-objects" type="{}endpointobjects" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="id" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="encryptSecureInfo" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="type" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="url" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "endpoint", propOrder = {
    "config",
    "endpointObjects"
})
public class Endpoint {

    // No annotation, so with FIELD access it maps to a child element named "config".
    protected Config config;
    @XmlElement(name = "endpoint-objects")
    protected Endpointobjects endpointObjects;
    @XmlAttribute
    protected String id;
    // Required attribute, but as a primitive it reads false when absent from Java-built objects.
    @XmlAttribute(required = true)
    protected boolean encryptSecureInfo;
    @XmlAttribute
    protected String name;
    @XmlAttribute
    protected String type;
    // Attributes take the field names, so "encryptSecureInfo" must match the XML exactly.
    @XmlAttribute
    protected String url;

    /**
     * Gets the value of the config property.
     * 
     * @return
     *     possible object is
     *     {@link Config }
     *     
     */
    public Config getConfig() {
        return config;
    }

    /**
     * Sets the value of the config property.
     * 
     * @param value
     *     allowed object is
     *     {@link Config }
     *     
     */
    public void setConfig(Config value) {
        this.config = value;
    }

    /**
     * Gets the value of the endpointObjects property.
     * 
     * @return
     *     possible object is
     *     {@link Endpointobjects }
     *     
     */
    public Endpointobjects getEndpointObjects() {
        return endpointObjects;
    }

    /**
     * Sets the value of the endpointObjects property.
     * 
     * @param value
     *     allowed object is
     *     {@link Endpointobjects }
     *     
     */
    public void setEndpointObjects(Endpointobjects value) {
        this.endpointObjects = value;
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
     * Gets the value of the encryptSecureInfo property.
     * 
     */
    public boolean isEncryptSecureInfo() {
        return encryptSecureInfo;
    }

    /**
     * Sets the value of the encryptSecureInfo property.
     * 
     */
    public void setEncryptSecureInfo(boolean value) {
        this.encryptSecureInfo = value;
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
     * Gets the value of the url property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets the value of the url property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUrl(String value) {
        this.url = value;
    }

}
