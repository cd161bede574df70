/*
 * Holds one relationship between an entity and a related entity, with its name, type, junction
 * table, page template and field list, as a plain bean read and written by XML and JSON binding.
 * Equality depends on whether both sides have a nonzero id: records with ids match by id, others
 * by their three names.
 */
package com.solvavo.middleware.appservices.common.dataaccess.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.wellato.mobilefabric.util.EqualsHelper;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With field access, JAXB binds the private fields directly rather than the getters, and Jackson
 * skips any JSON property not declared here instead of failing.
 */
@XmlRootElement(name = "relationShips")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RelationshipDto {

	/**
	 * Zero here marks a relationship without an id, which switches equals to comparing names.
	 */
	private int id;
	private String entityName;
	private String relatedEntity;
	private String relationshipName;
	private String operationType;
	private int entityPageTemplateId;
	private String relationshipType;
	private String junctionTableName;
	private String relationshipDisplayName;
	private boolean custom;
	/**
	 * The setter keeps the caller's list reference as given.
	 */
	private List<RelationshipFields> relationshipFields;
	public String getRelatedEntity() {
		return relatedEntity;
	}
	public void setRelatedEntity(String relatedEntity) {
		this.relatedEntity = relatedEntity;
	}
	public List<RelationshipFields> getRelationshipFields() {
		return relationshipFields;
	}
	public void setRelationshipFields(List<RelationshipFields> relationshipFields) {
		this.relationshipFields = relationshipFields;
	}
	public boolean getCustom() {
		return custom;
	}
	public void setCustom(boolean custom) {
		this.custom = custom;
	}

	public String getJunctionTableName() {
		return junctionTableName;
	}
	public void setJunctionTableName(String junctionTableName) {
		this.junctionTableName = junctionTableName;
	}
	public String getRelationshipType() {
		return relationshipType;
	}
	public void setRelationshipType(String relationshipType) {
		this.relationshipType = relationshipType;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getEntityName() {
		return entityName;
	}
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	
	public String getRelationshipName() {
		return relationshipName;
	}
	public void setRelationshipName(String relationshipName) {
		this.relationshipName = relationshipName;
	}
	public String getOperationType() {
		return operationType;
	}
	public void setOperationType(String operationType) {
		this.operationType = operationType;
	}
	public int getEntityPageTemplateId() {
		return entityPageTemplateId;
	}
	public void setEntityPageTemplateId(int entityPageTemplateId) {
		this.entityPageTemplateId = entityPageTemplateId;
	}

	/**
	 * Returns the same value for every instance, since equals may match on id alone or on the
	 * three names alone, so no field can take part in the hash.
	 */
	@Override
	public int hashCode() {
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		// A non-null result from the helper settles the answer outright; only a null lets the
		// field comparison below run.
		Boolean preCheck = EqualsHelper.preCheckEquals(this, obj);
		if (preCheck != null)
			return preCheck.booleanValue();

		RelationshipDto other = (RelationshipDto) obj;

		// If either id is zero, entityName, relatedEntity and relationshipName decide; for example
		// id 0 and id 7 with matching names are equal, while ids 5 and 7 differ even with matching
		// names.
		if (this.id == 0 || other.id == 0)
			return EqualsHelper.checkEquals(true, this.entityName, other.entityName, this.relatedEntity, other.relatedEntity, this.relationshipName,
			        other.relationshipName);

		// With both ids nonzero, the names play no part at all.
		return this.id == other.id;
	}
	public String getRelationshipDisplayName() {
		return relationshipDisplayName;
	}
	public void setRelationshipDisplayName(String relationshipDisplayName) {
		this.relationshipDisplayName = relationshipDisplayName;
	}

}
