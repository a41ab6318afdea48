/*
 * Window holding the several recovery points a dialog acts on, with the same wiring of components
 * and events in afterCompose.
 */
package com.dalralin.backup.server.web.recoverypoints;

import java.util.LinkedList;
import java.util.List;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Window;

public class SelectedRecoveryPointsWindow extends Window implements AfterCompose {
	
	static final long serialVersionUID = 1L;
	protected LinkedList<Controller.RecoveryPointInfo> _selectedRecoveryPoints;
	
	@Override
	public void afterCompose() {
		Components.wireVariables(this, this);
		Components.addForwards(this, this);
	}

	public List<Controller.RecoveryPointInfo> getSelectedRecoveryPoints() {
		return _selectedRecoveryPoints;
	}

	public void setSelectedRecoveryPoints(
			List<Controller.RecoveryPointInfo> recoveryPoints) {
		// The setter copies into a new list, so later changes to the caller's list are not seen. A
		// null argument throws NullPointerException.
		this._selectedRecoveryPoints = new LinkedList<Controller.RecoveryPointInfo>(recoveryPoints);
	}
		
}
