/*
 * Checks the project's own Listbox with a Menulistheader: an order set by the header is applied
 * again by the box after items are added, and grouping by that header can be undone without
 * disturbing the order.
 */
package com.dalralin.backup.server.web.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listitem;

class ListboxTest {

    /**
     * Reads the labels of the box's items in their current display order, so the assertions
     * compare plain lists.
     */
    private static List<String> labels(Listbox box) {
        List<String> labels = new ArrayList<String>();
        for (Object item : box.getItems()) {
            labels.add(((Listitem) item).getLabel());
        }
        return labels;
    }

    @Test
    void sortAgainAndUngroup() {
        Listbox box = new Listbox();
        new Listhead().setParent(box);
        Menulistheader header = new Menulistheader();
        header.setSort("auto");
        header.setParent(box.getListhead());
        for (String label : new String[] { "b", "a", "b" }) {
            new Listitem(label).setParent(box);
        }
        // Sorts the three items ascending to a, b, b, an order the box can apply again later.
        header.sort(true);
        new Listitem("0").setParent(box);              // the data changed: sort() applies the header's order again
        // The appended "0" ends up ahead of "a" in the expected list, so the whole list is sorted
        // again and not just left with the new item at the end.
        box.sort();
        assertEquals(List.of("0", "a", "b", "b"), labels(box));

        assertTrue(header.group(false));
        assertTrue(box.getGroupCount() > 0);
        // Ungrouping must remove every group and leave the items in the order they had before
        // grouping.
        assertTrue(header.ungroup(true));
        assertEquals(0, box.getGroupCount());
        assertFalse(header.isGroup());
        assertEquals(List.of("0", "a", "b", "b"), labels(box));
    }
}
