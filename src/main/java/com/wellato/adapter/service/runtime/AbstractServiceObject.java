/*
 * Holds a record node for service input or output: a name that can be changed and an ordered list
 * of mixed children (params, records, datasets). Callers append children through
 * addParamRecordDataset and read them back, in order, through getParamRecordDataset.
 */
package com.wellato.adapter.service.runtime;

import java.util.ArrayList;
import java.util.List;

import com.wellato.adapter.service.constants.CollectionType;

/**
 * A named record: params, records and datasets in order.
 */
public abstract class AbstractServiceObject implements ServiceData {

    private String name;
    private final List<ServiceData> children = new ArrayList<>();

    protected AbstractServiceObject(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public CollectionType getType() {
        return CollectionType.RECORD;
    }

    /** The nodes of the record (live list). */
    @Override
    public List<ServiceData> getParamRecordDataset() {
        // The backing list itself is returned, so a caller that adds to or clears it changes this
        // record directly.
        return children;
    }

    public void addParamRecordDataset(ServiceData serviceData) {
        children.add(serviceData);
    }

    @Override
    public String toString() {
        // Prints the name followed by the children's own forms, e.g. order[id=7, items[...]].
        return name + children;
    }
}
