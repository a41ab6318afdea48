/*
 * Sets up the agent list page: after wiring, it reads the signed-in user's stored agentsPerPage
 * value and applies that one page size to the count box, the pager and the listbox so all three
 * agree, falling back to 10 rows when nothing is stored.
 */
package com.dalralin.backup.server.web.agent;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.web.component.Listbox;
import com.dalralin.backup.server.web.session.SessionUtil;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Paging;
import org.zkoss.zul.Window;

public class ListWindow extends Window implements AfterCompose {
	
	static final long serialVersionUID = 1L;
	

	private Listbox agentsListbox;
	private Paging listPager;
	private Intbox itemsPerPage;
	private static final Integer DEFAULT_PAGE_SIZE = 10;
	
	public void afterCompose() {
		/* wire variables automatically */
		Components.wireVariables(this, this);
		/* addForwards automatically */
		Components.addForwards(this, this);
		// The user is loaded again by the session user's id so the stored data comes from the
		// entity manager; the stored value must be an Integer or the cast fails.
		User user = EntityManagerFacade.find(User.class, SessionUtil.getCurrentUser().getId());
		Integer storedPerPage = (Integer)user.getData("agentsPerPage");
		if( storedPerPage != null ) {
			itemsPerPage.setValue(storedPerPage);
			listPager.setPageSize(storedPerPage);
			agentsListbox.setPageSize(storedPerPage);
		} else {
			itemsPerPage.setValue(DEFAULT_PAGE_SIZE);
			listPager.setPageSize(DEFAULT_PAGE_SIZE);
			agentsListbox.setPageSize(DEFAULT_PAGE_SIZE);
		}
	}
}
