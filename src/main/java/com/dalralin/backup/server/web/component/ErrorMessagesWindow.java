/*
 * Window that lists ErrorMessage objects, one listbox row each, with a bold headline followed by
 * one plain label per localized detail string. setErrorMessages needs the fellow listbox with id
 * errorMessagesListbox to exist already, because getFellow throws when it is missing. The renderer
 * is installed before the model is set, so every row is drawn through it.
 */
package com.dalralin.backup.server.web.component;

import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.ListitemRenderer;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

/**
 * Lists ErrorMessages (listbox "errorMessagesListbox"): each message with
 * the localized details of its cause below it.
 */
public class ErrorMessagesWindow extends Window {

    static final long serialVersionUID = 1L;

    public static final String ERROR_MESSAGES_LISTBOX_ID = "errorMessagesListbox";

    protected ListModelList errorMessages;

    public ListModelList getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(ListModelList errorMessages) {
        this.errorMessages = errorMessages;
        Listbox listbox = (Listbox) getFellow(ERROR_MESSAGES_LISTBOX_ID);
        listbox.setItemRenderer(new ListitemRenderer() {
            public void render(Listitem item, Object data) {
                // Every model element must be an ErrorMessage; any other element fails this cast
                // while the row is being rendered.
                ErrorMessage msg = (ErrorMessage) data;
                Vbox lines = new Vbox();
                Label message = new Label(msg.getLocalizedMessageString());
                message.setStyle("font-weight: bold");
                lines.appendChild(message);
                // Details go into the same Vbox under the headline, inside one cell, so a message
                // with three details still takes a single row with four lines.
                for (String detail : msg.getLocalizedDetailStrings()) {
                    lines.appendChild(new Label(detail));
                }
                Listcell cell = new Listcell();
                cell.appendChild(lines);
                item.appendChild(cell);
            }
        });
        listbox.setModel(errorMessages);
    }
}
