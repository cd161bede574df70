package com.solvavo.middleware.mapper;

import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.mapper.model.AbstractNode;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.NodePrimitive;
import com.wellato.mapper.model.impl.object.ObjectNodePrimitive;

import java.util.HashSet;
import java.util.Set;

/**
 * Node over an Entity; a key names either a field or a list of related entities.
 */
public class EntityNode extends AbstractNode {

	private final Entity entity;

	public EntityNode(Entity entity) {
		this.entity = entity;
	}

	public Entity getEntity() {
		return entity;
	}

	/**
	 * As opposed to other implementations of AbstractNode, like Record, Param,
	 * and Dataset, in Entity we have a complicated case to determine if the
	 * given nodeName is a Field (EntityField) or a relatedEntity (EntityList).
	 *
	 * We need to make sure we check both cases when returning a value
	 * NodeElement, and since a Field can have null value, we first need to look
	 * in the fields.
	 */
	@Override
	public NodeElement getValue(String nodeName) {
		if (entity != null) {
			Object fieldValue = entity.getFieldValue(nodeName);
			// A field holding null falls through to the related-entity lookup, so a null field and
			// a missing key both return null when no related list exists.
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

	/**
	 * setValue function can be used to create field or relatedEntityList
	 * element.
	 */
	@Override
	public void setValue(String key, NodeElement nodeElement) {
		// Only primitives and entity lists are stored; other element kinds are ignored.
		if (nodeElement instanceof NodePrimitive) {
			Object object = ((NodePrimitive) nodeElement).getValue();
			entity.setFieldValue(key, object);
		} else if (nodeElement instanceof EntityListNode) {
			EntityListNode entityListNode = (EntityListNode) nodeElement;
			entity.setRelatedEntities(key, entityListNode.getEntityList());
		}
	}

	@Override
	public void remove(String key) {
		// Do nothing
	}

	@Override
	public Set<String> getKeys() {
		Set<String> keys = new HashSet<>();
		// Field names and related-entity names are merged, so a name used for both appears once.
		if (!entity.getFieldNames().isEmpty()) {
			keys.addAll(entity.getFieldNames());
		}

		// The related-entity map can be null, unlike the field names, which are read without a
		// check.
		if (entity.getRelatedEntityMap() != null) {
			keys.addAll(entity.getRelatedEntityMap().keySet());
		}

		return keys;
	}
}
