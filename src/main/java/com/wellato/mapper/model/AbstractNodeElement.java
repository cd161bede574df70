/*
 * Gives every subclass its kind tests and checked casts by testing which of Node, NodeList and
 * NodePrimitive the concrete class implements; the scalar-list test is the one a subclass must
 * answer itself.
 */
package com.wellato.mapper.model;

/**
 * Answers the kind tests from the interfaces the concrete class implements.
 */
public abstract class AbstractNodeElement implements NodeElement {

    /**
     * A class implementing more than one element interface would answer true to more than one
     * test.
     */
    @Override
    public boolean isNode() {
        return this instanceof Node;
    }

    @Override
    public boolean isNodeList() {
        return this instanceof NodeList;
    }

    /**
     * False here; scalar lists override it.
     */
    @Override
    public boolean isNodeScalarList() {
        return false;
    }

    @Override
    public boolean isNodePrimitive() {
        return this instanceof NodePrimitive;
    }

    @Override
    public Node getAsNode() {
        // Each getAs method checks first, so a wrong kind fails with the class name instead of a
        // ClassCastException.
        if (!isNode()) {
            throw new IllegalStateException("Not a node: " + getClass().getName());
        }
        return (Node) this;
    }

    @Override
    public NodeList getAsNodeList() {
        if (!isNodeList()) {
            throw new IllegalStateException("Not a node list: " + getClass().getName());
        }
        return (NodeList) this;
    }

    @Override
    public NodePrimitive getAsNodePrimitive() {
        if (!isNodePrimitive()) {
            throw new IllegalStateException("Not a node primitive: " + getClass().getName());
        }
        return (NodePrimitive) this;
    }
}
