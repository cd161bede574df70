package com.solvavo.middleware.registry.impl;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of one metadata entry of an object in an app diff: the field or relationship name plus the
 * metadata type, the vo class name (registry.vo.Field or registry.vo.Relation). Equal by both.
 */
public class MetadataKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String type;

    public MetadataKey(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MetadataKey)) {
            return false;
        }
        MetadataKey other = (MetadataKey) obj;
        return Objects.equals(name, other.name) && Objects.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type);
    }

    @Override
    public String toString() {
        return type + ":" + name;
    }
}
