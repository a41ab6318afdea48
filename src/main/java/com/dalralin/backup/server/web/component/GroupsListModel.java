package com.dalralin.backup.server.web.component;

import java.util.Comparator;

import org.zkoss.zul.AbstractListModel;
import org.zkoss.zul.GroupsModel;
import org.zkoss.zul.GroupsModelExt;
import org.zkoss.zul.event.ListDataEvent;

/**
 * A list model over a GroupsModel, the public counterpart of ZK's own
 * (package private) GroupsListModel: each group is its head, its children
 * and its foot (if any), in a row. Sorting and grouping go to the groups
 * model, which must implement GroupsModelExt.
 */
public class GroupsListModel extends AbstractListModel {

    static final long serialVersionUID = 1L;

    protected final GroupsModel model;

    public GroupsListModel(GroupsModel model) {
        this.model = model;
    }

    public GroupsModel getGroupsModel() {
        return model;
    }

    public int getSize() {
        int size = 0;
        for (int i = 0; i < model.getGroupCount(); i++) {
            size += 1 + model.getChildCount(i) + (model.hasGroupfoot(i) ? 1 : 0);
        }
        return size;
    }

    public Object getElementAt(int index) {
        for (int i = 0; i < model.getGroupCount(); i++) {
            if (index == 0) {
                return model.getGroup(i);
            }
            index--;
            int children = model.getChildCount(i);
            if (index < children) {
                return model.getChild(i, index);
            }
            index -= children;
            if (model.hasGroupfoot(i)) {
                if (index == 0) {
                    return model.getGroupfoot(i);
                }
                index--;
            }
        }
        throw new IndexOutOfBoundsException();
    }

    public void sort(Comparator cmpr, boolean ascending, int colIndex) {
        ((GroupsModelExt) model).sort(cmpr, ascending, colIndex);
        fireEvent(ListDataEvent.CONTENTS_CHANGED, -1, -1);
    }

    public void group(Comparator cmpr, boolean ascending, int colIndex) {
        ((GroupsModelExt) model).group(cmpr, ascending, colIndex);
        fireEvent(ListDataEvent.CONTENTS_CHANGED, -1, -1);
    }
}
