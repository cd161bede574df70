package com.wellato.mapper.model;

/**
 * Makes the elements the mapper writes into its output tree.
 */
public abstract class AbstractNodeCreator {

    /**
     * @param name name of the node; the empty name stands for the root of the output
     */
    public abstract Node createNode(String name);

    public abstract NodeList createNodeList(String name);

    public abstract NodePrimitive createNodePrimitive(Object value);
}
