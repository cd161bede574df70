/*
 * Turns the objects of an application's first object group into storage table metadata, keyed by
 * object id. Each object gets two views: a full one for reads, and one for create and update that
 * has no CreatedDateTime column. buildEntityMetadataObject looks up the storage schema once. For
 * each object it then calls createEntityMetadata twice, which builds key, column and relationship
 * metadata from the object's fields and relations. Relationship targets start as stubs that hold
 * only schema and name, and a second pass over the finished map copies each target's columns into
 * them through fillRelatedChildren. Every relation target must therefore be an object id in the
 * same group.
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
import com.solvavo.middleware.registry.vo.Keyfield;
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

public class StorageEntityMetadataBuilder {

    /**
     * This method parses application JSON and creates EntityMetadata Objects for each table in it and stores it in Map
     * with the main table name as the key.
     * 
     * @param application
     * @param envGuid
     * @return Map<String, StorageEntityMetadata>
     */
    @SuppressWarnings("unchecked")
    public static Map<String, StorageEntityMetadata> buildEntityMetadataObject(Application application, String envGuid) {
        ObjectGroups objectGroups = application.getObjectGroups();
        List<Objectgroup> objectGroupList = objectGroups.getObjectGroup();
        // Only the first object group is read, so objects in any other group get no metadata and
        // cannot serve as relation targets.
        List<com.solvavo.middleware.registry.vo.Object> objectsList = objectGroupList.get(0).getObject();

        DatabaseHelper databaseHelper = DatabaseHelperFactory.createDatabaseHelper();
		// The schema name is resolved once from the application id and environment, and it is
		// stamped on every table and relationship stub built below.
		String schemaName = databaseHelper.getStorageSchemaName(application.getId(), envGuid);

        com.solvavo.middleware.registry.vo.Object object = null;
        Map<String, StorageEntityMetadata> dynamicEntityMetadataMap = new HashMap<>();
        for (int i = 0; i < objectsList.size(); i++) {
            object = objectsList.get(i);
            // These type descriptors tie the dynamic metadata to the relational model classes; one
            // set is built per object and shared by its read view and its create/update view.
            EntityTypeControllerMetadata entityControllerMetadata = new EntityTypeControllerMetadata(
                    TableController.class);
            EntityAttributeTypeMetadata entityAttributeTypeMetadata = new EntityAttributeTypeMetadata(
                    ColumnMetadata.class);
            EntityTypeMetadata entityTypeMetadata = new EntityTypeMetadata(AnnotatedTable.class,
                    entityAttributeTypeMetadata, entityControllerMetadata);
            entityTypeMetadata.setRelationshipTypeMetadata(new RelationshipTypeMetadata(TableRelationships.class));
            entityTypeMetadata
                    .setRelatedEntityAttributeTypesMetadata(new RelationshipAttributeTypeMetadata(RelationshipKeys.class));

            AnnotatedTable annotatedTableMetadata = createEntityMetadata(object, schemaName);
            DynamicEntityMetadata dynamicEntityMetadata = new DynamicEntityMetadata(annotatedTableMetadata,
                    entityTypeMetadata);
            // create annotatedTableMetadata for create/update where createddateTime field should not exists
            AnnotatedTable annotatedTableMetadataForCreateUpdate = createEntityMetadata(object, schemaName);
            List<ColumnMetadata> columnMeatdataList = annotatedTableMetadataForCreateUpdate.getColumnMetadata();
            // filter the column metadata for create/update
            List<ColumnMetadata> updatedColumnMetadataList = filterNonEditableColumnMetadata(columnMeatdataList);
            annotatedTableMetadataForCreateUpdate.setColumnMetadata(updatedColumnMetadataList);
            // build entity metadata for create/update
            DynamicEntityMetadata dynamicEntityMetadataForCreateUpdate = new DynamicEntityMetadata(
                    annotatedTableMetadataForCreateUpdate, entityTypeMetadata);
            StorageEntityMetadata storageEntityMetadata = new StorageEntityMetadata();
            storageEntityMetadata.setEntityMetadata(dynamicEntityMetadata);
            storageEntityMetadata.setEntityMetadataForCreateUpdate(dynamicEntityMetadataForCreateUpdate);
            
            // Entries are keyed by object id, so a duplicate id replaces the earlier entry.
            dynamicEntityMetadataMap.put(object.getId(), storageEntityMetadata);
        }
        // Stubs can be filled only once every object is in the map, because a relation may point
        // at an object listed later in the group; that is why this pass runs after the first loop.
        for (StorageEntityMetadata storageEntityMetadata : dynamicEntityMetadataMap.values()) {
            List<TableRelationships> relationshipList = ((AnnotatedTable) storageEntityMetadata.getEntityMetadata().getDynamicMetadataObject())
                    .getRelatedTableList();
            fillRelatedChildren(dynamicEntityMetadataMap, relationshipList, false);

            // filter the children column metadata
            List<TableRelationships> createUpdateRelationshipList = ((AnnotatedTable) storageEntityMetadata.getEntityMetadataForCreateUpdate().getDynamicMetadataObject())
                    .getRelatedTableList();
            fillRelatedChildren(dynamicEntityMetadataMap, createUpdateRelationshipList, true);
        }
        return dynamicEntityMetadataMap;

    }


    /**
     * this method is used for filling children data
     * 
     * @param dynamicEntityMetadataMap
     * @param relationshipList
     * @param isCreateOrUpdate
     */
    private static void fillRelatedChildren(Map<String, StorageEntityMetadata> dynamicEntityMetadataMap,
            List<TableRelationships> relationshipList, boolean isCreateOrUpdate) {
        // An empty or null list leaves nothing to fill. Columns are always taken from the target's
        // read view, even when filling the create/update list.
        if (CollectionUtils.isNotEmpty(relationshipList)) {
            for (TableRelationships relationship : relationshipList) {
                // The stub's table name must be a key of the map; if it is not, get returns null
                // and this chain throws a NullPointerException.
                AnnotatedTable relatedOriginalTable = (AnnotatedTable) dynamicEntityMetadataMap
                        .get(relationship.getTargetTable().getName()).getEntityMetadata().getDynamicMetadataObject();
                if (isCreateOrUpdate) {
                    // filter the column metadata for child
                    relationship.getTargetTable()
                            .setColumnMetadata(filterNonEditableColumnMetadata(relatedOriginalTable.getColumnMetadata()));
                } else {
                    // Here the stub receives the very same list instance as the target's read
                    // view, so a later change to either list shows in both.
                    relationship.getTargetTable().setColumnMetadata(relatedOriginalTable.getColumnMetadata());
                }
            }
        }
    }

    /**
     * this method will filter createddatetime from columnmetadata
     * 
     * @param columnMeatdataList
     * @return
     */
    private static List<ColumnMetadata> filterNonEditableColumnMetadata(List<ColumnMetadata> columnMeatdataList) {
        // Builds a new list in input order and leaves the caller's list as it was. The match is
        // exact and case-sensitive, so [Id, Name, CreatedDateTime] becomes [Id, Name], while a
        // column named createddatetime would be kept.
        List<ColumnMetadata> buffer = new ArrayList<ColumnMetadata>();
        for (ColumnMetadata columnMetadta : columnMeatdataList) {
            if (!columnMetadta.getName().equals("CreatedDateTime")) {
                buffer.add(columnMetadta);
            }
        }
        return buffer;
    }

    private static AnnotatedTable createEntityMetadata(com.solvavo.middleware.registry.vo.Object object,
            String schemaName) {
        // Sets both the table name and the display name to the object id, gathers the key field
        // names, then attaches relationship stubs and column metadata.
        AnnotatedTable annotatedTableMetadata = new AnnotatedTable();
        annotatedTableMetadata.setSchemaName(schemaName);
        String objectId = object.getId();
        annotatedTableMetadata.setTableName(objectId);
        annotatedTableMetadata.setDisplayName(objectId);

        List<Keyfield> keyFields = object.getKey().getKeyField();
        List<String> keyFieldNames = new ArrayList<>();
        for (int j = 0; j < keyFields.size(); j++) {
            keyFieldNames.add(keyFields.get(j).getName());
        }

        List<Field> fieldList = object.getFields().getField();

        List<TableRelationships> relatedTableList = new ArrayList<>();
        relatedTableList = getTableRelationshipsList(object, annotatedTableMetadata, schemaName);
        annotatedTableMetadata.setRelatedTableList(relatedTableList);

        List<ColumnMetadata> columnMetadataList = new ArrayList<>();
        updateKeyAndNonKeyFieldMetadataList(keyFieldNames, fieldList, columnMetadataList);
        annotatedTableMetadata.setColumnMetadata(columnMetadataList);

        return annotatedTableMetadata;
    }

    /*
     * Methods for relationships
     */

    public static List<TableRelationships> getTableRelationshipsList(com.solvavo.middleware.registry.vo.Object object, AnnotatedTable currentEntity, String schemaName) {
        // Each Relation becomes one TableRelationships entry, in list order, pointing at a stub
        // table that carries only the schema and the target object name; fillRelatedChildren fills
        // its columns later. Cascade delete and the relationship name are copied straight from the
        // relation.
        List<TableRelationships> relationShipMetadataList = new ArrayList<>();
        Relations relations = object.getRelations();
        List<Relation> relationsList = relations.getRelation();

        Relation relation = null;
        AnnotatedTable childEntity = null;
        TableRelationships relationShipMetadata = null;

        for (int i = 0; i < relationsList.size(); i++) {
            relation = relationsList.get(i);
            childEntity = new AnnotatedTable();
            childEntity.setSchemaName(schemaName);
            childEntity.setTableName(relation.getTargetObject());
            childEntity.setDisplayName(relation.getTargetObject());

            List<RelationshipKeys> relatedKeysList = getRelationKeysList(relation);
            // the child entity is the target table of the relationship
            relationShipMetadata = new TableRelationships(childEntity, relatedKeysList);
            relationShipMetadata.setCascadeDelete(relation.isCascade());
            relationShipMetadata.setRelationshipName(relation.getName());
            relationShipMetadataList.add(relationShipMetadata);
        }

        return relationShipMetadataList;
    }

    public static List<RelationshipKeys> getRelationKeysList(Relation relation) {
        // Each relation field yields one key pair, in order, made of two ColumnMetadata that hold
        // only a name: the source field, then the target field. A source of CustomerId and a
        // target of Id give the pair (CustomerId, Id).
        List<RelationshipKeys> relatedKeysList = new ArrayList<RelationshipKeys>();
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

    private static void updateKeyAndNonKeyFieldMetadataList(List<String> keyFieldNames, List<Field> fieldList,
            List<ColumnMetadata> columnMetadataList) {
        Field field = null;
        ColumnMetadata columnMetadata = null;

        // One column is built per field, in field order; the primary flag is true exactly when the
        // field's name appears among the key field names.
        for (int j = 0; j < fieldList.size(); j++) {
            field = fieldList.get(j);
            columnMetadata = getCloumnMetadataObject(field, keyFieldNames);
            columnMetadata.setPrimary(keyFieldNames.contains(field.getName()));
            columnMetadataList.add(columnMetadata);
        }
    }

    private static ColumnMetadata getCloumnMetadataObject(Field field, List<String> keyFieldNames) {
        List<Fieldparam> fieldParamList = field.getFieldParam();
        Fieldparam fieldParam = null;
        String key = null;
        String val = null;
        Map<String, String> fieldVals = new HashMap<String,String>();
        // Only parameters whose names StorageConnectorUtils maps to a setting are kept, stored
        // under the mapped name; when a name repeats, the later value overwrites the earlier one.
        for (int k = 0; k < fieldParamList.size(); k++) {
            fieldParam = fieldParamList.get(k);
            key = fieldParam.getName();
           val=StorageConnectorUtils.getDBFieldTypeFromObjectType(key);
          if(val != null){
               
              // A value stored under the mapped name type is upper-cased, so string becomes
              // STRING; all other values are stored unchanged.
              if(val.equalsIgnoreCase("type")){
                  fieldVals.put(val, fieldParam.getValue().toUpperCase());
              }
              else
              fieldVals.put(val, fieldParam.getValue());
          }
        }

        ColumnMetadata columnMetadata = new ColumnMetadata();
        columnMetadata.setName(field.getName());
        // Soft-delete and last-modified roles are chosen by exact field name, and a field can take
        // at most one of them.
        if ("SoftDeleteFlag".equals(field.getName())) {
            columnMetadata.setSoftDelete(true);
        } else if("LastUpdatedDateTime".equals(field.getName())){
            columnMetadata.setLastModified(true);
        }
        columnMetadata.setDisplayName(field.getDisplayName());
        StorageConnectorUtils.setJdbcTypeAndFieldType(columnMetadata, field.getDatatype());
        // Size and decimal digits are set to the largest long and int values rather than read from
        // the field.
        columnMetadata.setColumnSize(Long.MAX_VALUE);
        columnMetadata.setColumnDecimalDigits(Integer.MAX_VALUE);

        // Boolean.valueOf yields true only for the text true, in any case, so a missing parameter
        // or any other value leaves the flag false. Calculated is always false.
        columnMetadata.setAutoGenerated(Boolean.valueOf(fieldVals.get("isAutoGenerated")));
        columnMetadata.setCalculated(false);
        columnMetadata.setCreatable(Boolean.valueOf(fieldVals.get("isCreatable")));
        columnMetadata.setNullable(Boolean.valueOf(fieldVals.get("isNullable")));
        columnMetadata.setPrimary(keyFieldNames.contains(field.getName()));
        columnMetadata.setUpdatable(Boolean.valueOf(fieldVals.get("isUpdatable")));
        return columnMetadata;
    }

}
