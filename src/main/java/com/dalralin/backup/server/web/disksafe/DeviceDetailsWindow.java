/*
 * Fills a device detail window from one Device. setDevice first hands the device to the
 * superclass, then writes general info, disk info only for DISK devices, file system properties
 * unless the content is MBR or GPT, and synch details unless the device is a
 * Controller.LiveDevice. Sections that do not apply are detached or hidden. afterCompose wires the
 * fields by name and must run before setDevice.
 */
package com.dalralin.backup.server.web.disksafe;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.web.component.ImageLabel;
import com.dalralin.backup.server.web.converter.ByteSizeFormatter;
import com.dalralin.backup.server.web.converter.LongDateConverter;
import com.dalralin.backup.server.web.converter.RecoveryPointTypeConverter;
import com.dalralin.backup.server.web.converter.RecoveryPointTypeImageURLConverter;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zul.Groupbox;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;
import org.zkoss.zul.Space;

public class DeviceDetailsWindow extends SelectedDeviceWindow implements AfterCompose {

	static final long serialVersionUID = 1L;

	// General Info
	private Label contentID;
	private Label contentType;
	private Label devicePath;
	private Label size;
	// Disk Info
	private Label numSectors;
	private Label sectorSize;
	private Label serialNumber;
	// File System Properties
	private Label blockSize;
	private Label numBlocks;
	private Label allocatedBlocks;
	private Label mountPoints;
	// DiskSafe Synch Details
	private Image initialReplicaCompleted;
	private Image initialReplicaNotCompleted;
	private Label lastCompletedSynch;
	private Space lastCompletedSynchSpace;
	private ImageLabel lastSynchType;
	private Space lastSynchTypeSpace;

	private Groupbox diskInfoFieldset;
	private Groupbox fsPropsFieldset;
	private Groupbox synchDetailsGroupbox;

	private static final String MNT_POINT_LIST_DELIM = ", ";

	/**
	 * Orders mount points by length, longest first; "/boot" (5) sorts before "/" (1), and equal
	 * lengths compare as 0, so the stable sort keeps their order.
	 */
	private static final Comparator<String> MNT_POINT_LEN_COMPARATOR = new Comparator<String>() {
		@Override
		public int compare(String o1, String o2) {
			// Comparing o2 against o1 reverses the natural order, giving descending lengths.
			return new Integer(o2.length()).compareTo(o1.length());
		}
	};

	public void afterCompose() {
		Components.wireVariables(this, this);
		Components.addForwards(this, this);
	}

	@Override
	public void setDevice(Device device) {
		// The superclass receives the device before any label is written.
		super.setDevice(device);

		contentID.setValue(device.getUniqueID());
		contentType.setValue(device.getContentType().toString());
		devicePath.setValue(device.getLastDevicePath());
		size.setValue(ByteSizeFormatter.getFriendlyString(device.getLastDeviceSize()));
		if (device.getDeviceType() == Device.DeviceType.DISK) {
			// A DISK device without last disk info keeps its disk groupbox but leaves the labels
			// unset.
			if (device.hasLastDiskInfo()) {
				numSectors.setValue(device.getLastDiskInfo().getNumberOfSectors().toString());
				sectorSize.setValue(ByteSizeFormatter.getFriendlyString(device.getLastDiskInfo().getSectorSize()));
				serialNumber.setValue(device.getLastDiskInfo().getSerialNumber());
			}
		} else {
			// detach removes the groupbox from the page rather than only hiding it.
			diskInfoFieldset.detach();
		}
		// MBR and GPT content has no file system section; every other content type needs
		// getLastFileSystemProperties to return a value.
		if (device.getContentType() == Device.ContentType.MBR || device.getContentType() == Device.ContentType.GPT) {
			fsPropsFieldset.detach();
		} else {
			blockSize.setValue(ByteSizeFormatter.getFriendlyString(device.getLastFileSystemProperties().getBlockSize()));
			numBlocks.setValue(device.getLastFileSystemProperties().getNumberOfBlocks().toString());
			allocatedBlocks.setValue(device.getLastFileSystemProperties().getAllocatedBlocks().toString());

			StringBuilder mntPointString = new StringBuilder();
			List<String> mntPoints = device.getLastFileSystemProperties().getMountPointsList();

			// The sort reorders, in place, whatever list getMountPointsList returns.
			Collections.sort(mntPoints, MNT_POINT_LEN_COMPARATOR);
			for (String mntPoint : mntPoints) {
				// The delimiter goes before every entry but the first, so ["/boot", "/"] becomes
				// "/boot, /".
				if (mntPointString.length() > 0)
					mntPointString.append(MNT_POINT_LIST_DELIM);
				mntPointString.append(mntPoint);
			}
			mountPoints.setValue(mntPointString.toString());
		}

		// Live devices get no synch section.
		if (device instanceof Controller.LiveDevice) {
			synchDetailsGroupbox.setVisible(false);
		} else {
			synchDetailsGroupbox.setVisible(true);

			List<RecoveryPointMembership> rpms = device.getRecoveryPointMemberships();
			RecoveryPointMembership mostRecent = null;
			Boolean seedComplete = false;
			// Only COMPLETE memberships count; any one of them marks the seed complete, and the
			// latest by creation time in milliseconds is kept, with ties keeping the earlier list
			// entry because the test is strictly greater.
			for (RecoveryPointMembership rpm : rpms) {
				if (rpm.getState() != RecoveryPointMembership.MemberState.COMPLETE)
					continue;
				seedComplete = true;
				if (mostRecent == null) {
					mostRecent = rpm;
				} else if (rpm.getRecoveryPoint().getCreatedOnTimestamp().getTime() > mostRecent.getRecoveryPoint()
																																									.getCreatedOnTimestamp()
																																									.getTime()) {
					mostRecent = rpm;
				}
			}
			// Show the "seeding completed" image if seed is complete
			initialReplicaCompleted.setVisible(seedComplete);
			// Show the "seeding incomplete" image if seed is incomplete
			initialReplicaNotCompleted.setVisible(!seedComplete);
			// With a completed synch, its date and type are shown and the placeholder spaces
			// hidden; without one, the labels are hidden and the spaces shown.
			if (mostRecent != null) {
				lastCompletedSynch.setValue(LongDateConverter.getDateString(mostRecent.getRecoveryPoint()
																																							.getCreatedOnTimestamp(),
																																						SessionUtil.getSelectedLocale()));
				lastSynchType.setLabel(RecoveryPointTypeConverter.getString(mostRecent.getBackupType(),
																																											SessionUtil.getSelectedLocale()));
				lastSynchType.setImage(RecoveryPointTypeImageURLConverter.getImageURL(mostRecent.getBackupType()));
				lastCompletedSynchSpace.setVisible(false);
				lastSynchTypeSpace.setVisible(false);
			} else {
				lastCompletedSynch.setVisible(false);
				lastCompletedSynchSpace.setVisible(true);
				lastSynchType.setVisible(false);
				lastSynchTypeSpace.setVisible(true);
			}

		}

	}

}
