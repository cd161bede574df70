package com.wellato.mapper.model;

/**
 * A leaf value.
 */
public interface NodePrimitive extends NodeElement {

    Object getValue();
}
