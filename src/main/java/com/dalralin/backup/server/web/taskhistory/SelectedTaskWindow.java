/*
 * ZK window holding the selected task's id and name, mirroring the id to the client as the
 * z.selectedid attribute: getOuterAttrs emits it with the initial markup and the setter pushes
 * later changes with smartUpdate.
 */
package com.dalralin.backup.server.web.taskhistory;

import com.dalralin.backup.server.om.uuid.UUID;

import org.zkoss.xml.HTMLs;
import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Window;

public class SelectedTaskWindow extends Window implements AfterCompose {

	static final long serialVersionUID = 1;  	
    private UUID _selectedid ;  
    private String _taskName;
    
	public UUID getSelectedid() {
		return _selectedid;
	}
	public void setSelectedid(UUID selectedId) {
        // Compares references, so an equal UUID in a new instance still sends an update; null
        // sends a null attribute value.
        if (_selectedid != selectedId) {
            _selectedid = selectedId;
            smartUpdate("z.selectedid", selectedId == null ? null : selectedId.toString());
        }
	}
	
	public void setTaskName(String taskName) {
		this._taskName = taskName;
	}
	
	public String getTaskName() {
		return this._taskName;
	}
	
	@Override
	public void afterCompose() {
        Components.wireVariables(this, this);
        Components.addForwards(this, this);
	}
	
    @Override
    public String getOuterAttrs() {
        final StringBuffer sb =
            new StringBuffer(80).append(super.getOuterAttrs());
        if (_selectedid != null)
            HTMLs.appendAttribute(sb, "z.selectedid", _selectedid.toString());
        return sb.toString();
    }
}
