/*
 * Base window that holds the single recovery point a dialog acts on. afterCompose wires child
 * components to fields and routes events to handler methods. The info stays null until it is set.
 */
package com.dalralin.backup.server.web.recoverypoints;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Window;

public class SelectedRecoveryPointWindow extends Window implements AfterCompose {
	
	static final long serialVersionUID = 1L;
	protected Controller.RecoveryPointInfo _recoveryPointInfo;
	
	@Override
	public void afterCompose() {
		Components.wireVariables(this, this);
		Components.addForwards(this, this);
	}

	public Controller.RecoveryPointInfo getRecoveryPointInfo() {
		return _recoveryPointInfo;
	}

	public void setRecoveryPointInfo(Controller.RecoveryPointInfo recoveryPointInfo) {
		this._recoveryPointInfo = recoveryPointInfo;
	}
	
	
	
}
