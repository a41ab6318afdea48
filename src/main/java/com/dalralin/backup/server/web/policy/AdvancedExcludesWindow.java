/*
 * Wraps a ZK window around a pattern textbox, a recursive checkbox and an excludes listbox, and
 * exposes each through getters and setters. The fields stay null until afterCompose wires them, so
 * every accessor needs afterCompose to have run first.
 */
package com.dalralin.backup.server.web.policy;

import com.dalralin.backup.server.web.component.Listbox;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

public class AdvancedExcludesWindow extends Window implements AfterCompose {
	static final long serialVersionUID = 1L;

	private Textbox pattern;
	private Checkbox recursive;
	private Listbox advancedExcludesListbox;

	public void afterCompose() {
		// Assigns each private field the child component whose id matches its name, then forwards
		// events to any methods named like onClick$id.
		Components.wireVariables(this, this);
		Components.addForwards(this, this);
	}

	public String getPattern() {
		return pattern.getValue();
	}

	public void setPattern(String pattern) {
		this.pattern.setValue(pattern);
	}

	public void resetPattern() {
		// setRawValue stores the empty text without running the textbox's constraint, so clearing
		// the field raises no validation error.
		this.pattern.setRawValue("");
	}

	public Boolean getRecursive() {
		return recursive.isChecked();
	}

	public void setRecursive(Boolean recursive) {
		this.recursive.setChecked(recursive);
	}

	public ListModel getAdvancedExcludesDataModel() {
		return advancedExcludesListbox.getListModel();
	}

	public void setAdvancedExcludesDataModel(ListModel listModel) {
		advancedExcludesListbox.setModel(listModel);
	}
}
