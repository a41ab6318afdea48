/*
 * Window that holds the id of the policy being edited. NameConstraint finds it as an ancestor and
 * uses that id to leave the policy's own name out of duplicate checks.
 */
package com.dalralin.backup.server.web.policy;

import com.dalralin.backup.server.om.uuid.UUID;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Window;

public class SelectedPolicyWindow extends Window implements AfterCompose {
	static final long serialVersionUID = 1L;

	private UUID selectedid;

	public void afterCompose() {
		Components.wireVariables(this, this);
		Components.addForwards(this, this);
	}

	public UUID getSelectedid() {
		return this.selectedid;
	}

	public void setSelectedid(UUID selectedid) {
		this.selectedid = selectedid;
	}
}
