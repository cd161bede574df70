/*
 * Wraps an entity as a mapper object node. Reads return a non-null field value as a primitive, or
 * else the related entities under that name as an EntityListNode. Writes are routed by the kind of
 * node given: primitives and scalar lists become field values, a nested EntityNode is stored as a
 * field holding its entity, and an EntityListNode becomes related entities. The "_action" key sets
 * the op code instead of a field.
 */
package com.solvavo.middleware.mapper;

import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.mapper.model.AbstractNode;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.NodePrimitive;
import com.wellato.mapper.model.impl.object.ObjectNodePrimitive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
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
		if (entity != null) {
			Object fieldValue = null;
			// Fields are checked before related entities, so a related list is only reached when
			// the field value for that name is null.
			if ((fieldValue = entity.getFieldValue(nodeName)) != null) {
				return new ObjectNodePrimitive(fieldValue);
			} else if ((fieldValue = entity.getRelatedEntities(nodeName)) != null) {
				return new EntityListNode((EntityList) fieldValue);
			}
		}
		return null;
	}

	@Override
	public void setValue(String key, NodeElement nodeElement) {
		// Primitives are checked first, so a primitive node is never treated as an entity or a
		// list.
		if (nodeElement.isNodePrimitive()) {

			// Setting field name and value in input entity
			Object object = ((NodePrimitive) nodeElement).getValue();
			// The match ignores case, so "_ACTION" also sets the op code, and the value is stored
			// through its string form.
			if ("_action".equalsIgnoreCase(key)) {
				entity.setOpCode(((NodePrimitive) nodeElement).getValue().toString());
			} else {
				entity.setFieldValue(key, object);
			}

		} else if (EntityNode.class.isInstance(nodeElement)) {
			// Setting object node of entity in parent entity
			EntityNode entityNode = (EntityNode) nodeElement;
			// A nested entity is stored as an ordinary field value, not as a related entity.
			entity.setFieldValue(key, entityNode.getEntity());

		} else if (nodeElement.isNodeScalarList()) {
			// The scalar list is copied into a plain List of raw values, so the stored field holds
			// no node objects.
			List<Object> scalarList = new ArrayList<>();
			nodeElement.getAsNodeList().getNodeElements()
					.forEach(element -> scalarList.add(element.getAsNodePrimitive().getValue()));
			entity.setFieldValue(key, scalarList);
		} else if (EntityListNode.class.isInstance(nodeElement)) {
			// Setting related entities in entity
			EntityListNode entityListNode = (EntityListNode) nodeElement;
			// Only an EntityListNode reaches this branch and is stored as the related entities
			// under the key.
			entity.setRelatedEntities(key, entityListNode.getEntityList());
		}
	}

	@Override
	public void remove(String key) {
		// Do Nothing
	}

	public Set<String> getKeys() {
		Set<String> keys = new HashSet<>();
		// getFieldNames is called without a null check, so it must return a collection, possibly
		// empty.
		if (!entity.getFieldNames().isEmpty()) {
			keys.addAll(entity.getFieldNames());
		}
		if (entity.getRelatedEntityMap() != null) {
			keys.addAll(entity.getRelatedEntityMap().keySet());
		}
		return keys;
	}
}
