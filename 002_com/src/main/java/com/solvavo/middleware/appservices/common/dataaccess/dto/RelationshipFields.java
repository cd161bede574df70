/*
 * Holds one pair of field names, the referenced and the referencing field, that RelationshipDto
 * lists to join two entities. It maps to XML through direct field access and to JSON while
 * ignoring unknown properties.
 */
package com.solvavo.middleware.appservices.common.dataaccess.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RelationshipFields {

	private String referencedField;
	private String referencingField;

	public String getReferencingField() {
		return referencingField;
	}

	public void setReferencingField(String referencingField) {
		this.referencingField = referencingField;
	}

	public String getReferencedField() {
		return referencedField;
	}

	public void setReferencedField(String referencedField) {
		this.referencedField = referencedField;
	}
}
