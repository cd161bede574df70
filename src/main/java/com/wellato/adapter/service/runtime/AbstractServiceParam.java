/*
 * Holds a leaf node of service input or output: a name and a value, both mutable. It reports type
 * PARAM, has no children and refuses any, so code that walks a tree of service data stops at a
 * param.
 */
package com.wellato.adapter.service.runtime;

import java.util.Collections;
import java.util.List;

import com.wellato.adapter.service.constants.CollectionType;

/**
 * A named single value.
 */
public abstract class AbstractServiceParam implements ServiceData {

    private String name;
    private Object value;

    protected AbstractServiceParam(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public CollectionType getType() {
        return CollectionType.PARAM;
    }

    @Override
    public List<ServiceData> getParamRecordDataset() {
        // The empty list returned here is immutable, so callers cannot slip children in through it
        // either.
        return Collections.emptyList();
    }

    public void addParamRecordDataset(ServiceData serviceData) {
        // Throws instead of ignoring the node, so code that adds under a param fails at once
        // rather than silently losing data.
        throw new UnsupportedOperationException("A param holds a value, not further service data");
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
