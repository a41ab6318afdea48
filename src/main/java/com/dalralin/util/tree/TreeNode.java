package com.dalralin.util.tree;

import java.io.Serializable;

/**
 * A node of a {@link Tree}. A node is found among its siblings by the string form of its value.
 */
public interface TreeNode<T> extends Serializable {

    T getValue();

    void setValue(T value);

    /** The tree holding this node, or null for a root. */
    Tree<T> getParentTree();

    void setParentTree(Tree<T> parentTree);

    /** True when this node can hold children. */
    boolean isTree();
}
