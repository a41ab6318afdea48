/*
 * A ZK list header that adds grouping and extra client-side flags to column sorting. The sort,
 * group and ungroup methods first reject a request for the direction the column already has, then
 * pick this column's ascending or descending comparator. They either hand the work to the listbox
 * model or reorder the Listitem children directly. On success, fixDirection marks this header with
 * the new direction and resets every other header to natural. Each boolean flag is rendered by
 * getOuterAttrs and pushed to the client with smartUpdate when it changes.
 */
package com.dalralin.backup.server.web.component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.zkoss.mesg.Messages;
import org.zkoss.xml.HTMLs;
import org.zkoss.zk.scripting.Namespaces;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListModelExt;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listgroup;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.ListitemComparator;
import org.zkoss.zul.api.Listitem;
import org.zkoss.zul.mesg.MZul;

public class Menulistheader extends Listheader
{
	static final long serialVersionUID = 1L;
	
	/**
	 * Passed with _ignorecase into the ListitemComparator that the item-reordering paths build;
	 * the model paths use the configured comparators instead.
	 */
	private boolean _byvalue = false;    
	private boolean _ignorecase = false;
	
	/**
	 * There is no setter: only a successful group() sets this true and only a successful ungroup()
	 * sets it false.
	 */
	private boolean _group = false;
	
	private boolean _showlabel = true;
	private boolean _showmenu = true;
	private boolean _showinmenu = true;
	

	
	public boolean isByvalue() 
	{
		return this._byvalue;
	}
	
	public void setByvalue(boolean byvalue)
    {
    	// smartUpdate is sent only on an actual change, so setting the same value again sends
    	// nothing to the client; the other setters follow the same pattern.
    	if(this._byvalue != byvalue) {
    		this._byvalue = byvalue;
    		smartUpdate("z.byvalue", this._byvalue);
    	}
    }
	
	public boolean isIgnorecase()
    {
    	return this._ignorecase;
    }
	
	public void setIgnorecase(boolean ignorecase)
    {
    	if(this._ignorecase != ignorecase) {
    		this._ignorecase = ignorecase;
    		smartUpdate("z.ignorecase", this._ignorecase);
    	}
    }
	
	public boolean isShowlabel()
    {
    	return this._showlabel;
    }
	
	public void setShowlabel(boolean showlabel)
    {
    	if(this._showlabel != showlabel) {
    		this._showlabel = showlabel;
    		smartUpdate("z.showlabel", this._showlabel);
    	}
    }	
	
	public boolean isGroup()
	{
		return this._group;
	}
	
	public boolean isShowmenu()
    {
    	return this._showmenu;
    }
	
	public void setShowmenu(boolean showmenu)
    {
    	if(this._showmenu != showmenu) {
    		this._showmenu = showmenu;
    		smartUpdate("z.showmenu", showmenu);
    	}
    }
	
	public boolean isShowinmenu()
    {
    	return this._showinmenu;
    }
	
	public void setShowinmenu(boolean showinmenu)
    {
    	if(this._showinmenu != showinmenu) {
    		this._showinmenu = showinmenu;
    		smartUpdate("z.showinmenu", showinmenu);
    	}
    }
	
