/*
 * Shared string constants: metadata type names that tell field entries from relationship entries,
 * DTO class names, a conflict policy key and a unique key prefix.
 */
package com.solvavo.middleware.appservices.common.helper;

public final class XSDConstants {

	public final static String FIELD_METADATA = "com.solvavo.middleware.registry.vo.Field";
	public final static String RELATION_METADATA = "com.solvavo.middleware.registry.vo.Relation";
	public final static String FIELD_DTO = "com.solvavo.middleware.objservices.metadata.FieldDto";
	public final static String RELATIONSHIP_DTO = "com.solvavo.middleware.objservices.metadata.RelationshipDto";
	public final static String CONFLICT_POLICY = "conflict_policy";
	public final static String UNIQUEKEY_PREFIX = "uk_";

	private XSDConstants() {};

}
