/*
 * Modal detail dialog that shows one recovery point's information through ZK data binding, sized
 * 450 by 450.
 */
package com.dalralin.backup.server.web.recoverypoints;

import com.dalralin.backup.server.web.component.BaseDetailWindow;

import org.zkoss.zk.ui.Components;
import org.zkoss.zkplus.databind.AnnotateDataBinder;

public class DetailWindow extends BaseDetailWindow {

	static final long serialVersionUID = 1L;

	static final Integer MODAL_HEIGHT = 450;
	static final Integer MODAL_WIDTH = 450;
	protected Controller.RecoveryPointInfo _recoveryPointInfo;
	protected AnnotateDataBinder binder;
	
	public DetailWindow(){	
	}
	
	public void afterCompose(){
		Components.wireVariables(this, this);			
		Components.addForwards(this, this);
	}
	
	public void setRecoveryPointInfo(Controller.RecoveryPointInfo recoveryPointInfo){
		this._recoveryPointInfo = recoveryPointInfo;
		// The binder is created on first use and then reused. Each call rebinds the bean named rpi
		// to the new info and reloads every bound component.
		if(binder == null) {
			binder = new AnnotateDataBinder (this);
		}
		binder.bindBean("rpi", _recoveryPointInfo);
		binder.loadAll();
	}

	@Override
	protected Integer getModalHeight() {
		return MODAL_HEIGHT;
	}

	@Override
	protected Integer getModalWidth() {
		return MODAL_WIDTH;
	}
	
}
