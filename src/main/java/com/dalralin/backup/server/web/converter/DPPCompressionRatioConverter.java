/*
 * Describes a policy device's compression as uncompressed size, compressed size and ratio, filling
 * the "{0} : {1} ({2})" pattern with two friendly byte sizes and a ratio string in the session
 * locale.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.Locale;

import mazz.i18n.annotation.I18NMessage;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class DPPCompressionRatioConverter implements TypeConverter {
	
	@I18NMessage("{0} : {1} ({2})")
	public final static String DPP_COMPRESSION_RATIO = "Labels.UI.dpp-compression-ratio";
	public static String getString(DataProtectionPolicyDeviceStats devStats, Locale locale) {
		// The uncompressed total goes first and the compressed total from getTotalBytes goes
		// second, matching the order of {0} and {1} in the pattern.
		String uncompressedBytes = ByteSizeFormatter.getFriendlyString(devStats.getTotalUnCompressedBytes(), locale);
		String compressedBytes = ByteSizeFormatter.getFriendlyString(devStats.getTotalBytes(), locale);
		// The ratio value comes from the stats object and is only formatted here.
		String ratio = CompressionRatioConverter.getFriendlyCompressionRatioString(devStats.getCompressionRatio());
		return ELFunctions.getLabelWithParams(locale, DPP_COMPRESSION_RATIO, uncompressedBytes, compressedBytes, ratio).toString();
	}
	@Override
	public Object coerceToBean(Object val, Component comp) {
		return  null; 
	}

	@Override
	public Object coerceToUi(Object object, Component comp) {
		// Null shows as empty text. Values of any other type are rejected with an exception naming
		// DataProtectionPolicyDeviceStats.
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
