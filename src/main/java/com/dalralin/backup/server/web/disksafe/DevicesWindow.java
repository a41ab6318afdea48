/*
 * Wraps the stored-device and live-device list boxes, exposing their models as properties and
 * letting callers clear either selection. afterCompose wires both list boxes by name, so every
 * accessor needs it to have run, as they read the fields without null checks.
 */
package com.dalralin.backup.server.web.disksafe;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.Listbox;

public class DevicesWindow extends SelectedDiskSafeWindow implements AfterCompose {

	static final long serialVersionUID = 1L;

	private Listbox storedDevicesList;
	private Listbox liveDevicesList;

	public void afterCompose() {
		Components.wireVariables(this, this);
		Components.addForwards(this, this);
	}

	public ListModel getStoredDevicesModel() {
		return storedDevicesList.getModel();
	}

	public void setStoredDevicesModel(ListModel storedDevicesModel) {
		storedDevicesList.setModel(storedDevicesModel);
	}

	public ListModel getLiveDevicesModel() {
		return liveDevicesList.getModel();
	}

	public void setLiveDevicesModel(ListModel liveDevicesModel) {
		liveDevicesList.setModel(liveDevicesModel);
	}

	/**
	 * Each clear method touches only its own list, leaving the other list's selection as it is.
	 */
	public void clearLiveDevicesSelection() {
		liveDevicesList.clearSelection();
	}

	public void clearStoredDevicesSelection() {
		storedDevicesList.clearSelection();
	}

}
