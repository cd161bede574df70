package com.solvavo.middleware.objservices.metadata;

import java.io.Serializable;
import java.util.List;

/**
 * The fields by which records of an object are deleted, as published in its metadata
 * ("delete_keys").
 */
public class DeleteKeys implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> fields;

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }
}
