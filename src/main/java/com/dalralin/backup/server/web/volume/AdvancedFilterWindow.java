/*
 * Extends the basic volume filter window with optional soft and hard quota ranges. Each bound is a
 * number plus a unit chosen in a combobox. getListFilter takes the base filter, turns each bound
 * into bytes, and adds one DoubleFilter per enabled quota.
 */
package com.dalralin.backup.server.web.volume;

import com.dalralin.backup.server.web.converter.ByteUnit;
import com.dalralin.backup.server.web.filter.DoubleFilter;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Doublebox;

public class AdvancedFilterWindow extends BasicFilterWindow {

	static final long serialVersionUID = 1L;

	protected Checkbox softQuotaCheckbox;
	protected Doublebox softQuotaMinValue;
	protected Combobox softQuotaMinUnit;
	protected Doublebox softQuotaMaxValue;
	protected Combobox softQuotaMaxUnit;
	
	protected Checkbox hardQuotaCheckbox;
	protected Doublebox hardQuotaMinValue;
	protected Combobox hardQuotaMinUnit;
	protected Doublebox hardQuotaMaxValue;
	protected Combobox hardQuotaMaxUnit;

	/**
	 * Preselecting the first unit when the combobox renders means a typed bound has a unit even if
	 * the user never opens the list.
	 */
	public void onInitRenderLater$softQuotaMinUnit(Event evt) {
		softQuotaMinUnit.setSelectedIndex(0);
	}
	
	public void onInitRenderLater$softQuotaMaxUnit(Event evt) {
		softQuotaMaxUnit.setSelectedIndex(0);
	}
	
	public void onInitRenderLater$hardQuotaMinUnit(Event evt) {
		hardQuotaMinUnit.setSelectedIndex(0);
	}
	
	public void onInitRenderLater$hardQuotaMaxUnit(Event evt) {
		hardQuotaMaxUnit.setSelectedIndex(0);
	}
	
	/**
	 * The base criteria come first, and the quota filters are added to that same object.
	 */
	public VolumeListFilter getListFilter() {
		VolumeListFilter listFilter = super.getListFilter();
		
		if (softQuotaCheckbox.isChecked()) {
			Double minValue = softQuotaMinValue.getValue();
			if (minValue != null) {

				ByteUnit unit = (ByteUnit) softQuotaMinUnit.getSelectedItem()
						.getValue();
				// For example, 2 with a unit whose getNumberOfBytes is 1024 becomes 2048.0.
				minValue = (minValue * unit.getNumberOfBytes());
			}

			Double maxValue = softQuotaMaxValue.getValue();
			if (maxValue != null) {
				ByteUnit unit = (ByteUnit) softQuotaMaxUnit.getSelectedItem()
						.getValue();
				maxValue = (maxValue * unit.getNumberOfBytes());
			}

			// A checked box with both bounds empty adds no filter, and min is not checked against
			// max.
			if (minValue != null || maxValue != null) {
				DoubleFilter filter = new DoubleFilter();
				// A missing bound is left unset, so the range is open on that side.
				if (minValue != null) {
					filter.setMinValue(minValue);
				}

				if (maxValue != null) {
					filter.setMaxValue(maxValue);
				}

				filter.setAllowNull(false);
				listFilter.addPropertyFilter("softQuota", filter);
			}
		}
		
		// Same steps as the soft quota, stored under "hardQuota" and using the hard quota boxes.
		if (hardQuotaCheckbox.isChecked()) {
			Double minValue = hardQuotaMinValue.getValue();
			if (minValue != null) {
				ByteUnit unit = (ByteUnit) hardQuotaMinUnit.getSelectedItem()
						.getValue();
				minValue = (minValue * unit.getNumberOfBytes());
			}

			Double maxValue = hardQuotaMaxValue.getValue();
			if (maxValue != null) {
				ByteUnit unit = (ByteUnit) hardQuotaMaxUnit.getSelectedItem()
						.getValue();
				maxValue = (maxValue * unit.getNumberOfBytes());
			}

			if (minValue != null || maxValue != null) {
				DoubleFilter filter = new DoubleFilter();
				if (minValue != null) {
					filter.setMinValue(minValue);
				}

				if (maxValue != null) {
					filter.setMaxValue(maxValue);
				}

				filter.setAllowNull(false);
				listFilter.addPropertyFilter("hardQuota", filter);
			}
		}
		
		return listFilter;		
	}
}
