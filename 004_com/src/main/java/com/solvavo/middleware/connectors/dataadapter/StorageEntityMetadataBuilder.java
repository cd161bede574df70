/*
 * Builds storage table metadata for every object in the first object group of an application
 * registry, keyed by object id, with two views per object: one with all fields as columns and one
 * for create or update without the CreatedDateTime column. Each object's fields become
 * ColumnMetadata whose flags come from field params mapped through StorageConnectorUtils. Its
 * relations become TableRelationships whose target tables start with only a schema and a name.
 * After the map holds every object, a second pass copies the real column lists into those targets,
 * so lookups of objects built later in the loop still succeed.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.dataadapter.annotations.metadata.dynamic.DynamicEntityMetadata;
import com.wellato.dataadapter.annotations.metadata.dynamic.EntityAttributeTypeMetadata;
import com.wellato.dataadapter.annotations.metadata.dynamic.EntityTypeControllerMetadata;
import com.wellato.dataadapter.annotations.metadata.dynamic.EntityTypeMetadata;
import com.wellato.dataadapter.annotations.metadata.dynamic.RelationshipAttributeTypeMetadata;
import com.wellato.dataadapter.annotations.metadata.dynamic.RelationshipTypeMetadata;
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
import com.solvavo.middleware.registry.vo.ObjectGroups;
import com.solvavo.middleware.registry.vo.Objectgroup;
import com.solvavo.middleware.registry.vo.Relation;
import com.solvavo.middleware.registry.vo.Relationfield;
import com.solvavo.middleware.registry.vo.Relations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds only static helpers; the private constructor below keeps it from being instantiated.
 */
public final class StorageEntityMetadataBuilder {
	/**
	 * @param application - Application registry object
	 * @param envGuid - Environment guid
	 * @return {@link Map<String, StorageEntityMetadata>} - Storage entity metadata mapped with object name (or)
	 *         table name
	 */
	public static Map<String, StorageEntityMetadata> buildEntityMetadataObject(final Application application,
			String envGuid) {

		ObjectGroups objectGroups = application.getObjectGroups();

		List<Objectgroup> objectGroupList = objectGroups.getObjectGroup();

		// Only the first object group is read, so any further groups are ignored, and an empty
		// group list makes get(0) throw IndexOutOfBoundsException.
		List<com.solvavo.middleware.registry.vo.Object> objectsList = objectGroupList.get(0).getObject();

		DatabaseHelper databaseHelper = DatabaseHelperFactory.createDatabaseHelper();

		// This one schema name is set on every table and relationship target built below.
		String schemaName = databaseHelper.getStorageSchemaName(application.getId(), envGuid);

		Map<String, StorageEntityMetadata> dynamicEntityMetadataMap = new HashMap<>();

		for (int i = 0; i < objectsList.size(); i++) {

			com.solvavo.middleware.registry.vo.Object object = objectsList.get(i);



			EntityTypeControllerMetadata entityControllerMetadata = new EntityTypeControllerMetadata(
					TableController.class);

			EntityAttributeTypeMetadata entityAttributeTypeMetadata = new EntityAttributeTypeMetadata(
					ColumnMetadata.class);

			// The same EntityTypeMetadata instance is shared by both DynamicEntityMetadata views
			// built for this object.
			EntityTypeMetadata entityTypeMetadata = new EntityTypeMetadata(AnnotatedTable.class,
					entityAttributeTypeMetadata, entityControllerMetadata, null, null, null);

			entityTypeMetadata.setRelationshipTypeMetadata(new RelationshipTypeMetadata(TableRelationships.class));

			entityTypeMetadata
					.setRelatedEntityAttributeTypesMetadata(new RelationshipAttributeTypeMetadata(RelationshipKeys.class));

			AnnotatedTable annotatedTableMetadata = createEntityMetadata(object, schemaName);

			DynamicEntityMetadata dynamicEntityMetadata = new DynamicEntityMetadata(annotatedTableMetadata,
					entityTypeMetadata);

			/* Entity metadata for create or update operation */

			AnnotatedTable annotatedTableMetadataForCreateUpdate = createEntityMetadata(object, schemaName);

			// createEntityMetadata is called a second time so this view has its own table, column
			// list and relationship targets, and filtering or filling them does not change the
			// full view.
			List<ColumnMetadata> columnMeatdataList = annotatedTableMetadataForCreateUpdate.getColumnMetadata();

			List<ColumnMetadata> updatedColumnMetadataList = filterNonEditableColumnMetadata(columnMeatdataList);

			annotatedTableMetadataForCreateUpdate.setColumnMetadata(updatedColumnMetadataList);


			DynamicEntityMetadata dynamicEntityMetadataForCreateUpdate = new DynamicEntityMetadata(
					annotatedTableMetadataForCreateUpdate, entityTypeMetadata);

			StorageEntityMetadata storageEntityMetadata = new StorageEntityMetadata();
			storageEntityMetadata.setEntityMetadata(dynamicEntityMetadata);
			storageEntityMetadata.setEntityMetadataForCreateUpdate(dynamicEntityMetadataForCreateUpdate);

			// Objects are keyed by id, so a later object with a duplicate id replaces the earlier
			// one in the map.
			dynamicEntityMetadataMap.put(object.getId(), storageEntityMetadata);

		}

		/* Fill the related column metadata with actual column metadata */
		for (StorageEntityMetadata storageEntityMetadata : dynamicEntityMetadataMap.values()) {

			// This pass runs only after the map is complete, so a relation may point at any
			// object, whether it comes earlier or later in the list.
			List<TableRelationships> relationshipList = ((AnnotatedTable) storageEntityMetadata.getEntityMetadata()
					.getDynamicMetadataObject()).getRelatedTableList();

			fillRelatedChildren(dynamicEntityMetadataMap, relationshipList, false);

			List<TableRelationships> createUpdateRelationshipList = ((AnnotatedTable) storageEntityMetadata
					.getEntityMetadataForCreateUpdate().getDynamicMetadataObject()).getRelatedTableList();

			// The create or update view's relationship targets get column lists with
			// CreatedDateTime removed, matching the filtering done on the view's own columns.
			fillRelatedChildren(dynamicEntityMetadataMap, createUpdateRelationshipList, true);

		}

		return dynamicEntityMetadataMap;

	}