    /**
     * Adds z.rid with the owning listbox's uuid when attached, then each flag only when it is
     * true; a false flag is left out rather than written as false.
     */
    public String getOuterAttrs()
    {
        StringBuffer sb = new StringBuffer(80).append(super.getOuterAttrs());
        
        org.zkoss.zul.Listbox lb = getListbox();
        if (lb != null)
            HTMLs.appendAttribute(sb, "z.rid", lb.getUuid());
        if (this._byvalue != false)
            HTMLs.appendAttribute(sb, "z.byvalue", this._byvalue);
        
        if (this._ignorecase != false)
            HTMLs.appendAttribute(sb, "z.ignorecase", this._ignorecase);
        
        if (this._showlabel != false)
            HTMLs.appendAttribute(sb, "z.showlabel", this._showlabel);
        
        if (this._group != false)
            HTMLs.appendAttribute(sb, "z.group", this._group);
                    
        if (this._showmenu != false)
            HTMLs.appendAttribute(sb, "z.showmenu", this._showmenu);
        
        if (this._showinmenu != false)
            HTMLs.appendAttribute(sb, "z.showinmenu", this._showinmenu);
        
        return sb.toString();
    }
    
    
	/**
	 * Returns false and changes nothing when the column already has the requested direction, when
	 * no comparator is set for that direction, or when there is no listbox or it has no items.
	 */
	public boolean sort(boolean ascending) {
		final String dir = getSortDirection();
		if (ascending) {
			if ("ascending".equals(dir)) return false;
		} else {
			if ("descending".equals(dir)) return false;
		}

		final Comparator cmpr = ascending ? getSortAscending(): getSortDescending();
		
		if (cmpr == null) return false;

		final org.zkoss.zul.Listbox listbox = getListbox();
		List items = listbox != null ? listbox.getItems() : null; 
		if (listbox != null && items != null && !items.isEmpty()) {
			Namespaces.beforeInterpret(this);
			try {
				final ListModel model = listbox.getModel();
				// In paging mold the active page is captured here and restored after the reorder,
				// so the user stays on the same page number.
				boolean isPagingMold = listbox.getMold().equals("paging");
				int activePg = 0;
				if(isPagingMold){
					activePg = listbox.getPaginal().getActivePage();
				}
				if (model != null) {
					// The grouped model also gets this column's position among the listhead's
					// children so it knows which column to sort.
					if (model instanceof GroupsListModel) {
						((GroupsListModel)model).sort(
							cmpr, ascending, listbox.getListhead().getChildren().indexOf(this));
					} else if (model instanceof ListModelExt) {
						((ListModelExt)model).sort(cmpr, ascending);
					} else {
						// A model that is neither grouped nor a ListModelExt cannot be sorted and
						// raises UiException.
						throw new UiException("ListModelExt must be implemented in "+model.getClass());
					}
				} else {
					// Without a model the items are reordered in place, using a comparator built
					// from this header, the direction and the two flags rather than cmpr.
					sort0(listbox, new ListitemComparator
							(this, ascending, _ignorecase, _byvalue));
				}
				if(isPagingMold){
					listbox.getPaginal().setActivePage(activePg);
				}
			} finally {
				// Runs in finally so it always pairs with beforeInterpret, even when a model sort
				// throws.
				Namespaces.afterInterpret();
			}
			fixDirection(listbox, ascending);
			return true;
		}
		return false;
	}

    public boolean ungroup(boolean ascending)
    {
    	// While the column is grouped its direction counts as natural, so ungroup is never refused
    	// as already sorted.
    	final String dir = _group ? "natural" : getSortDirection();
        if (ascending) {
            if ("ascending".equals(dir)) return false;
        } else {
            if ("descending".equals(dir)) return false;
        }

        final Comparator cmpr = ascending ? getSortAscending(): getSortDescending();
        if (cmpr == null) return false;
            
        final org.zkoss.zul.Listbox listbox = getListbox();
        if (listbox == null) return false;
        
        Namespaces.beforeInterpret(this);
        try {
            int index = listbox.getListhead().getChildren().indexOf(this);
            
            final ListModel model = listbox.getModel();
            if(model != null)
            {
           	 	// Unlike sort, only a GroupsListModel is accepted here; a plain ListModelExt
           	 	// raises UiException.
           	 	if (model instanceof GroupsListModel)
           	 		((GroupsListModel)model).sort(cmpr, ascending, index);
           	 	else
           	 		throw new UiException("GroupsModel must be implemented in " + model.getClass().getName());     	 	
            }
            else
            {
	           	List<Listitem> items = listbox.getItems(); 
	   			if (items == null) return false;
	   			
	   			//detach all groups first
	   			if (listbox.getGroupCount() > 0) {
	   				// The groups are copied first so the loop does not walk the listbox's own
	   				// group list while detach changes it.
	   				final List<Listgroup> groups = new ArrayList<Listgroup>(listbox.getGroups());
	   				for (Listgroup group : groups)
	   					group.detach();
	   			}
	   			
	   			final Comparator cmprx = new ListitemComparator(this, ascending, _ignorecase, _byvalue);
	   			//clone to allow further operations
	   			final List children = new LinkedList(listbox.getItems());
	   			//clear for later use
	   			listbox.getItems().clear();
	   			
	   			//sort
	   			Collections.sort(children, cmprx);
	   			
	   			//process items
	   			Listitem previous = null;
	   			// Re-adds every sorted item with no group headers, giving a flat list in
	   			// comparator order.
	   			for (final Iterator it= children.iterator(); it.hasNext();) {
	   				Listitem item = (Listitem) it.next();
	   				
	   				//detach item and prepare for later use
	   				it.remove();
	   				
	   				//add
	   				listbox.getItems().add(item);
	   				
	   				previous = item;
	   			}
	   			
	   			//sort once again
	   			sort0(listbox, cmprx);
            
            }
        } finally {
            Namespaces.afterInterpret();
        }
        // The direction and _group change only on success; each early return above leaves both
        // untouched.
        fixDirection(listbox, ascending);
        _group = false;
        
        return true;
    }
    
