/*
 * Exposes an entity list as a mapper node list, wrapping each entity as an EntityNode when read.
 * Adding accepts only EntityNode elements and stores their entity; other nodes are dropped.
 */
package com.solvavo.middleware.mapper;

import com.wellato.adapter.model.EntityList;
import com.wellato.mapper.model.AbstractNodeList;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.util.IterableWrapper;

class EntityListNode extends AbstractNodeList {

	private final EntityList entityList;

	/**
	 * Starts with a new, empty entity list.
	 */
	EntityListNode() {
		this(new EntityList());
	}

	EntityListNode(EntityList entityList) {
		this.entityList = entityList;
	}

	public EntityList getEntityList() {
		return entityList;
	}

	@Override
	public Iterable<NodeElement> getNodeElements() {
		if (entityList == null) {
			return null;
		}
		return IterableWrapper.transformedIterable(entityList.getEntities(), EntityNode::new);
	}

	public void addNodeElement(NodeElement node) {
		if (node instanceof EntityNode) {
			EntityNode entityNode = (EntityNode) node;
			entityList.addEntity(entityNode.getEntity());
		}
	}

	public NodeElement get(int index) {
		// Builds a fresh EntityNode around the entity on each call instead of caching it.
		return new EntityNode(entityList.getEntities().get(index));
	}
}
