/*
 * Window that shows one error as a primary message in a label, with a listbox of detail strings
 * below it. afterCompose wires the primaryCauseLabel and errorMessagesListbox fields from child
 * components of the same ids. The setters always store their value, but push it to the widgets
 * only once those fields are wired, so a value set before afterCompose is kept in the field and
 * not displayed.
 */
package com.dalralin.backup.server.web.component;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Window;

/**
 * Shows an error: its primary cause (label "primaryCauseLabel") and the
 * detail messages of its exception chain (listbox "errorMessagesListbox").
 */
public class ErrorMessageWindow extends Window implements AfterCompose {

    static final long serialVersionUID = 1L;

    protected String primaryCause;
    protected ListModelList errorMessages;

    protected Label primaryCauseLabel;
    protected Listbox errorMessagesListbox;

    public void afterCompose() {
        // ZK fills the protected fields whose names match the ids of this window's fellows, so the
        // label and listbox ids in the page must stay equal to these field names.
        Components.wireVariables(this, this);
        Components.addForwards(this, this);
    }

    public String getPrimaryCause() {
        return primaryCause;
    }

    public void setPrimaryCause(String primaryCause) {
        this.primaryCause = primaryCause;
        if (primaryCauseLabel != null) {
            primaryCauseLabel.setValue(primaryCause);
        }
    }

    public ListModelList getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(ListModelList errorMessages) {
        this.errorMessages = errorMessages;
        if (errorMessagesListbox != null) {
            errorMessagesListbox.setModel(errorMessages);
            // An empty list hides the listbox, so an error shown without an exception, whose
            // detail list BaseController leaves empty, displays only the primary cause.
            errorMessagesListbox.setVisible(errorMessages.getSize() > 0);
        }
    }
}
