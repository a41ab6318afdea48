/*
 * ZK window for one selected disk safe that also carries a Device, set and read by its callers.
 * afterCompose repeats the parent's wiring of child variables and event forwards; the cache entry
 * and the rendered attributes come from SelectedDiskSafeWindow.
 */
package com.dalralin.backup.server.web.disksafe;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.ext.AfterCompose;

public class SelectedDeviceWindow extends SelectedDiskSafeWindow
        implements AfterCompose {
    static final long serialVersionUID = 1L;

    private Device _device;

    @Override
    public void afterCompose() {
        Components.wireVariables(this, this);
        Components.addForwards(this, this);

    }

    public Device getDevice() {
        return _device;
    }

    public void setDevice(Device device) {
        this._device = device;
    }
}
