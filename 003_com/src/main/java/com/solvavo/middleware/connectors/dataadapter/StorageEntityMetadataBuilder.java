/*
 * Turns an application's registry description into table metadata for the data adapter, one entry
 * per object, keyed by object id. For each object in the first object group it builds two table
 * descriptions from the same registry data: a full one, and a create/update one without the
 * CreatedDateTime column. Relationships at first name only their target tables. A second pass, run
 * once every object is in the map, copies each target's columns into the relationship, filtered
 * for the create/update view. Field params are translated through StorageConnectorUtils into
 * column flags and JDBC types.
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

public final class StorageEntityMetadataBuilder {



    /**
     * Only the first object group is read, and get(0) requires that it exists. The schema name
     * comes from the database helper for this application and environment, and it is set on every
     * table and relationship target.
     */
    public static Map<String, StorageEntityMetadata> buildEntityMetadataObject(Application application,
            String envGuid) {

        ObjectGroups objectGroups = application.getObjectGroups();
        List<Objectgroup> objectGroupList = objectGroups.getObjectGroup();
        List<com.solvavo.middleware.registry.vo.Object> objectsList = objectGroupList.get(0).getObject();
        DatabaseHelper databaseHelper = DatabaseHelperFactory.createDatabaseHelper();
        String schemaName = databaseHelper.getStorageSchemaName(application.getId(), envGuid);
        Map<String, StorageEntityMetadata> dynamicEntityMetadataMap = new HashMap<>();
        for (int i = 0; i < objectsList.size(); i++) {
            com.solvavo.middleware.registry.vo.Object object = objectsList.get(i);
            // This type metadata tells the data adapter which controller, column and relationship
            // classes to use. One instance is shared by both views of the object.
            EntityTypeControllerMetadata entityControllerMetadata = new EntityTypeControllerMetadata(TableController.class);
            EntityAttributeTypeMetadata entityAttributeTypeMetadata = new EntityAttributeTypeMetadata(ColumnMetadata.class);
            EntityTypeMetadata entityTypeMetadata = new EntityTypeMetadata(AnnotatedTable.class, entityAttributeTypeMetadata,
                    entityControllerMetadata);
            entityTypeMetadata.setRelationshipTypeMetadata(new RelationshipTypeMetadata(TableRelationships.class));
            entityTypeMetadata
                    .setRelatedEntityAttributeTypesMetadata(new RelationshipAttributeTypeMetadata(RelationshipKeys.class));

            AnnotatedTable annotatedTableMetadata = createEntityMetadata(object, schemaName);
            DynamicEntityMetadata dynamicEntityMetadata = new DynamicEntityMetadata(annotatedTableMetadata,
                    entityTypeMetadata);

            // Built a second time so the create/update view has its own table and relationship
            // objects; filtering and relationship filling on it leave the full view untouched.
            AnnotatedTable annotatedTableMetadataForCreateUpdate = createEntityMetadata(object, schemaName);
            List<ColumnMetadata> columnMeatdataList = annotatedTableMetadataForCreateUpdate.getColumnMetadata();
            // Drops CreatedDateTime, e.g. columns id, CreatedDateTime, name become id, name.
            List<ColumnMetadata> updatedColumnMetadataList = filterNonEditableColumnMetadata(columnMeatdataList);
            annotatedTableMetadataForCreateUpdate.setColumnMetadata(updatedColumnMetadataList);
            DynamicEntityMetadata dynamicEntityMetadataForCreateUpdate = new DynamicEntityMetadata(
                    annotatedTableMetadataForCreateUpdate, entityTypeMetadata);

            StorageEntityMetadata storageEntityMetadata = new StorageEntityMetadata();
            storageEntityMetadata.setEntityMetadata(dynamicEntityMetadata);
            storageEntityMetadata.setEntityMetadataForCreateUpdate(dynamicEntityMetadataForCreateUpdate);
            // If two objects share an id, the later one replaces the earlier.
            dynamicEntityMetadataMap.put(object.getId(), storageEntityMetadata);
        }
        // set all related table in annotatedtable
        for (StorageEntityMetadata storageEntityMetadata : dynamicEntityMetadataMap.values()) {
            // Runs only after the first loop has finished. Each relationship target is looked up
            // in the map by table name, so it must already be present regardless of object order.
            List<TableRelationships> relationshipList = ((AnnotatedTable) storageEntityMetadata.getEntityMetadata()
                    .getDynamicMetadataObject()).getRelatedTableList();
            // false: targets receive the target object's full column list.
            fillRelatedChildren(dynamicEntityMetadataMap, relationshipList, false);

            List<TableRelationships> createUpdateRelationshipList = ((AnnotatedTable) storageEntityMetadata
                    .getEntityMetadataForCreateUpdate().getDynamicMetadataObject()).getRelatedTableList();
            // true: targets receive the target's columns minus CreatedDateTime, matching the
            // create/update view.
            fillRelatedChildren(dynamicEntityMetadataMap, createUpdateRelationshipList, true);
        }

        return dynamicEntityMetadataMap;
    }

    /**
     * Targets from getTableRelationshipsList carry only schema and names; this method gives them
     * columns. Each target name must be an object id in the map, because the lookup result is
     * dereferenced directly. The columns always come from the target's full view and are filtered
     * here when isCreateOrUpdate is set. A null or empty list does nothing.
     */
    private static void fillRelatedChildren(Map<String, StorageEntityMetadata> dynamicEntityMetadataMap,
            List<TableRelationships> relationshipList, boolean isCreateOrUpdate) {
        if (CollectionUtils.isNotEmpty(relationshipList)) {
            for (TableRelationships relationship : relationshipList) {
                AnnotatedTable relatedOriginalTable = (AnnotatedTable) dynamicEntityMetadataMap
                        .get(relationship.getTargetTable().getName()).getEntityMetadata().getDynamicMetadataObject();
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
     * Returns a new list, in the same order, without columns named exactly CreatedDateTime
     * (case-sensitive); the input list is left as it was. Every column must have a non-null name.
     */
    private static List<ColumnMetadata> filterNonEditableColumnMetadata(List<ColumnMetadata> columnMeatdataList) {
        List<ColumnMetadata> buffer = new ArrayList<>();
        for (ColumnMetadata columnMetadta : columnMeatdataList) {
            if (!columnMetadta.getName().equals("CreatedDateTime")) {
                buffer.add(columnMetadta);
            }
        }
        return buffer;
    }

    private static AnnotatedTable createEntityMetadata(com.solvavo.middleware.registry.vo.Object object,
            String schemaName) {
        AnnotatedTable annotatedTableMetadata = new AnnotatedTable();
        annotatedTableMetadata.setSchemaName(schemaName);
        String objectId = object.getId();
        // Both the table name and the display name are the object id.
        annotatedTableMetadata.setTableName(objectId);
        annotatedTableMetadata.setDisplayName(objectId);


        List<String> keyFieldNames = new ArrayList<>();
        // Key names are collected first so that each column can be flagged primary by its name.
        object.getKey().getKeyField().forEach(k -> keyFieldNames.add(k.getName()));

        List<Field> fieldList = object.getFields().getField();


        List<TableRelationships> relatedTableList = new ArrayList<>();

        relatedTableList = getTableRelationshipsList(object, annotatedTableMetadata, schemaName);

        annotatedTableMetadata.setRelatedTableList(relatedTableList);
        List<ColumnMetadata> columnMetadataList = new ArrayList<>();
        updateKeyAndNonKeyFieldMetadataList(keyFieldNames, fieldList, columnMetadataList);
        annotatedTableMetadata.setColumnMetadata(columnMetadataList);
        return annotatedTableMetadata;
    }

    /**
     * Builds one relationship per registry relation, in order. The target is an empty table
     * carrying only the schema and the target object's name as table and display name;
     * fillRelatedChildren adds its columns later. The relations element and its list are
     * dereferenced directly, so both must be present.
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
     * Pairs each relation field's source and target names as name-only columns, in the given
     * order. For example, source customerId with target id yields one key pair.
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

    /**
     * Adds one column per field, in field order. For example, keys [id] with fields id and name
     * make id primary and name not.
     */
    private static void updateKeyAndNonKeyFieldMetadataList(List<String> keyFieldNames, List<Field> fieldList,
            List<ColumnMetadata> columnMetadataList) {
        for (int j = 0; j < fieldList.size(); j++) {
            Field field = fieldList.get(j);
            ColumnMetadata columnMetadata = getCloumnMetadataObject(field, keyFieldNames);
            columnMetadata.setPrimary(keyFieldNames.contains(field.getName()));
            columnMetadataList.add(columnMetadata);
        }
    }

    /**
     * Params with unmapped names are skipped, and a repeated name keeps its last value. The type
     * value is upper-cased, e.g. varchar becomes VARCHAR.
     */
    private static ColumnMetadata getCloumnMetadataObject(Field field, List<String> keyFieldNames) {
        List<Fieldparam> fieldParamList = field.getFieldParam();
        Map<String, String> fieldVals = new HashMap<>();
        for (int k = 0; k < fieldParamList.size(); k++) {
            Fieldparam fieldParam = fieldParamList.get(k);
            String key = fieldParam.getName();
            String val = StorageConnectorUtils.getDBFieldTypeFromObjectType(key);
            if (val != null) {
                if ("type".equalsIgnoreCase(val)) {
                    fieldVals.put(val, fieldParam.getValue().toUpperCase());
                } else {
                    fieldVals.put(val, fieldParam.getValue());
                }
            }
        }

        ColumnMetadata columnMetadata = new ColumnMetadata();
        columnMetadata.setName(field.getName());
        // Columns named SoftDeleteFlag take their soft-delete flag from the params, and
        // LastUpdatedDateTime is marked as last-modified.
        if ("SoftDeleteFlag".equals(field.getName())) {
            columnMetadata.setSoftDelete(getSoftDeleteFlag(field.getFieldParam()));
        } else if ("LastUpdatedDateTime".equals(field.getName())) {
            columnMetadata.setLastModified(true);
        }
        columnMetadata.setDisplayName(field.getDisplayName());
        // The types come from the field's data type, not from any sourceDatatype param.
        StorageConnectorUtils.setJdbcTypeAndFieldType(columnMetadata, field.getDatatype());
        // Size and decimal digits are set to the largest long and int values for every column,
        // whatever any fieldlength param says.
        columnMetadata.setColumnSize(Long.MAX_VALUE);
        columnMetadata.setColumnDecimalDigits(Integer.MAX_VALUE);
        // Boolean.valueOf is true only for the text true in any case. A missing param gives null
        // and so false; e.g. with no nullable param the column is non-nullable.
        columnMetadata.setAutoGenerated(Boolean.valueOf(fieldVals.get("isAutoGenerated")));
        columnMetadata.setCalculated(false);
        columnMetadata.setCreatable(Boolean.valueOf(fieldVals.get("isCreatable")));
        columnMetadata.setNullable(Boolean.valueOf(fieldVals.get("isNullable")));
        columnMetadata.setPrimary(keyFieldNames.contains(field.getName()));
        columnMetadata.setUpdatable(Boolean.valueOf(fieldVals.get("isUpdatable")));
        return columnMetadata;
    }

    /**
     * Returns the value of the first param named isSoftDeleteField, which is true only for the
     * text true in any case. Without such a param the flag defaults to true.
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
