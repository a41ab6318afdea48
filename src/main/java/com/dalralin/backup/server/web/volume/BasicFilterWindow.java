/*
 * Builds a volume list filter from up to three optional text criteria: name, description and path.
 * Each is switched on by its checkbox, and a combobox picks the match type. afterCompose wires the
 * child boxes to the fields by id. It must run before getListFilter, or those fields stay null.
 */
package com.dalralin.backup.server.web.volume;

import com.dalralin.backup.server.web.filter.StringFilter;
import com.dalralin.backup.server.web.filter.StringFilterType;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.WrongValuesException;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

public class BasicFilterWindow extends Window implements AfterCompose{

	static final long serialVersionUID = 1L;

	protected Checkbox nameCheckbox;
	protected Combobox nameType;
	protected Textbox name;
	
	protected Checkbox descCheckbox;
	protected Combobox descType;
	protected Textbox description;
	
	protected Checkbox pathCheckbox;
	protected Combobox pathType;
	protected Textbox path;
	
	@Override
	public void afterCompose() {
		// Wiring binds each protected field to the child with the same id, so renaming a field or
		// a child id breaks the link.
		Components.wireVariables(this, this);
		Components.addForwards(this, this);
	}
	
	public void validate() throws WrongValuesException{
		
	}
	
	/**
	 * Each checked criterion adds one StringFilter keyed by a volume property. The path box maps
	 * to "volumePath", not "path".
	 */
	public VolumeListFilter getListFilter() {
		VolumeListFilter filter = new VolumeListFilter();
		if (nameCheckbox.isChecked()) {
			StringFilter nameFilter = new StringFilter();
			// A checked criterion needs a selected match type, since getSelectedItem is
			// dereferenced directly.
			StringFilterType type = (StringFilterType) nameType
					.getSelectedItem().getValue();
			nameFilter.setFilterType(type);
			// Surrounding spaces are trimmed, so "  home " filters on "home".
			nameFilter.setValue(name.getValue().trim());
			filter.addPropertyFilter("name", nameFilter);
		}

		if (descCheckbox.isChecked()) {
			StringFilter descFilter = new StringFilter();
			StringFilterType type = (StringFilterType) descType
					.getSelectedItem().getValue();
			descFilter.setFilterType(type);
			descFilter.setValue(description.getValue().trim());
			filter.addPropertyFilter("description", descFilter);
		}
		if (pathCheckbox.isChecked()) {
			StringFilter pathFilter = new StringFilter();
			StringFilterType type = (StringFilterType) pathType.getSelectedItem()
					.getValue();
			pathFilter.setFilterType(type);
			pathFilter.setValue(path.getValue().trim());
			filter.addPropertyFilter("volumePath", pathFilter);
		}
		
		return filter;
	}
	
}
