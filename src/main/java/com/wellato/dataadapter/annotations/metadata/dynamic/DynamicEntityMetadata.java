package com.wellato.dataadapter.annotations.metadata.dynamic;

import java.util.ArrayList;
import java.util.List;

import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.RelationType;
import com.wellato.adapter.metadata.model.RelationshipMetadata;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.TableRelationships;

/**
 * Entity metadata built at run time (not from annotated classes): it wraps the metadata object of
 * the entity (e.g. an {@link AnnotatedTable}) together with the description of its type. Name and
 * relationships are those of the wrapped object.
 */
public class DynamicEntityMetadata extends EntityMetadata {

    private final Object dynamicMetadataObject;
    private final EntityTypeMetadata entityTypeMetadata;

    public DynamicEntityMetadata(Object dynamicMetadataObject, EntityTypeMetadata entityTypeMetadata) {
        this.dynamicMetadataObject = dynamicMetadataObject;
        this.entityTypeMetadata = entityTypeMetadata;
        if (dynamicMetadataObject instanceof EntityMetadata) {
            setName(((EntityMetadata) dynamicMetadataObject).getName());
            setDisplayName(((EntityMetadata) dynamicMetadataObject).getDisplayName());
        }
    }

    public Object getDynamicMetadataObject() {
        return dynamicMetadataObject;
    }

    public EntityTypeMetadata getEntityTypeMetadata() {
        return entityTypeMetadata;
    }

    @Override
    public String getName() {
        if (dynamicMetadataObject instanceof EntityMetadata) {
            return ((EntityMetadata) dynamicMetadataObject).getName();
        }
        return super.getName();
    }

    /**
     * The relationships of the wrapped object: for a table, one one-to-many relationship per related
     * table (whose metadata is wrapped with the same type description); otherwise those of the
     * wrapped entity metadata.
     */
    @Override
    public List<RelationshipMetadata> getRelationships() {
        if (dynamicMetadataObject instanceof AnnotatedTable) {
            List<RelationshipMetadata> relationships = new ArrayList<>();
            for (TableRelationships tableRelationship : ((AnnotatedTable) dynamicMetadataObject).getRelatedTableList()) {
                RelationshipMetadata relationship = new RelationshipMetadata();
                relationship.setName(tableRelationship.getRelationshipName());
                relationship.setCascadeDelete(tableRelationship.isCascadeDelete());
                relationship.setRelationType(RelationType.ONE_TO_MANY);
                relationship.setRelatedEntityMetaData(
                        new DynamicEntityMetadata(tableRelationship.getTargetTable(), entityTypeMetadata));
                relationships.add(relationship);
            }
            return relationships;
        }
        if (dynamicMetadataObject instanceof EntityMetadata) {
            return ((EntityMetadata) dynamicMetadataObject).getRelationships();
        }
        return super.getRelationships();
    }
}
