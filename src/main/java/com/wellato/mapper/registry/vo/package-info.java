/**
 * The mapper vocabulary of a service definition (namespace http://www.wellato.com/ns/mapper), bound
 * with JAXB.
 */
@XmlSchema(namespace = "http://www.wellato.com/ns/mapper", elementFormDefault = XmlNsForm.QUALIFIED)
package com.wellato.mapper.registry.vo;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
