/*
 * Defines shared string constants: fully qualified class names for metadata value objects and
 * DTOs, a conflict policy key, and a unique-key prefix.
 */
package com.solvavo.middleware.appservices.common.helper;

public class XSDConstants {

	/**
	 * Class names are held as plain strings rather than class references.
	 */
	public static final String FIELD_METADATA = "com.solvavo.middleware.registry.vo.Field";
	public static final String RELATION_METADATA = "com.solvavo.middleware.registry.vo.Relation";
	public static final String FIELD_DTO = "com.solvavo.middleware.objservices.metadata.FieldDto";
	public static final String RELATIONSHIP_DTO = "com.solvavo.middleware.objservices.metadata.RelationshipDto";
	
	public static final String CONFLICT_POLICY = "conflict_policy";
	public static final String UNIQUEKEY_PREFIX = "uk_";
}