	/**
	 * @param dynamicEntityMetadataMap - metadata for every object in application
	 * @param relationshipList - relationships for the given entity
	 * @param isCreateOrUpdate - if it is create and update operation, then filter out non editable columns
	 */
	private static void fillRelatedChildren(Map<String, StorageEntityMetadata> dynamicEntityMetadataMap,
			List<TableRelationships> relationshipList, boolean isCreateOrUpdate) {
		// A null or empty relationship list leaves everything unchanged.
		if (CollectionUtils.isNotEmpty(relationshipList)) {

			for (TableRelationships relationship : relationshipList) {
				// The target table name must equal an object id in the map. Otherwise get returns
				// null, and that target is left without columns.
				StorageEntityMetadata relatedMetadata = dynamicEntityMetadataMap.get(relationship.getTargetTable().getName());
				if (relatedMetadata == null) {
					continue;
				}
				// Columns are always taken from the related object's full view; in the create or
				// update case they are then filtered.
				AnnotatedTable relatedOriginalTable = (AnnotatedTable) relatedMetadata
						.getEntityMetadata().getDynamicMetadataObject();

				if (isCreateOrUpdate) {
					relationship.getTargetTable()
							.setColumnMetadata(filterNonEditableColumnMetadata(relatedOriginalTable.getColumnMetadata()));

				} else {
					relationship.getTargetTable().setColumnMetadata(relatedOriginalTable.getColumnMetadata());
				}
			}

		}
	}



