/*
 * Builds the "received / remaining" progress text for one device, pairing the blocks and bytes
 * already received with the blocks still to process and their byte size. getString returns an
 * empty string when the stats or device is missing. It derives the remaining bytes from the
 * device's last file-system block size, formats both byte values for the locale and fills a
 * four-slot label. coerceToUi supplies the session locale.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.Locale;

import mazz.i18n.annotation.I18NMessage;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class DPPDeltasReceivedOutOfConverter implements TypeConverter
{
	/**
	 * Placeholders in order: received blocks, received size, remaining blocks, remaining size.
	 */
	@I18NMessage("{0} ({1}) / {2} ({3})")
	public static final String DPP_BLOCK_BYTES_DELTAS_RECEIVED_OUT_OF = "Labels.UI.dpp-block-bytes-deltas-received-out-of";

	public static String getString(DataProtectionPolicyDeviceStats val, Locale locale)
	{
		// Both checks are needed because the remaining-bytes step below dereferences the device.
		if (val == null || val.getDevice() == null)
		{
			return "";
		}

		Long blocks = val.getTotalBlocks();
		Long bytes = val.getTotalUnCompressedBytes();

		Long outOfBlocksRemaining = val.getProgressTotalBlocksToProcess();
		// Bytes are derived rather than read: with a block size of 4096 and 250 blocks left this
		// gives 1,024,000 bytes before formatting.
		Long outOfBytesRemaining = val.getDevice().getLastFileSystemProperties().getBlockSize() * outOfBlocksRemaining;

		String sBytes = ByteSizeFormatter.getFriendlyString(bytes, locale);
		String friendlyBytesRemaining = ByteSizeFormatter.getFriendlyString(outOfBytesRemaining, locale);

		return ELFunctions
				.getLabelWithParams(locale, DPP_BLOCK_BYTES_DELTAS_RECEIVED_OUT_OF, blocks, sBytes, outOfBlocksRemaining,
						friendlyBytesRemaining).toString();
	}

	public Object coerceToBean(Object val, Component comp)
	{
		return null;
	}

	public Object coerceToUi(Object object, Component comp)
	{
		// Null is turned away here, so getString's own null check only matters to direct static
		// callers.
		if (object == null)
		{
			return "";
		}

		if (object instanceof DataProtectionPolicyDeviceStats)
		{
			DataProtectionPolicyDeviceStats o = (DataProtectionPolicyDeviceStats) object;
			return DPPDeltasReceivedOutOfConverter.getString(o, SessionUtil.getSelectedLocale());
		}
		throw new IllegalArgumentException("object:" + object + " of type:" + object.getClass().getName()
				+ "; expected type: " + DataProtectionPolicyDeviceStats.class.getName());
	}

}
