package com.solvavo.middleware.registry.impl;

import java.io.Serializable;

/**
 * One changed field or relationship of an object in an app diff: the action done to it (create,
 * update, delete) and its metadata DTO (FieldDto or RelationshipDto).
 */
public class ObjectMetadataBean<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String action;
    private T metadata;

    public ObjectMetadataBean(String action) {
        this.action = action;
    }

    public ObjectMetadataBean(String action, T metadata) {
        this.action = action;
        this.metadata = metadata;
    }

    public String getAction() {
        return action;
    }

    public T getMetadata() {
        return metadata;
    }
}
