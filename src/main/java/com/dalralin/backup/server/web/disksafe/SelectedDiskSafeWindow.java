/*
 * ZK window for a single selected disk safe; it holds the Controller cache entry for that disk
 * safe, which callers set and read. afterCompose wires child components and forwards their events.
 * getOuterAttrs adds a z.selectedid attribute to the rendered element whenever _selectedid is set.
 */
package com.dalralin.backup.server.web.disksafe;

import com.dalralin.backup.server.om.uuid.UUID;

import org.zkoss.xml.HTMLs;
import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Window;

public class SelectedDiskSafeWindow extends Window implements
		AfterCompose {
	static final long serialVersionUID = 1L;
	private UUID _selectedid;
	private Controller.SelectableDiskSafeCacheEntry cacheEntry;

	public Controller.SelectableDiskSafeCacheEntry getDiskSafeCacheEntry() {
		return cacheEntry;
	}
	
	public void setDiskSafeCacheEntry(Controller.SelectableDiskSafeCacheEntry diskSafeCacheEntry) {
		this.cacheEntry = diskSafeCacheEntry;
	}

	@Override
	public void afterCompose() {
		Components.wireVariables(this, this);
		Components.addForwards(this, this);
	}

	@Override
	public String getOuterAttrs() {
		// Starting from the superclass output keeps every standard attribute; 80 is only the
		// initial buffer capacity.
		StringBuffer sb = new StringBuffer(80).append(super.getOuterAttrs());
		// With no selected id, the output is exactly the superclass attributes.
		if (_selectedid != null) {
			HTMLs.appendAttribute(sb, "z.selectedid", _selectedid.toString());
		}
		return sb.toString();
	}
}
