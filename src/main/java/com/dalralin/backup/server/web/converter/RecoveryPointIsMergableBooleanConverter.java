/*
 * Decides whether a recovery point may be merged by combining a disk safe lookup with a state
 * check. The disk safe named by the row's pointer is borrowed from the DiskSafeManager singleton
 * and its latest recovery point is compared by id. The disk safe is then handed back. Only after
 * that does the point's own state decide the answer.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint.RecoveryPointState;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.web.recoverypoints.Controller.RecoveryPointInfo;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class RecoveryPointIsMergableBooleanConverter implements TypeConverter {

	@Override
	public Object coerceToBean(Object val, Component comp) {
		return null;
	}

	@Override
	public Object coerceToUi(Object value, Component comp) {
		if(value instanceof RecoveryPointInfo){
			RecoveryPointInfo rpi = (RecoveryPointInfo)value;
			RecoveryPoint rp = rpi.getRecoveryPoint();
			DiskSafePointer pointer = rpi.getDiskSafePointer();
			DiskSafeMetaData dsmd = null;
			// Opening and returning must pair: the finally block gives the metadata back on every
			// path, the early false return included.
			try{
				dsmd = DiskSafeManager.getInstance().openDiskSafe(pointer.getDiskSafeFile());
				RecoveryPoint newest = dsmd.getLatestRecoveryPoint();
				// A disk safe with no recovery points skips the id check and falls through to the
				// state test.
				if(newest != null){
					if(newest.getId().equals(rp.getId())){
						//Can't merge the most recent recovery point
						return false;
					}
				}
			}catch(MetaDataException e){
				throw new RuntimeException("Could not load disk safe",e);
			}finally{
				if(dsmd!=null){
					DiskSafeManager.getInstance().returnDiskSafe(pointer.getDiskSafeFile(), dsmd);
				}
			}

			RecoveryPointState state = rp.getState();
			// For example, a BACKUP_INTERRUPTED point that is not the newest returns true, while
			// BACKINGUP, LOCKED or DELETED return false.
			return ((state == RecoveryPointState.DELETE_INTERRUPTED)||(state == RecoveryPointState.BACKUP_INTERRUPTED)||(state == RecoveryPointState.AVAILABLE));
		}else{
			throw new IllegalArgumentException("object:" + value + " of type:" + value.getClass().getName() + "; expected type: " + RecoveryPointInfo.class.getName());
		}
	}
}
