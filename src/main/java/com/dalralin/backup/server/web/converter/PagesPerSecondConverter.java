/*
 * Formats a disk safe page rate as a localized label whose number is rounded to an integer and
 * grouped by the locale. Null gives an empty string.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.web.ELFunctions;

import java.text.NumberFormat;
import java.util.Locale;

import mazz.i18n.annotation.I18NMessage;

/**
 * Formats a disk safe page rate, e.g. "12 pages/s".
 */
public class PagesPerSecondConverter {

    @I18NMessage("{0} pages/s")
    public static final String PAGES_PER_SECOND = "Labels.UI.pages-per-second";

    public static String getFriendlyPagesPerSecondString(Number pagesPerSecond, Locale locale) {
        if (pagesPerSecond == null) {
            return "";
        }
        // For example, 12.4 in Locale.US formats as "12", which fills {0} to give "12 pages/s";
        // 1234 gives "1,234 pages/s".
        return ELFunctions.getLabelWithParams(locale, PAGES_PER_SECOND,
                NumberFormat.getIntegerInstance(locale).format(pagesPerSecond)).toString();
    }
}
