package com.dalralin.backup.server.filebrowser.selection;

import com.dalralin.util.tree.SerializableTreeNode;
import com.dalralin.util.tree.Tree;
import com.dalralin.util.tree.TreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The files and folders selected in the file browser, as a tree of path components. Folders are
 * FileBrowserSelectionModel nodes, files are SerializableTreeNode leaves. A FULL node selects everything beneath it,
 * a PARTIAL folder only what its children select. The root (no parent) stands for the top of the browser and its own
 * value is not a selection.
 */
public class FileBrowserSelectionModel extends SerializableTreeNode<FileBrowserSelection>
        implements Tree<FileBrowserSelection> {
    private static final long serialVersionUID = 1L;

    protected Set<Tree<FileBrowserSelection>> childTrees = new LinkedHashSet<Tree<FileBrowserSelection>>();
    protected Set<TreeNode<FileBrowserSelection>> nodes = new LinkedHashSet<TreeNode<FileBrowserSelection>>();

    public FileBrowserSelectionModel() {
        this.value = new FileBrowserSelection("", TriState.PARTIAL);
    }

    /**
     * Splits a path into its components. An absolute '/' path starts with the component "/"; a Windows path with
     * its drive ("C:"). Both '/' and '\' separate components; empty components are dropped.
     */
    public static List<String> tokenizePath(String path) {
        List<String> tokens = new ArrayList<String>();
        if (path == null) {
            return tokens;
        }
        if (path.startsWith("/")) {
            tokens.add("/");
        }
        for (String token : path.split("[/\\\\]")) {
            if (token.length() > 0) {
                tokens.add(token);
            }
        }
        return tokens;
    }

    @Override
    public boolean isTree() {
        return true;
    }

    @SuppressWarnings("unchecked")
    public void addNode(TreeNode<FileBrowserSelection> node) {
        if (node.isTree()) {
            childTrees.add((Tree<FileBrowserSelection>) node);
        } else {
            nodes.add(node);
        }
    }

    public void removeNode(TreeNode<FileBrowserSelection> node) {
        childTrees.remove(node);
        nodes.remove(node);
    }

    public TreeNode<FileBrowserSelection> getNode(String name) {
        for (TreeNode<FileBrowserSelection> node : getChildren()) {
            if (node.getValue() != null && node.getValue().getName().equals(name)) {
                return node;
            }
        }
        return null;
    }

    public Collection<? extends Tree<FileBrowserSelection>> getChildTrees() {
        return childTrees;
    }

    public Collection<? extends TreeNode<FileBrowserSelection>> getNodes() {
        return nodes;
    }

    public void setNodes(Set<TreeNode<FileBrowserSelection>> nodes) {
        this.nodes = nodes;
    }

    public void setChildTrees(Set<Tree<FileBrowserSelection>> childTrees) {
        this.childTrees = childTrees;
    }

    public int getChildCount() {
        return childTrees.size() + nodes.size();
    }

    /** Child trees and leaves, in one new list. */
    protected List<TreeNode<FileBrowserSelection>> getChildren() {
        List<TreeNode<FileBrowserSelection>> children = new ArrayList<TreeNode<FileBrowserSelection>>(childTrees);
        children.addAll(nodes);
        return children;
    }

    /**
     * The explicit node for a path, or null when there is none (also when a FULL ancestor covers the path).
     * The path of no components is the root itself.
     */
    public TreeNode<FileBrowserSelection> getNodeForPath(String path) {
        TreeNode<FileBrowserSelection> node = this;
        for (String token : tokenizePath(path)) {
            if (!node.isTree()) {
                return null;
            }
            node = ((FileBrowserSelectionModel) node).getNode(token);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    /** The state shown for the entry at these path components: FULL also when an ancestor is FULL. */
    public TriState getCheckedState(List<String> pathTokens) {
        if (pathTokens.isEmpty()) {
            return TriState.NONE;
        }
        TreeNode<FileBrowserSelection> node = this;
        for (int i = 0; i < pathTokens.size(); i++) {
            if (!node.isTree()) {
                return TriState.NONE;
            }
            node = ((FileBrowserSelectionModel) node).getNode(pathTokens.get(i));
            if (node == null) {
                return TriState.NONE;
            }
            TriState state = node.getValue().getState();
            if (state == TriState.FULL || i == pathTokens.size() - 1) {
                return state;
            }
        }
        return TriState.NONE;
    }

    /**
     * Normalises the tree: unselected nodes go, a FULL folder drops its children (they are covered), and a PARTIAL
     * folder left with nothing selected beneath it goes too.
     */
    public void prune() {
        for (TreeNode<FileBrowserSelection> child : getChildren()) {
            TriState state = child.getValue() == null ? TriState.NONE : child.getValue().getState();
            if (child.isTree()) {
                FileBrowserSelectionModel tree = (FileBrowserSelectionModel) child;
                if (state == TriState.FULL) {
                    tree.childTrees.clear();
                    tree.nodes.clear();
                } else {
                    tree.prune();
                    if (tree.getChildCount() == 0) {
                        state = TriState.NONE;
                    }
                }
            }
            if (state == TriState.NONE) {
                removeNode(child);
            }
        }
    }
}
