/*
 * Displays how far a policy device's processing has got, as processed blocks over the total to
 * process, localized for the session. For example, 1500 processed out of 6000 fill {0} and {1} of
 * the pattern.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.Locale;

import mazz.i18n.annotation.I18NMessage;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class DPPBlocksProcessedBlocksRemainingConverter implements TypeConverter {
	/**
	 * In the default pattern, processed blocks come before the slash and the total comes after it.
	 */
	@I18NMessage("{0} / {1}")
	public final static String DPP_BLOCKS_PROCESSED_BLOCKS_REMAINING = "Labels.UI.dpp-blocks-processed-blocks-remaining";
	
	public static String getString(DataProtectionPolicyDeviceStats val, Locale locale) {
		// A total of zero or less means no progress size is known yet, so the unknown-field label
		// is returned instead of a count pair.
		if(val.getProgressTotalBlocksToProcess() <= 0) {
			return ELFunctions.getLabel(locale, "Labels.UI.stat-field-unknown");
		}
		Long blocksProcessed = val.getProgressTotalBlocksProcessed();
		Long totalBlocksToProcess = val.getProgressTotalBlocksToProcess();
		return ELFunctions.getLabelWithParams(locale, DPP_BLOCKS_PROCESSED_BLOCKS_REMAINING, blocksProcessed, totalBlocksToProcess).toString();
	}
	
	@Override
	public Object coerceToBean(Object val, Component comp) {
		return null;
	}

	@Override
	public Object coerceToUi(Object object, Component comp) {
		// Null binds to empty text. Any other type than DataProtectionPolicyDeviceStats is
		// rejected with an exception.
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
