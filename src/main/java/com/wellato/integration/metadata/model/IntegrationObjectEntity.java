package com.wellato.integration.metadata.model;

import com.wellato.adapter.model.Entity;

/**
 * An entity read from (or to be written to) an integration object; its name is the record id.
 */
public class IntegrationObjectEntity extends Entity {

    public IntegrationObjectEntity(String entityName) {
        super(entityName);
    }
}
