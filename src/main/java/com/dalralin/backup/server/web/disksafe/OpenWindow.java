/*
 * ZK window for opening an existing disk safe, with an agent combobox and description and location
 * textboxes. afterCompose wires these fields from child ids and forwards child events to the
 * onX$agent handlers. validate gathers every WrongValueException, from the agent selection when
 * there are multiple agents and from reading the description and location boxes, which runs their
 * constraints such as LocationConstraint. It then throws them all at once. The agent combobox
 * shows a placeholder label until it gets focus.
 */
package com.dalralin.backup.server.web.disksafe;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.FeatureUtil;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.WrongValuesException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Comboitem;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

public class OpenWindow extends Window implements
        AfterCompose {
    static final long serialVersionUID = 1L;

    /**
     * Filled by wireVariables from a child with id "agent"; it stays null when the page has no
     * such child, and getAgent falls back to the default agent in that case.
     */
    private Combobox agent;
    private Textbox description;
    private Textbox location;

    @Override
    public void afterCompose() {
        Components.wireVariables(this, this);
        Components.addForwards(this, this);
    }

    public Agent getAgent() {
        if (FeatureUtil.isStandardEdition() || agent == null) {
            return EntityManagerFacade.getDefaultAgent();
        } else {
            // The Agent held by the selected item is looked up again by id, so the caller gets the
            // instance from EntityManagerFacade rather than the object stored in the combobox.
            Agent agent = (Agent) this.agent.getSelectedItem().getValue();
            return EntityManagerFacade.find(Agent.class, agent.getId());
        }
    }

    public String getDescription() {
        return description.getValue();
    }

    public String getLocation() {
        return location.getValue();
    }

    public void validate() {
        // Each check runs in its own try block, so the user sees every invalid field together
        // instead of only the first one.
        List<WrongValueException> exs = new ArrayList<WrongValueException>();

        if (FeatureUtil.hasMultipleAgents()) {
            try {
                validateAgent();
            } catch(WrongValueException ex) {
                exs.add(ex);
            }
        }
        try {
            // The value is discarded; the call is made only so that the textbox's constraint runs
            // and throws when the input is invalid.
            description.getValue();
        } catch (WrongValueException ex) {
            exs.add(ex);
        }
        
        try {
        	location.getValue();
        } catch(WrongValueException ex) {
        	exs.add(ex);
        }

        if (!exs.isEmpty()) {
            throw new WrongValuesException(
                    exs.toArray(new WrongValueException[0]));
        }
    }

    /**
     * Called through the forwards set up in afterCompose whenever the user picks an agent, so a
     * bad choice is flagged at once.
     */
    public void onSelect$agent(Event event) {
        this.validateAgent();
    }

    public void onInitRenderLater$agent(Event e) {
        // setRawValue shows the placeholder without passing it through the combobox's constraint.
        agent.setRawValue(ELFunctions.getLabel("Labels.UI.select-a-disk-safe"));
    }

    public void onFocus$agent(Event e) {
        // The field is cleared only while it still holds the placeholder, so text the user typed
        // is kept.
        if (agent.getRawText().equals(ELFunctions.getLabel("Labels.UI.select-a-disk-safe"))) {
            agent.setRawValue("");
        }
    }

    /**
     * Rejects both an unselected combobox and a selected item with no Agent value.
     */
    private void validateAgent() {
        Comboitem comboitem = agent.getSelectedItem();
        if (comboitem == null) {
            throw new WrongValueException(agent,
                    ELFunctions.getMessage("Messages.UI.invalid-agent"));
        } else {
            Agent value = (Agent) comboitem.getValue();
            if (value == null) {
                throw new WrongValueException(agent,
                        ELFunctions.getMessage("Messages.UI.invalid-agent"));
            }
        }
    }
}
