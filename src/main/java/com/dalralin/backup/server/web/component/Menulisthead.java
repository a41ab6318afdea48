/*
 * List head that can give its columns a context menu with ascending and descending sort, plus,
 * when columnshide is on, checkable items that show or hide columns. The menupopup setting is
 * "none", "auto" or a popup id. In "auto" mode, child changes, page attachment and setting changes
 * post onInitLater, which builds a new popup at most once per execution and pushes its id to the
 * client. The owning listbox uuid, the columnshide flag and the popup id go out as z.* attributes.
 */
package com.dalralin.backup.server.web.component;

import java.util.Iterator;

import org.zkoss.lang.Objects;
import org.zkoss.mesg.Messages;
import org.zkoss.xml.HTMLs;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Menuseparator;
import org.zkoss.zul.mesg.MZul;

public class Menulisthead extends Listhead {
	static final long serialVersionUID = 1L;

	private String _mpop = "none";

	/**
	 * The popup built in "auto" mode is transient, so it is not serialized with the head.
	 */
	private transient Menupopup _menupopup;
	private boolean _columnshide = true;

	/**
	 * A real change schedules a menu rebuild and notifies the client.
	 */
	public void setColumnshide(boolean columnshide) {
		if (_columnshide != columnshide) {
			_columnshide = columnshide;
			postOnInitLater();
			smartUpdate("z.columnshide", _columnshide);
		}
	}

	public boolean isColumnshide() {
		return _columnshide;
	}

	/**
	 * Refers to an existing popup by a uuid reference, or clears the setting with null.
	 */
	public void setPopup(Menupopup mpop) {
		setPopup(mpop != null ? "uuid(" + mpop.getUuid() + ")" : null);
	}

	public void setPopupApi(org.zkoss.zul.api.Menupopup mpopApi) {
		setPopup((Menupopup) mpopApi);
	}

	public String getMenupopup() {
		return _mpop;
	}

	/**
	 * A real change re-renders the whole head and, in "auto" mode, schedules the rebuild.
	 */
	public void setMenupopup(String mpop) {
		if (!Objects.equals(_mpop, mpop)) {
			_mpop = mpop;
			invalidate();
			postOnInitLater();
		}
	}

	/**
	 * Maps "none" to "zk_n_a" and "auto" to the built popup's id, and passes any other value
	 * through.
	 */
	private String getMpopId() {
		String mpop = getMenupopup();
		if ("none".equals(mpop)) {
			return "zk_n_a";
		}
		if ("auto".equals(mpop)) {
			return _menupopup.getId();
		}
		return mpop;
	}

	@Override
	public String getOuterAttrs() {
		final StringBuffer sb = new StringBuffer(80).append(
				super.getOuterAttrs());
		org.zkoss.zul.Listbox listbox = getListbox();
		if (listbox != null) {
			HTMLs.appendAttribute(sb, "z.rid", listbox.getUuid());
		}
		if (_columnshide) {
			HTMLs.appendAttribute(sb, "z.columnshide", _columnshide);
		}
		if (_mpop != null) {
			HTMLs.appendAttribute(sb, "z.mpop", getMpopId());

		}

		return sb.toString();
	}

	/**
	 * Adds a child to the head.
	 * 
	 * @exception UiException
	 *            if the child is not a Listheader.
	 */
	public boolean insertBefore(Component child, Component insertBefore) {
		if (!(child instanceof Listheader)) {
			throw new UiException("Unsupported child for listhead: " + child);
		}
		return super.insertBefore(child, insertBefore);
	}

	public void onChildAdded(Component child) {
		super.onChildAdded(child);
		postOnInitLater();
	}

	public void onChildRemoved(Component child) {
		super.onChildRemoved(child);
		postOnInitLater();
	}

	public void onPageAttached(Page newpage, Page oldpage) {
		super.onPageAttached(newpage, oldpage);
		postOnInitLater();
	}

