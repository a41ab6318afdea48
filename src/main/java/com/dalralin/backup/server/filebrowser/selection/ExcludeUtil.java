package com.dalralin.backup.server.filebrowser.selection;

import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.util.tree.Tree;
import com.dalralin.util.tree.TreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Turns the file browser selection into exclude rows, and decides whether a path is excluded by a policy's rules.
 */
public class ExcludeUtil {

    private ExcludeUtil() {
    }

    /**
     * The selected (FULL) files and folders of the model as exclusions, patterns with '/' separators
     * (Windows callers turn them to '\'). A folder's exclusion is recursive.
     */
    public static List<FileExclusion> compileSelectedExclusions(FileBrowserSelectionModel model, boolean windows) {
        List<FileExclusion> exclusions = new ArrayList<FileExclusion>();
        if (model != null) {
            compile(model, "", exclusions);
        }
        return exclusions;
    }

    private static void compile(Tree<FileBrowserSelection> tree, String parentPath, List<FileExclusion> out) {
        List<TreeNode<FileBrowserSelection>> children = new ArrayList<TreeNode<FileBrowserSelection>>(
                tree.getChildTrees());
        children.addAll(tree.getNodes());
        for (TreeNode<FileBrowserSelection> child : children) {
            String name = child.getValue().getName();
            String path = parentPath.length() == 0 ? name
                    : (parentPath.endsWith("/") ? parentPath + name : parentPath + "/" + name);
            if (child.getValue().getState() == TriState.FULL) {
                out.add(new FileExclusion(path, child.isTree(), false));
            } else if (child.isTree()) {
                compile((Tree<FileBrowserSelection>) child, path, out);
            }
        }
    }

    /**
     * True when a rule excludes the path (an absolute '/' path) or one of its parent folders. Selected rules match
     * the path itself (and all beneath a folder). Advanced rules match component by component, '*' standing for any
     * characters within a component; a matched folder excludes all beneath it; a recursive rule's last component
     * also matches at any depth below; a relative pattern may start at any depth.
     */
    public static boolean isExcluded(List<FileExclusion> exclusions, String path) {
        List<String> tokens = FileBrowserSelectionModel.tokenizePath(path);
        for (FileExclusion exclusion : exclusions) {
            List<String> pattern = FileBrowserSelectionModel.tokenizePath(exclusion.getExclusionPattern());
            if (pattern.isEmpty()) {
                continue;
            }
            if (!exclusion.getIsAdvanced()) {
                if (pattern.size() <= tokens.size() && pattern.equals(tokens.subList(0, pattern.size()))
                        && (exclusion.getIsRecursive() || pattern.size() == tokens.size())) {
                    return true;
                }
                continue;
            }
            boolean absolute = pattern.get(0).equals("/") || pattern.get(0).endsWith(":");
            int lastStart = absolute ? 0 : tokens.size() - 1;
            for (int start = absolute ? 0 : 1; start <= lastStart; start++) {
                if (matchesAt(pattern, tokens, start, exclusion.getIsRecursive())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean matchesAt(List<String> pattern, List<String> tokens, int start, boolean recursive) {
        int last = pattern.size() - 1;
        if (start + last >= tokens.size()) {
            return false;
        }
        for (int i = 0; i < last; i++) {
            if (!globMatches(pattern.get(i), tokens.get(start + i))) {
                return false;
            }
        }
        if (!recursive) {
            return globMatches(pattern.get(last), tokens.get(start + last));
        }
        for (int k = start + last; k < tokens.size(); k++) {
            if (globMatches(pattern.get(last), tokens.get(k))) {
                return true;
            }
        }
        return false;
    }

    private static boolean globMatches(String glob, String name) {
        StringBuilder regex = new StringBuilder();
        String[] parts = glob.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        }
        return Pattern.matches(regex.toString(), name);
    }
}
