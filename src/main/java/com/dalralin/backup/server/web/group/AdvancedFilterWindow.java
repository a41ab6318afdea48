/*
 * Advanced variant of the group filter dialog; it inherits the wired name and description controls
 * and getListFilter from BasicFilterWindow unchanged.
 */
package com.dalralin.backup.server.web.group;

import org.zkoss.zk.ui.WrongValuesException;
import org.zkoss.zk.ui.ext.AfterCompose;

public class AdvancedFilterWindow extends BasicFilterWindow 
	implements AfterCompose 
{
	static final long serialVersionUID = 1L;
	
	@Override
	public void validate() throws WrongValuesException {
		// TODO add any specialized validation logic
	}
}
