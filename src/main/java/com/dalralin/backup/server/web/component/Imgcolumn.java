/*
 * Column with a showlabel flag. A real change is pushed to the client as z.showlabel, and an
 * unchanged value sends nothing.
 */
package com.dalralin.backup.server.web.component;

import org.zkoss.zul.Column;

public class Imgcolumn extends Column {

	static final long serialVersionUID = 1L;
	private boolean _showlabel;

	public boolean isShowlabel() {
		return _showlabel;
	}

	public void setShowlabel(boolean showlabel) {
		if (showlabel != _showlabel) {
			_showlabel = showlabel;
			smartUpdate("z.showlabel", _showlabel);
		}
	}
	
	

}