	/**
	 * @param columnMeatdataList - List of columns
	 * @return List of columns
	 */
	private static List<ColumnMetadata> filterNonEditableColumnMetadata(List<ColumnMetadata> columnMeatdataList) {
		// Builds a new list and leaves the input unchanged; the match is exact and case-sensitive,
		// so [Id, CreatedDateTime, Name] gives [Id, Name] while "createddatetime" is kept.
		List<ColumnMetadata> buffer = new ArrayList<>();

		for (ColumnMetadata columnMetadta : columnMeatdataList) {

			if (!columnMetadta.getName().equals("CreatedDateTime")) {
				buffer.add(columnMetadta);
			}

		}

		return buffer;
	}

	// Creates entity metadata for an object and assigns columns
	private static AnnotatedTable createEntityMetadata(com.solvavo.middleware.registry.vo.Object object,
			String schemaName) {


		// Table and display name are both the object id, which is the same string
		// fillRelatedChildren uses to look up relationship targets in the map.
		AnnotatedTable annotatedTableMetadata = new AnnotatedTable();
		annotatedTableMetadata.setSchemaName(schemaName);
		String objectId = object.getId();
		annotatedTableMetadata.setTableName(objectId);
		annotatedTableMetadata.setDisplayName(objectId);
		List<String> keyFieldNames = new ArrayList<>();
		// These key field names decide which columns are marked primary.
		object.getKey().getKeyField().forEach(k -> keyFieldNames.add(k.getName()));

		List<Field> fieldList = object.getFields().getField();

		List<TableRelationships> relatedTableList = new ArrayList<>();

		// The relationship targets built here hold names only; their columns are filled in later
		// by fillRelatedChildren.
		relatedTableList = getTableRelationshipsList(object, annotatedTableMetadata, schemaName);

		annotatedTableMetadata.setRelatedTableList(relatedTableList);

		List<ColumnMetadata> columnMetadataList = new ArrayList<>();

		updateKeyAndNonKeyFieldMetadataList(keyFieldNames, fieldList, columnMetadataList);

		annotatedTableMetadata.setColumnMetadata(columnMetadataList);

		return annotatedTableMetadata;

	}

	/**
	 * Makes one TableRelationships per relation, in list order, each carrying the relation's
	 * cascade flag and name and a new target table with no columns.
	 */
	public static List<TableRelationships> getTableRelationshipsList(com.solvavo.middleware.registry.vo.Object object,
			AnnotatedTable currentEntity, String schemaName) {
		List<TableRelationships> relationShipMetadataList = new ArrayList<>();

		Relations relations = object.getRelations();

		List<Relation> relationsList = relations.getRelation();

		AnnotatedTable childEntity = null;

		TableRelationships relationShipMetadata = null;

		for (int i = 0; i < relationsList.size(); i++) {

			Relation relation = relationsList.get(i);

			childEntity = new AnnotatedTable();

			childEntity.setSchemaName(schemaName);
			// The target object id becomes the table name, and fillRelatedChildren needs it to
			// equal a map key for the target to receive columns.
			childEntity.setTableName(relation.getTargetObject());
			childEntity.setDisplayName(relation.getTargetObject());

			List<RelationshipKeys> relatedKeysList = getRelationKeysList(relation);

			relationShipMetadata = new TableRelationships(childEntity, relatedKeysList);

			relationShipMetadata.setCascadeDelete(relation.isCascade());

			relationShipMetadata.setRelationshipName(relation.getName());

			relationShipMetadataList.add(relationShipMetadata);

		}

		return relationShipMetadataList;

	}


	/**
	 * Pairs each relation field's source and target field names as name-only ColumnMetadata, one
	 * RelationshipKeys per relation field, in list order.
	 */
	public static List<RelationshipKeys> getRelationKeysList(Relation relation) {
		List<RelationshipKeys> relatedKeysList = new ArrayList<>();

		List<Relationfield> relationFieldList = relation.getRelationFields().getRelationField();

		Relationfield relationfield = null;

		RelationshipKeys reltaionshipKeys = null;

		ColumnMetadata sourceColumnMetadata = null;
		ColumnMetadata targetColumnMetadata = null;

		for (int i = 0; i < relationFieldList.size(); i++) {

			relationfield = relationFieldList.get(i);

			sourceColumnMetadata = new ColumnMetadata();
			sourceColumnMetadata.setName(relationfield.getSourceField());

			targetColumnMetadata = new ColumnMetadata();
			targetColumnMetadata.setName(relationfield.getTargetField());
			reltaionshipKeys = new RelationshipKeys(sourceColumnMetadata, targetColumnMetadata);

			relatedKeysList.add(reltaionshipKeys);

		}

		return relatedKeysList;
	}


