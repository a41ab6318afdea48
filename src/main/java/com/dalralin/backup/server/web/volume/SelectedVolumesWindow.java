/*
 * A window that holds a list of Controller.SelectableVolume items. The list reference is stored
 * and returned exactly as given.
 */
package com.dalralin.backup.server.web.volume;

import java.util.List;

import org.zkoss.zul.Window;

public class SelectedVolumesWindow extends Window {
	static final long serialVersionUID = 1L;

	protected List<Controller.SelectableVolume> volumes;

	public List<Controller.SelectableVolume> getVolumes() {
		return volumes;
	}

	public void setVolumes(List<Controller.SelectableVolume> volumes) {
		this.volumes = volumes;
	}
	
}
