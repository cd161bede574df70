/*
 * Builds a map from object id to storage entity metadata for an application's registry
 * description, holding two table descriptions per object. The first is the full table. The second
 * leaves out the audit and soft-delete columns and is meant for create and update calls. Each
 * table is assembled by createEntityMetadata, which gathers relations through
 * getTableRelationshipsList and getRelationColumnList and gathers columns through
 * updateKeyAndNonKeyFieldMetadataList and getCloumnMetadataObject. After every object is in the
 * map, a second pass copies each relation target's full column list onto that target's stub table.
 * The schema name is looked up once and shared by all tables.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.dataadapter.annotations.metadata.dynamic.DynamicEntityMetadata;
import com.wellato.dataadapter.annotations.metadata.dynamic.EntityAttributeTypeMetadata;
import com.wellato.dataadapter.annotations.metadata.dynamic.EntityTypeControllerMetadata;
import com.wellato.dataadapter.annotations.metadata.dynamic.EntityTypeMetadata;
import com.wellato.middleware.db.DatabaseHelper;
import com.wellato.middleware.db.DatabaseHelperFactory;
import com.wellato.rdbms.controller.TableController;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.ColumnMetadata;
import com.wellato.rdbms.metadata.model.RelationshipKeys;
import com.wellato.rdbms.metadata.model.TableRelationships;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Field;
import com.solvavo.middleware.registry.vo.Fieldparam;
import com.solvavo.middleware.registry.vo.Keyfield;
import com.solvavo.middleware.registry.vo.Object;
import com.solvavo.middleware.registry.vo.ObjectGroups;
import com.solvavo.middleware.registry.vo.Objectgroup;
import com.solvavo.middleware.registry.vo.Relation;
import com.solvavo.middleware.registry.vo.Relationfield;
import com.solvavo.middleware.registry.vo.Relations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorageEntityMetadataBuilder {

	/**
	 * Works in two passes because a relation may point at an object later in the list, so target
	 * columns can only be resolved once the whole map exists. An empty object list gives an empty
	 * map, and a duplicate object id keeps only the last object's metadata.
	 */
	public static Map<String, StorageEntityMetadata> buildEntityMetadataObject(Application application) {
		ObjectGroups objectGroups = application.getObjectGroups();
		List<Objectgroup> objectGroelist = objectGroups.getObjectGroup();
		// Only the first object group is read, and get(0) throws IndexOutOfBoundsException if the
		// application has no groups.
		List<Object> objectList= objectGroelist.get(0).getObject();
		DatabaseHelper helper = DatabaseHelperFactory.createDatabaseHelper();
		String schemaName = helper.getStorageSchemaName(application.getId());
		
		Map<String, StorageEntityMetadata> dynamicEntityMetadataMap = new HashMap<String, StorageEntityMetadata>();

		for (int i = 0; i < objectList.size(); i++) {
			Object obj = objectList.get(i);
			//DataAdapter Metadata for Controller [Storage Connector Controller]
			EntityTypeControllerMetadata entityControllerMetadata = new EntityTypeControllerMetadata(TableController.class);
			//DataAdapter Metadata for Attribute [Storage Connector Column Metadata]
			EntityAttributeTypeMetadata entityAttributeTypeMetadata = new EntityAttributeTypeMetadata(ColumnMetadata.class);
			//DataAdapter Metadata for Entity Type i.e Annotated Table
			EntityTypeMetadata entityTypeMetadata = new EntityTypeMetadata(AnnotatedTable.class, entityAttributeTypeMetadata, entityControllerMetadata);
			//DataAdapter - Entity Metadata
			//Full column set, including the SoftDelete columns
			AnnotatedTable annotatedTableMetadata = createEntityMetadata(obj, schemaName);
			DynamicEntityMetadata dynamicEntityMetadata = new DynamicEntityMetadata(annotatedTableMetadata, entityTypeMetadata);
			
			//SoftDelete columns removed in the entity metadata meant for Create/Update methods of Controller
			AnnotatedTable annotatedTableMetadataForCreateUpdate = createEntityMetadata(obj, schemaName);
			List<ColumnMetadata> columnMeatdataList = annotatedTableMetadataForCreateUpdate.getColumnMetadata();
			List<ColumnMetadata> updatedColumnMetadataList = new ArrayList<ColumnMetadata>();
			for(ColumnMetadata columnMetadta : columnMeatdataList) {
				// Names are compared case-sensitively, so fields CustomerId, Name, SoftDeleteFlag
				// leave CustomerId and Name in the create/update list.
				if(columnMetadta.getName().equals("CreatedDateTime") || 
						columnMetadta.getName().equals("LastUpdatedDateTime") || 
						columnMetadta.getName().equals("SoftDeleteFlag")) {
					continue;
				}
			    updatedColumnMetadataList.add(columnMetadta);
			}
			annotatedTableMetadataForCreateUpdate.setColumnMetadata(updatedColumnMetadataList);
			DynamicEntityMetadata dynamicEntityMetadataForCreateUpdate = new DynamicEntityMetadata(annotatedTableMetadataForCreateUpdate, entityTypeMetadata);
			
			StorageEntityMetadata storageEntityMetadata = new StorageEntityMetadata();
			storageEntityMetadata.setEntityMetadata(dynamicEntityMetadata);
			storageEntityMetadata.setEntityMetadataForCreateUpdate(dynamicEntityMetadataForCreateUpdate);
			dynamicEntityMetadataMap.put(obj.getId(), storageEntityMetadata);
		}
		
		for (StorageEntityMetadata storageEntityMetadata : dynamicEntityMetadataMap.values()) {
			// Only the full table's relationships are completed here; the create/update table's
			// relation targets keep their column-less stubs.
			List<TableRelationships> relationshipList = ((AnnotatedTable)storageEntityMetadata.getEntityMetadata().getDynamicMetadataObject()).getRelatedTableList();
			
			if(relationshipList != null ) {
				for (TableRelationships relationship : relationshipList) {
					// The target is looked up by table name, which equals the object id used as
					// the map key. A relation to an object outside the first group gives null here,
					// and that target is left without columns.
					StorageEntityMetadata relatedMetadata = dynamicEntityMetadataMap.get(relationship.getTargetTable().getName());
					if (relatedMetadata == null) {
						continue;
					}
					AnnotatedTable relatedOriginalTable = (AnnotatedTable) relatedMetadata
										.getEntityMetadata().getDynamicMetadataObject();
					// The target receives the full column list, soft-delete and audit columns
					// included, since it is read from the related object's full table.
					relationship.getTargetTable().setColumnMetadata(relatedOriginalTable.getColumnMetadata());
				}
			}
		}
		
		return dynamicEntityMetadataMap;
	}
	
	/**
	 * Table and display name are both the object id, which is what the second pass in
	 * buildEntityMetadataObject relies on when it looks targets up by table name. The object needs
	 * key, fields and relations sections, because each is dereferenced directly and a null one
	 * raises a NullPointerException.
	 */
	private static AnnotatedTable createEntityMetadata(Object obj, String schemaName) {
		AnnotatedTable annotatedTableMetadata = new AnnotatedTable();
		annotatedTableMetadata.setSchemaName(schemaName);
		
		String objId = obj.getId();
		annotatedTableMetadata.setTableName(objId);
		annotatedTableMetadata.setDisplayName(objId);

		// Key field names are collected first so each column can be flagged primary by name
		// membership.
		List<Keyfield> keyFlelist = obj.getKey().getKeyField();
		List<String> keyFieldNames = new ArrayList<String>();
		for (int j = 0; j < keyFlelist.size(); j++) {
			keyFieldNames.add(keyFlelist.get(j).getName());
		}
		List<Field> flelist = obj.getFields().getField();
		List<TableRelationships> relatedTableList = new ArrayList<TableRelationships>();
		relatedTableList = getTableRelationshipsList(obj, annotatedTableMetadata, schemaName);
		annotatedTableMetadata.setRelatedTableList(relatedTableList);
		List<ColumnMetadata> columnMetadataList = new ArrayList<ColumnMetadata>();
		
		updateKeyAndNonKeyFieldMetadataList(keyFieldNames, flelist, columnMetadataList);
		annotatedTableMetadata.setColumnMetadata(columnMetadataList);
		
		return annotatedTableMetadata;
	}
	
	/**
	 * Produces one TableRelationships per registry relation, in registry order. Each target is a
	 * stub table holding only the schema, a name and a display name taken from the relation's
	 * target object; its columns are filled in later by buildEntityMetadataObject. An object with
	 * no relations yields an empty list.
	 */
	public static List<TableRelationships> getTableRelationshipsList(
			Object obj, AnnotatedTable currentEntity, String schemaName) {
		
		List<TableRelationships> relationShipMetadataList = new ArrayList<TableRelationships>();
		Relations relation = obj.getRelations();
		List<Relation> relationsList = relation.getRelation();
		AnnotatedTable childEntity = null;
		TableRelationships relationShipMetadata = null;
		
		for (int i = 0; i < relationsList.size(); i++) {
			Relation currentRelation = relationsList.get(i);
			childEntity = new AnnotatedTable();
			childEntity.setSchemaName(schemaName);
			childEntity.setTableName(currentRelation.getTargetObject());
			childEntity.setDisplayName(currentRelation.getTargetObject());
			List<RelationshipKeys> relatedColumnMetadataList = getRelationColumnList(currentRelation);
			relationShipMetadata = new TableRelationships(childEntity, relatedColumnMetadataList);
			relationShipMetadataList.add(relationShipMetadata);
		}
		
		return relationShipMetadataList;
	}

	/**
	 * Pairs each relation field's source and target names into RelationshipKeys, in registry
	 * order; for example a field mapping OrderId to Id gives one pair whose source column is
	 * OrderId and whose target column is Id.
	 */
	public static List<RelationshipKeys> getRelationColumnList(Relation relation) {
		List<RelationshipKeys> relatedFieldMetadataList = new ArrayList<RelationshipKeys>();
		List<Relationfield> relationColumnList = relation.getRelationFields().getRelationField();
		Relationfield relationfield = null;
		RelationshipKeys reltaionshipKeys = null;
		ColumnMetadata sourceColumnMetadata = null;
		ColumnMetadata targetColumnMetadata = null;
		for (int i = 0; i < relationColumnList.size(); i++) {
			relationfield = relationColumnList.get(i);
			// Only the column names are set here
			sourceColumnMetadata = new ColumnMetadata();
			sourceColumnMetadata.setName(relationfield.getSourceField());
			targetColumnMetadata = new ColumnMetadata();
			targetColumnMetadata.setName(relationfield.getTargetField());
			reltaionshipKeys = new RelationshipKeys(sourceColumnMetadata,
					targetColumnMetadata);

			relatedFieldMetadataList.add(reltaionshipKeys);
		}

		return relatedFieldMetadataList;
	}
	
	/**
	 * Appends one column per field to the caller's list, keeping field order, and marks a column
	 * primary only when its field name is among the key field names.
	 */
	private static void  updateKeyAndNonKeyFieldMetadataList(List<String> keyFieldNames,  List<Field> flelist, List<ColumnMetadata> columnMetaataList) {

		for (int j = 0; j < flelist.size(); j++) {
			Field fle = flelist.get(j);
			ColumnMetadata columnMetadata = getCloumnMetadataObject(fle, keyFieldNames);
			columnMetadata.setPrimary(keyFieldNames.contains(fle.getName()));
			columnMetaataList.add(columnMetadata);
		}
	}
	
	private static ColumnMetadata getCloumnMetadataObject(Field fle, List<String> keyFieldNames){
	
		List<Fieldparam> flParamlist = fle.getFieldParam();

		final String dbType= "type";
		final String dbIsAutoGenerated= "isAutoGenerated";
		final String dbisUpatable = "isUpdatable";
		final String dbisCreatable = "isCreatable";
		final String dbisNullable = "isNullable";


		// Parameter names are translated by StorageConnectorUtils; a parameter whose name
		// translates to null is dropped, and a later parameter translating to the same name
		// overwrites an earlier one.
		Map<String, String> fieldVals = new HashMap<String, String>();
		for (int k = 0; k < flParamlist.size(); k++) {
			
				Fieldparam flParam = flParamlist.get(k);
				String key = flParam.getName();
				String val = StorageConnectorUtils.getDBFieldTypeFromObjectType(key);
				if(val !=null) {
					if (val.equalsIgnoreCase(dbType)) {
						fieldVals.put(val, flParam.getValue().toUpperCase());
					} else {
					fieldVals.put(val, flParam.getValue());
					}
				}
		}
		ColumnMetadata columnMetadata = new ColumnMetadata();
		columnMetadata.setName(fle.getName());
		columnMetadata.setDisplayName(fle.getDisplayName());
		// JDBC type and field type come from the field's datatype through StorageConnectorUtils.
		StorageConnectorUtils.setJdbcTypeAndFieldType(columnMetadata, fle.getDatatype());
		// Size and decimal digits are not read from the registry; every column gets
		// Integer.MAX_VALUE for both.
		columnMetadata.setColumnSize(Integer.MAX_VALUE);
		columnMetadata.setColumnDecimalDigits(Integer.MAX_VALUE);
		// Boolean.valueOf gives true only for the text true in any case, so a value of TRUE gives
		// true, while yes or a missing parameter gives false; the same holds for creatable,
		// nullable and updatable.
		columnMetadata.setAutoGenerated(Boolean.valueOf(fieldVals.get(dbIsAutoGenerated)));
		// Columns built here are never marked calculated.
		columnMetadata.setCalculated(false);
		columnMetadata.setCreatable(Boolean.valueOf(fieldVals.get(dbisCreatable)));
		columnMetadata.setNullable(Boolean.valueOf(fieldVals.get(dbisNullable)));
		columnMetadata.setPrimary(keyFieldNames.contains(fle.getName()));
		columnMetadata.setUpdatable(Boolean.valueOf(fieldVals.get(dbisUpatable)));
		
		return columnMetadata;
	}
}
