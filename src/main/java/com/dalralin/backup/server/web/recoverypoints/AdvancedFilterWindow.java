/*
 * Extends the basic recovery point filter dialog with three optional criteria taken from recovery
 * point memberships: member state, backup type and device content type. getListFilter first gets
 * the basic filter from the superclass. Then, for each section whose outer checkbox is checked, it
 * gathers the ticked enum values into a list and attaches them as a SublistArrayListFilter on the
 * memberships collection, with each section matching a different membership property. The checkbox
 * fields are filled by the component wiring in the superclass's afterCompose, so they cannot be
 * read before it runs.
 */
package com.dalralin.backup.server.web.recoverypoints;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.web.filter.SublistArrayListFilter;

import java.util.ArrayList;

import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Checkbox;

public class AdvancedFilterWindow extends BasicFilterWindow implements AfterCompose
{
	static final long serialVersionUID = 1L;

	//State
	protected Checkbox deviceStateCheckbox;
	protected Checkbox incomplete;
	protected Checkbox complete;
	protected Checkbox error;
	protected Checkbox deviceDeleted;
	protected Checkbox deviceDeleting;
	
	//Replication Methods
	protected Checkbox replicaMethodCheckbox;
	protected Checkbox initialReplica;
	protected Checkbox cdpReplication;
	protected Checkbox fullBlockScan;
	
	//ContentTypes
	protected Checkbox contentTypeCheckbox;
	protected Checkbox unknown;
	protected Checkbox ext3;
	protected Checkbox reiserfs;
	protected Checkbox ntfs;
	
	/**
	 * Adds nothing, but delegating keeps the superclass's variable wiring and event forwarding,
	 * which also fills this class's checkbox fields.
	 */
	@Override
	public void afterCompose() {
		super.afterCompose();
	}
	
	@Override
	public RecoveryPointListFilter getListFilter()
	{
		RecoveryPointListFilter listFilter = super.getListFilter();
		// Every section follows the same pattern. An unchecked outer checkbox adds nothing, while
		// a checked one with no inner box ticked still attaches an empty value list.
		if(deviceStateCheckbox.isChecked()) {
			ArrayList<RecoveryPointMembership.MemberState> states = new ArrayList<RecoveryPointMembership.MemberState>();
			if(incomplete.isChecked()) {
				states.add(RecoveryPointMembership.MemberState.INCOMPLETE);
			}
			if(complete.isChecked()) {
				states.add(RecoveryPointMembership.MemberState.COMPLETE);
			}
			if(error.isChecked()) {
				states.add(RecoveryPointMembership.MemberState.ERROR);
			}
			if(deviceDeleted.isChecked()) {
				states.add(RecoveryPointMembership.MemberState.DELETED);
			}
			if(deviceDeleting.isChecked()) {
				states.add(RecoveryPointMembership.MemberState.DELETING);
			}
			SublistArrayListFilter filter = new SublistArrayListFilter();
			filter.setPropertyName("state");
			filter.setPropertyValues(states);
			listFilter.addPropertyFilter("recoveryPoint.recoveryPointMemberships", filter);
		}	
		if(replicaMethodCheckbox.isChecked()) {
			ArrayList<RecoveryPointMembership.BackupType> types = new ArrayList<RecoveryPointMembership.BackupType>();
			if(initialReplica.isChecked()) {
				types.add(RecoveryPointMembership.BackupType.SEED);
			}
			if(cdpReplication.isChecked()) {
				types.add(RecoveryPointMembership.BackupType.CHANGE_TRACKING);
			}
			if(fullBlockScan.isChecked()) {
				types.add(RecoveryPointMembership.BackupType.CHECKSUM);
			}
			SublistArrayListFilter filter = new SublistArrayListFilter();
			filter.setPropertyName("backupType");
			filter.setPropertyValues(types);
			listFilter.addPropertyFilter("recoveryPoint.recoveryPointMemberships", filter);
		}
		if(contentTypeCheckbox.isChecked()) {
			ArrayList<Device.ContentType> types = new ArrayList<Device.ContentType>();
			if(unknown.isChecked()) {
				types.add(Device.ContentType.UNKNOWN);
			}
			if(ext3.isChecked()) {
				types.add(Device.ContentType.EXT3);
			}
			if(reiserfs.isChecked()) {
				types.add(Device.ContentType.REISERFS);
			}
			if(ntfs.isChecked()) {
				types.add(Device.ContentType.NTFS);
			}
			
			SublistArrayListFilter filter = new SublistArrayListFilter();
			// Unlike the other two sections, this property is a path through the membership's
			// device, so the match is on the device's content type rather than on a field of the
			// membership itself.
			filter.setPropertyName("device.contentType");
			filter.setPropertyValues(types);
			listFilter.addPropertyFilter("recoveryPoint.recoveryPointMemberships", filter);
		}
		
		return listFilter;
	}
}
