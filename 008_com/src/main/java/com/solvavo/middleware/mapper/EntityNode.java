/*
 * Lets the mapper read and write an adapter Entity. Field values appear as object primitives and
 * related entities as EntityListNode lists, while writes set fields, the entity's op code, or
 * related entity lists.
 */
package com.solvavo.middleware.mapper;

import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.mapper.model.AbstractNode;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.NodePrimitive;
import com.wellato.mapper.model.impl.object.ObjectNodePrimitive;

import java.util.HashSet;
import java.util.Set;

public class EntityNode extends AbstractNode {

    private final Entity entity;

    public EntityNode(Entity entity) {
        this.entity = entity;

    }

    public Entity getEntity() {

        return entity;

    }

    @Override
    public NodeElement getValue(String nodeName) {

        // Field values are checked before related entities, so a non-null field hides a related
        // list of the same name; a null entity yields null.
        if (entity != null) {
            Object fieldValue = entity.getFieldValue(nodeName);
            if (fieldValue != null) {
                return new ObjectNodePrimitive(fieldValue);
            }
            fieldValue = entity.getRelatedEntities(nodeName);
            if (fieldValue != null) {
                return new EntityListNode((EntityList) fieldValue);
            }
        }
        return null;
    }

    @Override
    public void setValue(String key, NodeElement nodeElement) {
        if (nodeElement instanceof NodePrimitive) {
            Object object = ((NodePrimitive) nodeElement).getValue();
            // The key "_action", matched case-insensitively, sets the op code from the primitive's
            // string form instead of a field; a value "update" sets op code "update".
            if ("_action".equalsIgnoreCase(key)) {
                entity.setOpCode(((NodePrimitive) nodeElement).getValue().toString());
            } else {
                entity.setFieldValue(key, object);
            }
        } else if (nodeElement instanceof EntityListNode) {
            EntityListNode entityListNode = (EntityListNode) nodeElement;
            entity.setRelatedEntities(key, entityListNode.getEntityList());
        }

    }

    @Override
    public void remove(String key) {
    }

    public Set<String> getKeys() {

        Set<String> keys = new HashSet<>();
        // Keys merge field names and related-entity names; the related map is skipped when it is
        // null.
        if (!entity.getFieldNames().isEmpty()) {
            keys.addAll(entity.getFieldNames());
        }
        if (entity.getRelatedEntityMap() != null) {
            keys.addAll(entity.getRelatedEntityMap().keySet());
        }
        return keys;
    }

}
