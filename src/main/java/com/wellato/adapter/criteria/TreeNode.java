package com.wellato.adapter.criteria;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a tree of values, e.g. the $expand tree of a query (root, then related entity names).
 *
 * @param <T> type of the node data
 */
public class TreeNode<T> {

    private final T data;
    private final List<TreeNode<T>> children = new ArrayList<>();

    public TreeNode(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    /** The child nodes (live list). */
    public List<TreeNode<T>> getChildren() {
        return children;
    }

    /** Adds the child and returns it, so the caller can keep building below it. */
    public TreeNode<T> addChildNode(TreeNode<T> child) {
        children.add(child);
        return child;
    }

    /** The child with the given data, or null. */
    public TreeNode<T> getChild(T childData) {
        for (TreeNode<T> child : children) {
            if (child.data == null ? childData == null : child.data.equals(childData)) {
                return child;
            }
        }
        return null;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /** A copy of this node and all nodes below it (the data objects are shared). */
    public TreeNode<T> deepClone() {
        TreeNode<T> copy = newNode(data);
        for (TreeNode<T> child : children) {
            copy.addChildNode(child.deepClone());
        }
        return copy;
    }

    /** Creates a node of the same kind for {@link #deepClone()}. */
    protected TreeNode<T> newNode(T nodeData) {
        return new TreeNode<>(nodeData);
    }

    @Override
    public String toString() {
        return children.isEmpty() ? String.valueOf(data) : data + children.toString();
    }
}
