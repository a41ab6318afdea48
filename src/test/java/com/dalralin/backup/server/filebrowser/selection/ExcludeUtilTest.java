package com.dalralin.backup.server.filebrowser.selection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.util.tree.SerializableTreeNode;
import com.dalralin.util.tree.TreeNode;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The tri-state selection rules and the exclude rules made from a selection. */
class ExcludeUtilTest {

    /**
     * Links the node both ways, parent reference and child list, and returns it so folders can be
     * nested in one expression.
     */
    private static FileBrowserSelectionModel folder(FileBrowserSelectionModel parent, String name, TriState state) {
        FileBrowserSelectionModel node = new FileBrowserSelectionModel();
        node.setValue(new FileBrowserSelection(name, state));
        node.setParentTree(parent);
        parent.addNode(node);
        return node;
    }

    /**
     * Files are plain SerializableTreeNodes, not selection models, so they are leaves.
     */
    private static void file(FileBrowserSelectionModel parent, String name, TriState state) {
        TreeNode<FileBrowserSelection> node = new SerializableTreeNode<FileBrowserSelection>();
        node.setValue(new FileBrowserSelection(name, state));
        node.setParentTree(parent);
        parent.addNode(node);
    }

    /** /data: a.txt selected, sub selected (with a stale child), old unselected, empty partial folder. */
    private static FileBrowserSelectionModel selection() {
        FileBrowserSelectionModel model = new FileBrowserSelectionModel();
        FileBrowserSelectionModel data = folder(folder(model, "/", TriState.PARTIAL), "data", TriState.PARTIAL);
        file(data, "a.txt", TriState.FULL);
        file(folder(data, "sub", TriState.FULL), "x", TriState.FULL);
        file(data, "old", TriState.NONE);
        folder(data, "empty", TriState.PARTIAL);
        // Pruned before return, so both tests see the pruned tree.
        model.prune();
        return model;
    }

    @Test
    void triStateRules() {
        FileBrowserSelectionModel model = selection();
        // The leading "/" is kept as its own token, and the trailing slash yields no empty token.
        assertEquals(Arrays.asList("/", "data", "sub"), FileBrowserSelectionModel.tokenizePath("/data/sub/"));
        assertEquals(TriState.PARTIAL, model.getCheckedState(Arrays.asList("/", "data")));
        assertEquals(TriState.FULL, model.getCheckedState(Arrays.asList("/", "data", "a.txt")));
        // covered by a fully selected folder
        assertEquals(TriState.FULL, model.getCheckedState(Arrays.asList("/", "data", "sub", "x", "y")));
        // An unknown child of a PARTIAL folder is NONE.
        assertEquals(TriState.NONE, model.getCheckedState(Arrays.asList("/", "data", "b")));
        // prune: children of a FULL folder, unselected nodes and empty partial folders are gone
        assertNull(model.getNodeForPath("/data/sub/x"));
        assertNull(model.getNodeForPath("/data/old"));
        assertNull(model.getNodeForPath("/data/empty"));
        assertNotNull(model.getNodeForPath("/data/"));
        // The two children left under data are a.txt and sub.
        assertEquals(2, ((FileBrowserSelectionModel) model.getNodeForPath("/data/")).getChildCount());
    }

    @Test
    void excludeCompilationAndMatching() {
        // The two FULL nodes, a.txt and sub, become plain exclusions, and only the folder sub is
        // recursive. That is why /data/sub/deep/f matches while /data/a.txt2 does not, since a
        // file pattern is not a name prefix.
        List<FileExclusion> excludes = ExcludeUtil.compileSelectedExclusions(selection(), false);
        assertEquals(2, excludes.size());
        for (FileExclusion e : excludes) {
            assertFalse(e.getIsAdvanced());
            assertEquals(e.getExclusionPattern().equals("/data/sub"), e.getIsRecursive());
            assertTrue(Arrays.asList("/data/a.txt", "/data/sub").contains(e.getExclusionPattern()));
        }
        assertTrue(ExcludeUtil.isExcluded(excludes, "/data/a.txt"));
        assertTrue(ExcludeUtil.isExcluded(excludes, "/data/sub/deep/f"));
        assertFalse(ExcludeUtil.isExcluded(excludes, "/data/a.txt2"));
        assertFalse(ExcludeUtil.isExcluded(excludes, "/data/b"));

        // With the second argument false, *.log matches only directly in /data. With it true, it
        // also matches in subfolders, but still not outside /data.
        List<FileExclusion> logs = Arrays.asList(new FileExclusion("/data/*.log", false, true));
        assertTrue(ExcludeUtil.isExcluded(logs, "/data/x.log"));
        assertFalse(ExcludeUtil.isExcluded(logs, "/data/y/x.log"));
        List<FileExclusion> recursiveLogs = Arrays.asList(new FileExclusion("/data/*.log", true, true));
        assertTrue(ExcludeUtil.isExcluded(recursiveLogs, "/data/y/x.log"));
        assertFalse(ExcludeUtil.isExcluded(recursiveLogs, "/other/x.log"));
        // A pattern with no folder matches a name at any depth, but it must match the whole name,
        // so z.tmp.keep is not excluded.
        List<FileExclusion> anywhere = Arrays.asList(new FileExclusion("*.tmp", false, true));
        assertTrue(ExcludeUtil.isExcluded(anywhere, "/data/q/z.tmp"));
        assertFalse(ExcludeUtil.isExcluded(anywhere, "/data/q/z.tmp.keep"));
    }
}
