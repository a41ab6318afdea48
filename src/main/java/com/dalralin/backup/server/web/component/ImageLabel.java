package com.dalralin.backup.server.web.component;

import org.zkoss.zul.Hbox;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;

/**
 * A small image followed by a label, e.g. a status icon and its text.
 * The two children are looked up, not kept in fields, so clones work.
 */
public class ImageLabel extends Hbox {

    static final long serialVersionUID = 1L;

    public ImageLabel() {
        setAlign("center");
        Image image = new Image();
        image.setVisible(false);
        appendChild(image);
        appendChild(new Label());
    }

    protected Image getImageChild() {
        return (Image) getFirstChild();
    }

    protected Label getLabelChild() {
        return (Label) getLastChild();
    }

    public String getSrc() {
        return getImageChild().getSrc();
    }

    public void setSrc(String src) {
        getImageChild().setSrc(src);
        getImageChild().setVisible(src != null && src.length() > 0);
    }

    public void setImage(String src) {
        setSrc(src);
    }

    public String getValue() {
        return getLabelChild().getValue();
    }

    public void setValue(String value) {
        getLabelChild().setValue(value);
    }

    public void setLabel(String value) {
        setValue(value);
    }
}