	public void onInitLater(Event event) {
		if (getPage() != null) {
			Execution exe = Executions.getCurrent();
			final String uuid = getUuid();
			// The execution attribute keyed by this uuid makes repeated posts in one request
			// rebuild only once. The previous popup is detached before it is replaced.
			if (exe.getAttribute("_zk_columns_menupopup_" + uuid) == null) {
				if (_menupopup != null) {
					_menupopup.detach();
				}
				_menupopup = new Listheadmenupopup(this);
				smartUpdate("z.mpop", _menupopup.getId());
				exe.setAttribute("_zk_columns_menupopup_" + uuid,
						Boolean.TRUE);
			}
		}
	}

	void postOnInitLater() {
		// Posts only when the head is attached and in "auto" mode; the work happens in
		// onInitLater.
		if ((getPage() != null) && ("auto".equals(getMenupopup()))) {
			Events.postEvent(-20010, "onInitLater", this, null);
		}
	}

	/**
	 * Popup tied to one head and placed on its page. It remembers which header opened it, so the
	 * sort items act on that header.
	 */
	private final class Listheadmenupopup extends Menupopup {

		private transient Component _ref;

		private Listheadmenupopup(final Menulisthead listhead) {
			init(listhead);
		}

		private void init(final Menulisthead listhead) {
			setPage(listhead.getPage());

			addEventListener(Events.ON_OPEN, new EventListener() {
				public void onEvent(Event event) throws Exception {
					// Records the opening header, and the sort clicks ignore it unless it is a
					// Listheader.
					_ref = ((OpenEvent) event).getReference();
				}
			});
			Menuitem asc = new Menuitem(Messages.get(MZul.GRID_ASC));
			asc.setSclass(listhead.getZclass() + "-menu-asc");
			asc.addEventListener(Events.ON_CLICK, new EventListener() {
				public void onEvent(Event event) throws Exception {
					if (_ref instanceof Listheader) {
						((Listheader) _ref).sort(true);
					}
				}
			});
			asc.setParent(this);
			Menuitem des = new Menuitem(Messages.get(MZul.GRID_DESC));
			des.setSclass(listhead.getZclass() + "-menu-dsc");
			des.addEventListener(Events.ON_CLICK, new EventListener() {
				public void onEvent(Event event) throws Exception {
					if (_ref instanceof Listheader) {
						((Listheader) _ref).sort(false);
					}
				}
			});
			des.setParent(this);

			// Column items follow a separator. A Menulistheader is listed only when isShowinmenu
			// is true, and other headers always are.
			if (listhead._columnshide) {
				Menuseparator sep = new Menuseparator();
				sep.setParent(this);
				Iterator it = listhead.getChildren().iterator();
				while (it.hasNext()) {
					Listheader listheader = (Listheader) it.next();
					if ((!(listheader instanceof Menulistheader))
							|| (((Menulistheader) listheader).isShowinmenu())) {
						appendChild(createMenuitem(listheader));
					}
				}
			}
		}

		private Menuitem createMenuitem(final Listheader header) {
			final Menuitem item = new Menuitem(header.getLabel());
			item.setAutocheck(true);
			item.setCheckmark(true);
			item.setChecked(header.isVisible());
			// With autocheck, the click has already toggled the item. If no checked item remains,
			// it is rechecked, so unchecking the last visible column leaves that column visible.
			item.addEventListener(Events.ON_CLICK, new EventListener() {
				public void onEvent(Event event) throws Exception {
					Menupopup pop = (Menupopup) item.getParent();
					int checked = 0;
					Iterator it = pop.getChildren().iterator();
					while (it.hasNext()) {
						Object obj = it.next();
						if ((obj instanceof Menuitem)
								&& (((Menuitem) obj).isChecked())) {
							checked++;
						}
					}
					if (checked == 0) {
						item.setChecked(true);
					}
					header.setVisible(item.isChecked());
				}
			});
			return item;
		}

		public String getOuterAttrs() {
			return super.getOuterAttrs() + " z.autocreate=\"true\"";
		}

		/**
		 * The clone drops the remembered header, so it never sorts the original's header.
		 */
		public Object clone() {
			Listheadmenupopup clone = (Listheadmenupopup) super.clone();
			clone._ref = null;
			return clone;
		}
	}
}
