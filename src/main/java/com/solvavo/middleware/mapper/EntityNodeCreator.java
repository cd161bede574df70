package com.solvavo.middleware.mapper;

import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.RelationshipMetadata;
import com.wellato.adapter.model.Entity;
import com.wellato.mapper.model.AbstractNodeCreator;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeList;
import com.wellato.mapper.model.NodePrimitive;
import com.wellato.mapper.model.impl.object.ObjectNodePrimitive;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Node creator that makes the mapper write its output into data adapter entities: the root is an
 * entity of the given metadata, a named child node is an entity of the relationship of that name
 * (searched through the related entities), lists are entity lists.
 */
public class EntityNodeCreator extends AbstractNodeCreator {

    private static final Logger LOGGER = LogManager.getLogger(EntityNodeCreator.class);

    private final DataAdapter dataAdapter;
    private final EntityMetadata entityMetadata;

    public EntityNodeCreator(DataAdapter dataAdapter, EntityMetadata entityMetadata) {
        this.dataAdapter = dataAdapter;
        this.entityMetadata = entityMetadata;
    }

    /**
     * @return a node over a new entity of the root metadata
     */
    public Node createRootEntity() {
        return new EntityNode(createEntity(entityMetadata, entityMetadata != null ? entityMetadata.getName() : null));
    }

    @Override
    public Node createNode(String name) {
        if (name == null || name.isEmpty()) {
            return createRootEntity();
        }
        return new EntityNode(createEntity(findRelatedMetadata(name), name));
    }

    @Override
    public NodeList createNodeList(String name) {
        return new EntityListNode();
    }

    @Override
    public NodePrimitive createNodePrimitive(Object value) {
        return new ObjectNodePrimitive(value);
    }

    private Entity createEntity(EntityMetadata metadata, String name) {
        if (metadata == null) {
            return new Entity(name);
        }
        if (dataAdapter != null) {
            try {
                Entity entity = dataAdapter.createEntity(metadata);
                if (entity != null) {
                    return entity;
                }
            } catch (DataAdapterException e) {
                LOGGER.warn("Data adapter could not create entity {}, using a plain entity", metadata.getName(), e);
            }
        }
        return new Entity(metadata);
    }

    /**
     * Metadata of the entity reached by the relationship (or named) "name", searched breadth first
     * from the root metadata; null when there is none.
     */
    private EntityMetadata findRelatedMetadata(String name) {
        if (entityMetadata == null) {
            return null;
        }
        Deque<EntityMetadata> pending = new ArrayDeque<>();
        Set<EntityMetadata> seen = new HashSet<>();
        pending.add(entityMetadata);
        while (!pending.isEmpty()) {
            EntityMetadata current = pending.poll();
            if (!seen.add(current) || current.getRelationships() == null) {
                continue;
            }
            for (RelationshipMetadata relationship : current.getRelationships()) {
                EntityMetadata related = relationship.getRelatedEntityMetaData();
                if (name.equals(relationship.getName())
                        || (related != null && name.equals(related.getName()))) {
                    return related;
                }
                if (related != null) {
                    pending.add(related);
                }
            }
        }
        return null;
    }
}
