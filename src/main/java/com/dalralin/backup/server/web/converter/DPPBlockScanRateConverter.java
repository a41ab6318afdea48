/*
 * Shows the current scan rate of a policy device as a byte rate with the block rate in
 * parentheses, localized through the session's locale. coerceToUi checks the bound value and
 * getString builds the text.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.Locale;

import mazz.i18n.annotation.I18NMessage;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class DPPBlockScanRateConverter implements TypeConverter {

	@I18NMessage("{0} ({1})")
	public final static String BYTES_BLOCKS = "Labels.UI.block-scan-rate-bytes-blocks";
	
	public static String getString(DataProtectionPolicyDeviceStats devStats, Locale locale) {
		String bytesPerSecond = "";
		String blocksPerSecond = "";
		// Both strings stay empty unless the progress rate, the device and its file-system
		// properties are all present. In that case the message is still filled, only with blank
		// parts.
		if(devStats.getProgressBlocksPerSecond() != null && devStats.getDevice() != null && devStats.getDevice().getLastFileSystemProperties() != null) {
			blocksPerSecond = BlocksPerSecondConverter.getFriendlyBlocksPerSecondString(devStats.getProgressBlocksPerSecond(), locale);
			// The byte rate is derived by multiplying blocks per second by the file-system block
			// size. For example, 200 blocks/s at 4096 bytes gives 819200 bytes/s before friendly
			// formatting.
			bytesPerSecond = ByteSizeFormatter.getFriendlyPerSecondString(
				devStats.getProgressBlocksPerSecond() * devStats.getDevice().getLastFileSystemProperties().getBlockSize(), locale	
			);
			
		}
		

		return ELFunctions.getLabelWithParams(locale, BYTES_BLOCKS, bytesPerSecond, blocksPerSecond).toString();
	}
	
	@Override
	public Object coerceToBean(Object val, Component comp) {
		return null;
	}

	@Override
	public Object coerceToUi(Object object, Component comp) {
		// Null maps to empty text, and other types are rejected.
		if(object == null) {
			return "";
		}
		if(!(object instanceof DataProtectionPolicyDeviceStats)) {
			throw new IllegalArgumentException(
					"object:" + object
						+ " of type:" + object.getClass().getName()
						+ "; expected type: "
						+ DataProtectionPolicyDeviceStats.class.getName()
			);			
		}
		DataProtectionPolicyDeviceStats o = (DataProtectionPolicyDeviceStats) object;
		return getString(o, SessionUtil.getSelectedLocale());
	}
}
