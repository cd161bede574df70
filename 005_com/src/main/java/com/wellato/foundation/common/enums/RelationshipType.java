package com.wellato.foundation.common.enums;

/**
 * Enum for Relationship details.
 * 
 * 
 */
public enum RelationshipType {
    /**
     * Name strings are camel case, for example OneToMany, unlike the constant names.
     */
    ONE_TO_MANY("OneToMany"),
    MANY_TO_MANY("ManyToMany");
    
    private String name;
	
	private RelationshipType(String relationshipType) {
		this.name = relationshipType;
	}
	
	/**
	 * Get the name.
	 * 
	 * @return
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets name
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}
}
