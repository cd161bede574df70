package com.wellato.adapter.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of entities, e.g. the rows a read returns or the children of a relationship.
 */
public class EntityList {

    private final List<Entity> entities = new ArrayList<>();

    public EntityList() {
    }

    public EntityList(List<? extends Entity> entities) {
        if (entities != null) {
            this.entities.addAll(entities);
        }
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    /** The entities (live list). */
    public List<Entity> getEntities() {
        return entities;
    }

    public int size() {
        return entities.size();
    }

    public boolean isEmpty() {
        return entities.isEmpty();
    }

    @Override
    public String toString() {
        return "EntityList" + entities;
    }
}
