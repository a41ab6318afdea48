/*
 * Formats a block rate as a localized label whose number is rounded to an integer and grouped by
 * the locale. Null gives an empty string.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.web.ELFunctions;

import java.text.NumberFormat;
import java.util.Locale;

import mazz.i18n.annotation.I18NMessage;

/**
 * Formats a block rate, e.g. "1,024 blocks/s".
 */
public class BlocksPerSecondConverter {

    @I18NMessage("{0} blocks/s")
    public static final String BLOCKS_PER_SECOND = "Labels.UI.blocks-per-second";

    public static String getFriendlyBlocksPerSecondString(Number blocksPerSecond, Locale locale) {
        if (blocksPerSecond == null) {
            return "";
        }
        // The integer format rounds fractions and adds grouping: for example, 1024.6 in Locale.US
        // becomes "1,025", which fills {0} to give "1,025 blocks/s".
        return ELFunctions.getLabelWithParams(locale, BLOCKS_PER_SECOND,
                NumberFormat.getIntegerInstance(locale).format(blocksPerSecond)).toString();
    }
}
