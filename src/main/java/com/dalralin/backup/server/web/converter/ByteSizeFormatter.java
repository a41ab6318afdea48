package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.web.session.SessionUtil;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats byte counts and rates in the largest binary unit that keeps the
 * number at least 1, e.g. "1.5 GB" or "320 KB/s".
 */
public class ByteSizeFormatter {

    public static final String PER_SECOND = "/s";

    /**
     * @return the size in friendly units, formatted for the locale; "" for null
     */
    public static String getFriendlyString(Number bytes, Locale locale) {
        if (bytes == null) {
            return "";
        }
        double value = bytes.doubleValue();
        ByteUnit unit = getDisplayUnit(Math.abs(value));
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        format.setMaximumFractionDigits(unit == ByteUnit.BYTES ? 0 : 2);
        return format.format(value / unit.getNumberOfBytes()) + " " + unit.getLabel();
    }

    public static String getFriendlyString(Number bytes) {
        return getFriendlyString(bytes, SessionUtil.getSelectedLocale());
    }

    /**
     * @return the rate in friendly units per second; "" for null
     */
    public static String getFriendlyPerSecondString(Number bytesPerSecond, Locale locale) {
        if (bytesPerSecond == null) {
            return "";
        }
        return getFriendlyString(bytesPerSecond, locale) + PER_SECOND;
    }

    public static String getFriendlyPerSecondString(Number bytesPerSecond) {
        return getFriendlyPerSecondString(bytesPerSecond, SessionUtil.getSelectedLocale());
    }

    /**
     * @return the largest unit not larger than the byte count (bytes below 1 KB or for null)
     */
    public static ByteUnit getDisplayUnit(Double bytes) {
        ByteUnit display = ByteUnit.BYTES;
        if (bytes == null) {
            return display;
        }
        for (ByteUnit unit : ByteUnit.values()) {
            if (bytes >= unit.getNumberOfBytes()) {
                display = unit;
            }
        }
        return display;
    }

    /**
     * @return the byte count in its display unit; null for null
     */
    public static Double getDisplayBytes(Double bytes) {
        if (bytes == null) {
            return null;
        }
        return bytes / getDisplayUnit(bytes).getNumberOfBytes();
    }
}
