package com.wellato.mapper.model;

/**
 * An element of the mapper's tree: a node (named children), a list, a scalar list or a primitive
 * value.
 */
public interface NodeElement {

    boolean isNode();

    boolean isNodeList();

    /**
     * True for a list whose items are all primitives (a JSON array of scalars, a collection param).
     */
    boolean isNodeScalarList();

    boolean isNodePrimitive();

    /**
     * @throws IllegalStateException when this element is not a node
     */
    Node getAsNode();

    /**
     * @throws IllegalStateException when this element is not a list
     */
    NodeList getAsNodeList();

    /**
     * @throws IllegalStateException when this element is not a primitive
     */
    NodePrimitive getAsNodePrimitive();
}
