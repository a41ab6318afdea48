/*
 * Builds on the basic disk-safe filter dialog by adding criteria for compression type and level,
 * the backup-all-devices setting, recovery point and device counts, and size. getListFilter first
 * takes the filter from BasicFilterWindow and then adds one property filter for each section whose
 * enabling checkbox is ticked. Component fields are filled by the wiring done in the inherited
 * afterCompose, so getListFilter can only be used after composition.
 */
package com.dalralin.backup.server.web.disksafe;

import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.web.converter.ByteUnit;
import com.dalralin.backup.server.web.filter.ArrayListFilter;
import com.dalralin.backup.server.web.filter.BooleanFilter;
import com.dalralin.backup.server.web.filter.IntegerFilter;
import com.dalralin.backup.server.web.filter.LongFilter;

import java.util.ArrayList;

import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Longbox;

public class AdvancedFilterWindow extends BasicFilterWindow {

	static final long serialVersionUID = 1L;
	
	protected Checkbox compTypeCheckbox;
	protected Checkbox compTypeNone;
	protected Checkbox compTypeZlib;
	
	protected Checkbox compLevelCheckbox;
	protected Checkbox compLevelLow;
	protected Checkbox compLevelMedium;
	protected Checkbox compLevelHigh;
	
	protected Checkbox devicesTypeCheckbox;
	protected Checkbox backupAll;
	protected Checkbox chooseDevices;
	
	protected Checkbox rpCountCheckbox;
	protected Intbox rpCountMin;
	protected Intbox rpCountMax;
	
	protected Checkbox deviceCountCheckbox;
	protected Intbox deviceCountMin;
	protected Intbox deviceCountMax;
	
	protected Checkbox sizeCheckbox;
	protected Longbox sizeMin;
	protected Combobox sizeMinUnit;
	protected Longbox sizeMax;
	protected Combobox sizeMaxUnit;
	
	@Override
	public void afterCompose() {
		super.afterCompose();
	}
	
	@Override
	public DiskSafeListFilter getListFilter(){
		// The basic criteria come first, and each advanced section adds a filter to that same
		// DiskSafeListFilter, so one object carries both sets.
		DiskSafeListFilter listFilter = super.getListFilter();
		
		// The filter is added whenever this section is ticked, even when neither type box is
		// checked; in that case the list passed to the filter is empty.
		if(compTypeCheckbox.isChecked()){
			ArrayList<CompressionType> list = new ArrayList<CompressionType>();
			if(compTypeNone.isChecked()){
				list.add(CompressionType.NONE);
			}
			
			if(compTypeZlib.isChecked()){
				list.add(CompressionType.ZLIB);
			}
			ArrayListFilter filter = new ArrayListFilter();
			filter.setValue(list);			
			listFilter.addPropertyFilter("compressionType", filter);
		}
		
		if(compLevelCheckbox.isChecked()){
			// Low, medium and high map to the stored levels 1, 3 and 5, so ticking low and high
			// gives the list [1, 5].
			ArrayList<Integer> list = new ArrayList<Integer>();
			if(compLevelLow.isChecked()){
				list.add(1);
			}
			
			if(compLevelMedium.isChecked()){
				list.add(3);
			}
			
			if(compLevelHigh.isChecked()){
				list.add(5);
			}
			ArrayListFilter filter = new ArrayListFilter();
			filter.setValue(list);			
			listFilter.addPropertyFilter("compressionLevel", filter);
		}
		
		if(devicesTypeCheckbox.isChecked()){
			BooleanFilter filter = new BooleanFilter();
			// chooseDevices allows the false value and backupAll allows true; setAllowNull(true)
			// is set whatever the two boxes say.
			filter.setAllowFalse(chooseDevices.isChecked());
			filter.setAllowTrue(backupAll.isChecked());
			filter.setAllowNull(true);
			listFilter.addPropertyFilter("backupAllDevices", filter);
		}
		
		if(rpCountCheckbox.isChecked()){
			IntegerFilter filter = new IntegerFilter();
			// An empty Intbox returns null, which is handed to the filter unchanged as that bound.
			filter.setMinValue(rpCountMin.getValue());
			filter.setMaxValue(rpCountMax.getValue());
			filter.setAllowNull(true);
			listFilter.addPropertyFilter("recoveryPointCount", filter);
		}
		
		if(deviceCountCheckbox.isChecked()){
			IntegerFilter filter = new IntegerFilter();
			filter.setMinValue(deviceCountMin.getValue());
			filter.setMaxValue(deviceCountMax.getValue());
			filter.setAllowNull(true);
			listFilter.addPropertyFilter("deviceCount", filter);
		}
		
		if(sizeCheckbox.isChecked()){
			LongFilter filter = new LongFilter();
			filter.setAllowNull(true);
			// Each bound is converted to bytes using its own unit combobox, and an empty bound is
			// never set. For example, 2 with a unit whose getNumberOfBytes is 1024 becomes 2048.
			Long min = sizeMin.getValue();
			if(min != null){
				ByteUnit minUnit = ByteUnit.fromLabel(sizeMinUnit.getSelectedItem().getValue().toString());
				min = min * minUnit.getNumberOfBytes().longValue();
				filter.setMinValue(min);
			}
			Long max = sizeMax.getValue();
			if(max != null){
				ByteUnit maxUnit = ByteUnit.fromLabel(sizeMaxUnit.getSelectedItem().getValue().toString());
				max = max * maxUnit.getNumberOfBytes().longValue();
				filter.setMaxValue(max);
			}
			
			listFilter.addPropertyFilter("size", filter);
		}
		return listFilter;
	}
}
