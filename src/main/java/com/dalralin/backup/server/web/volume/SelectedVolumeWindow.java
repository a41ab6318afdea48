/*
 * A window that carries one Controller.SelectableVolume, set and read through a plain getter and
 * setter.
 */
package com.dalralin.backup.server.web.volume;

import org.zkoss.zul.Window;

public class SelectedVolumeWindow extends Window {
	static final long serialVersionUID = 1L;
	
	protected Controller.SelectableVolume volume;

	public Controller.SelectableVolume getVolume() {
		return volume;
	}
	public void setVolume(Controller.SelectableVolume volume) {
		this.volume = volume;
	}
	
}