	// Key and Non-key field updation
	private static void updateKeyAndNonKeyFieldMetadataList(List<String> keyFieldNames, List<Field> fieldList,
			List<ColumnMetadata> columnMetadataList) {

		// Columns keep the order of the object's fields.
		for (int j = 0; j < fieldList.size(); j++) {
			Field field = fieldList.get(j);

			ColumnMetadata columnMetadata = getCloumnMetadataObject(field, keyFieldNames);

			columnMetadata.setPrimary(keyFieldNames.contains(field.getName()));

			columnMetadataList.add(columnMetadata);

		}

	}


	private static ColumnMetadata getCloumnMetadataObject(Field field, List<String> keyFieldNames) {

		List<Fieldparam> fieldParamList = field.getFieldParam();

		Map<String, String> fieldVals = new HashMap<>();

		for (int k = 0; k < fieldParamList.size(); k++) {

			Fieldparam fieldParam = fieldParamList.get(k);
			String key = fieldParam.getName();
			// Param names with no mapping return null and are skipped; if two params map to the
			// same key, the later value replaces the earlier one.
			String val = StorageConnectorUtils.getDBFieldTypeFromObjectType(key);

			if (val != null) {

				// The value is upper-cased only when the mapped key equals "type" ignoring case;
				// all other values are stored as given.
				if ("type".equalsIgnoreCase(val)) {
					fieldVals.put(val, fieldParam.getValue().toUpperCase());
				} else {
					fieldVals.put(val, fieldParam.getValue());
				}
			}

		}

		ColumnMetadata columnMetadata = new ColumnMetadata();

		columnMetadata.setName(field.getName());

		// The special columns are found by exact field name: SoftDeleteFlag takes its soft-delete
		// setting from its params, and LastUpdatedDateTime is marked as last modified.
		if ("SoftDeleteFlag".equals(field.getName())) {

			columnMetadata.setSoftDelete(getSoftDeleteFlag(field.getFieldParam()));
		}

		else if ("LastUpdatedDateTime".equals(field.getName())) {

			columnMetadata.setLastModified(true);

		}

		columnMetadata.setDisplayName(field.getDisplayName());

		StorageConnectorUtils.setJdbcTypeAndFieldType(columnMetadata, field.getDatatype());

		// Size and decimal digits are always set to the maximum values rather than read from the
		// field.
		columnMetadata.setColumnSize(Long.MAX_VALUE);

		columnMetadata.setColumnDecimalDigits(Integer.MAX_VALUE);

		// Boolean.valueOf gives true only for "true" ignoring case, so a missing param (null) or a
		// value such as "yes" gives false, while "TRUE" gives true.
		columnMetadata.setAutoGenerated(Boolean.valueOf(fieldVals.get("isAutoGenerated")));

		columnMetadata.setCalculated(false);

		columnMetadata.setCreatable(Boolean.valueOf(fieldVals.get("isCreatable")));

		columnMetadata.setNullable(Boolean.valueOf(fieldVals.get("isNullable")));

		columnMetadata.setPrimary(keyFieldNames.contains(field.getName()));

		columnMetadata.setUpdatable(Boolean.valueOf(fieldVals.get("isUpdatable")));

		return columnMetadata;

	}



	/**
	 * Returns the parsed value of the first isSoftDeleteField param and true when there is none;
	 * for example, no params gives true and a value of "false" gives false.
	 */
	protected static boolean getSoftDeleteFlag(List<Fieldparam> fieldParamList) {
		for (Fieldparam fieldparam : fieldParamList) {
			if ("isSoftDeleteField".equals(fieldparam.getName())) {
				return Boolean.valueOf(fieldparam.getValue());
			}
		}

		return true;
	}



	private StorageEntityMetadataBuilder() {

	}
}
