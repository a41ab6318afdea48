/*
 * A leaf of a tree: it holds one value and a link to the tree that contains it, and says it cannot
 * hold children.
 */
package com.dalralin.util.tree;

/**
 * A plain leaf node.
 */
public class SerializableTreeNode<T> implements TreeNode<T> {
    private static final long serialVersionUID = 1L;

    protected T value;
    /**
     * Null until the node is placed in a tree, and for a root.
     */
    protected Tree<T> parentTree;

    public SerializableTreeNode() {
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public Tree<T> getParentTree() {
        return parentTree;
    }

    public void setParentTree(Tree<T> parentTree) {
        this.parentTree = parentTree;
    }

    /**
     * False here files this node among a tree's leaf nodes, not its child trees, as Tree.addNode
     * describes.
     */
    public boolean isTree() {
        return false;
    }
}
