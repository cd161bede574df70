/*
 * Holds a dataset node for service input or output: a name that can be changed and an ordered list
 * of child nodes. Callers append children through addParamRecordDataset and read them back, in
 * insertion order, through getParamRecordDataset.
 */
package com.wellato.adapter.service.runtime;

import java.util.ArrayList;
import java.util.List;

import com.wellato.adapter.service.constants.CollectionType;

/**
 * A named dataset: its items (usually records) in order.
 */
public abstract class AbstractServiceList implements ServiceData {

    private String name;
    private final List<ServiceData> items = new ArrayList<>();

    protected AbstractServiceList(String name) {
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
        return CollectionType.DATASET;
    }

    /** The items of the dataset (live list). */
    @Override
    public List<ServiceData> getParamRecordDataset() {
        // The backing list itself is returned, so a caller that adds to or clears it changes this
        // dataset directly.
        return items;
    }

    public void addParamRecordDataset(ServiceData serviceData) {
        items.add(serviceData);
    }

    @Override
    public String toString() {
        // Prints the name followed by the list's own form, e.g. rows[a=1, b=2]; a null name prints
        // as "null".
        return name + items;
    }
}
