/*
 * Formats a compression ratio with at most two decimals and a fixed ":1" suffix. Null gives an
 * empty string.
 */
package com.dalralin.backup.server.web.converter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats a compression ratio (uncompressed / compressed bytes) as "2.5:1".
 */
public class CompressionRatioConverter {

    public static String getFriendlyCompressionRatioString(Number ratio) {
        if (ratio == null) {
            return "";
        }
        // Locale.ROOT keeps "." as the separator for every user: 2.456 gives "2.46:1" and 3.0
        // gives "3:1".
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(ratio) + ":1";
    }
}
