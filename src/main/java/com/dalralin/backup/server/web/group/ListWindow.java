/*
 * After the components are wired, this reads the current user's saved page size under the
 * "groupsPerPage" key. It applies that size to the size field, the pager and the listbox, falling
 * back to 10 when nothing is stored.
 */
package com.dalralin.backup.server.web.group;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.web.component.Listbox;
import com.dalralin.backup.server.web.session.SessionUtil;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Paging;
import org.zkoss.zul.Window;

/**
 * The Class ListWindow.
 */
public class ListWindow extends Window implements AfterCompose {

	static final long serialVersionUID = 1L;
	
	/** The groups listbox. */
	private Listbox groupsListbox;
	
	/** The list pager. */
	private Paging listPager;
	
	/** The items per page. */
	private Intbox itemsPerPage;
	
	/** The Constant DEFAULT_PAGE_SIZE. */
	private static final Integer DEFAULT_PAGE_SIZE = 10;

	/* (non-Javadoc)
	 * @see org.zkoss.zk.ui.ext.AfterCompose#afterCompose()
	 */
	public void afterCompose() {
		Components.wireVariables(this, this);
		Components.addForwards(this, this);
		
		// The user is loaded by id through the entity manager, and the stored setting is read from
		// that loaded entity.
		User user = EntityManagerFacade.find(User.class, SessionUtil.getCurrentUser().getId());
		Integer storedPerPage = (Integer) user.getData("groupsPerPage");
		// All three controls get the same value, so the page-size field, pager and listbox stay in
		// step.
		if (storedPerPage != null) {
			this.itemsPerPage.setValue(storedPerPage);
			this.listPager.setPageSize(storedPerPage);
			this.groupsListbox.setPageSize(storedPerPage);
		} else {
			this.itemsPerPage.setValue(DEFAULT_PAGE_SIZE);
			this.listPager.setPageSize(DEFAULT_PAGE_SIZE);
			this.groupsListbox.setPageSize(DEFAULT_PAGE_SIZE);
		}
	}
}
