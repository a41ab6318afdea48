package com.dalralin.backup.server.web.component;

import org.zkoss.zul.Comboitem;

/**
 * A combobox whose initial value (e.g. value="Contains" in a page) also counts
 * as the selected item until the user picks one (ZK 3.6 sets the value before
 * the items exist, so it selects none).
 */
public class Combobox extends org.zkoss.zul.Combobox {
    static final long serialVersionUID = 1L;

    @Override
    public Comboitem getSelectedItem() {
        Comboitem selected = super.getSelectedItem();
        if (selected == null) {
            for (Object item : getItems()) {
                if (getRawText().equals(((Comboitem) item).getLabel())) {
                    setSelectedItem((Comboitem) item);
                    return (Comboitem) item;
                }
            }
        }
        return selected;
    }
}
