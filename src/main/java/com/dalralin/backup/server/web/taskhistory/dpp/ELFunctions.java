/*
 * Static helpers that hand device statistics to the converters, so pages can get an image URL or a
 * localized label for a device's state.
 */
package com.dalralin.backup.server.web.taskhistory.dpp;

import com.dalralin.backup.server.task.DataProtectionPolicyDeviceStats;
import com.dalralin.backup.server.web.converter.DeviceStatsButtonLabelConverter;
import com.dalralin.backup.server.web.converter.DeviceStatsStateImageURLConverter;

import java.util.Locale;

public class ELFunctions {

    public static String getDeviceStatsStateImageURL(final DataProtectionPolicyDeviceStats stats) {
        return DeviceStatsStateImageURLConverter.getStateImageURL(stats);
    }

    public static String getDeviceStatsButtonLabel(final DataProtectionPolicyDeviceStats stats, final Locale locale) {
        return DeviceStatsButtonLabelConverter.getLabel(stats, locale);
    }

    /**
     * Delegates to the same converter as getDeviceStatsButtonLabel, so both return the same text
     * for the same stats and locale.
     */
    public static String getDeviceStatsStateLabel(final DataProtectionPolicyDeviceStats stats, final Locale locale) {
        return DeviceStatsButtonLabelConverter.getLabel(stats, locale);
    }

}