    public boolean group(boolean ascending)
    {
		final String dir = getSortDirection();
        if (ascending) {
            if ("ascending".equals(dir)) return false;
        } else {
            if ("descending".equals(dir)) return false;
        }

        final Comparator cmpr = ascending ? getSortAscending(): getSortDescending();
        if (cmpr == null) 
            return false;
            
        final org.zkoss.zul.Listbox listbox = getListbox();
        if (listbox == null) return false;
        
        Namespaces.beforeInterpret(this);
        try {
            int index = listbox.getListhead().getChildren().indexOf(this);
            
            final ListModel model = listbox.getModel();
            if(model != null)
            {
           	 	if (model instanceof GroupsListModel)
           	 		((GroupsListModel)model).group(cmpr, ascending, index);
           	 	else
           	 		throw new UiException("GroupsModel must be implemented in " + model.getClass().getName());     	 	
            }
            else
            {
	           	List<Listitem> items = listbox.getItems(); 
	   			if (items == null) return false;
	   			
	   			//detach all groups first
	   			if (listbox.getGroupCount() > 0) {
	   				final List<Listgroup> groups = new ArrayList<Listgroup>(listbox.getGroups());
	   				for (Listgroup group : groups)
	   					group.detach();
	   			}
	   			
	   			final Comparator cmprx = new ListitemComparator(this, ascending, _ignorecase, _byvalue);
	   			//clone to allow further operations
	   			final List children = new LinkedList(listbox.getItems());
	   			//clear for later use
	   			listbox.getItems().clear();
	   			
	   			//sort
	   			Collections.sort(children, cmprx);
	   			
	   			//process items
	   			Listitem previous = null;
	   			for (final Iterator it= children.iterator(); it.hasNext();) {
	   				Listitem item = (Listitem) it.next();
	   				
	   				//detach item and prepare for later use
	   				it.remove();
	   				
	   				//add group
	   				if (previous == null || cmprx.compare(previous, item) != 0) {
	   					final List cells = item.getChildren();
	   					if (cells.size() < index)
	   						throw new IndexOutOfBoundsException("Index: " + index + " but size: " + cells.size());
	   					Component cell = (Component)cells.get(index);
	   					Listgroup group = null;
	   					// The group label comes from the Listcell's label, else from the value of
	   					// a Label that is the cell's first child, else from the localized "other"
	   					// message.
	   					if (cell instanceof Listcell) {
	   						String val = ((Listcell)cell).getLabel();
	   						group = new Listgroup(val);
	   					} else {
	   						Component cc = cell.getFirstChild();
	   						if (cc instanceof Label) {
	   							String val = ((Label)cc).getValue();
	   							group = new Listgroup(val);
	   						} else {
	   							group = new Listgroup(Messages.get(MZul.GRID_OTHER));
	   						}
	   					}
	   					listbox.getItems().add(group);
	   				}
	   				//add
	   				listbox.getItems().add(item);
	   				
	   				previous = item;
	   			}
	   			
	   			//sort once again
	   			sort0(listbox, cmprx);
            
            }
        } finally {
            Namespaces.afterInterpret();
        }
        fixDirection(listbox, ascending);
        _group = true;
        
        return true;
    }
    
    
	/**
	 * With groups present, each group's members are sorted within their own range, from the
	 * group's index plus one up to that plus its item count, so they stay under their header. For
	 * example, a group at index 0 with 2 items sorts positions 1 to 3 exclusive. Otherwise the
	 * whole item list is sorted.
	 */
	private static void sort0(org.zkoss.zul.Listbox listbox, Comparator cmpr) {
		if (listbox.hasGroup()) { //Sort groups individually to keep members together
			for (final Iterator it = listbox.getGroups().iterator(); it.hasNext();) {
				final Listgroup g = (Listgroup)it.next();
				int index = g.getIndex() + 1;
				Components.sort(listbox.getItems(), index, index + g.getItemCount(), cmpr);
			}
		} else {
			Components.sort(listbox.getItems(), cmpr);
		}
	}
	
    private void fixDirection(org.zkoss.zul.Listbox listbox, boolean ascending) {
        //fix sort direction
		for (final Iterator it = listbox.getListhead().getChildren().iterator();
		it.hasNext();) {
			// Every child of the listhead is cast to Menulistheader, so a header of another type
			// there raises ClassCastException.
			final Menulistheader hd = (Menulistheader)it.next();
			hd.setSortDirection(hd != this ? "natural":
				ascending ? "ascending": "descending");
		}
	}

	
}
