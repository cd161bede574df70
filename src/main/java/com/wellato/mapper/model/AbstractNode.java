package com.wellato.mapper.model;

/**
 * Base of the nodes with named children.
 */
public abstract class AbstractNode extends AbstractNodeElement implements Node {
}
