/*
 * Shows the estimated time left for a policy device's block transfer together with the current
 * block rate, using the "{0} @ {1}" pattern in the session locale.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.Locale;

import mazz.i18n.annotation.I18NMessage;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class DPPBlockTransferTimeRemainingConverter implements TypeConverter {

	@I18NMessage("{0} @ {1}")
	public final static String DPP_BLOCK_TRANSFER_TIME_REMAINING = "Labels.UI.dpp-block-transfer-time-remaining";
	
	public static String getString(DataProtectionPolicyDeviceStats val, Locale locale) {
		// When no progress data is available, the localized unknown-field label is shown in place
		// of both the time and the rate.
		if (!val.isProgressAvailable()) {
			return ELFunctions.getLabel(locale, "Labels.UI.stat-field-unknown");
		}
		// The remaining milliseconds are turned into an elapsed-time string by
		// EllapsedTimeConverter, and the progress block rate is formatted by
		// BlocksPerSecondConverter.
		String timeRemaining =  EllapsedTimeConverter.getElapsedTimeString(val.getEstimatedTimeRemainingMilis());
		String blocksPerSecond = BlocksPerSecondConverter.getFriendlyBlocksPerSecondString(val.getProgressBlocksPerSecond(), locale);
		return ELFunctions.getLabelWithParams(locale, DPP_BLOCK_TRANSFER_TIME_REMAINING, timeRemaining, blocksPerSecond).toString();
	}
	
	@Override
	public Object coerceToBean(Object val, Component comp) {
		return null;
	}

	@Override
	public Object coerceToUi(Object object, Component comp) {
		// Null maps to empty text. Types other than DataProtectionPolicyDeviceStats raise an
		// IllegalArgumentException naming the expected type.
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
