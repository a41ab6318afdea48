package com.dalralin.util.tree;

import java.util.Collection;
import java.util.Set;

/**
 * A tree node that holds children: child trees and leaf nodes.
 */
public interface Tree<T> extends TreeNode<T> {

    /** Adds a child; a child that is a tree goes to the child trees, any other to the leaf nodes. */
    void addNode(TreeNode<T> node);

    void removeNode(TreeNode<T> node);

    /** The direct child whose value has the given string form, or null. */
    TreeNode<T> getNode(String name);

    Collection<? extends Tree<T>> getChildTrees();

    Collection<? extends TreeNode<T>> getNodes();

    void setNodes(Set<TreeNode<T>> nodes);

    void setChildTrees(Set<Tree<T>> childTrees);

    int getChildCount();
}
