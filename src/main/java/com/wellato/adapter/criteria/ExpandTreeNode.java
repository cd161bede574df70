package com.wellato.adapter.criteria;

/**
 * A node of the $expand tree of a query: the name of an entity (or relationship) to return with its
 * parent.
 */
public class ExpandTreeNode extends TreeNode<String> {

    /** Data of the root node of an expand tree. */
    public static final String ROOT = "root";

    public ExpandTreeNode(String name) {
        super(name);
    }

    @Override
    protected TreeNode<String> newNode(String nodeData) {
        return new ExpandTreeNode(nodeData);
    }
}
